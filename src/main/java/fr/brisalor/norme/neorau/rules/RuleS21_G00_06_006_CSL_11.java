/*
 * Validates field S21.G00.06.006 of block S21.G00.06 with LigneDistributionControleurUtil and
 * fails the message, as blocking, when that controller rejects the value. The block and the field
 * are resolved once, when the rule is constructed. run fetches the field at position 5, sends its
 * text through controleLigneDistribution and reads the resulting boolean. A false result becomes a
 * RuleFailure holding the controller's messages. A missing or null value succeeds unchecked.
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

import util.adresse.LigneDistributionControleurUtil;

public class RuleS21_G00_06_006_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final Block context;
	private final Field subject;
	private final MessageElement deepestAncestor;
	public static final int ID = 1013;
	public static final String MESSAGE = "XYZ : Classe manuelle d\u00e9t\u00e9ct\u00e9 et op\u00e9rationnelle."; 
	public static final String[] USED_DATA = {"S21.G00.06.006"};
	
	
	
	public RuleS21_G00_06_006_CSL_11(ModelAccessorWithNomenclaturesHandling modelAccessor) {
		this.context = modelAccessor.getBlock("S21.G00.06");
		this.subject = modelAccessor.getField("S21.G00.06.006");
		// The deepest ancestor is this field itself, as for the subject.
		this.deepestAncestor = modelAccessor.getField("S21.G00.06.006");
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
		return "S21.G00.06.006/CSL-11";
	}
	
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	public MessageElement getDeepestAncestor() {
		return this.deepestAncestor;
	}

	/**
	 * Always throws UnsupportedOperationException; the field code lives in USED_DATA.
	 */
	public List<Field> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	
	@Override
	public IRuleResult run(MessageBlock context) {
		// Position 5 is zero-based and lines up with segment 006 of the field code.
		MessageField<?> rubriqueTraitee = context.getField(5);

		// This rule uses LigneDistributionControleurUtil, while the 007 and 008 rules use
		// LigneDistributionControleurUtilNeorau.
		LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();
		
		// An absent field, or one without a string value, is treated as success.
		if ( (rubriqueTraitee != null) && (rubriqueTraitee.getValueAsString() != null) ) {
			boolean resultatLigneDistribution = true;

			// The check runs first; its outcome is read on the following line.
			controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
			resultatLigneDistribution = controleur.getResultatRetourControle();
			
			if (!resultatLigneDistribution) {
				// The failure attaches the controller's messages to this rule, the field and the
				// block.
				return new RuleFailure(this, rubriqueTraitee, context, controleur.messagesRetourControleToString());
			} else {
				return IRule.SUCCESS;
			}
			
		} else {
			return IRule.SUCCESS;
		}

	}

	
	public int getUniqueId() {
		return ID;
	}

}
