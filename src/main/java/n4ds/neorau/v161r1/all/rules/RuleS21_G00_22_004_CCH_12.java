/*
 * Checks, for each S21.G00.22 block, that the date at field position 3 (s21_G00_22_004) is no
 * later than the last day of the month of the date at position 4 of the block three parent levels
 * up (s20_G00_05_005). run climbs getParent three times from the context block, reads both dates,
 * and compares them with Operators.le after BuiltinFunctions.lastDayOfMonth. On failure, run
 * returns a RuleFailure located at the subject field, or at a null-valued placeholder made by
 * MessageElementFactory when the field is missing. The getters expose the values fixed by the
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_22_004_CCH_12 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 47;
    /**
     * French text stating that the date is not on or before the last calendar day of the declared
     * main month (S20.G00.05.005).
     */
    public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_22_004_CCH_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.22");
        this.subject = modelAccessor.getFieldDescription("S21.G00.22.004");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Unlike the sibling rule on the same field, the deepest ancestor here is S20.G00.05, the
        // block that holds the reference month.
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
     * Returns the position 3 field only when it is an IMessageFieldDate. A null block, a missing
     * field or a field of another type all give null.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldDate s21_G00_22_004 = null;

        final Stream<IMessageBlock> ctxtStream = (ctxt==null)?Stream.empty():Stream.of(ctxt);
        final Stream<IMessageFieldDate> s21_G00_22_004Stream = ctxtStream.map(b -> b.getField(3))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        s21_G00_22_004 = s21_G00_22_004Stream.findFirst().orElse(null);

        return s21_G00_22_004;
    }

    /**
     * Calls context.getFirstLine, so it must only be used with a non-null block; it gives the line
     * for a placeholder subject.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    public IRuleResult run(IMessageBlock context) {
        final IMessageBlock ctxt = context;

        final IMessageBlock root = ctxt;
        final Stream<IMessageBlock> ctxtStream = (ctxt==null)?Stream.empty():Stream.of(ctxt);
        final Stream<IMessageFieldDate> s21_G00_22_004Stream = ctxtStream.map(b -> b.getField(3))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        final IMessageFieldDate s21_G00_22_004 = s21_G00_22_004Stream.findFirst().orElse(null);
        final Stream<IMessageBlock> ctxtStream1 = (ctxt==null)?Stream.empty():Stream.of(ctxt);
        // Each step moves one level up, from S21.G00.22 to S21.G00.11, then S21.G00.06, then
        // S20.G00.05. The nonNull filters empty the stream if any ancestor is missing, so the
        // reference date becomes null instead of throwing.
        final Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream1.map(b -> b.getParent())
                .filter(Objects::nonNull);
        final Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent())
                .filter(Objects::nonNull);
        final Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent())
                .filter(Objects::nonNull);
        // Position 4 of that ancestor is the reference date. A value that is not an
        // IMessageFieldDate is dropped, so it is treated as absent.
        final Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        final IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        // With either date missing the rule passes. Otherwise the reference date is widened to the
        // last day of its month, so any date in that month passes, including its final day, while
        // a date in any later month fails.
        result = ((BuiltinFunctions.isPresent(s21_G00_22_004) && BuiltinFunctions.isPresent(s20_G00_05_005))?Operators.le((IMessageField<?>)s21_G00_22_004, BuiltinFunctions.lastDayOfMonth((s20_G00_05_005==null)?null:s20_G00_05_005)):true);
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // A field with a null value is synthesised from the subject description when the
            // subject cannot be re-read. It lets the failure still carry a line number from the
            // block.
            if (getSubject(context)==null) {
                final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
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

    public String getCode() {
        return "S21.G00.22.004/CCH-12";
    }

    /**
     * Every call throws; the data this rule reads is only visible in run.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
