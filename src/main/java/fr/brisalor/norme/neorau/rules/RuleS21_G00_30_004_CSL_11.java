/*
 * Checks the first name of an S21.G00.30 message block with PrenomControleurUtil. When a family
 * name is present too, it also checks the pair with CoupleNomPrenomControleurUtil. The roles are
 * reversed compared with the name rules: the first name gates the rule and the family name is
 * optional. Pair failures are merged into the first-name controller, so one message string reports
 * everything; with no first-name value the rule passes.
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

import util.identite.CoupleNomPrenomControleurUtil;
import util.identite.PrenomControleurUtil;

public class RuleS21_G00_30_004_CSL_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final Block context;
    private final Field subject;
    private final MessageElement deepestAncestor;

    public static final int ID = 1025 ;
    public static final String MESSAGE = "JMA : Classe manuelle détécté et opérationnelle." ;
    /**
     * Same two rubriques as the .002 rule, since both combine the family name with the first name.
     */
    public static final String[] USED_DATA = { "S21.G00.30.002", "S21.G00.30.004",};

    public RuleS21_G00_30_004_CSL_11(ModelAccessorWithNomenclaturesHandling modelAccessor) {
        this.context = modelAccessor.getBlock("S21.G00.30");
        this.subject = modelAccessor.getField("S21.G00.30.004");
        this.deepestAncestor = modelAccessor.getField("S21.G00.30.004");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public Block getContext() {
        return context;
    }

    @Override
    public Field getSubject() {
        return subject;
    }

    @Override
    public String getCode() {
        return "S21.G00.30.004/CSL-11";
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public MessageElement getDeepestAncestor() {
        return deepestAncestor;
    }

    @Override
    public List<Field> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public IRuleResult run(MessageBlock context) {
        // Contrôle du prénom, puis du couple nom/prénom si le nom de famille est renseigné
        MessageField<?> nomFamilleTraite = context.getField(1);
        // prenomTraite at index 3 is the field under check; nomFamilleTraite at index 1 only feeds
        // the pair check.
        MessageField<?> prenomTraite = context.getField(3);
        PrenomControleurUtil controleur = new PrenomControleurUtil();
        CoupleNomPrenomControleurUtil coupleControleur = new CoupleNomPrenomControleurUtil();
        if (prenomTraite != null && prenomTraite.getValueAsString() != null) {
        	String prenom = prenomTraite.getValueAsString();
            controleur.controlePrenom(prenom);
            // Example: first name present and family name null means only controlePrenom runs, and
            // its flag alone decides.
            if (nomFamilleTraite != null && nomFamilleTraite.getValueAsString() != null) {
            	String nom = nomFamilleTraite.getValueAsString();
            	coupleControleur.controleCoupleNomPrenom(nom, prenom);
            	if (!coupleControleur.getResultatRetourControle()) {
            		// Forces the first-name controller to failure and appends the pair messages,
            		// because only its messages are passed to RuleFailure.
            		controleur.setResultatRetourControle(false);
            		for (String msg : coupleControleur.getMessagesRetourControle()) {
            			controleur.getMessagesRetourControle().add(msg);
            		}
            	}
            }
            // With | both flags are read; if the pair check never ran, its flag is whatever a new
            // instance holds.
            if(!controleur.getResultatRetourControle() | !coupleControleur.getResultatRetourControle()) {
        		// The failure is attached to the first-name field, even for a pair-check fault.
        		return new RuleFailure(this, prenomTraite, context, controleur.messagesRetourControleToString());
        	} else {
        		return IRule.SUCCESS;
        	}
        } else {
        	// With no first-name value the rule returns SUCCESS without checking the family name
        	// at all.
        	return IRule.SUCCESS;
        }
    }

    @Override
    public int getUniqueId() {
        return ID;
    }
}
