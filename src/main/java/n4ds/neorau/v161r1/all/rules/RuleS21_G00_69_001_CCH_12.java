/*
 * Checks one S21.G00.69 block and returns success when at most one of eight field positions holds
 * a value, and a blocking failure otherwise. run reads each position into a typed local through a
 * one-element stream, then combines BuiltinFunctions presence tests into one boolean. On failure
 * the error is attached to the date field at position 0 when the block has one, and otherwise to a
 * field built by the MessageElementFactory at the block's first line. The constructor resolves the
 * block and field descriptions once from the StandardAccessor, and the getters return them along
 * with the fixed id, code and criticity.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Every field is final and set in the constructor, and run keeps its per-block values in locals,
 * so no state passes from one run call to the next.
 */
public class RuleS21_G00_69_001_CCH_12 implements IRuleWithId, StructureConstants {
    /**
     * Fixed at BLOCKING by the constructor and returned unchanged by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    /**
     * Builds the stand-alone field that a failure is reported on when the block has no date at
     * position 0.
     */
    private final MessageElementFactory messageElementFactory;

    /**
    * This rule is applied when:
    * block S21.G00.69 is present
    * Field S21.G00.69.001 is present
    * And one of the following clause satisfied:
    *  - Field S21.G00.69.005 is present
    *  - Field S21.G00.69.006 is present
    *  - Field S21.G00.69.007 is present
    *  - Field S21.G00.69.008 is present
    *  - Field S21.G00.69.009 is present
    *  - Field S21.G00.69.011 is present
    *  - Field S21.G00.69.012 is present
    *  - Field S21.G00.69.013 is present
    * (N.B. while considering Fields)
    * 
    * And the rule fails when:
    * This rule fails when at least 2 above list of fields are simultaneously present in the same parent block, including comments (for instance « Indicateur type de la modification » + « Quotité de pension après la modification » sont déclarés)
    */

     public static final int ID = 116;

     /**
      * run passes the same literal text to RuleFailure in both failure branches rather than this
      * constant, so a wording change has to be made in all three places.
      */
     public static final String MESSAGE = "Vous avez d\u00e9clar\u00e9 au sein d'un m\u00eame bloc \u00ab\u00a0Changements des \u00e9l\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.69\u00a0\u00bb plusieurs rubriques de type modalit\u00e9 (se r\u00e9f\u00e9rer au principe (a) du paragraphe 4.4.12.2 : \u00ab Obligation de d\u00e9clarer un bloc Changement par changement de modalit\u00e9 \u00bb). Ceci n'est pas admis.";

