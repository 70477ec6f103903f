/*
 * Checks field S10.G00.02.002 of block S10.G00.02 with two controllers, IdentiteControleurUtil and
 * NomControleurUtil, both run on the same text. The value fails when either controller rejects it,
 * and the failure text then gathers messages from both. A missing field or a null value passes
 * without any check. The constructor resolves the block and field descriptors once, and every run
 * reuses them.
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

public class RuleS10_G00_02_002_CSL_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final Block context;
    private final Field subject;
    private final MessageElement deepestAncestor;
    public static final int ID = 1007;
    public static final String MESSAGE =
            "XYZ : Classe manuelle détécté et opérationnelle.";
    public static final String[] USED_DATA =
            {
                "S10.G00.02.002",
            };

    public RuleS10_G00_02_002_CSL_11(ModelAccessorWithNomenclaturesHandling modelAccessor) {
        this.context = modelAccessor.getBlock("S10.G00.02");
        this.subject = modelAccessor.getField("S10.G00.02.002");
        this.deepestAncestor = modelAccessor.getField("S10.G00.02.002");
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
        return "S10.G00.02.002/CSL-11";
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    public MessageElement getDeepestAncestor() {
        return deepestAncestor;
    }

    public List<Field> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public IRuleResult run(MessageBlock context) {

		// Position 1 in the block selects the field; keep it aligned with subject and getCode.
		final MessageField<?> nomPrenomContactTraite = context.getField(1); // Rubrique S10.G00.02.002 
		IdentiteControleurUtil controleur = new IdentiteControleurUtil ();
		NomControleurUtil controleur2 = new NomControleurUtil ();
		
        if (nomPrenomContactTraite != null && nomPrenomContactTraite.getValueAsString() != null) {
            // Read once so both controllers check exactly the same string.
            String nomPrenomContact = nomPrenomContactTraite.getValueAsString();
			controleur.controleIdentite ( nomPrenomContact );
			controleur2.controleNom ( nomPrenomContact );
			// The non-short-circuit | evaluates both flags: a false result from either controller
			// gives a failure, and the check passes only when both accept.
			if ( ! controleur.getResultatRetourControle() | ! controleur2.getResultatRetourControle() ) {
				// Each identity message is added to the list returned by the name controller's
				// getMessagesRetourControle, so one failure reports both checks.
				for ( String msg : controleur.getMessagesRetourControle () ) {
					controleur2.getMessagesRetourControle ().add ( msg );
				}
				// The failure text is built from the name controller after the identity messages
				// were added to its list.
				return new RuleFailure(this, nomPrenomContactTraite, context, controleur2.messagesRetourControleToString() );
			} 
			else {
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
