/*
 * Validates the S21.G00.11.004 rubrique of an S21.G00.11 message block with a CodePostalUtil
 * controller and turns its verdict into an engine result. The constructor resolves the model block
 * and field once, and the getters only return them; run does the work for each block. A missing
 * field or a null value passes. Otherwise the controller's result flag decides, and its messages
 * become the failure text.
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

import util.adresse.CodePostalUtil;

public class RuleS21_G00_11_004_CSL_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final Block context;
    private final Field subject;
    private final MessageElement deepestAncestor;

    public static final int ID = 1018 ;
    public static final String MESSAGE = "JMA : Classe manuelle détécté et opérationnelle." ;
    /**
     * Names the one rubrique this rule reads; getUsedData does not expose it.
     */
    public static final String[] USED_DATA = { "S21.G00.11.004",};

    public RuleS21_G00_11_004_CSL_11(ModelAccessorWithNomenclaturesHandling modelAccessor) {
        this.context = modelAccessor.getBlock("S21.G00.11");
        this.subject = modelAccessor.getField("S21.G00.11.004");
        this.deepestAncestor = modelAccessor.getField("S21.G00.11.004");
        // Subject and deepestAncestor come from the same field key, and criticity is BLOCKING for
        // every instance.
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
        return "S21.G00.11.004/CSL-11";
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
        // Every call throws UnsupportedOperationException, so callers must not ask this rule for
        // its used fields.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * The parameter shadows the context field: inside run it is the message block being checked,
     * not the model block.
     */
    public IRuleResult run(MessageBlock context) {
        // Contrôle du code postal (rubrique S21.G00.11.004)
        MessageField<?> rubriqueTraitee = context.getField(3);
        CodePostalUtil controleur = new CodePostalUtil();
        if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {
        	controleur.controleCodePostal(rubriqueTraitee.getValueAsString());
        	if (!controleur.getResultatRetourControle()) {
        		// Reports the checked field and the block, with the controller's messages rendered
        		// by messagesRetourControleToString as the text.
        		return new RuleFailure(this, rubriqueTraitee, context, controleur.messagesRetourControleToString());
        	} else {
        		return IRule.SUCCESS;
        	}
        } else {
        	// Reached when the field is absent or its value is null: there is nothing to check, so
        	// the rule passes.
        	return IRule.SUCCESS;
        }
    }

    @Override
    public int getUniqueId() {
        return ID;
    }
}
