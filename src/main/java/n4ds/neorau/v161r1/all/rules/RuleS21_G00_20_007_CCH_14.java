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
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.neorau.v161r1.common.ExternalFunctions;

public class RuleS21_G00_20_007_CCH_14 implements IRuleWithId, StructureConstants  {


 
         
        
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public final static int ID = 33;
    /**
     * Attached to every failure from this rule; it refers to the calendar-year comparison in run.
     */
    public final static String MESSAGE = "Les dates de début (S21.G00.20.006) et de fin de période de rattachement (S21.G00.20.007) que vous avez renseignées ne font pas partie du même exercice civil. Ceci n\'est pas permis pour les versements aux organismes de retraite complémentaire AGIRC-ARRCO.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_20_007_CCH_14(StandardAccessor modelAccessor){
            this.context  = modelAccessor.getBlockDescription("S21.G00.20");
            this.subject  = modelAccessor.getFieldDescription("S21.G00.20.007");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Resolved from the rule's own block id, as the context is.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");
        this.ruleCriticity = RuleCriticity.BLOCKING;
        
    }
        
    @Override
    public int getUniqueId(){
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return this.context;
    }

    @Override
    public FieldDescription getSubject() {
        return this.subject;
    }

        /**
         * Reads the slot-6 date field again for the failure subject; it returns null for a null
         * block, an empty slot or a non-date field.
         */
        private IMessageFieldDate getSubject(IMessageBlock context) {
                IMessageBlock ctxt = context;
        IMessageFieldDate s21_G00_20_007 = null;
    
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_20_007Stream = ctxtStream
        .map(b -> b.getField(6))
        .filter(IMessageFieldDate.class::isInstance)
        .map(IMessageFieldDate.class::cast)
        .filter(Objects::nonNull);
 
        s21_G00_20_007 = s21_G00_20_007Stream.findFirst().orElse(null);
        
        return s21_G00_20_007;
    } 
    
    /**
     * Gives the placeholder subject the block's first line when no end-date field can be read.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt ;
    
        // Slot 0 is read as an alphanumeric field; a field of any other type there is filtered out
        // and becomes null.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = ctxtStream
        .map(b -> b.getField(0))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_20_001 = s21_G00_20_001Stream.findFirst().orElse(null);

        // Each field needs its own stream because findFirst consumes the previous one; slot 6 is
        // the end date, and slot 5, read next, is the start date.
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_20_007Stream = ctxtStream1
        .map(b -> b.getField(6))
        .filter(IMessageFieldDate.class::isInstance)
        .map(IMessageFieldDate.class::cast)
        .filter(Objects::nonNull);
        IMessageFieldDate s21_G00_20_007 = s21_G00_20_007Stream.findFirst().orElse(null);

        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_20_006Stream = ctxtStream2
        .map(b -> b.getField(5))
        .filter(IMessageFieldDate.class::isInstance)
        .map(IMessageFieldDate.class::cast)
        .filter(Objects::nonNull);
        IMessageFieldDate s21_G00_20_006 = s21_G00_20_006Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;

                // When the lookup on the slot-0 code plus "AAR" returns false, the ternary yields
                // true and the block passes. Otherwise only the years are compared: start 15
                // December 2022 and end 10 January 2023 give 2022 against 2023 and fail. Two dates
                // in the same year pass even when the end precedes the start, because order is
                // left to the CCH-11 rule.
                result = ExternalFunctions.isInExternalRefConcat("csv://NEORAU27-IVOP-P27V01#1", "csv://NEORAU27-IVOP-P27V01#3", BuiltinFunctions.concat(s21_G00_20_001==null?null:s21_G00_20_001, "AAR"))? Operators.eq(BuiltinFunctions.yearFromDate(s21_G00_20_007==null?null:s21_G00_20_007), BuiltinFunctions.yearFromDate(s21_G00_20_006==null?null:s21_G00_20_006)) : true;

                if (result){
                        ruleResult = (IRuleResult) IRule.SUCCESS;
                } else {

                        // When slot 6 gives no date field, the failure gets a field built from the
                        // static S21.G00.20.007 description with a null value, placed on the
                        // block's first line.
                        if(getSubject(context) == null){
                                IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                                ruleResult = (IRuleResult) new RuleFailure(this, subject, (IMessageBlock)context, MESSAGE);
                        }
                        else {
                                ruleResult = (IRuleResult) new RuleFailure(this, getSubject(context), (IMessageBlock)context, MESSAGE);
                        }
                }

                return (IRuleResult) ruleResult;
        }
    }

    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        // Distinct from the CCH-11 and CCH-13 codes, which test the same field with different
        // conditions.
        return "S21.G00.20.007/CCH-14";
    }
    
    @Override
    public List<FieldDescription> getUsedData(){
        // Always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
