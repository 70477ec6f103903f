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

public class RuleS21_G00_69_013_CRE_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 126;
	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table \"ART\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	/**
	 * Held only to be passed, with the reference identifier, to `isInExternalRef` in `run`.
	 */
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_69_013_CRE_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.69");
		this.subject = modelAccessor.getFieldDescription("S21.G00.69.013");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.69");

		ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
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
	 * Same index-11 lookup and alphanumeric filter as `run`. Keep the two identical so the
	 * reported field is the one checked.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_69_013 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_69_013Stream = ctxtStream.map(b -> b.getField(11)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_69_013 = s21_G00_69_013Stream.findFirst().orElse(null);
		return s21_G00_69_013;
	}

	/**
	 * Line given to a missing subject: the first line of the context block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock var_root = ctxt;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// `isInstance` discards anything at index 11 that is not alphanumeric, so such a field
		// counts as null, like an absent one.
		Stream<IMessageFieldAlphanum> s21_G00_69_013Stream = ctxtStream.map(b -> b.getField(11)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_69_013 = s21_G00_69_013Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result =  false;
		{
			// The lookup runs only for a present field. An absent field leaves `result` true, so
			// `run` returns `SUCCESS` without consulting the reference.
			result = BuiltinFunctions.isPresent(s21_G00_69_013) ? BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEORAU27-ART-P27V01#1", s21_G00_69_013) : true;
		}
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// If the subject cannot be read, a field with a null value is created under
			// S21.G00.69.013's full id at the block's first line, so the failure still names a
			// field.
			if (this.getSubject(context) == null) {
				IMessageField<?> subject = messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
			}
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.69.013/CRE-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so the engine must not request used data from this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
