/*
 * Checks one S21.G00.56 block and fails it, with blocking criticity, when the numeric field at
 * index 9 is present while the numeric field at index 2 is absent. The engine identifies the rule
 * through its id, code and context and subject descriptions, and calls run for a block. run reads
 * both fields from the block, evaluates the presence condition, and returns the shared SUCCESS
 * result or a RuleFailure. The failure is attached to the subject field, or to a placeholder at
 * the block's first line when that field is missing. Descriptions and the message factory come
 * from the constructor and are shared by every run call.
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
 * DSL SUBJECT S21.G00.56.010<br />
 * ------------------------------------------------------------------------------------<br />BLOCKING RULE :
 * when S21.G00.56.010 is present, S21.G00.56.003 must be present
 * ------------------------------------------------------------------------------------<br />ID:103
 */
public class RuleS21_G00_56_010_CCH_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 103;
    /**
     * Passed unchanged to every RuleFailure this rule creates.
     */
    public static final String MESSAGE = "Si la rubrique \"Régularisation du montant soumis au PAS - S21.G00.56.010\" est renseignée, alors la rubrique \"Régularisation de la rémunération nette fiscale - S21.G00.56.003\" est obligatoire.";

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * The descriptions are resolved here once and reused by every run call rather than looked up
     * per block.
     */
    public RuleS21_G00_56_010_CCH_11(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.56");
        subject = modelAccessor.getFieldDescription("S21.G00.56.010");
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
     * Returns the block's field at index 9 if it is numeric, otherwise null; a null block or a
     * non-numeric field both produce null.
     */
    private IMessageFieldNum getSubject(IMessageBlock context) {
        final IMessageBlock block = context;
		IMessageFieldNum s21_G00_56_010 = null;
        // A null block yields an empty stream, so the lookup returns null instead of throwing.
        Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldNum> s21_G00_56_010Stream = blockStream
                .map(b -> b.getField(9))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast).filter(Objects::nonNull);

        s21_G00_56_010 = s21_G00_56_010Stream.findFirst().orElse(null);

		return s21_G00_56_010;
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
        // Each field needs its own stream because a Java stream cannot be traversed twice.
        Stream<IMessageFieldNum> s21_G00_56_010Stream = blockStream
                .map(b -> b.getField(9))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast).filter(Objects::nonNull);

        IMessageFieldNum s21_G00_56_010 = s21_G00_56_010Stream.findFirst().orElse(null);

        Stream<IMessageBlock> numBlockStream = (block == null) ? Stream.empty() : Stream.of(block);
        // Separate stream for the numeric field at index 2, which must be present whenever the
        // subject is.
        Stream<IMessageFieldNum> s21_G00_56_003Stream = numBlockStream
                .map(b -> b.getField(2))
                .filter(IMessageFieldNum.class::isInstance)
                .map(IMessageFieldNum.class::cast).filter(Objects::nonNull);

        IMessageFieldNum s21_G00_56_003 = s21_G00_56_003Stream.findFirst().orElse(null);


        IRuleResult ruleResult = null;
        Boolean result = false;

        // The check only applies when the subject is present; without it the block passes.
        // Example: subject and index-2 field both present gives true and SUCCESS, subject present
        // without the index-2 field gives false and a failure, subject absent gives true.
        result = (BuiltinFunctions.isPresent(s21_G00_56_010)) ? BuiltinFunctions.isPresent(s21_G00_56_003) : true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else if (getSubject(context) == null) {
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this,subject,context,MESSAGE);
		}
		else {
			// The subject is looked up once more through getSubject rather than reusing the
			// earlier stream result.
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
        return "S21.G00.56.010/CCH-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws, so callers cannot obtain the list of fields this rule reads.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
