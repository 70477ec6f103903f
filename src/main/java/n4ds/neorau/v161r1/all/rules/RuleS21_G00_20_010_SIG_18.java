/*
 * Checks one S21.G00.20 block: when the field read at index 7 equals "05", the field read at index
 * 2 must be present. run reads both fields through null-tolerant stream lookups, evaluates the
 * condition, and returns IRule.SUCCESS or a RuleFailure with MESSAGE. Unlike the blocking rules
 * alongside it, a failure here is non-blocking. The failure is attached to the index-7 field, or
 * to a value-less placeholder at the block's first line when that field is absent.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_20_010_SIG_18 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 39;

	public static final String MESSAGE = "Vous n’avez pas déclaré de BIC. Nous attirons votre attention que pour certaines banques cela pourrait faire échec de votre paiement et la responsabilité de cet échec vous sera imputable.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_20_010_SIG_18(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.20");
		this.subject = modelAccessor.getFieldDescription("S21.G00.20.010");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");

		// Non-blocking: a failure is reported with MESSAGE but carries this lower criticity.
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
	 * Same index-7 lookup as in run, returning null for a null block, a missing field or a
	 * non-alphanumeric one. The failure branch uses the null to decide whether a placeholder is
	 * needed.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;

		IMessageFieldAlphanum s21_G00_20_010 = null;
		
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		Stream<IMessageFieldAlphanum> s21_G00_20_010Stream = ctxtStream.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance)
									.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		s21_G00_20_010 = s21_G00_20_010Stream.findFirst().orElse(null);
		

		return s21_G00_20_010;
	}

	/**
	 * Position for a placeholder subject, taken from the block's first line because the missing
	 * field has none.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		
		IMessageBlock root = ctxt;


		// An empty stream for a null block makes each lookup end in null instead of throwing.
		// Every field needs its own stream since a stream is single-use.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		Stream<IMessageFieldAlphanum> s21_G00_20_010Stream = ctxtStream.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		IMessageFieldAlphanum s21_G00_20_010 = s21_G00_20_010Stream.findFirst().orElse(null);

		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		Stream<IMessageFieldAlphanum> s21_G00_20_003Stream = ctxtStream1.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		IMessageFieldAlphanum s21_G00_20_003 = s21_G00_20_003Stream.findFirst().orElse(null);


		IRuleResult ruleResult;

		Boolean result = false;
		// Presence of field 2 is demanded only when field 7 is present and equals "05"; otherwise
		// the rule passes. Example: field 7 = "05" with field 2 empty gives false, so the warning
		// is reported; field 7 = "05" with field 2 filled passes; field 7 absent passes.
		result = (BuiltinFunctions.isPresent(s21_G00_20_010) && Operators.eq((IMessageField<?>) s21_G00_20_010, "05")) ? BuiltinFunctions.isPresent(s21_G00_20_003) : true;
		if(result) {
			ruleResult = IRule.SUCCESS;
		} else {
            // A missing field 7 is replaced by a null-valued field built from the subject's
            // qualified id, so the failure can still be placed at a line.
            if (getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                        new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject(context), context, MESSAGE);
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
		return "S21.G00.20.010/SIG-18";
	}

	/**
	 * Throws whenever called, so the rule does not expose its inputs through this method.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
