/*
 * Checks one S21.G00.20 block: the date the code names S21.G00.20.007 must not be earlier than the
 * date it names S21.G00.20.006, or the rule returns a blocking failure carrying MESSAGE. run reads
 * both dates from the block by position, compares them with Operators.ge and, on failure, builds a
 * RuleFailure. That failure points at the end-date field, or at a null-valued placeholder placed
 * on the block's first line when that field cannot be read. The constructor resolves every model
 * description once, so all state is final and each run call depends only on its argument.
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

public class RuleS21_G00_20_007_CCH_11 implements IRuleWithId, StructureConstants  {


 
         
        
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public final static int ID = 31;
    /**
     * Attached unchanged to every RuleFailure this rule builds; the date order it describes is the
     * opposite of the pass condition in run.
     */
    public final static String MESSAGE = "Vous avez renseigné une \"Date de fin de période de rattachement - S21.G00.20.007\" inférieure à la \"Date de début de période de rattachement - S21.G00.20.006\". Ceci n\'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * All description lookups happen here once; run never calls modelAccessor directly and reaches
     * the model only through messageElementFactory.
     */
    public RuleS21_G00_20_007_CCH_11(StandardAccessor modelAccessor){
            this.context  = modelAccessor.getBlockDescription("S21.G00.20");
            this.subject  = modelAccessor.getFieldDescription("S21.G00.20.007");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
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
         * Reads the end date the same way run does. It returns null when the block is null, when
         * slot 6 holds nothing, or when that slot is not a date field, because the isInstance
         * filter drops it.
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
     * Locates the placeholder subject when no end-date field exists; it is the block's first line,
     * not the line of any field.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt ;
    
        // A one-element stream, empty for a null block, lets one map/filter chain turn a null
        // block, a missing field or a non-date field into null through findFirst().orElse(null).
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_20_007Stream = ctxtStream
        .map(b -> b.getField(6))
        .filter(IMessageFieldDate.class::isInstance)
        .map(IMessageFieldDate.class::cast)
        .filter(Objects::nonNull);
        IMessageFieldDate s21_G00_20_007 = s21_G00_20_007Stream.findFirst().orElse(null);

        // A new stream is needed because findFirst consumed the first one; zero-based slot 5 is
        // the field the code names S21.G00.20.006.
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> s21_G00_20_006Stream = ctxtStream1
        .map(b -> b.getField(5))
        .filter(IMessageFieldDate.class::isInstance)
        .map(IMessageFieldDate.class::cast)
        .filter(Objects::nonNull);
        IMessageFieldDate s21_G00_20_006 = s21_G00_20_006Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;

                // If isPresent reports no end date, the rule passes without comparing. Otherwise
                // end must be greater than or equal to start: end 10 March and start 15 March make
                // ge false and fail, while equal dates pass.
                result = BuiltinFunctions.isPresent(s21_G00_20_007)? Operators.ge(s21_G00_20_007,  s21_G00_20_006) : true;

                if (result){
                        ruleResult = (IRuleResult) IRule.SUCCESS;
                } else {

                        // The subject is read again rather than reusing s21_G00_20_007. When it is
                        // null, a field with a null value is built from the static subject
                        // description, so the failure still names S21.G00.20.007 and a line.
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
        return "S21.G00.20.007/CCH-11";
    }
    
    @Override
    public List<FieldDescription> getUsedData(){
        // Always throws, so any call ends in UnsupportedOperationException.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
