/*
 * Blocking check that forbids field S20.G00.96.010 inside block S20.G00.96: run returns SUCCESS
 * when the field is absent and a RuleFailure carrying MESSAGE when it is present. The constructor
 * looks up the block, the field and the ancestor once through the model accessor and keeps them in
 * final fields. run reads the field from the message block by position, while the other getters
 * only return that fixed metadata.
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

import java.util.Collections;
import java.util.List;

public class RuleS20_G00_96_010_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;

	private final fr.brisalor.saturne.Block context;

	private final Field subject;

	private final MessageElementFactory messageElementFactory;

	public static final int ID = 78;

	public static final String MESSAGE = "Rubrique interdite";

	private final MessageElement deepestAncestor;

	private final List<Field> usedData;

	private final ModelAccessorWithNomenclaturesHandling modelAccessor;

	/**
	 * All model lookups happen here by dotted id, so run needs nothing but the message block it is
	 * handed.
	 */
	public RuleS20_G00_96_010_CCH_11(final ModelAccessorWithNomenclaturesHandling modelAccessor) {
		this.context = modelAccessor.getBlock("S20.G00.96");
		this.subject = modelAccessor.getField("S20.G00.96.010");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// The unmodifiable wrapper means callers of getUsedData get UnsupportedOperationException
		// if they try to add or remove entries.
		this.usedData = Collections.unmodifiableList(Lists.newArrayList(modelAccessor.getField("S20.G00.96.010")));
		deepestAncestor = modelAccessor.getField("S20.G00.96");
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
		final MessageFieldAlphanum S20_G00_96_010 = context == null ? null
				: (MessageFieldAlphanum) context.getField(0);
		return S20_G00_96_010;
	}

	/**
	 * There is no null check here, so it may only be called with a non-null block.
	 */
	private int getSubjectBestLineNumber(final MessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final MessageBlock context) {
		// Same slot as getSubject(MessageBlock); keep both in step if the field moves within the
		// block.
		final MessageFieldAlphanum S20_G00_96_010 = context == null ? null
				: (MessageFieldAlphanum) context.getField(0);

		IRuleResult ruleResult = null;

		Boolean result = false;
		// Presence alone decides the outcome: an absent field gives SUCCESS, anything else falls
		// through to one of the failure branches.
		result = BuiltinFunctions.isAbsent(S20_G00_96_010);
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			final MessageField subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
					null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			// Otherwise the failure points at the field instance actually found in the block.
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
		return "S20.G00.96.010/CCH-11";
	}

	public List<Field> getUsedData() {
		return usedData;
	}

	public MessageElement getDeepestAncestor() {
		return deepestAncestor;
	}

}
