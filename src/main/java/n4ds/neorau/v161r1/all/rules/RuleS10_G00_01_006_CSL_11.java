/*
 * Validates the value of the field at index 5 of a block (the subject S10.G00.01.006) by passing
 * its string to a new LigneDistributionControleurUtil and mapping that controller's verdict to the
 * rule result. A missing field, or one whose string value is null, passes unchecked. A failed
 * check yields a blocking RuleFailure on the field itself, with the controller's messages as its
 * text instead of MESSAGE.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS10_G00_01_006_CSL_11 implements IRuleWithId, StructureConstants{
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 13;
    public static final String MESSAGE = "Error";
    private MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    public RuleS10_G00_01_006_CSL_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S10.G00.01");
        this.subject = modelAccessor.getFieldDescription("S10.G00.01.006");
        this.messageElementFactory = new fr.brisalor.saturne.validator.message.MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }
    /**
     * Id of the single field run reads, as a string; getUsedData throws rather than returning
     * descriptions.
     */
    public static final String []USED_DATA = {"S10.G00.01.006"};

    public int getUniqueId() {
        return ID;
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

    public BlockDescription getContext() {
        return context;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S10.G00.01.006/CSL-11";
    }

    public FieldDescription getSubject() {
        return subject;
    }
    private fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum getSubject(IMessageBlock context) {
        final fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
        fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum field = null;
        Stream<IMessageBlock> blockStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> field006Stream = blockStream.map(b -> b.getField(0x5))
                .filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
                .map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        field = field006Stream.findFirst().orElse(null);
        return field;
    }
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }


        /**
         * The field is taken as any IMessageField, without the alphanumeric filter. A fresh
         * controller per call keeps each block's verdict and messages separate from those of
         * earlier blocks.
         */
        @Override
        public IRuleResult run(IMessageBlock block) {
            IMessageField<?> rubriqueTraitee =
                block.getField(5);
    LigneDistributionControleurUtil controleur = new LigneDistributionControleurUtil();
		// Both null checks must pass before the controller runs; otherwise control drops to the
		// final SUCCESS.
		if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {
    			
        // This call has to come first, since the verdict and the message text read below depend on
        // what it records.
        controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());
	            if (!controleur.getResultatRetourControle()) {
                    // Attaching the failure to the checked field reports its own location, with
                    // the controller's joined messages as the text.
                    return new RuleFailure(this, 
(fr.brisalor.saturne.validator.message.api.IMessageField<?>) rubriqueTraitee, block, controleur.messagesRetourControleToString());
	            } else {
                    return IRule.SUCCESS;
            }
		}
        // No value was checked, so the block passes.
        return IRule.SUCCESS;
    }
}
