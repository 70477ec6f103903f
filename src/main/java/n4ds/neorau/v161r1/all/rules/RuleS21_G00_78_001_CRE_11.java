/*
 * Checks that the first field (index 0) of an S21.G00.78 block, when present, is found in the
 * external reference identified by the csv URI, and reports a blocking failure otherwise. The
 * constructor resolves the descriptors and the message factory once. Each call to run takes the
 * field from the block, evaluates the condition, and returns either the shared SUCCESS result or a
 * RuleFailure holding the field, the block and MESSAGE. The private getSubject(IMessageBlock)
 * repeats the same extraction to choose the failure's target. When it finds nothing, a field with
 * a null value is built at the block's first line.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.engine.IRuleWithId;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_78_001_CRE_11 implements IRuleWithId, StructureConstants{
	
	
	/**
	 * Fixed at BLOCKING in the constructor and exposed through getCriticity.
	 */
	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
	private final fr.brisalor.saturne.api.model.access.BlockDescription context;
	private final fr.brisalor.saturne.api.model.access.FieldDescription subject;
	private final fr.brisalor.saturne.validator.message.MessageElementFactory messageElementFactory;
	
	
	/**
	 * Returned by getUniqueId.
	 */
	public static final int ID = 127;
	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table \"CBAP\". Ceci n'est pas admis.";

	/**
	 * Resolved from the same id as the context block and returned by getDeepestAncestor.
	 */
	private final fr.brisalor.saturne.api.model.access.MessageElementDescription deepestAncestor;
	
	/** Accesseur */
	private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;
	
	/**
	 * All lookups happen here once, so run resolves no descriptors. The accessor is kept because
	 * run passes it to the external-reference check.
	 */
	public RuleS21_G00_78_001_CRE_11(final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor) {
		super();
		this.context = modelAccessor.getBlockDescription("S21.G00.78");
		this.subject = modelAccessor.getFieldDescription("S21.G00.78.001");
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
	private fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum getSubject(final fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt) {
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum prop = null;
		Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> propStream = ctxtStream.map(c -> c.getField(0))
				.filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast)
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
		// Wrapping a possibly null block in a stream of zero or one elements lets the extraction
		// below end in null instead of throwing.
		Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ic == null ? Stream.empty() : Stream.of(ic);
		Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_78_001Stream = ctxtStream.map(c -> c.getField(0))
				.filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
				.map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_78_001 = s21_G00_78_001Stream.findFirst().orElse(null);

		fr.brisalor.saturne.validator.engine.IRuleResult ruleResult = null;
		boolean result = false;
		// An absent field passes, because the table lookup runs only when a value is present. The
		// inner ternary hands the field over unchanged in both of its branches.
		result = BuiltinFunctions.isPresent(s21_G00_78_001) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEORAU27-CBAP-P27V01#1", s21_G00_78_001 == null ? null : s21_G00_78_001) : true;

		if (result) {
			ruleResult = fr.brisalor.saturne.validator.engine.IRule.SUCCESS;
		} else {
			// With no typed field to attach, a message field is built from the subject descriptor
			// with a null value at the block's first line, so the failure still names the field
			// and a position. This branch reads ic, so it needs a non-null block.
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
		// Code made of the subject field id and the rule label, separated by a slash.
		return "S21.G00.78.001/CRE-11";
	}
	
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
