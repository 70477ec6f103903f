/*
 * Checks an S21.G00.11 block against the field read at index 0, described as S21.G00.11.001. It
 * yields a blocking RuleFailure with MESSAGE when the computed condition is false. Descriptions
 * for the block, the field and the deepest ancestor are resolved once in the constructor from the
 * StandardAccessor. run locates the field through a null-safe stream and evaluates
 * BuiltinFunctions.isPresent on it. On failure it reuses the private getSubject lookup to attach
 * the real field, or a placeholder built at the block's first line when none exists.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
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

public class RuleS21_G00_11_001_CME_11 implements IRuleWithId, StructureConstants {


    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 15;
    /**
     * The embedded \n splits the failure text into two lines for whatever displays it.
     */
    public static final String MESSAGE = "Etablissement à l'état actif ou radié au répertoire SIRENE de l'INSEE au cours du mois principal\ndéclaré de la déclaration.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    
    public RuleS21_G00_11_001_CME_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.11");
    this.subject = modelAccessor.getFieldDescription("S21.G00.11.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    // Uses the same id as the context block, S21.G00.11, and getDeepestAncestor returns it as is.
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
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
     * Index 0 holds the field this rule is about. A non-alphanumeric or missing field, or a null
     * block, all produce null.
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

                // A separate stream is needed because a stream cannot be reused, and getSubject
                // builds its own. Both lookups read the same index 0, so they find the same field.
                final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        final Stream<IMessageFieldAlphanum> s21_G00_11_001Stream = blockStream
                .map(b -> b.getField(0))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_11_001 = s21_G00_11_001Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        {
         // The ternary yields isPresent's result when that is true, and true otherwise. Trace: a
         // present field gives isPresent true, so result is true. An absent field gives isPresent
         // false, so the else branch sets result to true. Both cases therefore reach the SUCCESS
         // branch below.
         result = BuiltinFunctions.isPresent(s21_G00_11_001)? BuiltinFunctions.isPresent(s21_G00_11_001) : true;
        if (result) {
            ruleResult=IRule.SUCCESS;
        } else if (this.getSubject(context)==null) {
            // No field in the message: build a placeholder field located at the block's first line
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
            ruleResult=new RuleFailure(this, subject, context, MESSAGE);
        } else {
            // When the field exists, the failure is attached to it, so its own position is
            // reported rather than the block's first line.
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
        return "S21.G00.11.001/CME-11";
    }



    /**
     * Throws UnsupportedOperationException on every call; this rule offers no list of used fields.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
    

}
