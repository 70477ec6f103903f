/*
 * Checks one S21.G00.06 block and fails it whenever the field the code reads at index 9, described
 * as S21.G00.06.903, is present. The constructor resolves the block and field descriptions once
 * from the shared StandardAccessor. run looks the field up, asks BuiltinFunctions.isAbsent about
 * it, and returns either IRule.SUCCESS or a blocking RuleFailure carrying MESSAGE. The private
 * getSubject(IMessageBlock) repeats the same lookup so the failure can point at the actual field.
 * getSubjectBestLineNumber supplies the block's first line when a placeholder field has to be
 * created instead.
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

public class RuleS21_G00_06_903_CCH_11 implements IRuleWithId, StructureConstants {


    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 14;
    public static final String MESSAGE = "Rubrique interdite";
    /**
     * Resolved once from the id S21.G00.06 and handed back unchanged by getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    
    /**
     * Every field is final and set only here, and run changes none of them, so one instance can
     * serve any number of run calls.
     */
    public RuleS21_G00_06_903_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.06");
    this.subject = modelAccessor.getFieldDescription("S21.G00.06.903");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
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
     * Returns the field at index 9 only when it is an IMessageFieldAlphanum. A null block, a
     * missing field or a field of another type all give null. Wrapping the block in a stream of
     * zero or one element is what lets the null block fall through to null without an explicit
     * check.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock block = context;

        IMessageFieldAlphanum s21_G00_06_903 = null;

        final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        final Stream<IMessageFieldAlphanum> s21_G00_06_903Stream = blockStream
                .map(b -> b.getField(9))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_06_903 = s21_G00_06_903Stream.findFirst().orElse(null);

        return s21_G00_06_903;
    }

    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock block = context;

        
        final IMessageBlock root = block;

                // Streams are single-use, so run builds its own stream rather than sharing one
                // with getSubject. The lookup is the same, so s21_G00_06_903 is the field
                // getSubject would return.
                final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        final Stream<IMessageFieldAlphanum> s21_G00_06_903Stream = blockStream
                .map(b -> b.getField(9))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        final IMessageFieldAlphanum s21_G00_06_903 = s21_G00_06_903Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        {
         // Whatever isAbsent accepts satisfies the rule. Anything it rejects, such as an
         // alphanumeric value at index 9, is reported as a blocking failure.
         result = BuiltinFunctions.isAbsent(s21_G00_06_903);
        if (result) {
            ruleResult=IRule.SUCCESS;
        } else if (this.getSubject(context)==null) {
            // No field in the message: build a placeholder field located at the block's first line
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
            ruleResult=new RuleFailure(this, subject, context, MESSAGE);
        } else {
            // When the field exists, the failure is attached to it directly, so the report carries
            // the field's own location instead of the block's first line.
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
        return "S21.G00.06.903/CCH-11";
    }



    /**
     * Throws UnsupportedOperationException on every call, so nothing can obtain a used-data list
     * from this rule.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
    

}
