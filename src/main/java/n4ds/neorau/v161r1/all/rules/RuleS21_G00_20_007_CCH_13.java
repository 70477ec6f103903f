/*
 * Checks one S21.G00.20 block: its end date, read from slot 6, must fall on or before the last day
 * of the month of a date taken three block levels higher. If it does not, the rule returns a
 * blocking failure with MESSAGE. run reads the end date, walks parent links up to the block the
 * code names S20.G00.05, reads that block's slot-4 date, and compares using Operators.le against
 * BuiltinFunctions.lastDayOfMonth of it. A failure points at the real end-date field when it can
 * be read, otherwise at a null-valued placeholder on the block's first line.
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

public class RuleS21_G00_20_007_CCH_13 implements IRuleWithId, StructureConstants  {


 
         
        
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public final static int ID = 32;
    /**
     * Shown on every failure of this rule; it describes the end date passing the month limit that
     * run computes.
     */
    public final static String MESSAGE = "Vous avez renseigné une \"Date de fin de période de rattachement - S21.G00.20.007\" supérieure au dernier jour civil du mois principal déclaré. Ceci n\'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_20_007_CCH_13(StandardAccessor modelAccessor){
            this.context  = modelAccessor.getBlockDescription("S21.G00.20");
            this.subject  = modelAccessor.getFieldDescription("S21.G00.20.007");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Resolved from "S20.G00.05", the level run climbs to for its month date, while the
        // context stays the S21.G00.20 block.
        this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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
         * Returns the slot-6 date field of the given block. The result is null when the block is
         * null, when the slot is empty, or when the slot is not a date field.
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
     * Used only when the end-date field is missing, to give the placeholder subject a position:
     * the block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt ;
    
        // Wrapping the possibly null block in a stream makes each absent step yield null instead
        // of throwing.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_20_007Stream = ctxtStream
        .map(b -> b.getField(6))
        .filter(IMessageFieldDate.class::isInstance)
        .map(IMessageFieldDate.class::cast)
        .filter(Objects::nonNull);
        IMessageFieldDate s21_G00_20_007 = s21_G00_20_007Stream.findFirst().orElse(null);

        // Climbs three parent levels, which the code names S21.G00.11, S21.G00.06 and then
        // S20.G00.05. If any level has no parent, the stream empties and the month date becomes
        // null.
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream1
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream
                .map(b -> b.getParent())
                .filter(Objects::nonNull);
        // Zero-based slot 4 of that ancestor is the field the code names S20.G00.05.005.
        Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream
        .map(b -> b.getField(4))
        .filter(IMessageFieldDate.class::isInstance)
        .map(IMessageFieldDate.class::cast)
        .filter(Objects::nonNull);
        IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;

                // A missing end date passes without any lookup. Otherwise the end date is compared
                // to the last day of the ancestor date's month: if that month is February of a
                // non-leap year, an end date of 28 February passes and 1 March fails.
                result = BuiltinFunctions.isPresent(s21_G00_20_007)? Operators.le(s21_G00_20_007, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005==null?null:s20_G00_05_005)) : true;

                if (result){
                        ruleResult = (IRuleResult) IRule.SUCCESS;
                } else {

                        // A null subject means slot 6 is empty or not a date. A placeholder with a
                        // null value is then built from the static subject description, so the
                        // failure still has a field and a line.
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
        return "S21.G00.20.007/CCH-13";
    }
    
    @Override
    public List<FieldDescription> getUsedData(){
        // Always throws UnsupportedOperationException, whatever the state of the rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
