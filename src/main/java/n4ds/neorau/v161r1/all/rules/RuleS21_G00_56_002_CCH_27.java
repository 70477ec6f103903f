/*
 * Checks one S21.G00.56 block and fails it, with blocking criticity, when the alphanumeric field
 * at index 1 equals "04" while the numeric field at index 6 is not equal to zero. The validation
 * engine identifies the rule through getUniqueId, getCode, getContext and getSubject, and calls
 * run for a block. run extracts both fields and evaluates the condition. On failure it builds a
 * RuleFailure tied to the subject field, found through the private getSubject lookup, or to a
 * placeholder placed at the block's first line when that field is missing. The descriptions and
 * the factory are resolved once in the constructor and shared by every run call.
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

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * ------------------------------------------------------------------------------------<br />
 * DSL CONTEXT S21.G00.56<br />
 * No other context<br />
 * DSL SUBJECT S21.G00.56.002<br />
 * ------------------------------------------------------------------------------------<br />BLOCKING RULE :
 * when S21.G00.56.002 is "04", S21.G00.56.007 must equal 0
 * ------------------------------------------------------------------------------------<br />ID:101
 */
public class RuleS21_G00_56_002_CCH_27 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 101;
    /**
     * Passed unchanged to every RuleFailure this rule creates, whatever non-zero amount was
     * actually found.
     */
    public static final String MESSAGE = "Vous avez déclaré une valeur non nulle au niveau de la rubrique \"Montant de la régularisation du prélèvement à la source - S21.G00.56.007\" alors que vous avez renseigné la rubrique \"Type d'erreur - S21.G00.56.002\" avec la valeur \"04 - Rectification sur rémunération nette fiscale sans PAS\". Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Everything run needs from the model is resolved here once, so each later run call only reads
     * the message block it is given.
     */
    public RuleS21_G00_56_002_CCH_27(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.56");
        subject = modelAccessor.getFieldDescription("S21.G00.56.002");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.56");
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns the block's field at index 1 when it is alphanumeric, otherwise null; a null block
     * or a field of another type both give null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        final IMessageBlock block = context;
		IMessageFieldAlphanum s21_G00_56_002 = null;
        // A null block becomes an empty stream, so findFirst yields null instead of the lookup
        // throwing.
        Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s21_G00_56_002Stream = blockStream
                .map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);

		return s21_G00_56_002;
    }

    @SuppressWarnings("Duplicates")
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
		final IMessageBlock block = context; // context
		final IMessageBlock root = block;

        Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
        // Each field gets its own stream over the block because a Java stream can be consumed only
        // once.
        Stream<IMessageFieldAlphanum> s21_G00_56_002Stream = blockStream
                .map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);

        // Second single-use stream over the same block, this time keeping the field at index 6
        // only if it is numeric.
        Stream<IMessageBlock> numBlockStream = (block == null) ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldNum> s21_G00_56_007Stream = numBlockStream
                .map(b -> b.getField(6))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast).filter(Objects::nonNull);

        IMessageFieldNum s21_G00_56_007 = s21_G00_56_007Stream.findFirst().orElse(null);


        IRuleResult ruleResult = null;
        Boolean result = false;

        // The amount is compared only when the code field is present and equals "04"; any other
        // code, or no code, passes. Example: "04" with 0 gives true and SUCCESS, "04" with 150
        // gives false and a failure, "01" with 150 gives true.
        result = ((BuiltinFunctions.isPresent(s21_G00_56_002)) && Operators.eq((IMessageField)s21_G00_56_002,"04")) ? Operators.eq((IMessageField)s21_G00_56_007,BigDecimal.valueOf(0L)) : true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else if (getSubject(context) == null) {
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this,subject,context,MESSAGE);
		}
		else {
			// The subject field is looked up again through getSubject rather than reusing the
			// value found by the stream above.
			ruleResult = new RuleFailure(this,getSubject(context),context,MESSAGE);
		}

		return ruleResult;

    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.56.002/CCH-27";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws, so callers must not ask this rule for its list of used fields.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
