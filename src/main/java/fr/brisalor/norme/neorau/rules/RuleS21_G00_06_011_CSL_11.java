/*
 * Checks one field of a message block by passing its string value to a
 * LigneDistributionControleurUtilNeorau, then turns that controller's verdict into a rule result.
 * The constructor looks up the block and field definitions once from the model accessor. The
 * getters return them with a fixed BLOCKING criticity. Each run builds a new controller, so no
 * check state carries over between calls.
 */
package fr.brisalor.norme.neorau.rules;

import fr.brisalor.saturne.Block;
import fr.brisalor.saturne.Field;
import fr.brisalor.saturne.MessageElement;
import fr.brisalor.saturne.ModelAccessorWithNomenclaturesHandling;
import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageBlock;
import fr.brisalor.saturne.validator.message.MessageField;

import java.util.List;

import util.adresse.LigneDistributionControleurUtilNeorau;

public class RuleS21_G00_06_011_CSL_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;

	private final Block context;

	private final Field subject;

	private final MessageElement deepestAncestor;

	public static final int ID = 1016;

	public static final String MESSAGE = "JMA : Classe manuelle détécté et opérationnelle.";

	public static final String[] USED_DATA = { "S21.G00.06.011" };

	/**
	 * Resolves block S21.G00.06 and field S21.G00.06.011 once. subject and deepestAncestor both
	 * come from the same getField path.
	 */
	public RuleS21_G00_06_011_CSL_11(final ModelAccessorWithNomenclaturesHandling modelAccessor) {
		this.context = modelAccessor.getBlock("S21.G00.06");
		this.subject = modelAccessor.getField("S21.G00.06.011");
		this.deepestAncestor = modelAccessor.getField("S21.G00.06.011");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public Block getContext() {
		return this.context;
	}

	public Field getSubject() {
		return this.subject;
	}

	@Override
	public String getCode() {
		// Joins the field path, a slash and the rule name, giving S21.G00.06.011/CSL-11.
		StringBuilder ret = new StringBuilder("S21.G00.06.011");
		ret.append('/');
		ret.append("CSL-11");

		return ret.toString();
	}

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	public MessageElement getDeepestAncestor() {
		return this.deepestAncestor;
	}

	/**
	 * Every call throws. The field path this rule reads is listed in the static USED_DATA array.
	 */
	public List<Field> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public IRuleResult run(final MessageBlock context) {

		// Takes the field at index 10 of the block being checked. A missing field, or one whose
		// value is null, passes.
		MessageField<?> rubriqueTraitee = context.getField(10);

		LigneDistributionControleurUtilNeorau controleur = new LigneDistributionControleurUtilNeorau();
		if (rubriqueTraitee == null || rubriqueTraitee.getValueAsString() == null) {
			return IRule.SUCCESS;
		} else {
			// The controller has to run its check before its result flag and messages are read.
			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
			if (controleur.getResultatRetourControle()) {
				return IRule.SUCCESS;
			} else {
				// The failure text is the controller's own message, not the MESSAGE constant.
				return new RuleFailure(this, rubriqueTraitee, context, controleur.messagesRetourControleToString());
			}
		}
	}

	public int getUniqueId() {
		return ID;
	}

}
