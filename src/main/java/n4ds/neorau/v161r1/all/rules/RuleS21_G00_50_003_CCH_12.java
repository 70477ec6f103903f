/*
 * Checks one context block against a blocking rule. When the block has two or more child blocks in
 * slot 2, each child must carry a present numeric field in its own slot 2. run gathers the
 * children into a list and tests every ordered pair of distinct children. It then returns
 * IRule.SUCCESS or a RuleFailure carrying MESSAGE. On failure the reported field is the first
 * numeric slot-2 field found among the children, or a null-valued field located at the context's
 * first line when no child has one.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_50_003_CCH_12 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Unique identifier returned by getUniqueId; the two other rules shown use 80 and 81.
	 */
	public static final int ID = 79;
	public static final String MESSAGE = "Vous avez déclaré plusieurs versements individu sans numéro de versement pour un même individu. Ceci n'est pas permis.";
	/**
	 * Resolved through getFieldDescription with the same id as the context block, and returned
	 * unchanged by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_50_003_CCH_12(final StandardAccessor modelAccessor) {
		// The rule runs once per block matching this description; the children it compares are
		// read from slot 2 of that block at run time.
		context = modelAccessor.getBlockDescription("S21.G00.30");
		subject = modelAccessor.getFieldDescription("S21.G00.50.003");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
		// Fixed to BLOCKING for every instance and reported by getCriticity.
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
	 * Builds a lazy Iterable over the numeric slot-2 fields of the context's slot-2 children,
	 * skipping null children and non-numeric fields. It wraps a single stream's iterator, so each
	 * returned Iterable can be walked only once; a caller needing a second pass must call this
	 * method again. A null context yields an empty sequence.
	 */
	private Iterable<IMessageFieldNum> getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		Iterable<IMessageFieldNum> s21_G00_50_003 = null;
		Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageBlock> _s21_G00_50Stream = ((ctxtStream == null) ? Stream.empty()
				: ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull));
		Stream<IMessageFieldNum> s21_G00_50_003Stream = _s21_G00_50Stream.map(b -> b.getField(2))
				.filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		s21_G00_50_003 = s21_G00_50_003Stream::iterator;
		return s21_G00_50_003;
	}

	/**
	 * Returns the context block's first line, where a null-valued subject field is located when no
	 * real field can be reported.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		int lineNumber = ctxt.getFirstLine();
		Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
		return lineNumber;
	}

	/**
	 * Reads slot 2 of one child block and returns it only when it is a numeric field; a field of
	 * another type, or a null block, gives null.
	 */
	private IMessageFieldNum s21_G00_50_003From(final IMessageBlock ctxt) {
		IMessageFieldNum s21_G00_50_003 = null;
		Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldNum> s21_G00_50_003Stream = ctxtStream.map(b -> b.getField(2))
				.filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		s21_G00_50_003 = s21_G00_50_003Stream.findFirst().orElse(null);
		return s21_G00_50_003;
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		IRuleResult ruleResult = null;

		Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageBlock> s21_G00_50Stream = ((ctxtStream == null) ? Stream.empty()
				: ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull));
		// Collected into a list because the nested every below walks it once for each outer
		// element, and a stream could be consumed only once.
		Iterable<IMessageBlock> s21_G00_50 = s21_G00_50Stream.collect(Collectors.toList());

		Stream<IMessageBlock> ctxtStream1 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageBlock> _s21_G00_50Stream = ((ctxtStream1 == null) ? Stream.empty()
				: ctxtStream1.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull));
		Stream<IMessageFieldNum> s21_G00_50_003Stream = _s21_G00_50Stream.map(b -> b.getField(2))
				.filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		Iterable<IMessageFieldNum> s21_G00_50_003 = s21_G00_50_003Stream.collect(Collectors.toList());

		Boolean result = false;

		// Pairs a block with itself always pass, so zero or one child always succeeds. With two or
		// more children, a child lacking a present slot-2 number fails the pair it forms with any
		// other child. Example: with children A, B and C, where C lacks the field, the outer test
		// for A fails on the pair (A, C), so result is false. The work grows with the square of
		// the child count.
		result = Operators.every(s21_G00_50, new Predicate<IMessageBlock>() {
			@Override
			public boolean test(final IMessageBlock first) {
				boolean result = Operators.every(s21_G00_50, new Predicate<IMessageBlock>() {
					@Override
					public boolean test(final IMessageBlock second) {
						// Distinct means distinct references rather than distinct content, so two
						// children with identical fields still form a pair.
						boolean result = ((first != second)
								? BuiltinFunctions.isPresent(s21_G00_50_003From(first))
										&& BuiltinFunctions.isPresent(s21_G00_50_003From(second))
								: true);
						return result;
					}
				});
				return result;
			}
		});

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			if (getSubject(context) == null) {
				IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
						null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);

			} else {
				// Each getSubject call builds a fresh Iterable, so hasNext and next are each taken
				// from a separate result; one result could not be iterated twice.
				IMessageField<?> subject = (getSubject(context).iterator().hasNext()
						? getSubject(context).iterator().next()
						: null);
				// No child carries a numeric slot-2 field, so a null-valued field is built from
				// the subject description and located at the context's first line.
				if (subject == null) {
					subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
							new SequentialLocalizer(getSubjectBestLineNumber(context)));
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
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.50.003/CCH-12";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// This rule never lists its inputs: the call always throws, so callers must not depend on
		// it.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
