/*
 * Checks one S21.G00.56 block as a blocking rule. When its error type S21.G00.56.002 holds "03",
 * the block must also carry S21.G00.56.003 and S21.G00.56.006, plus S21.G00.56.010 when the
 * declaration nature S20.G00.05.001, found five parent levels up, equals "11". The constructor
 * resolves the block and field descriptions once from the accessor. run reads the fields by
 * zero-based position, evaluates the condition and returns IRule.SUCCESS or a RuleFailure carrying
 * MESSAGE and the subject field. The other getters expose the identity, criticity and descriptions
 * the engine reads.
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
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_56_002_CCH_13 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identity returned by getUniqueId; the readable code comes from getCode instead.
     */
    public static final int ID = 96;

    /**
     * Fixed text attached to every RuleFailure from run, whichever of the required fields is
     * missing.
     */
    public static final String MESSAGE = "Vous avez déclaré la rubrique \"Type d'erreur - S21.G00.56.002\" avec la valeur \"03 – cas d’indu avec rémunération nette fiscale du mois courant négative\" sans renseigner les rubriques \"Régularisation de la rémunération nette fiscale – S21.G00.56.003\" (et \"Régularisation du montant soumis au PAS - S21.G00.56.010\", pour une nature de la déclaration (S20.G00.05.001) valorisée à \"11 - Message transitoire Fonctions Publiques, particuliers employeurs, CESU, Pajemploi et GUSO\") et \"Taux déclaré le mois de l’erreur – S21.G00.56.006\". Ceci n'est pas admis.";


    /**
     * Description returned by getDeepestAncestor, looked up by the S20.G00.05 id in the
     * constructor.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Resolves all descriptions at construction, so each run call only walks the message; every
     * instance is fixed to BLOCKING criticity.
     */
    public RuleS21_G00_56_002_CCH_13(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.56");
        this.subject = modelAccessor.getFieldDescription("S21.G00.56.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor; 
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return this.context;
    }

    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Re-reads field index 1 (S21.G00.56.002) as an alphanumeric field. It returns null when the
     * context is null, the slot is empty or the field has another type, and run uses that null to
     * decide whether a placeholder field must be built.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_56_002 = null;

        final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldAlphanum> s21_G00_56_002Stream = ctxtStream.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(f -> f != null);
        s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);
        return s21_G00_56_002;
    }

    /**
     * Line used to place a synthesized subject: the block's first line, so the context must be
     * non-null when this is called.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        @SuppressWarnings("unused")
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream;
        // Each lookup opens a fresh single-element stream because a stream can be consumed only
        // once.
        ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // Field positions are zero-based, so index 1 is S21.G00.56.002, 2 is .003, 5 is .006 and 9
        // is .010; a field of the wrong type yields null just like an absent one.
        final Stream<IMessageFieldAlphanum> s21_G00_56_002Stream = ctxtStream.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);

        ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldNum> s21_G00_56_003Stream = ctxtStream.map(b -> b.getField(2))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        final IMessageFieldNum s21_G00_56_003 = s21_G00_56_003Stream.findFirst().orElse(null);

        ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldNum> s21_G00_56_006Stream = ctxtStream.map(b -> b.getField(5))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        final IMessageFieldNum s21_G00_56_006 = s21_G00_56_006Stream.findFirst().orElse(null);

        // climb from S21.G00.56 up to the S20.G00.05 ancestor block
        ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        // Each map step moves up one parent and drops nulls, so if any of the five ancestors is
        // missing the stream empties and s20_G00_05_001 ends up null.
        Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream.map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent())
                .filter(Objects::nonNull);
        final Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        final IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);

        ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        final Stream<IMessageFieldNum> s21_G00_56_010Stream = ctxtStream.map(b -> b.getField(9))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        final IMessageFieldNum s21_G00_56_010 = s21_G00_56_010Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;

        // The check applies only when .002 is present and equals "03"; otherwise the ternary
        // yields true. Example: .002 = "03" with .003 present and .006 absent gives false. With
        // both present and nature "11", a missing .010 also gives false, while any other nature
        // ignores .010.
        result = BuiltinFunctions.isPresent(s21_G00_56_002) && Operators.eq(s21_G00_56_002, "03") ? BuiltinFunctions.isPresent(s21_G00_56_003) && BuiltinFunctions.isPresent(s21_G00_56_006) && (!Operators.eq(s20_G00_05_001, "11") || BuiltinFunctions.isPresent(s21_G00_56_010)) : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When .002 is absent or not alphanumeric, a field with a null value is built from the
            // subject description and placed at the block's first line, so the failure still
            // points at S21.G00.56.002.
            if (getSubject(context) == null) {
                final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                        new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.56.002/CCH-13";
    }

    /**
     * Always throws, so callers must not rely on this rule to list the data it reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
    

}
