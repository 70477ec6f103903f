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
 * Si la rubrique S21.G00.56.011 est renseignée, sa valeur doit figurer dans la table CLREV.
 */
public class RuleS21_G00_56_011_CRE_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription  subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Returned by getUniqueId; the rules that follow in this package use 105 to 107.
     */
    public static final int ID = 104;
    public static final String MESSAGE = "Vous avez renseigné une valeur non présente dans la table CLREV. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    /**
     * Descriptions are resolved from their textual identifiers once here, so run only walks the
     * message block. The accessor is kept because run passes it to the external reference lookup.
     */
    public RuleS21_G00_56_011_CRE_11(StandardAccessor modelAccessor) {
         context = modelAccessor.getBlockDescription("S21.G00.56");
         subject = modelAccessor.getFieldDescription("S21.G00.56.011");
         messageElementFactory = new MessageElementFactory(modelAccessor);
         this.modelAccessor = modelAccessor;
         deepestAncestor = modelAccessor.getFieldDescription("S21.G00.56");
         ruleCriticity = RuleCriticity.BLOCKING;
    }

     public int getUniqueId() { return ID; }

     public BlockDescription getContext() { return context; }

     public FieldDescription getSubject() { return subject; }

    /**
     * Reads the same position (10) as run, so the two must change together. A null block gives an
     * empty stream, and a field that is not alphanumeric is filtered out; both cases return null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
         IMessageBlock ctxt = context;
         IMessageFieldAlphanum s21_G00_56_011 = null;
         Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty():Stream.of(ctxt);
         Stream<IMessageFieldAlphanum> s21_G00_56_011Stream = ctxtStream
             .map(b -> b.getField(10))
             .filter(IMessageFieldAlphanum.class::isInstance)
             .map(IMessageFieldAlphanum.class::cast)
             .filter(Objects::nonNull);
         s21_G00_56_011 = s21_G00_56_011Stream.findFirst().orElse(null);
         return s21_G00_56_011;
    }

    /**
     * Calls getFirstLine directly, so the block must not be null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context){
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
         IMessageBlock ctxt = context;
         IMessageBlock root = ctxt;
         // Wrapping the block in a one-element stream turns a null block into an empty stream, so
         // the chain ends in null instead of throwing.
         Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty():Stream.of(ctxt);
         Stream<IMessageFieldAlphanum> s21_G00_56_011Stream = ctxtStream
             .map(b -> b.getField(10))
             .filter(IMessageFieldAlphanum.class::isInstance)
             .map(IMessageFieldAlphanum.class::cast)
             .filter(Objects::nonNull);
         IMessageFieldAlphanum s21_G00_56_011 = s21_G00_56_011Stream.findFirst().orElse(null);
         IRuleResult ruleResult = null;
         Boolean result = false;
        // An absent field passes outright; only a present field is checked against the reference.
        // For example, a block without this field returns SUCCESS without any reference lookup.
        result = BuiltinFunctions.isPresent(s21_G00_56_011) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEORAU27-CLREV-P27V01#1" , s21_G00_56_011 ) : true;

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
     public String getCode() { return "S21.G00.56.011/CRE-11"; }

    /**
     * Always throws UnsupportedOperationException, so callers cannot use this rule to list the
     * data it reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() { return  deepestAncestor; }
}
