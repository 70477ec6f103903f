/*
 * Validates field S20.G00.07.001 of block S20.G00.07 as a blocking rule. The constructor looks up
 * the block and the field once from the model accessor. run reads the field at position 0 of the
 * incoming message block and passes its text through an identity check and then a name check. If
 * either check rejects the text, run returns a RuleFailure carrying the messages of both checks;
 * otherwise it returns IRule.SUCCESS.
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

import util.identite.IdentiteControleurUtil;
import util.identite.NomControleurUtil;

public class RuleS20_G00_07_001_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final Block context;
	private final Field subject;
	private final MessageElement deepestAncestor;
	public static final int ID = 1009;
	public static final String MESSAGE = "XYZ : Classe manuelle d\u00e9t\u00e9ct\u00e9 et op\u00e9rationnelle."; 
	public static final String[] USED_DATA = {"S20.G00.07.001"};
	
	
	
	public RuleS20_G00_07_001_CSL_11(ModelAccessorWithNomenclaturesHandling modelAccessor) {
		this.context = modelAccessor.getBlock("S20.G00.07");
		this.subject = modelAccessor.getField("S20.G00.07.001");
		// The deepest ancestor is the same field as the subject, not the enclosing block.
		this.deepestAncestor = modelAccessor.getField("S20.G00.07.001");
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
		return "S20.G00.07.001/CSL-11";
	}
	
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	public MessageElement getDeepestAncestor() {
		return this.deepestAncestor;
	}

	/**
	 * Always throws UnsupportedOperationException; the field code this rule reads is listed only
	 * in the static USED_DATA array.
	 */
	public List<Field> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	
	@Override
	public IRuleResult run(MessageBlock context) {
		// Position 0 is zero-based and matches the last segment 001 of the field code.
		MessageField<?> nomPrenomContactTraite = context.getField(0);
		// Both controllers are created on every call, so results and messages from one run never
		// carry into the next.
		IdentiteControleurUtil controleur = new IdentiteControleurUtil();
		NomControleurUtil controleurNom = new NomControleurUtil();

		// A missing field, or one whose string value is null, passes without being checked.
		if ( (nomPrenomContactTraite != null) && (nomPrenomContactTraite.getValueAsString() != null) ) {
			
			String nomPrenomContact = nomPrenomContactTraite.getValueAsString();
			
			controleur.controleIdentite(nomPrenomContact);
			controleurNom.controleNom(nomPrenomContact);
	
			
			// The non-short-circuit | reads both results; a false from either check fails the
			// rule.
			if ( !controleur.getResultatRetourControle() | !controleurNom.getResultatRetourControle() ) {
				// Copies each identity message into the list returned by the name controller's
				// getter, before the failure text is built from the name controller.
				for ( String msg : controleur.getMessagesRetourControle()) {
					controleurNom.getMessagesRetourControle().add(msg);
				}
				// The failure points at this rule, the offending field and the block it came from.
				return new RuleFailure(this, nomPrenomContactTraite, context, controleurNom.messagesRetourControleToString());
			}
			else
			{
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
