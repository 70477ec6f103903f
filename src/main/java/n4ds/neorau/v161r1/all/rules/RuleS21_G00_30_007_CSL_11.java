/*
 * Validates the content of S21.G00.30.007 (field index 6 of an S21.G00.30 block) by delegating to
 * LigneDistributionControleurUtil. run passes the field's string value to
 * controleLigneDistribution and then reads the verdict with getResultatRetourControle. On failure,
 * the text from messagesRetourControleToString becomes the RuleFailure message instead of MESSAGE.
 * An absent field or a null value always succeeds.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_30_007_CSL_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 22;
    public static final String MESSAGE = "Error";

    private MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Lists the one field identifier this rule reads; getUsedData does not use it and always
     * throws.
     */
    public static final String[] USED_DATA = new String[]{"S21.G00.30.007" };

    public RuleS21_G00_30_007_CSL_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.007");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return RuleS21_G00_30_007_CSL_11.ID;
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

    public BlockDescription getContext() {
        return this.context;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.30.007/CSL-11";
    }



    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Returns field index 6 only when the block is non-null and the field is alphanumeric,
     * otherwise null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock ctxt) {
        IMessageBlock context = ctxt;
IMessageFieldAlphanum s21_G00_30_007 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_30_007Stream = ctxtStream.map(b -> b.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_30_007 = s21_G00_30_007Stream.findFirst().orElse(null);
        return s21_G00_30_007;
    }

    /**
     * Dereferences the block, so it requires a non-null argument.
     */
    private int getSubjectBestLineNumber(IMessageBlock ctxt) {
        return ctxt.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock block) {
        IRuleResult resultat;
        IMessageField<?> rubriqueTraitee = (IMessageField<?>) block.getField(6);
        // A fresh controller is created for every run, so no controller instance is shared between
        // blocks or threads.
        LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();
        // getValueAsString is checked for null before use, so a present field with no value
        // succeeds like an absent one.
        if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null){
            // The check is called before the verdict and the message text are read from the same
            // controller.
            controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
            if (controleur.getResultatRetourControle()) resultat = IRule.SUCCESS;
            else resultat = new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
        } else {
            resultat = IRule.SUCCESS;
        }
        return resultat;
    }
}
