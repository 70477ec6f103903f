/*
 * Checks one S21.G00.50 block against a blocking rule about its date field and its S21.G00.58
 * children. The check passes in any of these cases: the S21.G00.11 grandparent's alphanumeric
 * field starts with "98", either date is absent, or the block's date is not later than the last
 * day of the month of the S20.G00.05 date found four parent steps up. Otherwise it passes only if
 * some S21.G00.58 child has code "03". On failure, run reports the block's own date field, or a
 * placeholder field when that date is absent.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_50_001_CCH_15
        implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Identifier returned by getUniqueId; the engine tells rules apart by this number and by the
	 * code from getCode.
	 */
	public static final int ID = 77;
	public static final String MESSAGE = "Vous avez déclaré une date de versement supérieure au dernier jour du mois principal déclaré sans avoir renseigné un bloc enfant « Elément de revenu calculé en net - S21.G00.58 » de type « 03 - Montant net social ». Ceci n'est pas admis.";

	/**
	 * Resolved from "S20.G00.05", the block that run reaches by going up four parent steps from
	 * the context block.
	 */
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * Each description is looked up once, by its code, from the accessor given here. The criticity
	 * is fixed to BLOCKING, so every failure this rule reports is blocking.
	 */
	public RuleS21_G00_50_001_CCH_15(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.50");
		this.subject = modelAccessor.getFieldDescription("S21.G00.50.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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
	 * Reads the context block's field at index 0 and keeps it only if it is a date field. It
	 * returns null when the block is null, the field is missing, or the field is of another type;
	 * run's failure branch depends on that null.
	 */
	private IMessageFieldDate getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_50_001 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> _s21_G00_50_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		s21_G00_50_001 = _s21_G00_50_001Stream.findFirst().orElse(null);
		return s21_G00_50_001;
	}

	/**
	 * The placeholder subject is placed at the context block's first line, because there is no
	 * date field whose own position could be used.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		int lineNumber = context.getFirstLine();
		return lineNumber;
	}

	/**
	 * Called once per S21.G00.58 child from the predicate in run. It returns the child's field at
	 * index 2 when that field is alphanumeric, and null otherwise, so the presence test sees null.
	 */
	private IMessageFieldAlphanum s21_G00_58_003From(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_58_003 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> _s21_G00_58_003Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_58_003 = _s21_G00_58_003Stream.findFirst().orElse(null);
		return s21_G00_58_003;
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		// Goes up two parent steps (S21.G00.30, then S21.G00.11) and reads field index 2 there. A
		// missing parent at any step leaves the stream empty, so the value ends up null.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_30Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> _s21_G00_11_004Stream = _s21_G00_11Stream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_11_004 = _s21_G00_11_004Stream.findFirst().orElse(null);
		// Each lookup starts from a new one-element stream because a Java stream can be traversed
		// only once; reusing ctxtStream would throw IllegalStateException.
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> _s21_G00_50_001Stream = ctxtStream1.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_50_001 = _s21_G00_50_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_30Stream1 = ctxtStream2.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream1 = _s21_G00_30Stream1.map(b -> b.getParent()).filter(Objects::nonNull);
		// Same walk as above, continued two more parents to S20.G00.05, where field index 4 is the
		// reference date whose month end bounds the payment date.
		Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream1.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
		Stream<IMessageFieldDate> _s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s20_G00_05_005 = _s20_G00_05_005Stream.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Flattens the child block list at index 3 (S21.G00.58) into a list with nulls removed. It
		// is collected into a list so that Operators.some can iterate it after this stream is
		// consumed.
		Stream<IMessageBlock> s21_G00_58Stream = ctxtStream3 == null ? Stream.empty() : ctxtStream3.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_58 = s21_G00_58Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_58Stream = ctxtStream4 == null ? Stream.empty() : ctxtStream4.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldAlphanum> _s21_G00_58_003Stream = _s21_G00_58Stream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldAlphanum> s21_G00_58_003 = _s21_G00_58_003Stream.collect(Collectors.toList());

		IRuleResult ruleResult = null;

		Boolean result = false;

		// Java precedence makes this (present and prefix "98") or date absent or reference absent
		// or not after month end. Any of these settles the result to true without inspecting
		// children. For example, a grandparent value starting "98..." passes at once. A payment
		// date falling in the month after the reference date is greater than that month's last
		// day, so only the children decide.
		result = (!BuiltinFunctions.isAbsent(s21_G00_11_004) && !Operators.neq(BuiltinFunctions.substring(s21_G00_11_004 == null ? null : s21_G00_11_004, BigDecimal.valueOf(1), BigDecimal.valueOf(2)), "98") || !BuiltinFunctions
				.isPresent(s21_G00_50_001) || !BuiltinFunctions.isPresent(s20_G00_05_005) || !Operators.gt((IMessageField) s21_G00_50_001, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005 == null ? null : s20_G00_05_005))) ? true :
						Operators.some(s21_G00_58, new Predicate<IMessageBlock>() { @Override public boolean test(final IMessageBlock item) {
							boolean result = BuiltinFunctions.isPresent(s21_G00_58_003From(item)) && (Operators.eq((IMessageField) s21_G00_58_003From(item), "03"));
							return result;
						}});
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// Failure
			if (getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this,
						(IMessageField<?>) getSubject(context),
						context, MESSAGE);
			}
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.50.001/CCH-15";
	}

	/**
	 * Always throws, so the engine must not call this for this rule.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
