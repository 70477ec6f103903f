/*
 * Blocking check on field S21.G00.20.001 of block S21.G00.20: an absent field passes, and a
 * present one passes only when Operators.in matches it against the two accepted spellings DGFIP
 * and DGFiP. Any other outcome yields a RuleFailure carrying MESSAGE. The constructor resolves the
 * block, field and ancestor once through the model accessor, run reads the field by position, and
 * the other getters return that fixed metadata.
 */
package n4ds.neorau.v161r1.all.rules;

import com.google.common.collect.Lists;

import fr.brisalor.saturne.Field;
import fr.brisalor.saturne.MessageElement;
import fr.brisalor.saturne.ModelAccessorWithNomenclaturesHandling;
import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageBlock;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.MessageField;
import fr.brisalor.saturne.validator.message.MessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.Operators;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RuleS21_G00_20_001_CRE_01 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;

	private final fr.brisalor.saturne.Block context;

	private final Field subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 21;

	public static final String MESSAGE = "La rubrique n'est pas égale à DGFIP.";

	private final MessageElement deepestAncestor;

	private final List<Field> usedData;

	private final ModelAccessorWithNomenclaturesHandling modelAccessor;

	/**
	 * All model elements are resolved here by dotted id, so run depends only on the message block
	 * passed in.
	 */
	public RuleS21_G00_20_001_CRE_01(final ModelAccessorWithNomenclaturesHandling modelAccessor) {
		this.context = modelAccessor.getBlock("S21.G00.20");
		this.subject = modelAccessor.getField("S21.G00.20.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// The list is unmodifiable, so add or remove through getUsedData throws
		// UnsupportedOperationException.
		this.usedData = Collections.unmodifiableList(Lists.newArrayList(modelAccessor.getField("S21.G00.20.001")));
		deepestAncestor = modelAccessor.getField("S21.G00.20");
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	public fr.brisalor.saturne.Block getContext() {
		return context;
	}

	public Field getSubject() {
		return subject;
	}

	/**
	 * Slot 0 must match the slot read in run; the cast throws ClassCastException if that slot
	 * holds another field type, and a null block yields null.
	 */
	private MessageFieldAlphanum getSubject(final MessageBlock context) {
		final MessageFieldAlphanum S21_G00_20_001 = context == null ? null
				: (MessageFieldAlphanum) context.getField(0);
		return S21_G00_20_001;
	}

	/**
	 * Dereferences the block without a null check, so it needs a non-null block.
	 */
	private int getSubjectBestLineNumber(final MessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final MessageBlock context) {
		// Reads the same slot as getSubject(MessageBlock); change both if the field's position in
		// the block changes.
		final MessageFieldAlphanum S21_G00_20_001 = context == null ? null
				: (MessageFieldAlphanum) context.getField(0);

		IRuleResult ruleResult = null;

		Boolean result = false;
		// Worked cases: field absent gives true through the ternary's last arm; value DGFIP or
		// DGFiP gives true from Operators.in; any value that Operators.in does not match against
		// the list gives false and leads to a failure branch.
		result = BuiltinFunctions.isPresent(S21_G00_20_001) ? Operators.in((MessageField) S21_G00_20_001, Arrays.asList("DGFIP", "DGFiP")) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			final MessageField subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
					null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// Otherwise the failure is attached to the field instance whose value was checked.
			ruleResult = new RuleFailure(this, (MessageField) getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	public int getUniqueId() {
		return ID;
	}

	@Override
	public String getCode() {
		return "S21.G00.20.001/CRE-01";
	}

	public List<Field> getUsedData() {
		return usedData;
	}

	public MessageElement getDeepestAncestor() {
		return deepestAncestor;
	}

}
