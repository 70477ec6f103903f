/*
 * Checks an S21.G00.11 block by passing two fields to ExternalFunctions.isSiretWith2Params: index
 * 0 of its parent block (named S21.G00.06.001 in the code) and the block's own index 0
 * (S21.G00.11.001). A true result gives IRule.SUCCESS. A false result gives a blocking RuleFailure
 * with MESSAGE, attached to the block's own field or, if that is missing, to a placeholder created
 * at the block's first line. Descriptions are resolved once in the constructor. The private
 * getSubject repeats the index 0 lookup on the block itself, never on the parent.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.SequentialLocalizer;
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

import n4ds.neorau.v161r1.common.ExternalFunctions;

public class RuleS21_G00_11_001_CSL_12 implements IRuleWithId, StructureConstants {


    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 16;
    public static final String MESSAGE = "Le NIC de l'établissement ne respecte pas la clé NIC.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    
    public RuleS21_G00_11_001_CSL_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.11");
    this.subject = modelAccessor.getFieldDescription("S21.G00.11.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    // The deepest ancestor is S21.G00.06, the same level as the parent block whose field run
    // reads.
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
    this.ruleCriticity = RuleCriticity.BLOCKING;
}
    
    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Looks only at the current block, not the parent, because failures are reported against this
     * block's own field.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock block = context;

        IMessageFieldAlphanum s21_G00_11_001 = null;

        final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        final Stream<IMessageFieldAlphanum> s21_G00_11_001Stream = blockStream
                .map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_11_001 = s21_G00_11_001Stream.findFirst().orElse(null);

        return s21_G00_11_001;
    }

    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock block = context;

        
        final IMessageBlock root = block;

                // The parent is reached through getParent. With a null block, or a block whose
                // parent is null, the stream ends up empty, so s21_G00_06_001 becomes null instead
                // of throwing.
                final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        final Stream<IMessageBlock> parentStream = blockStream
            .map(b -> b.getParent())
            .filter(Objects::nonNull);
        final Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = parentStream
                .map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_06_001 = s21_G00_06_001Stream.findFirst().orElse(null);

        
        // A second stream over the same block is required because blockStream was already consumed
        // by the parent chain above, and a Java stream cannot be traversed twice.
        final Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
        final Stream<IMessageFieldAlphanum> s21_G00_11_001Stream = blockStream1
                .map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_11_001 = s21_G00_11_001Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        {

        // Either argument may be null here: no parent, a missing field, or a field that is not
        // alphanumeric. How a null is judged is up to isSiretWith2Params, and any false result is
        // reported.
        result = ExternalFunctions.isSiretWith2Params(s21_G00_06_001 == null ? null : s21_G00_06_001,s21_G00_11_001 == null ? null : s21_G00_11_001);
        if (result) {
            ruleResult=IRule.SUCCESS;
        } else if (this.getSubject(context)==null) {
            // No field in the message: build a placeholder field located at the block's first line
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
            // Even though the check uses two fields, the failure is tied to this block's field at
            // index 0, or to its placeholder, never to the parent's field.
            ruleResult=new RuleFailure(this, subject, context, MESSAGE);
        } else {
            ruleResult=new RuleFailure(this, this.getSubject(context), context, MESSAGE);
        }
        }
        return ruleResult;
    }   

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.11.001/CSL-12";
    }



    /**
     * Throws UnsupportedOperationException on every call, so callers cannot learn the inputs of
     * this rule from it.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
    

}
