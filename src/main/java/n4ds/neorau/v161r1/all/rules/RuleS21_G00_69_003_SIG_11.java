/*
 * Checks that the date in field index 2 of an S21.G00.69 block is not later than the value
 * `BuiltinFunctions.lastDayOfMonth` derives from the date in field index 4 of the ancestor block
 * six parent steps up. The constructor resolves the model descriptions once from the
 * `StandardAccessor`. `run` reads both dates, decides the outcome and, when the check fails,
 * builds a `RuleFailure` carrying `MESSAGE`. The private `getSubject` and
 * `getSubjectBestLineNumber` only serve that failure path, to find the field being reported.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * `run` writes to no field, so after construction one instance can check any number of blocks.
 */
public class RuleS21_G00_69_003_SIG_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 124;
	public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_69_003_SIG_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.69");
		this.subject = modelAccessor.getFieldDescription("S21.G00.69.003");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");

		// A failure from this rule is flagged non-blocking, unlike the other S21.G00.69 checks
		// here, which use `BLOCKING`.
		ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
	 * Repeats the lookup from `run`, with the same index and the same type filter, so a failure
	 * points at the field that was compared. Returns null when the context is null or index 2
	 * holds no date field.
	 */
	private IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_69_003 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_69_003Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		s21_G00_69_003 = s21_G00_69_003Stream.findFirst().orElse(null);
		return s21_G00_69_003;
	}

	/**
	 * Line number given to the empty field that is created when the subject is absent: the first
	 * line of the context block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock var_root = ctxt;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// `isInstance` drops anything at index 2 that is not a date field, so `findFirst` on this
		// stream of at most one element gives that date field or null.
		Stream<IMessageFieldDate> s21_G00_69_003Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_69_003 = s21_G00_69_003Stream.findFirst().orElse(null);
		// climb the block hierarchy from S21.G00.69 up to S20.G00.05
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Each `getParent` step moves one level up, and the `nonNull` filter empties the stream as
		// soon as a parent is missing. A chain that is too short therefore leaves the
		// declared-month date null instead of throwing. The number of steps fixes which ancestor's
		// field 4 is read.
		Stream<IMessageBlock> _s21_G00_68Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_50Stream = _s21_G00_68Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result =  false;
		{
			// If either date is absent the rule passes without comparing. Only when both are
			// present does `Operators.le` decide, so a subject date equal to the computed last day
			// gives true and a later one gives false.
			result = BuiltinFunctions.isPresent(s21_G00_69_003) && BuiltinFunctions.isPresent(s20_G00_05_005) ? Operators.le(s21_G00_69_003,BuiltinFunctions.lastDayOfMonth(s20_G00_05_005)) : true;
		}
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// With no subject field found, a field with a null value is created under
			// S21.G00.69.003's full id and located at the block's first line, so the failure still
			// has a field to attach to.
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
		return "S21.G00.69.003/SIG-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Callers must not rely on this list, because the method always throws.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
