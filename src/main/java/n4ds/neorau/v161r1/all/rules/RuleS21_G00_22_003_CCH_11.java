/*
 * Checks one S21.G00.22 block: when both date fields at positions 2 and 3 (read as S21.G00.22.003
 * and S21.G00.22.004) are present, and the alphanumeric field at position 0 is found in the same
 * external reference used by the S21.G00.22.001 check, BuiltinFunctions.sameMonth must accept the
 * two dates. Every other combination passes. run reads the three fields through null-guarded
 * streams and evaluates the nested conditional. It returns the shared success result or a BLOCKING
 * failure with MESSAGE attached to the 003 date field.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_22_003_CCH_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identifier returned by getUniqueId, alongside the textual code from getCode.
     */
    public static final int ID = 45;
    public static final String MESSAGE = "Votre déclaration porte un bordereau de cotisations portant sur plusieurs mois civils. Cette disposition n'est pas autorisée dans le cadre d'un bordereau relatif à une caisse Urssaf.";
    private final MessageElementDescription deepestAncestor;
    /**
     * Retained because run passes it to isInExternalRef when checking the position-0 value.
     */
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_22_003_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.22");
        this.subject = modelAccessor.getFieldDescription("S21.G00.22.003");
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
     * Returns the field at position 2 only when it is a date field, otherwise null; a null block
     * yields an empty stream and therefore null.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldDate s21_G00_22_003 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_22_003Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_22_003 = s21_G00_22_003Stream.findFirst().orElse(null);
        return s21_G00_22_003;
    }

    /**
     * Dereferences the block, so it must be non-null; it places a synthesized subject field at the
     * block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        IMessageFieldDate s21_G00_22_003 = null;
        IMessageFieldDate s21_G00_22_004 = null;
        IMessageFieldAlphanum s21_G00_22_001 = null;
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Each of the three lookups builds a fresh stream, since a stream cannot be traversed
        // again after findFirst.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_22_003Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_22_003 = s21_G00_22_003Stream.findFirst().orElse(null);
        ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_22_004Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_22_004 = s21_G00_22_004Stream.findFirst().orElse(null);
        // The position-0 field is read as alphanumeric, unlike the two date fields, because it is
        // the value looked up in the external reference.
        ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_22_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_22_001 = s21_G00_22_001Stream.findFirst().orElse(null);
        // The nested conditional reads as follows. If either date is missing, the result is true.
        // If both are present and the position-0 value is not in the reference, the result is also
        // true. Only when both dates are present and the value is in the reference does sameMonth
        // decide. For example, a start on the 15th of one month and an end on the 3rd of the next,
        // with a referenced code, yields false if sameMonth reports different months.
        result = BuiltinFunctions.isPresent(s21_G00_22_003) && BuiltinFunctions.isPresent(s21_G00_22_004) ? 
                
                BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEORAU27-IBCP-P27V01#1", s21_G00_22_001 == null ? null : s21_G00_22_001) ?
                               BuiltinFunctions.sameMonth(s21_G00_22_003 == null ? null : s21_G00_22_003, 
                s21_G00_22_004 == null ? null : s21_G00_22_004) 
                
                 :  true  :  true ;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // If no date field is found at position 2, a null-valued one is built from the subject
            // description so the failure can still be attached to the 003 field.
            if (getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory
                        .createMessageField(getSubject().getFullQualifiedId(), null,
                                new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                // Repeats the position-2 lookup, which reads the same block as the check above.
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
        return "S21.G00.22.003/CCH-11";
    }
    
    /**
     * Always throws, so callers cannot rely on it to enumerate the fields this rule reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }
    
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
