/*
 * Blocking presence rule on block S21.G00.30: when the block's field at index 0 is absent, the
 * field at index 18 must be present; when field 0 is there, the block always passes. Both fields
 * are fetched only when they are alphanumeric. On failure the rule needs a field to attach the
 * error to. If field 18 cannot be fetched, it builds a placeholder field from the subject
 * description with a null value, located at the block's first line. Otherwise it uses the real
 * field. The report always uses MESSAGE.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_30_020_CCH_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Identifier returned by getUniqueId.
	 */
	public final static int ID = 62;
	public final static String MESSAGE = "L'individu doit être identifié soit par un NTT soit par un NIR. Si vous ne renseignez pas un NIR, vous devez renseigner un NTT.";

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_30_020_CCH_12(StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.30");
		subject = modelAccessor.getFieldDescription("S21.G00.30.020");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Resolved once here and only handed back by getDeepestAncestor.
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
	 * Same lookup of field 18 as in run; called again on failure to pick the element to report.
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
	 * Line that a placeholder subject is located at when field 18 is missing; a null block would
	 * throw here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		// Field 0 stays null when the block is null or field 0 is not alphanumeric, which isAbsent
		// then treats as missing.
		IMessageFieldAlphanum firstField = null;
		{
			final Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			final Stream<IMessageFieldAlphanum> firstFieldStream = ctxtStream
			.map(b -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
			firstField = firstFieldStream.findFirst().orElse(null);
		}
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

		// Worked cases: field 0 absent and field 18 absent gives false; field 0 absent and field
		// 18 present gives true; field 0 present gives true whatever field 18 holds.
		result = BuiltinFunctions.isAbsent(firstField) ? BuiltinFunctions.isPresent(subjectField) : true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// Placeholder built from the subject's full qualified id with a null value; the
			// SequentialLocalizer ties it to the block's first line.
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
			// Field 18 exists as an object, so the failure points at it directly, with the same
			// MESSAGE.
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
		return "S21.G00.30.020/CCH-12";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
