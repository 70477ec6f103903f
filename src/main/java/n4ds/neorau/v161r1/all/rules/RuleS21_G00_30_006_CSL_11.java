/*
 * Checks the birth date field S21.G00.30.006 and fails the block when its value is neither a
 * calendar date nor one of the tolerated placeholder forms. The field is read as alphanumeric
 * field index 5 of an S21.G00.30 block. run extracts the field and evaluates one boolean
 * expression built from BuiltinFunctions, Operators and ExternalFunctions.isDate. It maps that
 * result to IRule.SUCCESS or to a BLOCKING RuleFailure. The failure is attached to the real field
 * when it can be read back, otherwise to a placeholder field created by messageElementFactory at
 * the block's first line.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.neorau.v161r1.common.ExternalFunctions;

public class RuleS21_G00_30_006_CSL_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identity returned by getUniqueId; MESSAGE holds the same text that run passes to
     * each RuleFailure.
     */
    public static final int ID = 55;
    public static final String MESSAGE = "La date de naissance n'est ni une date du calendrier, ni une exception tolérée par la norme.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Resolves the block and field descriptions once from the accessor, so each run only works on
     * message data.
     */
    public RuleS21_G00_30_006_CSL_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.006");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return RuleS21_G00_30_006_CSL_11.ID;
    }

    public BlockDescription getContext() {
        return this.context;
    }




    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Re-reads field index 5 from the block. A null block gives an empty stream, and a field that
     * is missing or not alphanumeric is filtered out, so the result is either the alphanumeric
     * field or null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock ctxt) {
        IMessageBlock context = ctxt;
IMessageFieldAlphanum s21_G00_30_006 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_30_006Stream = ctxtStream.map(b -> b.getField(5))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_30_006 = s21_G00_30_006Stream.findFirst().orElse(null);
        return s21_G00_30_006;
    }

    /**
     * Dereferences the block, so it must not be null; run calls it only when building the
     * placeholder failure subject.
     */
    private int getSubjectBestLineNumber(IMessageBlock ctxt) {
        return ctxt.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock ctxt) {
        IMessageBlock context = ctxt;
IMessageBlock root = ctxt;
        // Wrapping the block in a stream of zero or one element makes a null block produce a null
        // field instead of an exception.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_30_006Stream = ctxtStream.map(b -> b.getField(5))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_30_006 = s21_G00_30_006Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // The check passes when the field is absent, when a digit group read with (1,2) or (3,2)
        // is 0 or 99, or when the group read with (5,4) is 9999; only otherwise must isDate accept
        // the value. For example, groups 00, 03, 1980 short-circuit to true, while 15, 03, 1980
        // leave the verdict to isDate.
        result = (BuiltinFunctions.isPresent(s21_G00_30_006) && !Operators.in(BuiltinFunctions.digitStr(s21_G00_30_006==null?null:s21_G00_30_006, BigDecimal.valueOf(1), BigDecimal.valueOf(2)), Arrays.asList(BigDecimal.valueOf(99), BigDecimal.valueOf(0))) && !Operators.in(BuiltinFunctions.digitStr(s21_G00_30_006==null?null:s21_G00_30_006, BigDecimal.valueOf(3), BigDecimal.valueOf(2)), Arrays.asList(BigDecimal.valueOf(99), BigDecimal.valueOf(0))) && Operators.neq(BuiltinFunctions.digitStr(s21_G00_30_006==null?null:s21_G00_30_006, BigDecimal.valueOf(5), BigDecimal.valueOf(4)), BigDecimal.valueOf(9999)) ? ExternalFunctions.isDate(s21_G00_30_006==null?null:s21_G00_30_006) : true);
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(ctxt) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(ctxt)) );
            ruleResult = new RuleFailure(this, subject, ctxt, "La date de naissance n'est ni une date du calendrier, ni une exception tolérée par la norme.");
        } else {
            ruleResult = new RuleFailure(this, getSubject(ctxt), ctxt, "La date de naissance n'est ni une date du calendrier, ni une exception tolérée par la norme.");
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.30.006/CSL-11";
    }

    /**
     * Always throws, so callers must not query this rule for its used data.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

}
