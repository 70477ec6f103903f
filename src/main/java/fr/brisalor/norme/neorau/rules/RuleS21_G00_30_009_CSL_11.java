/*
 * Checks the string value of one block field with CodePostalUtil, and raises a blocking
 * RuleFailure carrying the checker's messages when the value is rejected. The constructor fetches
 * the block and field descriptors from the model accessor once. For each message block, run
 * creates a checker and calls controleCodePostal on the value, then reads
 * getResultatRetourControle. A false result copies messagesRetourControleToString into
 * messageRetour, which is then passed to the failure. A missing field or null value passes.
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

public class RuleS21_G00_30_009_CSL_11 implements IRuleWithId, StructureConstants {

    /**
     * Failure text from the latest rejected value; success does not reset it.
     */
    private String messageRetour = "";
    private final RuleCriticity ruleCriticity;
    private final Block context;
    private final Field subject;
    private final MessageElement deepestAncestor;
    public static final int ID = 1028;
    public static final String MESSAGE = "XYZ : Classe manuelle d\u00e9t\u00e9ct\u00e9 et op\u00e9rationnelle.";
    public int getUniqueId() {
        return ID;
    }
    public static final String[] USED_DATA={"S21.G00.30.009"};
    /**
     * subject and deepestAncestor both resolve the identifier S21.G00.30.009, so they are the same
     * field; criticity stays BLOCKING.
     */
    public RuleS21_G00_30_009_CSL_11(ModelAccessorWithNomenclaturesHandling modelAccessor) {
        super();
        this.context = modelAccessor.getBlock("S21.G00.30");
        this.subject = modelAccessor.getField("S21.G00.30.009");
        this.deepestAncestor = modelAccessor.getField("S21.G00.30.009");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public Block getContext() {
        return context;
    }
    public Field getSubject() {
        return subject;
    }
    @Override
    public String getCode() {
        return "S21.G00.30.009/CSL-11";
    }
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }
    public MessageElement getDeepestAncestor() {
        return deepestAncestor;
    }

    /**
     * Always throws UnsupportedOperationException; the static USED_DATA array holds the
     * identifiers.
     */
    public List<Field> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public void setMessageRetour(String messageRetour) {
        this.messageRetour = messageRetour;
    }

    @Override
    public IRuleResult run(MessageBlock context) {
        // Takes the field at index 8; when it is null or its string value is null, run returns
        // SUCCESS without checking.
        MessageField<?> rubriqueTraitee = context.getField(8);
        // A fresh checker per call, so its verdict and messages describe only this value.
        CodePostalUtil controleur = new CodePostalUtil();
        if(null != rubriqueTraitee && rubriqueTraitee.getValueAsString() != null) {
            controleur.controleCodePostal(rubriqueTraitee.getValueAsString());
            // Reads the verdict after controleCodePostal has run. On false, the message text is
            // stored first, so the RuleFailure below gets the current text.
            if(!controleur.getResultatRetourControle()) {
                setMessageRetour(controleur.messagesRetourControleToString());
                return new RuleFailure(this, rubriqueTraitee, context, messageRetour);
            }
            return IRule.SUCCESS;
        }
        return IRule.SUCCESS;
    }
}
