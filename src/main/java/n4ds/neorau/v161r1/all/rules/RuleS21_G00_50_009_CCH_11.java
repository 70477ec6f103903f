/*
 * Checks one S21.G00.50 block. The numeric field at index 7 must equal a base amount times the
 * percentage rate at index 4, divided by 100, to within plus or minus 1.005. The base amount is
 * the field at index 1, or the field at index 10 when that one is present, and the whole check
 * passes when the field at index 14 is not absent. run reads the five fields by index, combines
 * them in one boolean expression, and returns IRule.SUCCESS or a blocking RuleFailure that carries
 * MESSAGE. All fields are set in the constructor and never changed afterwards.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * The rule is known both by the code string S21.G00.50.009/CCH-11 and by id 82; getContext and
 * getSubject describe the block run works on and the field a failure points at.
 */
public class RuleS21_G00_50_009_CCH_11
	implements IRuleWithId, StructureConstants {

    // IRuleWithId implementation

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    /**
     * The fully qualified id of this description names the field built for a failure when the
     * block has no index-7 field.
     */
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 82;
    /**
     * French text attached to every failure this rule returns, whichever branch builds the
     * RuleFailure.
     */
    public static final String MESSAGE = "Vous avez déclaré un montant qui n'est pas égal au montant présent dans la rubrique « Rémunération nette fiscale - S21.G00.50.002 » ou « Montant soumis au PAS – S21.G00.50.013 » si celle-ci est renseignée, multiplié par le taux du prélèvement à la source en pourcentage présent dans la rubrique « Taux de prélèvement à la source – S21.G00.50.006 » avec une tolérance de plus ou moins 1 euro. Ceci n'est pas admis, sauf si la rubrique « Montant de la retenue à la source des non-résidents déclarée en PASRAU - S21.G00.50.019 » est renseignée.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Constructeur.
     */
    public RuleS21_G00_50_009_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.50");
        this.subject = modelAccessor.getFieldDescription("S21.G00.50.009");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Assign the deepest ancestor
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.50");
        // The criticity is fixed, so getCriticity reports every failure from this rule as
        // blocking.
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUniqueId() {
        return ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BlockDescription getContext() {
        return this.context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Reads the field at index 7 of the given block again, returning null when the block is null,
     * the slot is empty or the value there is not numeric; run uses it only to decide where a
     * failure is attached.
     */
    private IMessageFieldNum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldNum s21_G00_50_009 = null;
        // Wrapping the possibly null block in a stream of zero or one elements makes the later
        // steps end in null instead of dereferencing it.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s21_G00_50_009Stream = ctxtStream
                .map(b -> b.getField(7))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_50_009 = s21_G00_50_009Stream.findFirst().orElse(null);
        return s21_G00_50_009;
    }

    /**
     * Gives the line used to place a failure when the subject field is missing; context must be
     * non-null here.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        // Each field gets its own stream because a Java stream can be consumed only once; the same
        // null-safe pattern gives null for a null block or a value that is not numeric.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s21_G00_50_013Stream = ctxtStream
                .map(b -> b.getField(10))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        // Index 10: when present, it takes the place of index 1 as the base amount, in the second
        // half of the check.
        IMessageFieldNum s21_G00_50_013 = s21_G00_50_013Stream.findFirst().orElse(null);

        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s21_G00_50_002Stream = ctxtStream1
                .map(b -> b.getField(1))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        // Index 1: the base amount, used in the first half when index 10 is absent.
        IMessageFieldNum s21_G00_50_002 = s21_G00_50_002Stream.findFirst().orElse(null);

        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s21_G00_50_019Stream = ctxtStream2
                .map(b -> b.getField(14))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        // Index 14: when not absent, both halves of the check are true, so the rule succeeds
        // whatever the amounts are.
        IMessageFieldNum s21_G00_50_019 = s21_G00_50_019Stream.findFirst().orElse(null);

        Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s21_G00_50_009Stream = ctxtStream3
                .map(b -> b.getField(7))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        // Index 7: the amount being checked; a failure is also attached to this field.
        IMessageFieldNum s21_G00_50_009 = s21_G00_50_009Stream.findFirst().orElse(null);

        Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldNum> s21_G00_50_006Stream = ctxtStream4
                .map(b -> b.getField(4))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast)
                .filter(Objects::nonNull);
        // Index 4: a rate in percent, applied to the base amount and divided by 100.
        IMessageFieldNum s21_G00_50_006 = s21_G00_50_006Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;

        Boolean result = false;
        // Since && binds tighter than ||, each half ends in one conjunct that needs both fields
        // non-null and the index-7 amount within 1.005 of base × rate / 100. The first half
        // applies only when index 10 is absent, index 1 is present and index 14 is absent. The
        // second half applies only when index 10 is present and index 14 is absent; in any other
        // case that half is true. Example: base 2000 and rate 5.5 give 110; an amount of 109
        // passes (110.005 ≥ 110 and 107.995 ≤ 110), while 108.9 fails (109.905 < 110).
        result =
                (!BuiltinFunctions.isAbsent(s21_G00_50_013)
                        || !BuiltinFunctions.isPresent(s21_G00_50_002)
                        || !BuiltinFunctions.isAbsent(s21_G00_50_019)
                        || s21_G00_50_009 != null && s21_G00_50_006 != null
                        && Operators.ge(s21_G00_50_009.add(BigDecimal.valueOf(1.005)),
                                s21_G00_50_002.multiply(s21_G00_50_006).divide(BigDecimal.valueOf(100L)))
                                && Operators.le(s21_G00_50_009.subtract(BigDecimal.valueOf(1.005)),
                                        s21_G00_50_002.multiply(s21_G00_50_006).divide(BigDecimal.valueOf(100L)))
                )
                        &&
                        (!BuiltinFunctions.isPresent(s21_G00_50_013)
                                || !BuiltinFunctions.isAbsent(s21_G00_50_019)
                                || s21_G00_50_009 != null && s21_G00_50_006 != null
                                && Operators.ge(s21_G00_50_009.add(BigDecimal.valueOf(1.005)),
                                        s21_G00_50_013.multiply(s21_G00_50_006).divide(BigDecimal.valueOf(100L)))
                                        && Operators.le(s21_G00_50_009.subtract(BigDecimal.valueOf(1.005)),
                                                s21_G00_50_013.multiply(s21_G00_50_006).divide(BigDecimal.valueOf(100L))))
                ;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            // The block has no index-7 field, so a field with a null value is created under the
            // subject's qualified id, placed at the block's first line, so that the failure has
            // something to point at.
            IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {
            // getSubject(context) reads index 7 again here rather than reusing s21_G00_50_009.
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCode() {
        return "S21.G00.50.009/CCH-11";
    }

    /**
     * {@inheritDoc}
     */
   @Override
    public List<FieldDescription> getUsedData() {
        // Always throws, so this rule's input fields can't be listed through this method.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

}
