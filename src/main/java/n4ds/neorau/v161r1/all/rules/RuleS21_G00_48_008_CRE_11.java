/*
 * Checks that the alphanumeric field at position 6 of an S21.G00.48 block, when filled in, appears
 * in an external reference table, and reports a blocking failure otherwise. run extracts the field
 * and asks BuiltinFunctions.isInExternalRef, passing the stored model accessor and a fixed
 * reference identifier. It builds the failure on that field, or on a placeholder at the block's
 * first line when the field cannot be read.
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

public class RuleS21_G00_48_008_CRE_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 142;

	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table \"REG\". Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * The accessor is kept because run passes it to the external reference lookup; this is its
	 * only use after construction in this class.
	 */
	public RuleS21_G00_48_008_CRE_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.48");
		this.subject = modelAccessor.getFieldDescription("S21.G00.48.008");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.48");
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
	 * Returns position 6 only when it is an alphanumeric field. A null block, an empty slot or
	 * another field type gives null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;

		IMessageFieldAlphanum s21_G00_48_008 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_48_008Stream = ctxtStream.map(b -> b.getField(6))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_48_008 = s21_G00_48_008Stream.findFirst().orElse(null);

		return s21_G00_48_008;
	}

	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {

		IMessageBlock ctxt = context;

		IMessageBlock root = ctxt;

		// A null block gives an empty stream, so the value comes out null instead of throwing; the
		// same position-6 lookup as getSubject is repeated here.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_48_008Stream = ctxtStream.map(b -> b.getField(6))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_48_008 = s21_G00_48_008Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
		Boolean result = false;
		// An absent field makes the rule pass without consulting the table, so the check applies
		// only to values actually given. A present value that the lookup does not find makes the
		// result false and produces the failure below.
		result = BuiltinFunctions.isPresent(s21_G00_48_008) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEORAU27-REG-P27V01#1", s21_G00_48_008 == null
				? null : s21_G00_48_008) : true;

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// When position 6 cannot be read, a null-valued field is created at the block's first
			// line so the failure can still be located. getSubjectBestLineNumber needs a non-null
			// block.
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context,
					MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, getSubject(context), context,
					MESSAGE);
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.48.008/CRE-11";
	}

	/**
	 * shouldn't be used
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
