/*
 * Checks that a period's end date is no later than the last day of the month twelve months after
 * its start date, and reports a blocking failure when it is later. run reads the two dates from
 * the block it is given. When either date is absent, the rule passes. On failure, the RuleFailure
 * is attached to the end-date field, or to an empty placeholder field located at the block's first
 * line when that field cannot be read as a date.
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

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_51_002_CCH_12 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identifier returned by getUniqueId; getCode returns the textual code instead.
     */
    public static final int ID = 85;

    /**
     * Sole message text placed in every RuleFailure this rule returns.
     */
    public final static String MESSAGE = "Vous avez renseigné une « Date de fin de période afférente – S21.G00.51.002 » supérieure au dernier jour civil du douzième mois suivant la « Date de début de période afférente – S21.G00.51.001 ». Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Descriptions are looked up once by dotted identifier and kept for the life of the rule; the
     * criticity is fixed to BLOCKING for every instance.
     */
    public RuleS21_G00_51_002_CCH_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.51");
        this.subject = modelAccessor.getFieldDescription("S21.G00.51.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor =  modelAccessor.getFieldDescription("S21.G00.51");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return this.context;
    }

    @Override
    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Re-reads field index 1 of the block, the same slot run compares. The isInstance filter drops
     * both a null field and a field of another type, so either case returns null.
     */
    private IMessageFieldDate getSubject(IMessageBlock context){
                IMessageBlock block = context;

        IMessageFieldDate s21_G00_51_002 = null;

        Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);

        Stream<IMessageFieldDate> s21_G00_51_002Stream = blockStream
            .map(b -> b.getField(1))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);

        s21_G00_51_002 = s21_G00_51_002Stream.findFirst().orElse(null);

        return s21_G00_51_002;
    }

    /**
     * The first line of the block gives the position for the placeholder field created when the
     * subject is missing.
     */
    private int getSubjectBestLineNumber(IMessageBlock context){

        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock block) {

        IMessageBlock root = block;

        // A Java stream can be consumed only once, so a fresh single-element stream is built from
        // the block for each field read below; a null block gives an empty stream and a null
        // field.
        Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);

        Stream<IMessageFieldDate> s21_G00_51_002Stream = blockStream
            .map(b -> b.getField(1))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);

        IMessageFieldDate s21_G00_51_002 = s21_G00_51_002Stream.findFirst().orElse(null);

        // Field index 0 is read as the start date and index 1, above, as the end date; a non-date
        // value in either slot becomes null.
        Stream<IMessageBlock> blockStream1 = (block == null) ? Stream.empty() : Stream.of(block);

        Stream<IMessageFieldDate> s21_G00_51_001Stream = blockStream1
            .map(b -> b.getField(0))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);

        IMessageFieldDate s21_G00_51_001 = s21_G00_51_001Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;

        Boolean result = false;

        // Both dates must be present for the comparison to run; otherwise the rule passes. Per the
        // message, a start of 15 March 2023 moves to 15 March 2024, whose month ends on 31 March
        // 2024, so an end of 31 March 2024 passes and 1 April 2024 fails.
        result = ((BuiltinFunctions.isPresent(s21_G00_51_002) && BuiltinFunctions.isPresent(s21_G00_51_001))) ? Operators.le(s21_G00_51_002, BuiltinFunctions.lastDayOfMonth(BuiltinFunctions.addMonths(s21_G00_51_001, BigDecimal.valueOf(12)))) : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When the end date cannot be read, the factory builds a field with a null value under
            // the subject's qualified id so that the failure still points to a line.
            if (getSubject(block) == null) {
                IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                    new SequentialLocalizer(getSubjectBestLineNumber(block)));
                ruleResult = new RuleFailure(this, subject, block, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(block), block, MESSAGE);
            }
        }

        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        // Textual code of the rule, distinct from the numeric ID.
        return "S21.G00.51.002/CCH-12";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

}
