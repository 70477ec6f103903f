/*
 * Validates the value of the field at index 4 of a block (the subject S10.G00.01.005) by handing
 * its string to a new CodePostalUtil and turning that controller's verdict into the rule result. A
 * missing field, or one whose string value is null, passes with no check. On a failed check, the
 * RuleFailure points at the field itself and carries the controller's own messages rather than
 * MESSAGE. The rule is always BLOCKING.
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

public class RuleS10_G00_01_005_CSL_11 implements IRuleWithId, StructureConstants{
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 4;
    public static final String MESSAGE = "Error";
    private MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    public RuleS10_G00_01_005_CSL_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S10.G00.01");
        this.subject = modelAccessor.getFieldDescription("S10.G00.01.005");
        this.messageElementFactory = new fr.brisalor.saturne.validator.message.MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }
    /**
     * Ids of the fields run reads, kept as plain strings; getUsedData throws instead of returning
     * descriptions.
     */
    public static final String []USED_DATA = {"S10.G00.01.005"};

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
        return "S10.G00.01.005/CSL-11";
    }

    public FieldDescription getSubject() {
        return subject;
    }
    private fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum getSubject(IMessageBlock context) {
        final fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
        fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum field = null;
        Stream<IMessageBlock> blockStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> field005Stream = blockStream.map(b -> b.getField(0x4))
                .filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
                .map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        field = field005Stream.findFirst().orElse(null);
        return field;
    }
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }


        /**
         * The field is read as any IMessageField, with no alphanumeric filter. A new controller is
         * built on every call, so no verdict or messages from an earlier block carry over to this
         * one.
         */
        @Override
        public IRuleResult run(IMessageBlock block) {
            IMessageField<?> rubriqueTraitee =
                block.getField(4);
    CodePostalUtil controleur = new CodePostalUtil();
		// Both null checks must hold before the controller is used; a missing field or a null
		// value falls through to the final SUCCESS.
		if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {
    			
        // The controller must run on the value first, because getResultatRetourControle and
        // messagesRetourControleToString below read what this call leaves behind.
        controleur.controleCodePostal(rubriqueTraitee.getValueAsString());
	            if (!controleur.getResultatRetourControle()) {
                    // The failure is attached to the checked field, so its own location is
                    // reported, and its text is the controller's joined messages.
                    return new RuleFailure(this, 
(fr.brisalor.saturne.validator.message.api.IMessageField<?>) rubriqueTraitee, block, controleur.messagesRetourControleToString());
	            } else {
                    return IRule.SUCCESS;
            }
		}
        // Covers the case where no value was checked, which counts as a pass.
        return IRule.SUCCESS;
    }
}
