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

/**
 * CSL.11
 *
 * - C :Controle de classe manuel- classe détectée et opérationnelle<br/>
 */
public class RuleS89_G00_91_004_CSL_11 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final Block context;

    private final Field subject;

    private final MessageElement deepestAncestor;

    /** ID of the rule */
    public static final int ID = 1045;

    /** The message of the rule */
    public static final String MESSAGE = "JMA : Classe manuelle détécté et opérationnelle.";

    /** The used data planned to use */
    public static final String[] USED_DATA = { "S89.G00.91.004", "S89.G00.91.002" };

    public RuleS89_G00_91_004_CSL_11(ModelAccessorWithNomenclaturesHandling modelAccessor) {
        this.context = modelAccessor.getBlock("S89.G00.91");
        this.subject = modelAccessor.getField("S89.G00.91.004");
        this.deepestAncestor = modelAccessor.getField("S89.G00.91.004");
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
        return "S89.G00.91.004/CSL-11";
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

    @Override
    public IRuleResult run(MessageBlock context) {
        MessageField<?> nomFamilleTraite = context.getField(1);
        MessageField<?> prenomTraite = context.getField(3);
        PrenomControleurUtil controleurPrenom = new PrenomControleurUtil();
        CoupleNomPrenomControleurUtil controleurCouple = new CoupleNomPrenomControleurUtil();
        
        /* Si le champ "Prénom" contient une valeur */
        if (prenomTraite != null && prenomTraite.getValueAsString() != null) {
            /* Le "Prénom" est récupéré sous forme de chaîne de caractères et est contrôlé. */
            String prenom = prenomTraite.getValueAsString();
            controleurPrenom.controlePrenom(prenom);
            
            /* Si le champ "Nom  de famille" contient une valeur */
            if (nomFamilleTraite != null && nomFamilleTraite.getValueAsString() != null) {                
                /* Le "nom  de famille" est récupéré sous forme de chaîne de caractères et le couple nom/prénom est contrôlé. */
                String nom = nomFamilleTraite.getValueAsString();
                controleurCouple.controleCoupleNomPrenom(nom, prenom);
                if (!(controleurCouple.getResultatRetourControle())) {
                    /* Si le couple nom/prénom n'est pas conforme aux règles, 
                     * le contôle sur le prénom échoue. */
                    controleurPrenom.setResultatRetourControle(false);
                    /* Le message d'erreur est concaténé à la liste des messages du contrôleur pour le prénom. */
                    for (String msg : controleurCouple.getMessagesRetourControle())
                        controleurPrenom.getMessagesRetourControle().add(msg);
                }
            }
            if (!(controleurPrenom.getResultatRetourControle()) | !(controleurCouple.getResultatRetourControle()))
                return new RuleFailure((IRule) this, prenomTraite, context, controleurPrenom.messagesRetourControleToString());
        }
        else {
            /* Si le champ "Prénom" est absent, le contrôle est réussi. */
            return IRule.SUCCESS;
        }
        return IRule.SUCCESS;
    }

    public int getUniqueId() {
        return 1045;
    }

}
