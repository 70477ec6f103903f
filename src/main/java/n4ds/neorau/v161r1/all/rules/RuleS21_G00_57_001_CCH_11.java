/*
 * Checks that an S21.G00.57 block whose field at position 0 is present sits under a parent block
 * whose field at position 6 is also present; otherwise the rule fails with MESSAGE at blocking
 * criticity. run reads the child field from the block it is given, then climbs one level through
 * getParent to read the parent field. It combines the two presence tests and returns IRule.SUCCESS
 * or a RuleFailure. The private getSubject overload repeats the child lookup so the failure can be
 * attached to that field, and getSubjectBestLineNumber gives the block's first line when the field
 * is missing. All descriptions are fixed at construction from the accessor.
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

/**
 * Tout bloc S21.G00.57 déclaré sous un bloc S21.G00.51 doit être accompagné de la rubrique S21.G00.51.018.
 */
public class RuleS21_G00_57_001_CCH_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription  subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 105;
    public static final String MESSAGE = "Vous avez déclaré un bloc « Précision sur prestation - S21.G00.57 » sans renseigner de rubrique « Classe de revenu - S21.G00.51.018 » du bloc « Rémunération - S21.G00.51 » parent. Ceci n'est pas admis. ";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    /**
     * Resolves the child block, its subject field and the ancestor level once. The failure path
     * later needs the subject description to build a located field.
     */
    public RuleS21_G00_57_001_CCH_11(StandardAccessor modelAccessor) {
         context = modelAccessor.getBlockDescription("S21.G00.57");
         subject = modelAccessor.getFieldDescription("S21.G00.57.001");
         messageElementFactory = new MessageElementFactory(modelAccessor);
         this.modelAccessor = modelAccessor;
         // The ancestor description is taken at the S21.G00.51 level, which is the parent block
         // that run reads.
         deepestAncestor = modelAccessor.getFieldDescription("S21.G00.51");
         ruleCriticity = RuleCriticity.BLOCKING;
    }

     public int getUniqueId() { return ID; }

     public BlockDescription getContext() { return context; }

     public FieldDescription getSubject() { return subject; }

    /**
     * Must read the same position (0) as the first lookup in run. A null block, or a field that is
     * not alphanumeric, yields null.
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
     * Calls getFirstLine directly, so the block must not be null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context){
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
         IMessageBlock ctxt = context;
         IMessageBlock root = ctxt;
         Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty():Stream.of(ctxt);
         Stream<IMessageFieldAlphanum> s21_G00_57_001Stream = ctxtStream
             .map(b -> b.getField(0))
             .filter(IMessageFieldAlphanum.class::isInstance)
             .map(IMessageFieldAlphanum.class::cast)
             .filter(Objects::nonNull);
         IMessageFieldAlphanum s21_G00_57_001 = s21_G00_57_001Stream.findFirst().orElse(null);
         // A second stream is built because the first one was consumed by findFirst, and a Java
         // stream cannot be traversed twice.
         Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty():Stream.of(ctxt);
         // Only the direct parent is examined. A block with no parent gives an empty stream, which
         // leaves the parent field null.
         Stream<IMessageBlock> s21_G00_51Stream = ctxtStream1.map(b -> b.getParent())
            .filter(Objects::nonNull);
         Stream<IMessageFieldAlphanum> s21_G00_51_018Stream = s21_G00_51Stream
             .map(b -> b.getField(6))
             .filter(IMessageFieldAlphanum.class::isInstance)
             .map(IMessageFieldAlphanum.class::cast)
             .filter(Objects::nonNull);
         IMessageFieldAlphanum s21_G00_51_018 = s21_G00_51_018Stream.findFirst().orElse(null);
         IRuleResult ruleResult = null;
         Boolean result = false;
        // The parent field matters only when the child field is present: a present child with an
        // absent parent field fails, and every other combination passes. For example, a block
        // without the position-0 field returns SUCCESS even if its parent lacks the position-6
        // field.
        result = BuiltinFunctions.isPresent(s21_G00_57_001) ? BuiltinFunctions.isPresent(s21_G00_51_018) : true;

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
     public String getCode() { return "S21.G00.57.001/CCH-11"; }

    /**
     * Always throws UnsupportedOperationException; this rule cannot report the data it uses.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() { return  deepestAncestor; }
}
