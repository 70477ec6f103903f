/*
 * Checks the mail address held in block S89.G00.91 as a blocking rule. run reads field 14 of the
 * given block and passes its string value to MailControleurUtil.controleMail. It succeeds when the
 * controller reports true, or when the field or its value is missing. Otherwise it returns a
 * RuleFailure carrying the controller's joined messages, which first pass through the
 * messageRetour field.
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

import util.mail.MailControleurUtil;

/*
 * CSL.11
 */
public class RuleS89_G00_91_015_CSL_11 implements IRuleWithId, StructureConstants {

	/**
	 * Stores the most recent failure text; run overwrites it just before building a failure, so
	 * each failure carries the messages of that same call.
	 */
	private String messageRetour="";
	
	private final RuleCriticity ruleCriticity;

	private final Block context;

	private final Field subject;

	private final MessageElement deepestAncestor;

	public static final int ID = 1046;

	public static final String MESSAGE = "JMA : Classe manuelle détécté et opérationnelle.";

	public int getUniqueId() {
		return ID;
	}

	/** The used data planned to use */
	public static final String[] USED_DATA = { "S89.G00.91.015" };

	public RuleS89_G00_91_015_CSL_11(ModelAccessorWithNomenclaturesHandling modelAccessor) {
		this.context = modelAccessor.getBlock("S89.G00.91");
		this.subject = modelAccessor.getField("S89.G00.91.015");
		this.deepestAncestor = modelAccessor.getField("S89.G00.91.015");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public Block getContext() {
		return this.context;
	}

	public Field getSubject() {
		return this.subject;
	}

	public String getCode() {
		return "S89.G00.91.015/CSL-11";
	}

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	public MessageElement getDeepestAncestor() {
		return this.deepestAncestor;
	}

	public List<Field> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	private void setMessageRetour(String messagesRetourControleToString) {
		this.messageRetour=messagesRetourControleToString;
		
	}

    /**
     * Returns test unchanged and stores message only when test equals resultatAttendu; for
     * example, appliqueTest(false, false, "x") stores "x" and returns false.
     */
    private boolean appliqueTest(boolean test, boolean resultatAttendu, String message)
    {
    	boolean resultat =test;
    	if (test== resultatAttendu)
    	{
    		setMessageRetour(message);
    	}
    	return resultat;
    }
	public IRuleResult run(MessageBlock context) {
		// Field 14 of the block is taken as the mail address, and only its string value is
		// checked.
		MessageField<?> rubriqueTraitee = context.getField(14);

		MailControleurUtil controleurMail = new MailControleurUtil();

	    //Si la rubrique "Adresse mail" contient une valeur
		if (rubriqueTraitee!=null  && context!= null  && rubriqueTraitee.getValueAsString() != null ) {
            String mailDeroule =rubriqueTraitee.getValueAsString();
            
            
            controleurMail.controleMail(mailDeroule);
    		// A true controller result ends the rule at once, so no message is stored.
    		if ((controleurMail.getResultatRetourControle())) 
    			return IRule.SUCCESS;
    		setMessageRetour(controleurMail.messagesRetourControleToString());
	    	return new RuleFailure((IRule)this, rubriqueTraitee, context, messageRetour);	    
    	}
		else
		{
			return IRule.SUCCESS;
		}		
	}
	
}
