/*
 * Checks one S21.G00.56 block and fails it, with blocking criticity, when the numeric field at
 * index 7 is present but the numeric field at index 2 is not. The engine reads the rule's id,
 * code, context description and subject description, and calls run for a block. run pulls both
 * fields out of the block, evaluates the presence condition, and returns either the shared SUCCESS
 * result or a RuleFailure. That failure is attached to the subject field, or to a placeholder at
 * the block's first line when the subject cannot be found. The model descriptions and the message
 * factory are built once in the constructor and reused by every run.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * ------------------------------------------------------------------------------------<br />
 * DSL CONTEXT S21.G00.56<br />
 * No other context<br />
 * DSL SUBJECT S21.G00.56.008<br />
 * ------------------------------------------------------------------------------------<br />BLOCKING RULE :
 * when S21.G00.56.008 is present, S21.G00.56.003 must be present
 * ------------------------------------------------------------------------------------<br />ID:102
 */
public class RuleS21_G00_56_008_CCH_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 102;
    /**
     * Passed unchanged to every RuleFailure this rule creates.
     */
    public static final String MESSAGE = "Vous avez déclaré la rubrique \"Régularisation du montant de la part non imposable du revenu - S21.G00.56.008\" sans renseigner les rubriques \"Régularisation de la rémunération nette fiscale - S21.G00.56.003\" et \"Régularisation du montant soumis au PAS - S21.G00.56.010\". Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Resolves the context, subject and ancestor descriptions once, so run does no model lookups
     * of its own beyond the factory.
     */
    public RuleS21_G00_56_008_CCH_11(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.56");
        subject = modelAccessor.getFieldDescription("S21.G00.56.008");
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
     * Returns the block's field at index 7 when it is numeric, otherwise null; a null block or a
     * non-numeric field both give null.
     */
    private IMessageFieldNum getSubject(IMessageBlock context) {
        final IMessageBlock block = context;
		IMessageFieldNum s21_G00_56_008 = null;
        // A null block becomes an empty stream, so the result is null rather than an exception.
        Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldNum> s21_G00_56_008Stream = blockStream
                .map(b -> b.getField(7))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast).filter(Objects::nonNull);

        s21_G00_56_008 = s21_G00_56_008Stream.findFirst().orElse(null);

		return s21_G00_56_008;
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
        // Streams are single-use, so each field read from the block builds its own stream.
        Stream<IMessageFieldNum> s21_G00_56_008Stream = blockStream
                .map(b -> b.getField(7))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast).filter(Objects::nonNull);

        IMessageFieldNum s21_G00_56_008 = s21_G00_56_008Stream.findFirst().orElse(null);

        Stream<IMessageBlock> numBlockStream = (block == null) ? Stream.empty() : Stream.of(block);
        // Separate stream for the numeric field at index 2, the one that must accompany the
        // subject.
        Stream<IMessageFieldNum> s21_G00_56_003Stream = numBlockStream
                .map(b -> b.getField(2))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast).filter(Objects::nonNull);

        IMessageFieldNum s21_G00_56_003 = s21_G00_56_003Stream.findFirst().orElse(null);


        IRuleResult ruleResult = null;
        Boolean result = false;

        // Only a present subject triggers the check; an absent one passes outright. Example:
        // subject present and index-2 field present gives true and SUCCESS, subject present with
        // index-2 field missing gives false and a failure, subject missing gives true whatever the
        // other field holds.
        result = (BuiltinFunctions.isPresent(s21_G00_56_008)) ? BuiltinFunctions.isPresent(s21_G00_56_003) : true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else if (getSubject(context) == null) {
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this,subject,context,MESSAGE);
		}
		else {
			// The subject is fetched again here through getSubject instead of reusing the stream
			// result from run.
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
        return "S21.G00.56.008/CCH-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws, so this rule cannot be asked for the fields it uses.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
