/*
 * Checks that the date in field index 1 of a block lies in the same year as the date in field
 * index 0 of that same block. run reads each value through its own zero- or one-element stream and
 * keeps it only if it is an IMessageFieldDate, so a null block or a non-date field leaves that
 * value null. If either date is absent the rule passes; otherwise the years from yearFromDate are
 * compared with Operators.eq and a mismatch becomes a blocking RuleFailure with MESSAGE.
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

public class RuleS21_G00_58_002_CCH_13 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity = RuleCriticity.BLOCKING;

    private final BlockDescription context;

    private final FieldDescription subject;
    
    private final MessageElementFactory messageElementFactory;

    /**
     * Fixed identifier returned by getUniqueId; sibling rules in this package use 108 and 110.
     */
    public static final int ID = 109;

    public static final String MESSAGE = "Vous avez déclaré une « Date de fin de période de rattachement - S21.G00.58.002 » avec une " +
            "année différente de celle de la « Date de début de période de rattachement - S21.G00.58.001 ». Ceci n'est pas admis.";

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
     * Reads the subject again exactly as run does, returning null for a null block or for a field
     * at index 1 that is not a date.
     */
    private IMessageFieldDate getSubject(final IMessageBlock context) {
        final IMessageBlock block = context;
        IMessageFieldDate s21_G00_58_002 = null;
        final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        
        Stream<IMessageFieldDate> s21_G00_58_002Stream = blockStream
                .map(b -> b.getField(1))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        
        s21_G00_58_002 = s21_G00_58_002Stream.findFirst().orElse(null);
        
        return s21_G00_58_002;
    }

    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {

        final IMessageBlock block = context;
        final IMessageBlock root = block;

        IMessageFieldDate s21_G00_58_002 = null;
        final Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        
        Stream<IMessageFieldDate> s21_G00_58_002Stream = blockStream
                .map(b -> b.getField(1))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        
        s21_G00_58_002 = s21_G00_58_002Stream.findFirst().orElse(null);
        

        IMessageFieldDate s21_G00_58_001 = null;
        // A fresh stream is needed because the first one was consumed by findFirst, and a Java
        // stream cannot be traversed a second time.
        final Stream<IMessageBlock> dateBlockStream = block == null ? Stream.empty() : Stream.of(block);
        
        Stream<IMessageFieldDate> s21_G00_58_001Stream = dateBlockStream
                .map(b -> b.getField(0))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);
        
        s21_G00_58_001 = s21_G00_58_001Stream.findFirst().orElse(null);
        
        IRuleResult ruleResult = null;
        Boolean result = false;
        
        // Only years are compared, so day and month do not matter: the last day of one year and
        // the first day of the next are one day apart yet give different years, making eq false,
        // while two dates at opposite ends of one year pass.
        result = BuiltinFunctions.isPresent(s21_G00_58_002) && BuiltinFunctions.isPresent(s21_G00_58_001) ? Operators.eq(BuiltinFunctions.yearFromDate(s21_G00_58_002 == null ? null : s21_G00_58_002), BuiltinFunctions.yearFromDate(s21_G00_58_001 == null ? null : s21_G00_58_001)) : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // If the subject cannot be read as a date, a null-valued field built from the subject
            // description and placed at the block's first line is reported in its place.
            if (getSubject(context) == null) {
                final IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        
        return ruleResult;
    }

    public RuleS21_G00_58_002_CCH_13(final StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.58");
        subject = modelAccessor.getFieldDescription("S21.G00.58.002");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        
        // The deepest ancestor is the context block's own identifier, matching that both dates are
        // read from the context block and no parent is visited.
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.58");
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }
    
    @Override
    public String getCode() {
        return "S21.G00.58.002/CCH-13";
    }
    
    /**
     * Always throws UnsupportedOperationException, so it cannot be used to list the data this rule
     * reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
