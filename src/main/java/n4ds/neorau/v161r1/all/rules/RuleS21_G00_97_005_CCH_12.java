/*
 * Checks that the end date of an S21.G00.97 block (field S21.G00.97.005) falls no later than the
 * last day of the month of a reference date four parent levels up, labelled S20.G00.05.005, and
 * reports any breach as blocking. run reads the end date from the block itself and climbs the
 * parent chain to fetch the reference date. It applies lastDayOfMonth to that date and compares
 * the two with le. On success it returns IRule.SUCCESS. On failure it returns a RuleFailure with
 * MESSAGE and the end-date field, or with a placeholder placed at the block's first line when that
 * field cannot be found again.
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

public class RuleS21_G00_97_005_CCH_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 136;
    /**
     * Fixed text reported with each failure; neither of the compared dates is inserted into it.
     */
    public static final String MESSAGE = "Vous avez déclaré une date de fin de rattachement de l’indu non remboursé supérieure au dernier jour du mois principal déclaré. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_97_005_CCH_12(final StandardAccessor modelAccessor) {
        //S21.G00.97
        this.context = modelAccessor.getBlockDescription("S21.G00.97");
        //S21.G00.97.005
        this.subject = modelAccessor.getFieldDescription("S21.G00.97.005");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Here the deepest ancestor is the S20.G00.05 description, the block whose field the check
        // reaches by walking up the tree.
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");

        // Every failure of this rule is classed as blocking, with no dependence on the dates
        // involved.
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
     * Repeats the end-date lookup from run for the failure path. It yields null for a null block,
     * or when field index 4 is missing or not a date.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldDate s21_G00_97_005 = null;
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<IMessageFieldDate> s21_G00_97_005Stream = ctxtStream.map(b -> b.getField((short) 4)).filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_97_005 = s21_G00_97_005Stream.findFirst().orElse(null);
        return s21_G00_97_005;
    }

    /**
     * The block must be non-null here, since getFirstLine is called on it without a check.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;

        IMessageBlock root = ctxt;

        //:s21_G00_97_005=S21.G00.97.005
        Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // The end date is read from the context block itself; a non-date field at index 4 is
        // dropped, as if it were absent.
        Stream<IMessageFieldDate> s21_G00_97_005Stream = ctxtStream.map(b -> b.getField((short) 4)).filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s21_G00_97_005 = s21_G00_97_005Stream.findFirst().orElse(null);

        // :s20_G00_05_005=#s20_G00_05_005
        ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        // Four getParent hops, each of which drops a null parent. If the chain is shorter than
        // four levels, the stream ends empty and the reference date becomes null. The variable
        // names record which block each level is expected to be.
        Stream<IMessageBlock> _s21_G00_30Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull),
                _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull),
                _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull),
                _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        // Field index 4 of the block reached after the fourth hop, kept only if it is a date
        // value.
        Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField((short) 4)).filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;

        Boolean result = false;

//#        CheckOne[Date]This$s21_G00_97_005?$s21_G00_97_005.le(LastDayOfMonth($s20_G00_05_005))
        result = (BuiltinFunctions.isPresent(s21_G00_97_005) ? Operators.le(s21_G00_97_005, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005)) : true);

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // If the end date cannot be found again, a field with a null value is created from the
            // subject's qualified id and placed at the block's first line, so the failure still
            // has a field.
            if (this.getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
                        this.getSubject().getFullQualifiedId(),
                        null,
                        new SequentialLocalizer(getSubjectBestLineNumber(context))); // todo : valider
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // Text code for the rule, separate from the numeric ID.
        return "S21.G00.97.005/CCH-12";
    }

    /**
     * Every call throws UnsupportedOperationException; callers must not rely on this method.
     */
    public List<FieldDescription> getUsedData() {
        // Pas de sens ici ! non utilisé !
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
