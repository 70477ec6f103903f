/*
 * Checks one S21.G00.22 block: if its field at position 0, read as S21.G00.22.001, is present, its
 * value must be found in the external reference named by the csv URI given to
 * BuiltinFunctions.isInExternalRef. A block without that field passes. The constructor resolves
 * descriptions once and marks the rule BLOCKING. run reads the field, evaluates the condition and
 * returns either the shared success result or a failure with MESSAGE attached to that field.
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

public class RuleS21_G00_22_001_CRE_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identifier returned by getUniqueId; getCode supplies the textual code.
     */
    public static final int ID = 44;
    public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table \"IBCP\". Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    /**
     * Kept after construction because run passes it to isInExternalRef for the reference lookup.
     */
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_22_001_CRE_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.22");
        this.subject = modelAccessor.getFieldDescription("S21.G00.22.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.22");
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
     * Returns the field at position 0 when it is alphanumeric, otherwise null; a null block gives
     * an empty stream and therefore null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_22_001 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_22_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_22_001 = s21_G00_22_001Stream.findFirst().orElse(null);
        return s21_G00_22_001;
    }

    /**
     * Dereferences the block, so it must be non-null; used only to place a synthesized field.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        IMessageFieldAlphanum s21_G00_22_001 = null;
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Guarding the stream against a null context means a null block produces a null field here
        // rather than an exception.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_22_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_22_001 = s21_G00_22_001Stream.findFirst().orElse(null);
        // For example, a present value missing from the reference makes result false and leads to
        // a failure, while a block without the field takes the else branch and succeeds.
        result = BuiltinFunctions.isPresent(s21_G00_22_001) ? 
                BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEORAU27-IBCP-P27V01#1", s21_G00_22_001 == null ? null : s21_G00_22_001) 
                
                :  true ;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // If the lookup finds no field, a null-valued field is built from the subject
            // description at the block's first line so the failure still has a field to point at.
            if (getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory
                        .createMessageField(getSubject().getFullQualifiedId(), null,
                                new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                // Repeats the same position-0 lookup used for the check above.
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }
    
    @Override
    public String getCode() {
        return "S21.G00.22.001/CRE-11";
    }
    
    /**
     * Always throws, so callers cannot use it to list the rule's inputs.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }
    
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
