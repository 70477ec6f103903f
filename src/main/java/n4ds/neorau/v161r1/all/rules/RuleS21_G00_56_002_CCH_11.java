/*
 * Checks one S21.G00.56 block: when its type field S21.G00.56.002 equals "01", fields .003 and
 * .006 must be present, and .010 must be present too when the S20.G00.05.001 value five levels up
 * equals "11". run reads four local fields by zero-based index, plus the ancestor field, through
 * single-element streams. It evaluates one boolean expression and returns SUCCESS or a blocking
 * RuleFailure. The failure is anchored on the .002 field, or on a placeholder at the block's first
 * line when that field is missing. Descriptions, factory and criticity are set once in the
 * constructor.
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

public class RuleS21_G00_56_002_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 92;
    /**
     * Text attached to every RuleFailure that run returns; it names the fields that the condition
     * in run requires.
     */
    public static final String MESSAGE = "Vous avez déclaré la rubrique \"Type d'erreur - S21.G00.56.002\" avec la valeur \"01 - Rectification sur rémunération nette fiscale\" sans renseigner les rubriques « Régularisation de la rémunération nette fiscale – S21.G00.56.003 » (et « Régularisation du montant soumis au PAS - S21.G00.56.010 », pour une nature de la déclaration (S20.G00.05.001) valorisée à « 11 - Message transitoire Fonctions Publiques, particuliers employeurs, CESU, Pajemploi et GUSO »), et « Taux déclaré le mois de l’erreur – S21.G00.56.006 ». Ceci n'est pas admis.";

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_56_002_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.56");
        this.subject = modelAccessor.getFieldDescription("S21.G00.56.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        // Exposed only through getDeepestAncestor; it names the block that the parent walk in run
        // ends on.
        deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");

        // Every failure of this rule is reported as BLOCKING.
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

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
     * Repeats the extraction at the start of run, so the reported field is the one the check
     * tested; index 1 is the field the code names S21_G00_56_002.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock ctxt) {
        IMessageFieldAlphanum S21_G00_56_002 = null;
        // A null block or a non-alphanumeric field at index 1 gives null instead of throwing.
        Stream<IMessageBlock> ctxtStrm = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> S21_G00_56_002Strm = ctxtStrm.map(it -> it.getField(1))
                // Alphanum
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        S21_G00_56_002 = S21_G00_56_002Strm.findFirst().orElse(null);
        return S21_G00_56_002;
    }

    /**
     * Reading getFirstLine needs a non-null block.
     */
    private int getSubjectBestLineNumber(IMessageBlock ctxt) {
        return ctxt.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        final IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStrm = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> S21_G00_56_002Strm = ctxtStrm.map(it -> it.getField(1))
                // Alphanum
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum S21_G00_56_002 = S21_G00_56_002Strm.findFirst().orElse(null);
        ctxt = context;
        Stream<IMessageBlock> ctxtStrm1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Index 2 holds the field named S21_G00_56_003; only a numeric field is kept, and anything
        // else leaves it null.
        Stream<IMessageFieldNum> S21_G00_56_003Strm = ctxtStrm1.map(it -> it.getField(2))
                // Num
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldNum S21_G00_56_003 = S21_G00_56_003Strm.findFirst().orElse(null);
        ctxt = context;
        Stream<IMessageBlock> ctxtStrm2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Index 5 is the field named S21_G00_56_006, read the same way.
        Stream<IMessageFieldNum> S21_G00_56_006Strm = ctxtStrm2.map(it -> it.getField(5))
                // Num
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldNum S21_G00_56_006 = S21_G00_56_006Strm.findFirst().orElse(null);
        ctxt = context;
        // Walk up the parent chain from S21.G00.56 to the S20.G00.05 block
        Stream<IMessageBlock> ctxtStrm3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Each step moves one parent up, from S21.G00.56 to .50, .30, .11, .06 and then
        // S20.G00.05; a missing ancestor empties the stream and leaves the value below null.
        Stream<IMessageBlock> S21_G00_50Strm = ctxtStrm3.map(it -> it.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> S21_G00_30Strm = S21_G00_50Strm.map(it -> it.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> S21_G00_11Strm = S21_G00_30Strm.map(it -> it.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> S21_G00_06Strm = S21_G00_11Strm.map(it -> it.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> S20_G00_05Strm = S21_G00_06Strm.map(it -> it.getParent()).filter(Objects::nonNull);
        // Index 0 of the ancestor block is the field named S20_G00_05_001, kept only if it is
        // alphanumeric.
        Stream<IMessageFieldAlphanum> S20_G00_05_001Strm = S20_G00_05Strm.map(it -> it.getField(0))
                // Alphanum
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum S20_G00_05_001 = S20_G00_05_001Strm.findFirst().orElse(null);
        ctxt = context;
        Stream<IMessageBlock> ctxtStrm4 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Index 9 is the field named S21_G00_56_010.
        Stream<IMessageFieldNum> S21_G00_56_010Strm = ctxtStrm4.map(it -> it.getField(9))
                // Num
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldNum S21_G00_56_010 = S21_G00_56_010Strm.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // The conditional operator binds loosest, so the other fields are checked only when .002
        // is present and equals "01"; otherwise the rule passes. In that case .003 and .006 must
        // both be present, and .010 is required only when S20.G00.05.001 equals "11". Example:
        // .002 "01", .003 and .006 present, ancestor value "11" and .010 absent gives false; the
        // same block with any other ancestor value gives true.
        result = ((BuiltinFunctions.isPresent(S21_G00_56_002)) && (Operators.eq(S21_G00_56_002, "01")))
                ? ((BuiltinFunctions.isPresent(S21_G00_56_003)) && (BuiltinFunctions.isPresent(S21_G00_56_006)))
                && ((!Operators.eq(S20_G00_05_001, "11"))
                || (BuiltinFunctions.isPresent(S21_G00_56_010))) : true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(
                            getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {
            // Anchors the failure on the .002 field read from the block.
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.56.002/CCH-11";
    }

    /**
     * Not supported by this rule; any caller gets an UnsupportedOperationException.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    private final MessageElementDescription deepestAncestor;

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
