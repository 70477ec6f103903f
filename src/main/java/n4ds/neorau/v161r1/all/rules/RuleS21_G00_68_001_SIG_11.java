/*
 * Checks, at a non-blocking level, that the date in field index 0 of a block is no later than the
 * last day of the month of the date in field index 4 of the block's fifth ancestor. run reads both
 * values through zero- or one-element streams, so a null block, a shorter ancestor chain or a
 * non-date field leaves a value null, and the rule then passes. When both are present Operators.le
 * decides and a false result becomes a RuleFailure with MESSAGE, attached to the subject field or
 * to a null-valued field built at the block's first line.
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

public class RuleS21_G00_68_001_SIG_11 implements IRuleWithId, StructureConstants {
    /**
     * Returned by getCriticity, so a failure here is reported with NOT_BLOCKING rather than
     * BLOCKING criticity.
     */
    private final RuleCriticity ruleCriticity = RuleCriticity.NOT_BLOCKING;

    private final BlockDescription context;

    private final FieldDescription subject;
    
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 110;

    public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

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
     * Returns the field at index 0 when it is an IMessageFieldDate, else null; a null block also
     * yields null.
     */
    private IMessageFieldDate getSubject(final IMessageBlock context) {
        final IMessageBlock block = context;
        IMessageFieldDate s21_G00_68_001 = null;
        final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        
        Stream<IMessageFieldDate> s21_G00_68_001Stream = blockStream
                .map(b -> b.getField(0))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        
        s21_G00_68_001 = s21_G00_68_001Stream.findFirst().orElse(null);
        
        return s21_G00_68_001;
    }

    /**
     * Dereferences context, so only a non-null block may be passed.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {

        final IMessageBlock block = context;
        final IMessageBlock root = block;

        IMessageFieldDate s21_G00_68_001 = null;
        // A null context becomes an empty stream, so the subject lookup ends as null instead of
        // throwing.
        final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        
        Stream<IMessageFieldDate> s21_G00_68_001Stream = blockStream
                .map(b -> b.getField(0))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        
        s21_G00_68_001 = s21_G00_68_001Stream.findFirst().orElse(null);
        

        // walk up the block hierarchy to S20.G00.05
        final Stream<IMessageBlock> parentBlockStream = block == null ? Stream.empty() : Stream.of(block);
        // Five successive getParent steps, each dropping a null, reach the fifth ancestor; a chain
        // that ends earlier empties the stream and leaves the reference date null.
        final Stream<IMessageBlock> s21_G00_50Stream = parentBlockStream.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> s21_G00_30Stream = s21_G00_50Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> s21_G00_11Stream = s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> s21_G00_06Stream = s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> s20_G00_05Stream = s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        IMessageFieldDate s20_G00_05_005 = null;
        
        // The ancestor's index 4 field counts only when it is a date; otherwise it is filtered out
        // and the check passes.
        Stream<IMessageFieldDate> s20_G00_05_005Stream = s20_G00_05Stream
                .map(b -> b.getField(4))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        
        s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
        
        IRuleResult ruleResult = null;
        Boolean result = false;
        
        // No month offset is applied, unlike the rule on S21.G00.58.002 in this package: a
        // reference in month 3 bounds the subject at the end of month 3, so any subject date in
        // month 4 makes result false.
        result = BuiltinFunctions.isPresent(s21_G00_68_001) && BuiltinFunctions.isPresent(s20_G00_05_005) ? Operators.le((IMessageField) s21_G00_68_001, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005 == null ? null : s20_G00_05_005)) : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            if (getSubject(context) == null) {
                final IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        
        return ruleResult;
    }

    /**
     * All descriptions are resolved once here; every field is final, so run carries no state
     * between blocks.
     */
    public RuleS21_G00_68_001_SIG_11(final StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.68");
        subject = modelAccessor.getFieldDescription("S21.G00.68.001");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        
        deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }
    
    @Override
    public String getCode() {
        return "S21.G00.68.001/SIG-11";
    }
    
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException; it cannot report which data the rule reads.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