    /**
     * Returns ID, 116, the numeric identity that IRuleWithId requires.
     */
    public int getUniqueId() {
        return ID;
    }

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Resolves the S21.G00.69 block description and the S21.G00.69.001 field description by id.
     * The field description is used later to build a field when a block holds no date at position
     * 0.
     */
    public RuleS21_G00_69_001_CCH_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.69");
this.subject = modelAccessor.getFieldDescription("S21.G00.69.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
deepestAncestor = modelAccessor.getFieldDescription("S21.G00.69");
this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Reads position 0 of the block and returns it only if it is an IMessageFieldDate. A null
     * block, a null field or a field of another type all give null, which run treats as a missing
     * subject.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {

        final IMessageBlock ctxt = context;

        IMessageFieldDate s21_G00_69_001 = null;
        
            // Wrapping the possibly null block in an empty or one-element stream lets the lookup
            // fall through to null without a separate null check.
            final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageFieldDate> s21_G00_69_001Stream = ctxtStream.
                    map(b -> b.getField(0)).
                    filter(IMessageFieldDate.class::isInstance).
                    map(IMessageFieldDate.class::cast).
                    filter(Objects::nonNull);
            // findFirst sees at most one element here, because the stream starts from a single
            // block.
            s21_G00_69_001 = s21_G00_69_001Stream.findFirst().orElse(null);

        return s21_G00_69_001;
    
    }

    /**
     * Gives the line for the built field on failure. It dereferences context, so it needs a
     * non-null block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * This rule is applied when:
     * block S21.G00.69 is present
     * Field S21.G00.69.001 is present
     * And one of the following clause satisfied:
     *  - Field S21.G00.69.005 is present
     *  - Field S21.G00.69.006 is present
     *  - Field S21.G00.69.007 is present
     *  - Field S21.G00.69.008 is present
     *  - Field S21.G00.69.009 is present
     *  - Field S21.G00.69.011 is present
     *  - Field S21.G00.69.012 is present
     *  - Field S21.G00.69.013 is present
     * (N.B. while considering Fields)
     * 
     * And the rule fails when:
     * This rule fails when at least 2 above list of fields are simultaneously present in the same parent block, including comments (for instance « Indicateur type de la modification » + « Quotité de pension après la modification » sont déclarés)
     *
     * @param context l'élément à évaluer
     * @return un IRuleResult : soit SUCCESS, soit FAILURE
     */
    @Override
    public IRuleResult run(IMessageBlock context) {

        // Each of the eight lookups below reads one position of this block. The locals are named
        // after field ids, while the code reads positions 4 to 11, so position 9 is stored as
        // s21_G00_69_011 and position 11 as s21_G00_69_013.
        final IMessageBlock ctxt = context;
        final IMessageBlock root = ctxt;


            // Position 4 is kept only when it is a date field, and positions 5 to 11 below only
            // when they are alphanumeric. A value of any other type at a position is therefore
            // treated as null, the same as an empty position.
            final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageFieldDate> s21_G00_69_005Stream = ctxtStream.
                 map(b -> b.getField(4)).
                 filter(IMessageFieldDate.class::isInstance).
                 map(IMessageFieldDate.class::cast).
                 filter(Objects::nonNull);
            final IMessageFieldDate s21_G00_69_005 = s21_G00_69_005Stream.findFirst().orElse(null);
            // A new stream is built for each lookup because findFirst consumed the previous one,
            // and a Java stream cannot be traversed twice.
            final Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageFieldAlphanum> s21_G00_69_006Stream = ctxtStream1.
                 map(b -> b.getField(5)).
                 filter(IMessageFieldAlphanum.class::isInstance).
                 map(IMessageFieldAlphanum.class::cast).
                 filter(Objects::nonNull);
            final IMessageFieldAlphanum s21_G00_69_006 = s21_G00_69_006Stream.findFirst().orElse(null);
            final Stream<IMessageBlock> ctxtStream2 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageFieldAlphanum> s21_G00_69_007Stream = ctxtStream2.
                 map(b -> b.getField(6)).
                 filter(IMessageFieldAlphanum.class::isInstance).
                 map(IMessageFieldAlphanum.class::cast).
                 filter(Objects::nonNull);
            final IMessageFieldAlphanum s21_G00_69_007 = s21_G00_69_007Stream.findFirst().orElse(null);
            final Stream<IMessageBlock> ctxtStream3 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageFieldAlphanum> s21_G00_69_008Stream = ctxtStream3.
                 map(b -> b.getField(7)).
                 filter(IMessageFieldAlphanum.class::isInstance).
                 map(IMessageFieldAlphanum.class::cast).
                 filter(Objects::nonNull);
            final IMessageFieldAlphanum s21_G00_69_008 = s21_G00_69_008Stream.findFirst().orElse(null);
            final Stream<IMessageBlock> ctxtStream4 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageFieldAlphanum> s21_G00_69_009Stream = ctxtStream4.
                 map(b -> b.getField(8)).
                 filter(IMessageFieldAlphanum.class::isInstance).
                 map(IMessageFieldAlphanum.class::cast).
                 filter(Objects::nonNull);
            final IMessageFieldAlphanum s21_G00_69_009 = s21_G00_69_009Stream.findFirst().orElse(null);
            final Stream<IMessageBlock> ctxtStream5 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageFieldAlphanum> s21_G00_69_011Stream = ctxtStream5.
                 map(b -> b.getField(9)).
                 filter(IMessageFieldAlphanum.class::isInstance).
                 map(IMessageFieldAlphanum.class::cast).
                 filter(Objects::nonNull);
            final IMessageFieldAlphanum s21_G00_69_011 = s21_G00_69_011Stream.findFirst().orElse(null);
            final Stream<IMessageBlock> ctxtStream6 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageFieldAlphanum> s21_G00_69_012Stream = ctxtStream6.
                 map(b -> b.getField(10)).
                 filter(IMessageFieldAlphanum.class::isInstance).
                 map(IMessageFieldAlphanum.class::cast).
                 filter(Objects::nonNull);
            final IMessageFieldAlphanum s21_G00_69_012 = s21_G00_69_012Stream.findFirst().orElse(null);
            final Stream<IMessageBlock> ctxtStream7 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageFieldAlphanum> s21_G00_69_013Stream = ctxtStream7.
                 map(b -> b.getField(11)).
                 filter(IMessageFieldAlphanum.class::isInstance).
                 map(IMessageFieldAlphanum.class::cast).
                 filter(Objects::nonNull);
            final IMessageFieldAlphanum s21_G00_69_013 = s21_G00_69_013Stream.findFirst().orElse(null);

        // Stays null only until the conclusion below, where each branch assigns it.
        IRuleResult ruleResult = null;
        // The expression assigned below has one clause per field: when that field is present,
        // every other of the eight must be absent. For example, with positions 4 and 5 both set,
        // the first clause sees s21_G00_69_005 present and s21_G00_69_006 not absent. That clause
        // is false, so the whole conjunction is false and run reports a failure. With only
        // position 6 set, the other seven clauses pass on their isPresent test, and the one for
        // s21_G00_69_007 finds all the others absent.
        Boolean result = false;


        // when
        result = (!BuiltinFunctions.isPresent(s21_G00_69_005) || (BuiltinFunctions.isAbsent(s21_G00_69_006) && BuiltinFunctions.isAbsent(s21_G00_69_007) && BuiltinFunctions.isAbsent(s21_G00_69_008) && BuiltinFunctions.isAbsent(s21_G00_69_009) && BuiltinFunctions.isAbsent(s21_G00_69_011) && BuiltinFunctions.isAbsent(s21_G00_69_012) && BuiltinFunctions.isAbsent(s21_G00_69_013))) && (!BuiltinFunctions.isPresent(s21_G00_69_006) || (BuiltinFunctions.isAbsent(s21_G00_69_005) && BuiltinFunctions.isAbsent(s21_G00_69_007) && BuiltinFunctions.isAbsent(s21_G00_69_008) && BuiltinFunctions.isAbsent(s21_G00_69_009) && BuiltinFunctions.isAbsent(s21_G00_69_011) && BuiltinFunctions.isAbsent(s21_G00_69_012) && BuiltinFunctions.isAbsent(s21_G00_69_013))) && (!BuiltinFunctions.isPresent(s21_G00_69_007) || (BuiltinFunctions.isAbsent(s21_G00_69_005) && BuiltinFunctions.isAbsent(s21_G00_69_006) && BuiltinFunctions.isAbsent(s21_G00_69_008) && BuiltinFunctions.isAbsent(s21_G00_69_009) && BuiltinFunctions.isAbsent(s21_G00_69_011) && BuiltinFunctions.isAbsent(s21_G00_69_012) && BuiltinFunctions.isAbsent(s21_G00_69_013))) && (!BuiltinFunctions.isPresent(s21_G00_69_008) || (BuiltinFunctions.isAbsent(s21_G00_69_005) && BuiltinFunctions.isAbsent(s21_G00_69_006) && BuiltinFunctions.isAbsent(s21_G00_69_007) && BuiltinFunctions.isAbsent(s21_G00_69_009) && BuiltinFunctions.isAbsent(s21_G00_69_011) && BuiltinFunctions.isAbsent(s21_G00_69_012) && BuiltinFunctions.isAbsent(s21_G00_69_013))) && (!BuiltinFunctions.isPresent(s21_G00_69_009) || (BuiltinFunctions.isAbsent(s21_G00_69_005) && BuiltinFunctions.isAbsent(s21_G00_69_006) && BuiltinFunctions.isAbsent(s21_G00_69_007) && BuiltinFunctions.isAbsent(s21_G00_69_008) && BuiltinFunctions.isAbsent(s21_G00_69_011) && BuiltinFunctions.isAbsent(s21_G00_69_012) && BuiltinFunctions.isAbsent(s21_G00_69_013))) && (!BuiltinFunctions.isPresent(s21_G00_69_011) || (BuiltinFunctions.isAbsent(s21_G00_69_005) && BuiltinFunctions.isAbsent(s21_G00_69_006) && BuiltinFunctions.isAbsent(s21_G00_69_007) && BuiltinFunctions.isAbsent(s21_G00_69_008) && BuiltinFunctions.isAbsent(s21_G00_69_009) && BuiltinFunctions.isAbsent(s21_G00_69_012) && BuiltinFunctions.isAbsent(s21_G00_69_013))) && (!BuiltinFunctions.isPresent(s21_G00_69_012) || (BuiltinFunctions.isAbsent(s21_G00_69_005) && BuiltinFunctions.isAbsent(s21_G00_69_006) && BuiltinFunctions.isAbsent(s21_G00_69_007) && BuiltinFunctions.isAbsent(s21_G00_69_008) && BuiltinFunctions.isAbsent(s21_G00_69_009) && BuiltinFunctions.isAbsent(s21_G00_69_011) && BuiltinFunctions.isAbsent(s21_G00_69_013))) && (!BuiltinFunctions.isPresent(s21_G00_69_013) || (BuiltinFunctions.isAbsent(s21_G00_69_005) && BuiltinFunctions.isAbsent(s21_G00_69_006) && BuiltinFunctions.isAbsent(s21_G00_69_007) && BuiltinFunctions.isAbsent(s21_G00_69_008) && BuiltinFunctions.isAbsent(s21_G00_69_009) && BuiltinFunctions.isAbsent(s21_G00_69_011) && BuiltinFunctions.isAbsent(s21_G00_69_012)));

        // conclusion
        if (result) {
            // The shared IRule.SUCCESS constant is returned rather than a new result object.
            ruleResult = IRule.SUCCESS;
        } else {
         // getSubject(context) runs here and again in the else branch, and each call reads
         // position 0 afresh.
         if (getSubject(context) == null) {
          // subject field missing: report on a field built from its description at the block's first line
          final IMessageField subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
          // The failure carries the built field, the evaluated block as its context, and the fixed
          // message text.
          ruleResult = new RuleFailure(this, subject, context, "Vous avez d\u00e9clar\u00e9 au sein d'un m\u00eame bloc \u00ab\u00a0Changements des \u00e9l\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.69\u00a0\u00bb plusieurs rubriques de type modalit\u00e9 (se r\u00e9f\u00e9rer au principe (a) du paragraphe 4.4.12.2 : \u00ab Obligation de d\u00e9clarer un bloc Changement par changement de modalit\u00e9 \u00bb). Ceci n'est pas admis.");
         } else {
          // report the failure on the subject field itself
          ruleResult = new RuleFailure(this, getSubject(context), context, "Vous avez d\u00e9clar\u00e9 au sein d'un m\u00eame bloc \u00ab\u00a0Changements des \u00e9l\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.69\u00a0\u00bb plusieurs rubriques de type modalit\u00e9 (se r\u00e9f\u00e9rer au principe (a) du paragraphe 4.4.12.2 : \u00ab Obligation de d\u00e9clarer un bloc Changement par changement de modalit\u00e9 \u00bb). Ceci n'est pas admis.");
         }
        }

        // Never null at this point, because the if and both inner branches each assign ruleResult.
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    /**
     * Textual rule code built from the subject field id; getUniqueId supplies the numeric
     * counterpart.
     */
    @Override
    public String getCode() {
        return "S21.G00.69.001/CCH-12";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Returns the description that the constructor looked up with the id S21.G00.69.
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
