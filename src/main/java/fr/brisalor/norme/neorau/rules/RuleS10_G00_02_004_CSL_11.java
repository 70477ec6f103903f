/*
 * Validates field S10.G00.02.004 of block S10.G00.02 with a MailControleurUtil controller. The
 * constructor binds the rule to the block and field descriptors once, and run checks one message
 * block per call. The test here is written success first, but it gives the same outcomes as the
 * other rules. A missing or null value passes, and a rejected one fails with the controller's
 * messages.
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

public class RuleS10_G00_02_004_CSL_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final Block context;
    private final Field subject;
    private final MessageElement deepestAncestor;
    /**
     * Highest of the IDs 1001 to 1008 used by these rules; getUniqueId returns it.
     */
    public static final int ID = 1008;
    public static final String MESSAGE =
            "XYZ : Classe manuelle détécté et opérationnelle.";
    public static final String[] USED_DATA =
            {
                "S10.G00.02.004",
            };

    public RuleS10_G00_02_004_CSL_11(ModelAccessorWithNomenclaturesHandling modelAccessor) {
        this.context = modelAccessor.getBlock("S10.G00.02");
        this.subject = modelAccessor.getField("S10.G00.02.004");
        this.deepestAncestor = modelAccessor.getField("S10.G00.02.004");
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
        return "S10.G00.02.004/CSL-11";
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    public MessageElement getDeepestAncestor() {
        return deepestAncestor;
    }

    public List<Field> getUsedData() {
        // Always throws UnsupportedOperationException; the field code is listed only in USED_DATA.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public IRuleResult run(MessageBlock context) {

		// Position 2 selects the field; it must keep naming the field given by subject and
		// getCode.
		final MessageField<?> rubriqueTraitee = context.getField(2); // Rubrique S10.G00.02.004 
		MailControleurUtil controleur = new MailControleurUtil ();
		
        if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {
			// Must run before the result and messages are read below, since they describe this
			// call.
			controleur.controleMail ( rubriqueTraitee.getValueAsString () );
			if ( controleur.getResultatRetourControle() ) {
				return IRule.SUCCESS;
			} 
			else {
				return new RuleFailure(this, rubriqueTraitee, context, controleur.messagesRetourControleToString () );
			}
		} else {
			// With an absent field or a null value there is nothing to validate, so the rule
			// returns SUCCESS.
			return IRule.SUCCESS;
		}
    }

    public int getUniqueId() {
        return ID;
    }

}
