/*
 * Checks an S21.G00.30 block for duplicate S21.G00.50 child blocks under a blocking rule. Every
 * ordered pair of distinct children is compared, and two children conflict when both the date at
 * field index 0 and the number at field index 2 are present and equal. A pair in which any of the
 * four values is absent is not compared. On failure, the report points at the first child's number
 * field, or at a placeholder field located at the S21.G00.30 block's first line when no child has
 * one.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_50_003_CCH_11
        implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Identifier returned by getUniqueId; together with the code from getCode it identifies this
	 * rule to the engine.
	 */
	public static final int ID = 78;
	public static final String MESSAGE = "Pour un même bloc \"Individu - S21.G00.30\", il est interdit de déclarer plusieurs blocs « Versement individu - S21.G00.50 » avec un même \"Numéro de versement - S21.G00.50.003\" et une même \"Date de versement - S21.G00.50.001\".";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * The context is the parent block S21.G00.30, not the S21.G00.50 blocks, because duplicates
	 * can only be seen by looking at all the children together. The deepest ancestor is looked up
	 * by the same code, "S21.G00.30".
	 */
	public RuleS21_G00_50_003_CCH_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		this.subject = modelAccessor.getFieldDescription("S21.G00.50.003");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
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
	 * Returns an Iterable that wraps the iterator of a single stream. It can be iterated only
	 * once, since a second iterator() call on the consumed stream throws IllegalStateException.
	 * For that reason run calls this method again each time it needs a fresh sequence.
	 */
	private Iterable<IMessageFieldNum> getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		Iterable<IMessageFieldNum> s21_G00_50_003 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldNum> _s21_G00_50_003Stream = _s21_G00_50Stream.map(b -> b.getField(2)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		s21_G00_50_003 = _s21_G00_50_003Stream::iterator;
		return s21_G00_50_003;
	}

	/**
	 * Line used for the placeholder subject: the first line of the S21.G00.30 block. The context
	 * must be non-null here because getFirstLine is called before anything else.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		int lineNumber = ctxt.getFirstLine();
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		return lineNumber;
	}

	/**
	 * Date at field index 0 of one S21.G00.50 block; null when that field is missing or is not a
	 * date.
	 */
	private IMessageFieldDate s21_G00_50_001From(IMessageBlock ctxt) {
		IMessageFieldDate s21_G00_50_001 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> _s21_G00_50_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		s21_G00_50_001 = _s21_G00_50_001Stream.findFirst().orElse(null);
		return s21_G00_50_001;
	}

	/**
	 * Number at field index 2 of one S21.G00.50 block; null when that field is missing or is not
	 * numeric.
	 */
	private IMessageFieldNum s21_G00_50_003From(IMessageBlock ctxt) {
		IMessageFieldNum s21_G00_50_003 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldNum> _s21_G00_50_003Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		s21_G00_50_003 = _s21_G00_50_003Stream.findFirst().orElse(null);
		return s21_G00_50_003;
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// The children at index 3 of block list 2 are collected into a list, so that the nested
		// every calls can walk the same list once per outer element.
		Stream<IMessageBlock> s21_G00_50Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_50 = s21_G00_50Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream = ctxtStream1 == null ? Stream.empty() : ctxtStream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldDate> _s21_G00_50_001Stream = _s21_G00_50Stream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldDate> s21_G00_50_001 = _s21_G00_50_001Stream.collect(Collectors.toList());
		Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s21_G00_50Stream1 = ctxtStream2 == null ? Stream.empty() : ctxtStream2.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldNum> _s21_G00_50_003Stream = _s21_G00_50Stream1.map(b -> b.getField(2)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldNum> s21_G00_50_003 = _s21_G00_50_003Stream.collect(Collectors.toList());

		IRuleResult ruleResult = null;

		Boolean result = false;

		// This is a nested loop over all n×n ordered pairs, so a pair that clashes is found twice,
		// once from each side. For example, with children A(date d, number 1), B(date d, number 1)
		// and C(date d, number 2), the pair A/B fails and the rule fails. A/C and B/C pass because
		// their numbers differ.
		result = Operators.every(s21_G00_50, new Predicate<IMessageBlock>() { @Override public boolean test(final IMessageBlock first) {
			boolean result = Operators.every(s21_G00_50, new Predicate<IMessageBlock>() { @Override public boolean test(final IMessageBlock second) {
				// Because of Java precedence, the condition of the ?: operator is the identity
				// test and all four presence checks together. Pairing a block with itself, or with
				// a block that lacks either value, yields true.
				boolean result = (first != second) && (BuiltinFunctions.isPresent(s21_G00_50_001From(first)) && BuiltinFunctions.isPresent(s21_G00_50_001From(second)) && BuiltinFunctions.isPresent(s21_G00_50_003From(first)) && BuiltinFunctions
						.isPresent(s21_G00_50_003From(second))) ? (Operators.neq((IMessageField) s21_G00_50_001From(first), (IMessageField) s21_G00_50_001From(second)) || Operators.neq((IMessageField) s21_G00_50_003From(first), (IMessageField) s21_G00_50_003From(second))) : true;
				return result;
			}});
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
				// Each getSubject call builds a new stream, which is needed because the Iterable
				// can be used only once. The subject is the first child's number field, not
				// necessarily the number of the clashing pair.
				IMessageField<?> subject = getSubject(context).iterator().hasNext() ? (IMessageField<?>) getSubject(context).iterator().next() : null;
				if (subject == null) {
					// No child carries a numeric field at index 2, so the failure uses a
					// null-valued S21.G00.50.003 placeholder at the parent's first line.
					subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
					ruleResult = new RuleFailure(this, subject, context, MESSAGE);
				} else {
					ruleResult = new RuleFailure(this, subject, context, MESSAGE);
				}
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
		return "S21.G00.50.003/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so the engine must not ask this rule for its used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}
}
