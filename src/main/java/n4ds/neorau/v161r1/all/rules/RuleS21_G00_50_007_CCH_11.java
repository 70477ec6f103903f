/*
 * Checks one block against a blocking rule that ties three of its fields together. When the
 * alphanumeric field in slot 5 equals "99" and the numeric fields in slots 4 and 7 are both
 * present, both numbers must equal zero. run reads each field separately, evaluates that condition
 * and returns IRule.SUCCESS or a RuleFailure carrying MESSAGE. On failure the slot-5 field is
 * reported, or a null-valued field located at the block's first line if slot 5 yields no
 * alphanumeric field.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_50_007_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Unique identifier exposed through getUniqueId.
	 */
	public static final int ID = 80;
	public static final String MESSAGE = "Vous avez renseigné la rubrique « Type du taux de prélèvement à la source – S21.G00.50.007 » avec la valeur « 99 - Indu relatif à un exercice antérieur - pas de taux de PAS » sans renseigner un montant nul dans les rubriques « Taux de prélèvement à la source – S21.G00.50.006 » et « Montant du prélèvement à la source – S21.G00.50.009 ». Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_50_007_CCH_11(final StandardAccessor modelAccessor) {
		// The same id serves as the context block and, through getFieldDescription, as the deepest
		// ancestor.
		context = modelAccessor.getBlockDescription("S21.G00.50");
		subject = modelAccessor.getFieldDescription("S21.G00.50.007");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.50");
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
	 * Returns the block's slot-5 field when it is alphanumeric, otherwise null; run reads the same
	 * slot for its check.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_50_007 = null;
		Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s21_G00_50_007Stream = ctxtStream.map(b -> b.getField(5))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		s21_G00_50_007 = s21_G00_50_007Stream.findFirst().orElse(null);
		return s21_G00_50_007;
	}

	/**
	 * A null-valued subject field is located at this line, so context must be non-null here.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		IRuleResult ruleResult = null;

		// Each field read builds its own one-element stream because a stream cannot be reused. A
		// null context leaves all three fields null, which makes the rule pass.
		Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s21_G00_50_007Stream = ctxtStream.map(b -> b.getField(5))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_50_007 = s21_G00_50_007Stream.findFirst().orElse(null);

		Stream<IMessageBlock> ctxtStream1 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldNum> s21_G00_50_006Stream = ctxtStream1.map(b -> b.getField(4))
				.filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		IMessageFieldNum s21_G00_50_006 = s21_G00_50_006Stream.findFirst().orElse(null);

		Stream<IMessageBlock> ctxtStream2 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldNum> s21_G00_50_009Stream = ctxtStream2.map(b -> b.getField(7))
				.filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		IMessageFieldNum s21_G00_50_009 = s21_G00_50_009Stream.findFirst().orElse(null);

		Boolean result = false;

		// The ternary binds more loosely than &&, so all four conjuncts form its condition. If any
		// of the three fields is missing, or slot 5 differs from "99", the rule passes. Example:
		// slot 5 "99", slot 4 holding 0 and slot 7 holding 12.5 give false, because only slot 4
		// equals zero. Both values are compared against BigDecimal zero through Operators.eq.
		result = (BuiltinFunctions.isPresent(s21_G00_50_007) && BuiltinFunctions.isPresent(s21_G00_50_006)
				&& BuiltinFunctions.isPresent(s21_G00_50_009) && Operators.eq((IMessageField) s21_G00_50_007, "99")
						? Operators.eq((IMessageField) s21_G00_50_006, BigDecimal.valueOf(0L))
								&& Operators.eq((IMessageField) s21_G00_50_009, BigDecimal.valueOf(0L))
						: true);

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// When slot 5 yields no alphanumeric field, a null-valued field is built from the
			// subject description so the failure still has a location.
			if (getSubject(context) == null) {
				IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
						null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);

			} else {
				// The reported field is the slot-5 type code, not either of the two amounts that
				// failed the zero test.
				IMessageField<?> subject = getSubject(context);
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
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
		return "S21.G00.50.007/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// This rule never lists its inputs: the call always throws, so the engine must not rely on
		// it.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
