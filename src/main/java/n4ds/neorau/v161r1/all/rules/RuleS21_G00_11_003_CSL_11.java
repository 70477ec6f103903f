/*
 * Checks the field at index 1 of an S21.G00.11 block, described as S21.G00.11.003, with a
 * LigneVoieUtil controller. run reads the field's string value, hands it to controleLigneVoie,
 * then reads the outcome back from the same controller. A false outcome becomes a blocking
 * RuleFailure whose text is the controller's own messages. A missing field, or one with no string
 * value, passes.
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

public class RuleS21_G00_11_003_CSL_11 implements IRuleWithId, StructureConstants {


    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 7;
    public static final String MESSAGE = "Error";
    private  MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    /**
     * Lists the one field id the rule reads, the same id as subject; getUsedData throws rather
     * than returning it.
     */
    public static final String[] USED_DATA = { "S21.G00.11.003" };

    
    public RuleS21_G00_11_003_CSL_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.11");
    this.subject = modelAccessor.getFieldDescription("S21.G00.11.003");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.ruleCriticity = RuleCriticity.BLOCKING;
}
    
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
        return "S21.G00.11.003/CSL-11";
    }

 

    public FieldDescription getSubject() {
        return subject;
    }

    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock block = context;

        IMessageFieldAlphanum s21_G00_11_003 = null;

        final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        final Stream<IMessageFieldAlphanum> s21_G00_11_003Stream = blockStream
                .map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_11_003 = s21_G00_11_003Stream.findFirst().orElse(null);

        return s21_G00_11_003;
    }

    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock block) {
        // Reads index 1 directly from block without a stream wrapper, so block must be non-null
        // when run is called.
        final IMessageField<?> rubriqueTraitee = block.getField(1);
        // A new controller for each call, since the outcome and messages are read back from this
        // instance. controleLigneVoie must therefore be called before getResultatRetourControle
        // and messagesRetourControleToString.
        LigneVoieUtil controleur = new LigneVoieUtil();
        // A null field, or a field whose getValueAsString is null, is not checked and goes
        // straight to SUCCESS.
        if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {
            controleur.controleLigneVoie(rubriqueTraitee.getValueAsString());

            if (!controleur.getResultatRetourControle()) {
                // The failure text comes from messagesRetourControleToString, so MESSAGE is not
                // what this rule's failures carry.
                return new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
            }
            return IRule.SUCCESS;
        }
        return IRule.SUCCESS;
    }

    

}
