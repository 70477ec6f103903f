/*
 * Validates the S21.G00.11.006 rubrique of an S21.G00.11 message block with
 * LigneDistributionControleurUtilNeorau and turns its verdict into an engine result. The
 * constructor resolves the model block and field once, and the getters return them; run is the
 * entry point for each block. An absent field or a null value counts as a pass. Otherwise the
 * controller's flag chooses between SUCCESS and a failure built from its messages.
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

public class RuleS21_G00_11_006_CSL_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final Block context;
    private final Field subject;
    private final MessageElement deepestAncestor;

    public static final int ID = 1020 ;
    public static final String MESSAGE = "JMA : Classe manuelle détécté et opérationnelle." ;
    /**
     * Lists the single rubrique read by run.
     */
    public static final String[] USED_DATA = { "S21.G00.11.006",};

    public RuleS21_G00_11_006_CSL_11(ModelAccessorWithNomenclaturesHandling modelAccessor) {
        this.context = modelAccessor.getBlock("S21.G00.11");
        this.subject = modelAccessor.getField("S21.G00.11.006");
        this.deepestAncestor = modelAccessor.getField("S21.G00.11.006");
        // The same field key backs subject and deepestAncestor; criticity is BLOCKING for every
        // instance.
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
        return "S21.G00.11.006/CSL-11";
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
        // Each call throws UnsupportedOperationException, so nothing may rely on this method for
        // the rule's inputs.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Here the parameter context hides the Block field of the same name and refers to the message
     * block.
     */
    public IRuleResult run(MessageBlock context) {
        // Contrôle de la ligne de distribution (rubrique S21.G00.11.006)
        MessageField<?> rubriqueTraitee = context.getField(5);
        LigneDistributionControleurUtilNeorau controleur = new LigneDistributionControleurUtilNeorau();
        if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {
        	// The string reaches the controller only after both null checks; an empty string still
        	// gets through.
        	controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
        	if (!controleur.getResultatRetourControle()) {
        		return new RuleFailure(this, rubriqueTraitee, context, controleur.messagesRetourControleToString());
        	} else {
        		return IRule.SUCCESS;
        	}
        } else {
        	// With no field or no value there is nothing to control, so the rule passes.
        	return IRule.SUCCESS;
        }
    }

    @Override
    public int getUniqueId() {
        return ID;
    }
}
