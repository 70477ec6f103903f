/*
 * Checks one S21.G00.48 message block and reports a blocking failure when all six of its date and
 * alphanumeric fields are filled in at once. run reads each field by its position in the block and
 * keeps it only if it has the expected field type. It then passes the six values to
 * BuiltinFunctions.isAbsent. A failure is attached to the block's position-0 field, or to a
 * placeholder field built by the MessageElementFactory at the block's first line when that field
 * cannot be read.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_48_001_CCH_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;

	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 74;

	public static final String MESSAGE = "L'intégralité des rubriques du bloc \"Changements Droit (prestation ou revenu autre) - S21.G00.48\" ne peuvent être déclarées simultanément au sein d'un même bloc \"Changements Droit (prestation ou revenu autre) - S21.G00.48\".";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	/**
	 * All descriptions are resolved once from the accessor here, so each call to run only walks
	 * the message block it is given.
	 */
	public RuleS21_G00_48_001_CCH_12(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.48");
		this.subject = modelAccessor.getFieldDescription("S21.G00.48.001");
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
	 * Returns the field at position 0 when it is a date field, and null when the block is null,
	 * the slot is empty or it holds another field type; run uses the null case to decide whether a
	 * placeholder field is needed.
	 */
	private IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;

		IMessageFieldDate s21_G00_48_001 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_48_001Stream = ctxtStream.map(b -> b.getField(0))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		s21_G00_48_001 = s21_G00_48_001Stream.findFirst().orElse(null);

		return s21_G00_48_001;
	}

	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {

		IMessageBlock ctxt = context;

		IMessageBlock root = ctxt;

		// Each field gets its own single-element stream because a Java stream can be consumed only
		// once. A null block gives an empty stream, so every value read below comes out null
		// instead of throwing.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_48_001Stream = ctxtStream.map(b -> b.getField(0))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_48_001 = s21_G00_48_001Stream.findFirst().orElse(null);

		Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_48_003Stream = ctxtStream1.map(b -> b.getField(1))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_48_003 = s21_G00_48_003Stream.findFirst().orElse(null);

		Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_48_004Stream = ctxtStream2.map(b -> b.getField(2))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_48_004 = s21_G00_48_004Stream.findFirst().orElse(null);

		Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_48_005Stream = ctxtStream3.map(b -> b.getField(3))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_48_005 = s21_G00_48_005Stream.findFirst().orElse(null);

		Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_48_006Stream = ctxtStream4.map(b -> b.getField(4))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_48_006 = s21_G00_48_006Stream.findFirst().orElse(null);

		Stream<IMessageBlock> ctxtStream5 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_48_007Stream = ctxtStream5.map(b -> b.getField(5))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_48_007 = s21_G00_48_007Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
		Boolean result = false;
		// The rule holds as soon as any one field is absent, so it fails only when all six are
		// present. For example, with positions 0 to 5 all filled the result is false, while
		// leaving position 3 empty makes it true. A field of the wrong type was filtered to null
		// above and reaches isAbsent as null.
		result = BuiltinFunctions.isAbsent(s21_G00_48_001) || BuiltinFunctions.isAbsent(s21_G00_48_003)
				|| BuiltinFunctions.isAbsent(s21_G00_48_004) || BuiltinFunctions.isAbsent(s21_G00_48_005)
				|| BuiltinFunctions.isAbsent(s21_G00_48_006) || BuiltinFunctions.isAbsent(s21_G00_48_007);

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
					new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context,
					MESSAGE);
		} else {
			// getSubject is evaluated again here instead of reusing the value read at the top of
			// run; both read position 0 in the same way.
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
		return "S21.G00.48.001/CCH-12";
	}

	/**
	 * shouldn't be used
	 */
	public List<FieldDescription> getUsedData() {
		// Callers must not rely on this method, because it always throws.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
