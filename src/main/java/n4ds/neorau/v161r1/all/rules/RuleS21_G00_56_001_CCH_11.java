/*
 * Checks one S21.G00.56 block: its month field S21.G00.56.001 may not come after the month of the
 * date S20.G00.05.005, which is read five levels up the block tree. The engine passes the block to
 * run, which reads both fields through single-element streams, combines them with BuiltinFunctions
 * and ExternalFunctions, and returns SUCCESS or a blocking RuleFailure. A failure is anchored on
 * the month field, or on a placeholder at the block's first line when that field is missing.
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

import n4ds.neorau.v161r1.common.ExternalFunctions;

public class RuleS21_G00_56_001_CCH_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    public static final int ID = 91;
    public static final String MESSAGE = "Vous avez déclaré un « Mois de l’erreur - S21.G00.56.001 » postérieur au mois principal déclaré (S20.G00.05.005). Ceci n’est pas admis.";

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_56_001_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.56");
        this.subject = modelAccessor.getFieldDescription("S21.G00.56.001");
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
     * Repeats the extraction at the start of run; positions are zero-based, so index 0 is the
     * field the code names S21_G00_56_001.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock ctxt) {
        IMessageFieldAlphanum S21_G00_56_001 = null;
        // A null block or a non-alphanumeric field at index 0 makes the result null instead of
        // throwing.
        Stream<IMessageBlock> ctxtStrm = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> S21_G00_56_001Strm = ctxtStrm.map(it -> it.getField(0))
                // Alphanum
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        S21_G00_56_001 = S21_G00_56_001Strm.findFirst().orElse(null);
        return S21_G00_56_001;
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
        Stream<IMessageFieldAlphanum> S21_G00_56_001Strm = ctxtStrm.map(it -> it.getField(0))
                // Alphanum
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum S21_G00_56_001 = S21_G00_56_001Strm.findFirst().orElse(null);
        ctxt = context;
        // Walk up the parent chain from S21.G00.56 to the S20.G00.05 block
        Stream<IMessageBlock> ctxtStrm1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Each step moves one parent up, from S21.G00.56 to .50, .30, .11, .06 and then
        // S20.G00.05; if any ancestor is null the stream empties and the date below ends up null.
        Stream<IMessageBlock> S21_G00_50Strm = ctxtStrm1.map(it -> it.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> S21_G00_30Strm = S21_G00_50Strm.map(it -> it.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> S21_G00_11Strm = S21_G00_30Strm.map(it -> it.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> S21_G00_06Strm = S21_G00_11Strm.map(it -> it.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> S20_G00_05Strm = S21_G00_06Strm.map(it -> it.getParent()).filter(Objects::nonNull);
        // Index 4 is the field named S20_G00_05_005; only a date-typed field gets through the
        // casts.
        Stream<IMessageFieldDate> S20_G00_05_005Strm = S20_G00_05Strm.map(it -> it.getField(4))
                // Date
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldDate S20_G00_05_005 = S20_G00_05_005Strm.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // The conditional operator binds loosest, so the three tests form its condition. When the
        // month is present, passes isDateMMYYYY and the date is present, the rule passes only if
        // isDateMMAAAALater says the month is not later than monthAndYear of the date. Otherwise
        // it passes by default, so a missing or malformed month never fails this rule.
        result = ((BuiltinFunctions.isPresent(S21_G00_56_001))
                && (ExternalFunctions.isDateMMYYYY(S21_G00_56_001 == null ? null : S21_G00_56_001)))
                && (BuiltinFunctions.isPresent(S20_G00_05_005)) ? !ExternalFunctions.isDateMMAAAALater(
                S21_G00_56_001 == null ? null : S21_G00_56_001,
                BuiltinFunctions.monthAndYear(S20_G00_05_005 == null ? null : S20_G00_05_005)) : true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
                    null,
                    new SequentialLocalizer(
                            getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.56.001/CCH-11";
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
