/*
 * Checks one S21.G00.56 block: when field S21.G00.56.002 holds "05", at least one of fields .004,
 * .013 or .014 must be present, and otherwise the block fails with a blocking error. run reads the
 * fields by position and evaluates one nested conditional. It then returns IRule.SUCCESS, or a
 * RuleFailure carrying MESSAGE that is attached to the block's .002 field or, when that field
 * object is missing, to a value-less field the factory creates at the block's first line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;

public class RuleS21_G00_56_002_CCH_23 implements IRuleWithId, StructureConstants{

    /**
     * ID mapping to error code
     */
    public static final int ID = 87;

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Text returned with every failure of this rule; it names the three amount fields and the
     * error type "05".
     */
    public static final String MESSAGE = "Vous n\u2019avez pas renseign\u00e9 la rubrique \u00ab\u00a0R\u00e9mun\u00e9ration nette fiscale d\u00e9clar\u00e9e le mois de l\u2019erreur \u2013 S21.G00.56.004\u00a0\u00bb, \u00ab\u00a0Montant de la part non imposable du revenu d\u00e9clar\u00e9 le mois de l\u2019erreur\u00a0\u2013 S21.G00.56.013 \u00bb ou \u00ab\u00a0Montant de l\u2019abattement sur la base fiscale d\u00e9clar\u00e9 le mois de l\u2019erreur \u2013 S21.G00.56.014\u00a0\u00bb alors que vous avez renseign\u00e9 le type d\u2019erreur \u00ab\u00a005\u00a0- Rectification de la classe de revenu\u00a0\u00bb au niveau de la rubrique \u00ab\u00a0Type d\u2019erreur \u2013 S21.G00.56.002\u00a0\u00bb. Ceci n\u2019est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_56_002_CCH_23(final StandardAccessor modelAccessor) {
        super();
        // The rule is evaluated per S21.G00.56 block, and its failures point at field .002, whose
        // value triggers the check.
        this.context = modelAccessor.getBlockDescription("S21.G00.56");
        this.subject = modelAccessor.getFieldDescription("S21.G00.56.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);  
        this.modelAccessor = modelAccessor;    
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.56");
        // Every failure produced by this rule is reported as blocking.
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject(){
        return subject;
    }

    private IMessageFieldAlphanum getSubject(final IMessageBlock $this){
          // Position 1 holds field .002; positions are the field number minus one, as with .013 at
          // position 12 in run.
          return  $this == null ? null : (IMessageFieldAlphanum) $this.getField(1);
    }

    /**
	 * Compute a "best" line number in message to be much accurate as possible.
	 * 
	 * @param $this the current context ($this)
	 * @return an int
	 */
    private int getSubjectBestLineNumber(final IMessageBlock $this) {
		// Used only when the block has no .002 field object, so the failure can still be placed at
		// the start of the block.
		return $this.getFirstLine();
	}


    @Override
    public IRuleResult run(IMessageBlock $this) {
        final IMessageBlock root = $this;
          // Fields are read by position (.004 at 3, .013 at 12, .014 at 13); a null block gives
          // null fields instead of a call on null.
          final IMessageFieldAlphanum s21_G00_56_002 = $this == null ? null : (IMessageFieldAlphanum) $this.getField(1);;
          final IMessageFieldNum s21_G00_56_004 = $this == null ? null : (IMessageFieldNum) $this.getField(3);;
          final IMessageFieldNum s21_G00_56_013 = $this == null ? null : (IMessageFieldNum) $this.getField(12);;
          final IMessageFieldNum s21_G00_56_014 = $this == null ? null : (IMessageFieldNum) $this.getField(13);;
          IRuleResult ruleResult = null;
          Boolean result = false;
         
          // A missing .002, or any value other than "05", passes; with "05" the rule passes only
          // if an amount field is present. For example "05" with only .014 present gives true,
          // while "05" with .004, .013 and .014 all absent gives false and a failure.
          result = BuiltinFunctions.isPresent(s21_G00_56_002)?(Operators.eq((IMessageField) s21_G00_56_002, "05")? BuiltinFunctions.isPresent(s21_G00_56_004)|| BuiltinFunctions.isPresent(s21_G00_56_013)|| BuiltinFunctions.isPresent(s21_G00_56_014) : true) : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            
        // The subject is read again here; if it is null, a placeholder with a null value is built
        // so RuleFailure always receives a field.
        if(this.getSubject(root) == null){
			IMessageField subject = (IMessageField) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(root)));
			ruleResult = new RuleFailure(this, subject, root, MESSAGE);
		}
		else {
			// Usual case: the failure points at the block's own .002 field.
			ruleResult = new RuleFailure(this, (IMessageField) this.getSubject(root), root, MESSAGE);
		}
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.56.002/CCH-23";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor(){
        return deepestAncestor;
    }

}
