/*
 * Checks, within one S21.G00.78 block, that the date at field index 2 is not earlier than the date
 * at index 1, and reports a blocking failure otherwise. The constructor resolves the descriptors
 * once. Each call to run pulls both dates out of the block, compares them only when both are
 * present, and returns SUCCESS or a RuleFailure. The failure is anchored on the index-2 date,
 * which the private getSubject(IMessageBlock) extracts again. If that date cannot be found, a
 * null-valued field is built at the block's first line.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.message.Operators;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_78_003_CCH_11 implements IRuleWithId, StructureConstants{
	
	
	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
	private final fr.brisalor.saturne.api.model.access.BlockDescription context;
	private final fr.brisalor.saturne.api.model.access.FieldDescription subject;
	private final fr.brisalor.saturne.validator.message.MessageElementFactory messageElementFactory;
	
	
	/**
	 * Returned by getUniqueId.
	 */
	public static final int ID = 128;
	public static final String MESSAGE = "Vous avez déclaré une date de fin de rattachement antérieure à la date de début de période de rattachement. Ceci n'est pas admis.";

	/**
	 * Resolved from the context block id and returned by getDeepestAncestor.
	 */
	private final fr.brisalor.saturne.api.model.access.MessageElementDescription deepestAncestor;
	
	/** Accesseur */
	private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;
	
	/**
	 * Builds the descriptors, the message factory and the fixed BLOCKING criticity once per
	 * instance.
	 */
	public RuleS21_G00_78_003_CCH_11(final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor) {
		super();
		this.context = modelAccessor.getBlockDescription("S21.G00.78");
		this.subject = modelAccessor.getFieldDescription("S21.G00.78.003");
		this.messageElementFactory = new fr.brisalor.saturne.validator.message.MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.78");
		this.ruleCriticity = fr.brisalor.saturne.RuleCriticity.BLOCKING;
	}

	// ID
	public int getUniqueId() {
		return ID;
	}

	// type
	public fr.brisalor.saturne.api.model.access.BlockDescription getContext() {
		return context;
	}

	// subject
	public fr.brisalor.saturne.api.model.access.FieldDescription getSubject() {
		return subject;
	}

	@SuppressWarnings({"java:S3553", "java:S3740", "java:S1452"})
	private fr.brisalor.saturne.validator.message.api.IMessageFieldDate getSubject(final fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt) {
		fr.brisalor.saturne.validator.message.api.IMessageFieldDate prop = null;
		Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldDate> propStream = ctxtStream.map(c -> c.getField(2))
				.filter(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		prop = propStream.findFirst().orElse(null);
		return prop;
	}
	
	/**
	 * Location used when no field exists to point at: the first line of the block.
	 */
	private int getSubjectBestLineNumber(final fr.brisalor.saturne.validator.message.api.IMessageBlock block) {
		return block.getFirstLine();
	}

	public fr.brisalor.saturne.validator.engine.IRuleResult run(final fr.brisalor.saturne.validator.message.api.IMessageBlock ic) {
		fr.brisalor.saturne.validator.message.api.IMessageBlock root = ic;
		// A block that may be null becomes a stream of zero or one elements, so a missing block
		// ends in null rather than an exception.
		Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ic == null ? Stream.empty() : Stream.of(ic);
		Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldDate> s21_G00_78_003Stream = ctxtStream.map(c -> c.getField(2))
				.filter(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		fr.brisalor.saturne.validator.message.api.IMessageFieldDate s21_G00_78_003 = s21_G00_78_003Stream.findFirst().orElse(null);
		// A second stream is built because a stream is consumed by findFirst and cannot be reused
		// to read the index-1 date.
		Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream1 = ic == null ? Stream.empty() : Stream.of(ic);
		Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldDate> s21_G00_78_002Stream = ctxtStream1.map(c -> c.getField(1))
				.filter(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
		fr.brisalor.saturne.validator.message.api.IMessageFieldDate s21_G00_78_002 = s21_G00_78_002Stream.findFirst().orElse(null);

		fr.brisalor.saturne.validator.engine.IRuleResult ruleResult = null;
		boolean result = false;
		// If either date is absent, the rule passes. Otherwise it passes when the index-2 date is
		// on or after the index-1 date: equal dates pass, and an index-2 date one day before the
		// index-1 date fails.
		result = (BuiltinFunctions.isPresent(s21_G00_78_003) && BuiltinFunctions.isPresent(s21_G00_78_002)) ? Operators.ge(s21_G00_78_003, s21_G00_78_002) : true;

		if (result) {
			ruleResult = fr.brisalor.saturne.validator.engine.IRule.SUCCESS;
		} else {
			// If the index-2 date cannot be extracted, a message field is built from the subject
			// descriptor with a null value at the block's first line. This branch reads ic, so it
			// needs a non-null block.
			if (getSubject(ic) == null) {
				fr.brisalor.saturne.validator.message.api.IMessageField<?> prop = (fr.brisalor.saturne.validator.message.api.IMessageField<?>)messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new fr.brisalor.saturne.validator.SequentialLocalizer(getSubjectBestLineNumber(ic)));
				ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, prop, ic, MESSAGE);
			} else {
				ruleResult = new fr.brisalor.saturne.validator.engine.RuleFailure(this, getSubject(ic), ic, MESSAGE);
			}
		}
		return ruleResult;
	}

	public fr.brisalor.saturne.RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Code made of the subject field id and the rule label.
		return "S21.G00.78.003/CCH-11";
	}
	
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
