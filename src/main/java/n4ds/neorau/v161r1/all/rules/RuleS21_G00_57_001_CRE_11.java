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

/**
 * Si la rubrique S21.G00.57.001 est renseignée, sa valeur doit figurer dans la table C3P.
 */
public class RuleS21_G00_57_001_CRE_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription  subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Returned by getUniqueId; it sits between the rules numbered 105 and 107 in this package.
     */
    public static final int ID = 106;
    public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table \"C3P\". Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    /**
     * The accessor is stored as well as used here, because run needs it again to resolve the
     * external reference.
     */
    public RuleS21_G00_57_001_CRE_11(StandardAccessor modelAccessor) {
         context = modelAccessor.getBlockDescription("S21.G00.57");
         subject = modelAccessor.getFieldDescription("S21.G00.57.001");
         messageElementFactory = new MessageElementFactory(modelAccessor);
         this.modelAccessor = modelAccessor;
         deepestAncestor = modelAccessor.getFieldDescription("S21.G00.57");
         ruleCriticity = RuleCriticity.BLOCKING;
    }

     public int getUniqueId() { return ID; }

     public BlockDescription getContext() { return context; }

     public FieldDescription getSubject() { return subject; }

    /**
     * Uses the same position (0) as run. The result is null when the block is null or the field is
     * not alphanumeric.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
         IMessageBlock ctxt = context;
         IMessageFieldAlphanum s21_G00_57_001 = null;
         Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty():Stream.of(ctxt);
         Stream<IMessageFieldAlphanum> s21_G00_57_001Stream = ctxtStream
             .map(b -> b.getField(0))
             .filter(IMessageFieldAlphanum.class::isInstance)
             .map(IMessageFieldAlphanum.class::cast)
             .filter(Objects::nonNull);
         s21_G00_57_001 = s21_G00_57_001Stream.findFirst().orElse(null);
         return s21_G00_57_001;
    }

    /**
     * Requires a non-null block, because getFirstLine is called on it without a check.
     */
    private int getSubjectBestLineNumber(IMessageBlock context){
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
         IMessageBlock ctxt = context;
         IMessageBlock root = ctxt;
         // A null block becomes an empty stream here, so the field resolves to null rather than
         // raising an exception.
         Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty():Stream.of(ctxt);
         Stream<IMessageFieldAlphanum> s21_G00_57_001Stream = ctxtStream
             .map(b -> b.getField(0))
             .filter(IMessageFieldAlphanum.class::isInstance)
             .map(IMessageFieldAlphanum.class::cast)
             .filter(Objects::nonNull);
         IMessageFieldAlphanum s21_G00_57_001 = s21_G00_57_001Stream.findFirst().orElse(null);
         IRuleResult ruleResult = null;
         Boolean result = false;
        // Membership is only tested for a present field; an absent field yields true. For example,
        // a block that omits this field passes, while one whose value is missing from the
        // reference fails.
        result = BuiltinFunctions.isPresent(s21_G00_57_001) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEORAU27-C3P-P27V01#1" , s21_G00_57_001 ) : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }

        return ruleResult;
     }

     public RuleCriticity getCriticity() { return ruleCriticity; }

     @Override
     public String getCode() { return "S21.G00.57.001/CRE-11"; }

    /**
     * Always throws UnsupportedOperationException; nothing may call it expecting a list.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() { return  deepestAncestor; }
}
