/*
 * Checks one S21.G00.56 block with a blocking rule. When its error type is "04", field
 * S21.G00.56.003 must be present, and S21.G00.56.010 must also be present if the declaration
 * nature in the ancestor block is "11". run reads three fields from the context block and one
 * alphanumeric field from the block five parent levels above it, then evaluates a single boolean
 * expression. If the expression holds, run returns IRule.SUCCESS. Otherwise it returns a
 * RuleFailure located on S21.G00.56.002, or on a placeholder at the block's first line when that
 * field is absent.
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

/**
 * Vous avez déclaré la rubrique « Type d'erreur - S21.G00.56.002 » avec la valeur « 04 - Rectification sur
 * rémunération nette fiscale sans PAS » sans renseigner la rubrique « Régularisation de la rémunération nette
 * fiscale – S21.G00.56.003 »  (et "Régularisation du montant soumis au PAS - S21.G00.56.010", pour une nature de la
 * déclaration (S20.G00.05.001) valorisée à "11 - Message transitoire Fonctions Publiques, particuliers employeurs, CESU,
 * Pajemploi et GUSO"). Ceci n'est pas admis.
 */
public class RuleS21_G00_56_002_CCH_26 implements IRuleWithId, StructureConstants {
    /**
     * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    /**
     * Description of the S21.G00.56 block, resolved once and returned by getContext.
     */
    private final BlockDescription context;
    /**
     * Description of S21.G00.56.002. Its fully qualified id names the placeholder created for a
     * failure without a subject field.
     */
    private final FieldDescription subject;
    /**
     * Creates the placeholder field for failures whose subject field is missing.
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * Main constructor with fully dynamic description of data
     *
     */
    public RuleS21_G00_56_002_CCH_26(StandardAccessor modelAccessor) {
        // Descriptions are resolved once here by their dotted identifiers. run reads values only
        // through fixed field indexes and parent links.
        this.context = modelAccessor.getBlockDescription("S21.G00.56");
        this.subject = modelAccessor.getFieldDescription("S21.G00.56.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    /**
     * Numeric identity returned by getUniqueId. The CCH-22 rule uses 99.
     */
    public static final int ID = 100;
    @Override
    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Reads field index 1 as an alphanumeric field, or returns null when the block is null, the
     * field is missing, or the field has another type. run calls it only after the check has
     * failed.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_56_002 = null;
        // A stream of zero or one block keeps a null context from throwing inside the chain.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_56_002Stream = ctxtStream
                .map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);
        return s21_G00_56_002;
    }

    /**
     * The first line of the context block serves as the position of a placeholder subject. The
     * context must be non-null here.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // Each lookup opens a new stream from ctxt because a Java stream cannot be traversed
        // twice.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_56_002Stream = ctxtStream
                .map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Field index 2 is kept only if it is numeric. A value of another type counts as absent in
        // the check below.
        Stream<IMessageFieldNum> s21_G00_56_003Stream = ctxtStream1
                .map(b -> b.getField(2))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldNum s21_G00_56_003 = s21_G00_56_003Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Walks five parent levels up. A null at any level empties the stream, so the nature field
        // read below ends up null.
        Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream2
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        // From the fifth ancestor, field index 0 is taken as alphanumeric text and compared with
        // "11".
        Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream
                .map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
        Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Field index 9 of the context block, read as numeric. It is needed only when the nature
        // equals "11".
        Stream<IMessageFieldNum> s21_G00_56_010Stream = ctxtStream3
                .map(b -> b.getField(9))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldNum s21_G00_56_010 = s21_G00_56_010Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // A ternary encodes the implication. Any type other than "04", or an absent type, passes.
        // For type "04", field index 2 must be present, and field index 9 must also be present
        // when the nature equals "11". For example, with type "04", field 2 present, nature "11"
        // and field 9 absent, the result is false. With the same fields and any nature other than
        // "11", the result is true.
        result = (BuiltinFunctions.isPresent(s21_G00_56_002) && Operators.eq(s21_G00_56_002, "04")) ? (BuiltinFunctions.isPresent(s21_G00_56_003) && (!Operators.eq(s20_G00_05_001, "11") || BuiltinFunctions.isPresent(s21_G00_56_010))) : true;
        // A success needs no subject, so only failures reach the subject lookup below.
        if (result)
            ruleResult = IRule.SUCCESS;
        else if (getSubject(context) == null) {
            // No subject field exists, so one is created with the subject's fully qualified id and
            // a null value, located at the block's first line.
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {
            // getSubject rereads field index 1, the field that held "04" when the check failed.
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    /**
     * Returns the criticity fixed in the constructor.
     */
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // Joins the subject id S21.G00.56.002 with the control suffix CCH-26.
        return "S21.G00.56.002/CCH-26";
    }

    /**
     * Liste des données utilisées par la règle. Note: l'information n'est désormais plus véritablement utilisée.
     */
    public List<FieldDescription> getUsedData() {
        // Every call throws UnsupportedOperationException, so the rule exposes no list of used
        // data.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Text carried by every RuleFailure that run builds. It matches the class Javadoc.
     */
    public static final String MESSAGE="Vous avez déclaré la rubrique « Type d'erreur - S21.G00.56.002 » avec la valeur « 04 - Rectification sur rémunération nette fiscale sans PAS » sans renseigner la rubrique « Régularisation de la rémunération nette fiscale – S21.G00.56.003 »  (et \"Régularisation du montant soumis au PAS - S21.G00.56.010\", pour une nature de la déclaration (S20.G00.05.001) valorisée à \"11 - Message transitoire Fonctions Publiques, particuliers employeurs, CESU, Pajemploi et GUSO\"). Ceci n'est pas admis.";
    /**
     * Description of S20.G00.05, fetched with getFieldDescription. run reaches the matching block
     * through five parent hops.
     */
    private final MessageElementDescription deepestAncestor;
    /**
     * Accessor passed to the constructor and held for the rule's lifetime.
     */
    private final StandardAccessor modelAccessor;


    /**
     * Returns the S20.G00.05 description stored at construction.
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
