/*
 * Blocking check on the first-name field of an S21.G00.31 block, built like the family-name rule
 * with the two roles swapped. run reads the name at index 2 and the first name at index 3. It
 * checks the first name alone with PrenomControleurUtil and, when a name is also present, the pair
 * with CoupleNomPrenomControleurUtil, copying the pair's messages into the first-name controller.
 * Any failure yields a RuleFailure anchored on the first-name field with the joined messages; a
 * missing first name skips every check and returns SUCCESS.
 */
package fr.brisalor.norme.neorau.rules;

import fr.brisalor.saturne.Block;
import fr.brisalor.saturne.Field;
import fr.brisalor.saturne.MessageElement;
import fr.brisalor.saturne.ModelAccessorWithNomenclaturesHandling;
import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageBlock;
import fr.brisalor.saturne.validator.message.MessageField;

import java.util.List;

import util.identite.CoupleNomPrenomControleurUtil;
import util.identite.PrenomControleurUtil;

public class RuleS21_G00_31_010_CSL_11 implements IRuleWithId, StructureConstants {
	/**
	 * Text of the latest failure, overwritten by each failing run and passed to RuleFailure; the
	 * public setter can also replace it between runs.
	 */
	private String messageRetour= "";
	private final RuleCriticity ruleCriticity;
	private final Block context;
	private final Field subject;
	private final MessageElement deepestAncestor;

	@Override
	public int getUniqueId() {
		return ID;
	}

	public static final int ID = 1035;

	public static final String MESSAGE = "XYZ : Classe manuelle détécté et opérationnelle.";

	public static final String[] USED_DATA = { "S21.G00.31.009", "S21.G00.31.010" };

	public RuleS21_G00_31_010_CSL_11(ModelAccessorWithNomenclaturesHandling modelAccessor) {
		context  = modelAccessor.getBlock("S21.G00.31");
		subject = modelAccessor.getField("S21.G00.31.010");
		deepestAncestor = modelAccessor.getField("S21.G00.31.010");
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	public Block getContext() {
		return context;
	}

	public Field getSubject() {
		return subject;
	}

	@Override
	public String getCode() {
		return "S21.G00.31.010/CSL-11";
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	public MessageElement getDeepestAncestor() {
		return deepestAncestor;
	}

	/**
	 * Always throws; the fields this rule reads are named in USED_DATA instead.
	 */
	public List<Field> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	
	
	@Override
	public IRuleResult run(MessageBlock context) {
		// Indices 2 and 3 match S21_G00_31_009 and S21_G00_31_010 in StructureConstants; a null
		// means the block has no such field.
		MessageField<?> nomFamilleTraite    = context.getField(2);
		MessageField<?> prenomTraite        = context.getField(3);
		
		PrenomControleurUtil prenomControleur = new PrenomControleurUtil();
		CoupleNomPrenomControleurUtil coupleControleur = new CoupleNomPrenomControleurUtil();
		
		
		/** Controle d'élems conditions facultatifs */
		/** Controle de la zone PRENOM*/
		if ((prenomTraite != null) && (prenomTraite.getValueAsString() != null)){
			String prenom = prenomTraite.getValueAsString();
			prenomControleur.controlePrenom(prenom);
			//Controle de la zone NOM et PRENOM
			if ((nomFamilleTraite != null) && (nomFamilleTraite.getValueAsString() != null)){
					String nom = nomFamilleTraite.getValueAsString();
				coupleControleur.controleCoupleNomPrenom(nom, prenom);
				if (coupleControleur.getResultatRetourControle() == false){
					// Flagging the first-name controller as failed and appending the pair messages
					// lets one messagesRetourControleToString call report both sets of errors.
					prenomControleur.setResultatRetourControle(false);
					for (String msg : coupleControleur.getMessagesRetourControle()) {
						prenomControleur.getMessagesRetourControle().add(msg);
					}
				}
			 }
			 // Both operands of the single | are evaluated, so the pair controller is read even
			 // when no name was present and controleCoupleNomPrenom was not called.
			 if ((prenomControleur.getResultatRetourControle()==false) | (coupleControleur.getResultatRetourControle()==false)) {
				setMessageRetour(prenomControleur.messagesRetourControleToString());
				return new RuleFailure(this, prenomTraite, context, messageRetour);
			}else
				return SUCCESS;
		}else {
			return SUCCESS;
		}
	}

	public void setMessageRetour(String messageRetour) {
		this.messageRetour = messageRetour;
	}

}
