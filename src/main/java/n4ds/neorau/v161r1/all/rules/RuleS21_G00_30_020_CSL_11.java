/*
 * Blocking format rule on field 18 of block S21.G00.30: when the field is present, a one-character
 * substring of it must be "1" or "2", and when it is absent the block passes. The field is fetched
 * only when it is alphanumeric. On failure the rule reports the real field if one exists.
 * Otherwise it reports a placeholder built from the subject description with a null value, located
 * at the block's first line. Both failure paths carry MESSAGE.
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

public class RuleS21_G00_30_020_CSL_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Identifier returned by getUniqueId.
	 */
	public final static int ID = 63;
	public final static String MESSAGE = "Le NTT que vous avez renseigné ne commence pas par un \"1\" ou un \"2\". Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_30_020_CSL_11(StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.30");
		subject = modelAccessor.getFieldDescription("S21.G00.30.020");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Looked up once here and only returned by getDeepestAncestor.
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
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
	 * Repeats the field 18 lookup from run; on failure it decides between a real subject and a
	 * placeholder.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;IMessageFieldAlphanum subjectField = null;
		{
			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			final Stream<IMessageFieldAlphanum> subjectFieldStream = ctxtStream
			.map(b -> b.getField(18))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
			subjectField = subjectFieldStream.findFirst().orElse(null);
		}
		return subjectField;

	}

	/**
	 * Uses the block's first line as the location of a placeholder subject.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		// Null when the block is null or field 18 is not alphanumeric, which makes isPresent false
		// and the rule pass.
		IMessageFieldAlphanum subjectField = null;
		{
			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			final Stream<IMessageFieldAlphanum> subjectFieldStream = ctxtStream
			.map(b -> b.getField(18))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
			subjectField = subjectFieldStream.findFirst().orElse(null);
		}
		IRuleResult ruleResult = null;
		Boolean result = false;

		// Both BigDecimal arguments are 1; MESSAGE describes the check as the first character.
		// Operators.in then matches the one-character result against "1" and "2". Example: a value
		// starting with "2" gives true, a value starting with "9" gives false, and an absent field
		// skips the test and gives true.
		result = BuiltinFunctions.isPresent(subjectField) ? Operators.in(BuiltinFunctions.substring(subjectField,BigDecimal.valueOf(1L),BigDecimal.valueOf(1L)),Arrays.asList("1","2")) : true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// Placeholder field with a null value, placed by SequentialLocalizer at the block's
			// first line.
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory
					.createMessageField(
							getSubject().getFullQualifiedId(),
							null,
							new SequentialLocalizer(getSubjectBestLineNumber(context))
							);
			ruleResult = new RuleFailure(
					this,
					subject,

					context,

					MESSAGE
					);
		} else {
			// Reports the actual field 18 that failed the first-character test.
			ruleResult = new RuleFailure(
					this,
					getSubject(context),

					context,

					MESSAGE
					);
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	public String getCode() {
		return "S21.G00.30.020/CSL-11";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
