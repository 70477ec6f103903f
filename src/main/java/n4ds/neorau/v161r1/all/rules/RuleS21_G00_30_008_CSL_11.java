/*
 * Validates the content of S21.G00.30.008 (field index 7 of an S21.G00.30 block) by delegating to
 * LigneVoieUtil. run passes the field's string value to controleLigneVoie and then reads the
 * verdict from getResultatRetourControle. A false verdict becomes a BLOCKING RuleFailure whose
 * message comes from messagesRetourControleToString. The rule succeeds without any check when the
 * context description is null, the field is absent or its value is null.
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

public class RuleS21_G00_30_008_CSL_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 2;
    public static final String MESSAGE = "Error";

    private MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Names the one field this rule reads; getUsedData ignores it and always throws.
     */
    public static final String[] USED_DATA = new String[]{"S21.G00.30.008" };

    public RuleS21_G00_30_008_CSL_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.30");
        this.subject = modelAccessor.getFieldDescription("S21.G00.30.008");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return RuleS21_G00_30_008_CSL_11.ID;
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
        return "S21.G00.30.008/CSL-11";
    }



    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Returns field index 7 when the block is non-null and the field is alphanumeric, otherwise
     * null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock ctxt) {
        IMessageBlock context = ctxt;
IMessageFieldAlphanum s21_G00_30_008 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_30_008Stream = ctxtStream.map(b -> b.getField(7))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_30_008 = s21_G00_30_008Stream.findFirst().orElse(null);
        return s21_G00_30_008;
    }

    /**
     * Dereferences the block, so it requires a non-null argument.
     */
    private int getSubjectBestLineNumber(IMessageBlock ctxt) {
        return ctxt.getFirstLine();
    }

    /**
     * The block must not be null, since getField is called on it before any check.
     */
    @Override
    public IRuleResult run(IMessageBlock block) {
        IRuleResult resultat;
        IMessageField<?> rubriqueTraitee = (IMessageField<?>) block.getField(7);
        // A new LigneVoieUtil is created per run, so no controller instance is shared between
        // blocks.
        LigneVoieUtil controleur = new LigneVoieUtil();
        // All three conditions must hold for the check to run; if the context description is null,
        // the field is missing or its string value is null, the rule returns IRule.SUCCESS.
        if (this.context != null && rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {
            // si contexte present et rubrique traitee presente
            controleur.controleLigneVoie(rubriqueTraitee.getValueAsString());

            // The verdict is read only after controleLigneVoie has been called on the same
            // controller, and the failure message is taken from that controller rather than
            // MESSAGE.
            if (!controleur.getResultatRetourControle()) {
                return new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
            }
            else {
                return IRule.SUCCESS;
            }
        } else {
            return IRule.SUCCESS;
        }
    }
}
