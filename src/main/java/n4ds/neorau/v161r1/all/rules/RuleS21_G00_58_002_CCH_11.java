/*
 * Checks, for an S21.G00.58 block, that the end date at position 1 is not before the start date at
 * position 0 when both are present; otherwise the rule fails with MESSAGE at blocking criticity.
 * run extracts both date fields from the given block through two independent one-element streams.
 * It passes them to Operators.ge only when both are present, then maps the outcome to
 * IRule.SUCCESS or a RuleFailure. The failure targets the end date through the private getSubject
 * overload, or a null-valued field placed at the block's first line when that field cannot be
 * found.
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
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Lorsque les deux dates sont renseignées, la date de fin (S21.G00.58.002) ne peut être antérieure à la date de début (S21.G00.58.001).
 */
public class RuleS21_G00_58_002_CCH_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription  subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 107;
    public static final String MESSAGE = "Vous avez déclaré une date de fin de rattachement antérieure à la date de début de période de rattachement. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    /**
     * Only the end-date description is stored as the subject, so any failure is reported against
     * the end date rather than the start date.
     */
    public RuleS21_G00_58_002_CCH_11(StandardAccessor modelAccessor) {
         context = modelAccessor.getBlockDescription("S21.G00.58");
         subject = modelAccessor.getFieldDescription("S21.G00.58.002");
         messageElementFactory = new MessageElementFactory(modelAccessor);
         this.modelAccessor = modelAccessor;
         deepestAncestor = modelAccessor.getFieldDescription("S21.G00.58");
         ruleCriticity = RuleCriticity.BLOCKING;
    }

     public int getUniqueId() { return ID; }

     public BlockDescription getContext() { return context; }

     public FieldDescription getSubject() { return subject; }

    /**
     * Returns the end date at position 1, matching the first lookup in run. A null block, or a
     * field that is not a date, gives null.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
         IMessageBlock ctxt = context;
         IMessageFieldDate s21_G00_58_002 = null;
         Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty():Stream.of(ctxt);
         Stream<IMessageFieldDate> s21_G00_58_002Stream = ctxtStream
             .map(b -> b.getField(1))
             .filter(IMessageFieldDate.class::isInstance)
             .map(IMessageFieldDate.class::cast)
             .filter(Objects::nonNull);
         s21_G00_58_002 = s21_G00_58_002Stream.findFirst().orElse(null);
         return s21_G00_58_002;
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
         // A null block yields an empty stream, so both dates resolve to null instead of throwing.
         Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty():Stream.of(ctxt);
         Stream<IMessageFieldDate> s21_G00_58_002Stream = ctxtStream
             .map(b -> b.getField(1))
             .filter(IMessageFieldDate.class::isInstance)
             .map(IMessageFieldDate.class::cast)
             .filter(Objects::nonNull);
         IMessageFieldDate s21_G00_58_002 = s21_G00_58_002Stream.findFirst().orElse(null);
         // A fresh stream is needed for the start date, because the first stream was consumed by
         // findFirst.
         Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty():Stream.of(ctxt);
         Stream<IMessageFieldDate> s21_G00_58_001Stream = ctxtStream1
             .map(b -> b.getField(0))
             .filter(IMessageFieldDate.class::isInstance)
             .map(IMessageFieldDate.class::cast)
             .filter(Objects::nonNull);
         IMessageFieldDate s21_G00_58_001 = s21_G00_58_001Stream.findFirst().orElse(null);
         IRuleResult ruleResult = null;
         Boolean result = false;
        // The comparison runs only when both dates are present; if either is missing, the rule
        // passes. For example, with no end date, result is true and Operators.ge is never called.
        // The end date is passed first and the start date second, so swapping the arguments would
        // reverse the check.
        result = BuiltinFunctions.isPresent(s21_G00_58_002) && BuiltinFunctions.isPresent(s21_G00_58_001) ? Operators.ge((IMessageField) s21_G00_58_002, (IMessageField) s21_G00_58_001) : true;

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
     public String getCode() { return "S21.G00.58.002/CCH-11"; }

    /**
     * Always throws UnsupportedOperationException, so this rule cannot be asked for the data it
     * reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() { return  deepestAncestor; }
}
