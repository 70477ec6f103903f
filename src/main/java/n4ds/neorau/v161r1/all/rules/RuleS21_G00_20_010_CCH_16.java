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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_20_010_CCH_16 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 38;

	public static final String MESSAGE = "Si la rubrique « Identifiant Organisme - S21.G00.20.001 » est renseignée avec la valeur « DGFIP » ou « DGFiP », la rubrique « Mode de paiement - S21.G00.20.010 » doit être renseignée avec la valeur « 05 - prélèvement SEPA » ou « 06 - versement réalisé par un autre établissement ».";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_20_010_CCH_16(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.20");
		this.subject = modelAccessor.getFieldDescription("S21.G00.20.010");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");

		// Set once here: any failure of this rule is blocking.
		this.ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Separate lookup of the index-7 field, returning null for a null block, a missing field or a
	 * non-alphanumeric one. run calls it only after the check fails, to choose between the real
	 * field and a placeholder.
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
	 * The block's first line is the position given to a placeholder subject, because an absent
	 * field carries no line.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		
		IMessageBlock root = ctxt;


		// With a null block both lookups end in null rather than throwing. Two streams are built
		// because each can be consumed only once.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		IMessageFieldAlphanum s21_G00_20_001 = s21_G00_20_001Stream.findFirst().orElse(null);

		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		Stream<IMessageFieldAlphanum> s21_G00_20_010Stream = ctxtStream1.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		
		IMessageFieldAlphanum s21_G00_20_010 = s21_G00_20_010Stream.findFirst().orElse(null);


		IRuleResult ruleResult;

		Boolean result = false;
		// The right-hand test runs only when field 0 is present and in the list. Otherwise the
		// rule passes, so blocks for any other organisation are never rejected here. Example:
		// field 0 = "DGFIP", field 7 = "02" gives false, so a failure; field 0 = "DGFIP", field 7
		// = "06" passes.
		result = (BuiltinFunctions.isPresent(s21_G00_20_001) && Operators.in((IMessageField<?>) s21_G00_20_001, Arrays.asList("DGFIP", "DGFiP"))) ? Operators.in((IMessageField<?>) s21_G00_20_010, Arrays.asList("05", "06")) : true;
		if(result) {
			ruleResult = IRule.SUCCESS;
		} else {
            // If field 7 is missing, a null-valued field is created from the subject's qualified
            // id so the failure still has a field and a line to report.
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
		return "S21.G00.20.010/CCH-16";
	}

	/**
	 * Always throws, so callers cannot list the data this rule reads.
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
