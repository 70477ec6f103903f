/*
 * Fails an S21.G00.30 message block unless BuiltinFunctions.isAbsent finds its element at index 28
 * absent, and reports the failure as blocking. The constructor looks up the block, the field and a
 * message factory from the model a single time, leaving run to read the message only. A failing
 * run returns a RuleFailure with MESSAGE. It points to the element taken from the block or, when
 * that is null, to a field built from the model field's qualified id and set at the block's first
 * line.
 */
package n4ds.neorau.v161r1.all.rules;

import com.google.common.collect.Lists;

import fr.brisalor.saturne.Block;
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

public class RuleS21_G00_30_310_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final Block context;

	private final Field subject;

	private final MessageElementFactory messageElementFactory;
	
	/**
	* Rule identifier
	*/
	public static final int ID = 57;
	
	/**
	 * Rule error message
	 */
	public static final String MESSAGE = "Rubrique interdite";
	
	/**
	 * Deepest ancestor of the fields used by this rule
	 */
	private final MessageElement deepestAncestor;

	/**
	 * List of fields which appear in this rule
	 */
	private final List<Field> usedData;

	private final ModelAccessorWithNomenclaturesHandling modelAccessor;

	public RuleS21_G00_30_310_CCH_11(ModelAccessorWithNomenclaturesHandling modelAccessor) {
		context = modelAccessor.getBlock("S21.G00.30");
		subject = modelAccessor.getField("S21.G00.30.310");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// List with just the subject field; its unmodifiable wrapper makes any change attempted
		// through getUsedData throw UnsupportedOperationException.
		usedData = Collections.unmodifiableList(Lists.newArrayList(modelAccessor.getField("S21.G00.30.310")));
		deepestAncestor = modelAccessor.getField("S21.G00.30");
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return RuleS21_G00_30_310_CCH_11.ID;
	}

	@Override
	public Block getContext() {
		return context;
	}

	@Override
	public Field getSubject() {
		return subject;
	}

	/**
	 * Overloads the public getSubject: that returns the model Field, while this returns the
	 * element at index 28 of the given block, or null for a null block or an empty slot.
	 */
	private MessageFieldAlphanum getSubject(MessageBlock context) {
		MessageBlock ctxt;
		ctxt = context;
		MessageFieldAlphanum alphanumField = null;
		// The cast expects index 28 to be an alphanumeric field; any other element type there
		// would throw ClassCastException.
		alphanumField = (MessageFieldAlphanum) (ctxt == null ? null : ctxt.getField(28));
		return alphanumField;
	}
	
	/**
	 * Called only when the element cannot be found, so the failure is still placed on a line, the
	 * block's first.
	 */
	private int getSubjectBestLineNumber(MessageBlock context) {
		return context.getFirstLine();
	}

	/********************************************************************************
	* 	                         RULE EXECUTION 
	********************************************************************************/
	@Override
	public IRuleResult run(MessageBlock context) {
		MessageBlock ctxt;
		ctxt = context;
		MessageFieldAlphanum alphanumField = null;
		// Repeats the lookup done by getSubject(context); this result settles pass or fail, and
		// the failure branch fetches it again to choose its target.
		alphanumField = (MessageFieldAlphanum) (ctxt == null ? null : ctxt.getField(28));
		// Déclaration de retour
		IRuleResult ruleResult = null;
		// Déclaration du sujet de la règle
		MessageField subject;
		// Déclaration des variables locales
		Boolean result = false;

		// Evaluation de la condition
		result = BuiltinFunctions.isAbsent(alphanumField);
		if (result) {
			// Si la règle est respectée
			ruleResult = IRule.SUCCESS;
		} else {
			// Sinon
			if (getSubject(context) == null) {
				// MessageElement associé à l'élément sujet
				subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				// Si le sujet est inconnu
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				// Si le sujet est connu
				ruleResult = new RuleFailure(this, (MessageField) getSubject(context), context, MESSAGE);
			}
		}
		// Cannot be null here: the branches assign either SUCCESS or a new RuleFailure.
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	/********************************************************************************
	 * 	  					      ACCESSORS 
	 ********************************************************************************/
	
	@Override
	public String getCode() {
		// Text code of the rule; getUniqueId returns the numeric code, 57.
		return "S21.G00.30.310/CCH-11";
	}

	@Override
	public List<Field> getUsedData() {
		return usedData;
	}
	
	@Override
	public MessageElement getDeepestAncestor() {
		return deepestAncestor;
	}
}
