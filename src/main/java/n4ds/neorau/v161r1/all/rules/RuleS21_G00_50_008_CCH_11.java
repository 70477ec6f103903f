/*
 * Checks one block against a blocking rule: when the alphanumeric field in slot 5 equals "01", the
 * numeric field in slot 6 must be present. run reads both fields, evaluates that implication and
 * returns IRule.SUCCESS or a RuleFailure carrying MESSAGE. On failure the slot-6 field is
 * reported, or a null-valued field located at the block's first line when slot 6 yields no numeric
 * field.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_50_008_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Unique identifier exposed through getUniqueId.
	 */
	public final static int ID = 81;
	public final static String MESSAGE = "La rubrique Identifiant du taux de prélèvement à la source - S21.G00.50.008 est obligatoire si le « Type du taux de prélèvement à la source - S21.G00.50.007 » est égal à « 01 – Taux transmis par la DGFIP ».";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_50_008_CCH_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.50");
		// The subject is the field that must be filled in, not the slot-5 field that triggers the
		// check.
		this.subject = modelAccessor.getFieldDescription("S21.G00.50.008");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.50");
		// Fixed to BLOCKING for every instance and reported by getCriticity.
		this.ruleCriticity = RuleCriticity.BLOCKING;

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
	 * Returns slot 6 only when it is a numeric field. A field of another type is treated the same
	 * as a missing one, both here and in run.
	 */
	private IMessageFieldNum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldNum s21_G00_50_008 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldNum> s21_G00_50_008Stream = ctxtStream.map(b -> b.getField(6))
				.filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		s21_G00_50_008 = s21_G00_50_008Stream.findFirst().orElse(null);
		return s21_G00_50_008;
	}

	/**
	 * Placeholder subjects are located at this line, so context must be non-null here.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		IRuleResult ruleResult = null;

		// A null context gives empty streams and null fields, so the condition below falls through
		// to true.
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s21_G00_50_007Stream = ctxtStream.map(b -> b.getField(5))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_50_007 = s21_G00_50_007Stream.findFirst().orElse(null);

		Stream<IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldNum> s21_G00_50_008Stream = ctxtStream1.map(b -> b.getField(6))
				.filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		IMessageFieldNum s21_G00_50_008 = s21_G00_50_008Stream.findFirst().orElse(null);

		Boolean result = false;

		// If slot 5 is missing or differs from "01", the rule passes whatever slot 6 holds.
		// Example: slot 5 "01" with slot 6 absent gives false; slot 5 "02" with slot 6 absent
		// gives true.
		result = (BuiltinFunctions.isPresent(s21_G00_50_007) && Operators.eq((IMessageField) s21_G00_50_007, "01")
				? BuiltinFunctions.isPresent(s21_G00_50_008)
				: true);

		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// Slot 6 failed the presence test, so there may be no field to point at. In that case
			// a null-valued field is built from the subject description and located at the block's
			// first line.
			if (getSubject(context) == null) {
				IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
						null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);

			} else {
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
		return "S21.G00.50.008/CCH-11";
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
