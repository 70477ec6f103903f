/*
 * Enforces that the birth place field S21.G00.30.007 (field index 6) is filled whenever the birth
 * department code S21.G00.30.014 (field index 12) differs from "99". run reads both fields from
 * the S21.G00.30 block as alphanumeric fields. It compares the department code with Operators.neq
 * and then tests presence with BuiltinFunctions.isPresent. A false result becomes a BLOCKING
 * RuleFailure attached to the birth place field, or to a placeholder field at the block's first
 * line when that field cannot be read back.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Vous avez renseigné la rubrique « Code département de naissance - S21.G00.30.014 » avec une valeur différente de « 99 » sans renseigner la rubrique « Lieu de naissance - S21.G00.30.007 ». Ceci n'est pas admis.
 */
public class RuleS21_G00_30_007_CCH_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Returned by getUniqueId; MESSAGE repeats the text used for every failure in run.
     */
    public static final int ID = 56;
    public static final String MESSAGE = "Vous avez renseigné la rubrique « Code département de naissance - S21.G00.30.014 » avec une valeur différente de « 99 » sans renseigner la rubrique « Lieu de naissance - S21.G00.30.007 ». Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Descriptions are looked up by identifier once; the subject is the birth place field, so
     * failures are reported on it and not on the department code.
     */
    public RuleS21_G00_30_007_CCH_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.007");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return RuleS21_G00_30_007_CCH_11.ID;
    }

    public BlockDescription getContext() {
        return this.context;
    }




    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Returns field index 6 when the block is non-null and that field is alphanumeric, otherwise
     * null; run relies on this to choose between the real and the placeholder failure subject.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock ctxt) {
        IMessageBlock context = ctxt;
IMessageFieldAlphanum s21_G00_30_007 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_30_007Stream = ctxtStream.map(b -> b.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_30_007 = s21_G00_30_007Stream.findFirst().orElse(null);
        return s21_G00_30_007;
    }

    /**
     * Requires a non-null block; used only to locate the placeholder subject.
     */
    private int getSubjectBestLineNumber(IMessageBlock ctxt) {
        return ctxt.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock ctxt) {
        IMessageBlock context = ctxt;
IMessageBlock root = ctxt;
        // A null block yields an empty stream, so both fields come out null instead of throwing.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_30_014Stream = ctxtStream.map(b -> b.getField(12))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_30_014 = s21_G00_30_014Stream.findFirst().orElse(null);
        // The stream is rebuilt because the first one was consumed by findFirst, and a Java stream
        // cannot be traversed twice.
        ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_30_007Stream = ctxtStream.map(b -> b.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_30_007 = s21_G00_30_007Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // A department code equal to "99" always passes; any other result of neq makes the outcome
        // depend on the birth place being present. For example, 014 = "75" with 007 missing gives
        // false and a failure, while 014 = "99" with 007 missing succeeds. How a missing 014 is
        // compared is decided by Operators.neq.
        result = (Operators.neq((IMessageField) s21_G00_30_014, "99") ? BuiltinFunctions.isPresent(s21_G00_30_007) : true);
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(ctxt) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(ctxt)) );
            ruleResult = new RuleFailure(this, subject, ctxt, "Vous avez renseigné la rubrique « Code département de naissance - S21.G00.30.014 » avec une valeur différente de « 99 » sans renseigner la rubrique « Lieu de naissance - S21.G00.30.007 ». Ceci n'est pas admis.");
        } else {
            ruleResult = new RuleFailure(this, getSubject(ctxt), ctxt, "Vous avez renseigné la rubrique « Code département de naissance - S21.G00.30.014 » avec une valeur différente de « 99 » sans renseigner la rubrique « Lieu de naissance - S21.G00.30.007 ». Ceci n'est pas admis.");
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.30.007/CCH-11";
    }

    /**
     * Always throws; callers must not ask this rule for its used data.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

}
