/*
 * Blocking rule for S21.G00.56 blocks. When the error type in S21.G00.56.002 equals "05", the
 * block must leave S21.G00.56.003 absent and give S21.G00.56.007 with a zero value. run reads the
 * three fields by position and evaluates that condition. It returns the shared success result, or
 * a RuleFailure carrying the 56.002 field and the fixed message. Any other value in 56.002 makes
 * the rule pass without looking at the other fields.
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

import java.math.BigDecimal;
import java.util.List;

public class RuleS21_G00_56_002_CCH_16 implements IRuleWithId, StructureConstants {
  
  /**
   * Fixed to BLOCKING in the constructor and exposed through getCriticity.
   */
  private final RuleCriticity ruleCriticity;
  private  final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  public final static int ID = 82;
  public static final String MESSAGE = "Vous avez renseigné la rubrique « Type d’erreur – S21.G00.56.002 » avec la valeur « 05 – Rectification de la classe de revenu » en renseignant la rubrique « Régularisation de la rémunération nette fiscale - S21.G00.56.003 » et/ou en renseignant la rubrique « S21.G00.56.007 - Montant de la régularisation du prélèvement à la source » avec un montant différent de « 0.00 ». Ceci n'est pas admis.";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;
  
  
  /**
   * The context, subject and deepestAncestor all resolve from S21.G00.56 identifiers, so the rule
   * only reads data inside its own block.
   */
  public RuleS21_G00_56_002_CCH_16(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.56");
    this.subject = modelAccessor.getFieldDescription("S21.G00.56.002");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.56");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }
  
  public int getUniqueId() {
    return ID;
  }
  
  public BlockDescription getContext() {
    return this.context;
  }
  
  public FieldDescription getSubject() {
    return this.subject;
  }
  /**
   * Reads 56.002 as an alphanumeric field at positional index 1, the index run uses, and returns
   * null for a null block.
   */
  @SuppressWarnings({"null","unchecked"})
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    final IMessageBlock block = context;
    IMessageFieldAlphanum s21_G00_56_002_result = null;
    s21_G00_56_002_result = (block == null ? null : (IMessageFieldAlphanum) block.getField(1));
    final IMessageFieldAlphanum s21_G00_56_002 = s21_G00_56_002_result;
    return s21_G00_56_002;
  }
  private int getSubjectBestLineNumber(final IMessageBlock context) {
  	return context.getFirstLine();
  }
  @SuppressWarnings({"null","unchecked"})
  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock block = context;
    final IMessageBlock root = block;
    IMessageFieldAlphanum s21_G00_56_002_result = null;
    s21_G00_56_002_result = (block == null ? null : (IMessageFieldAlphanum) block.getField(1));
    final IMessageFieldAlphanum s21_G00_56_002 = s21_G00_56_002_result;
    // 003 and 007 are read as numeric fields at indexes 2 and 6. Only their presence is checked,
    // plus, for 007, whether it equals zero.
    IMessageFieldNum s21_G00_56_003_result = null;
    s21_G00_56_003_result = (block == null ? null : (IMessageFieldNum) block.getField(2));
    final IMessageFieldNum s21_G00_56_003 = s21_G00_56_003_result;
    IMessageFieldNum s21_G00_56_007_result = null;
    s21_G00_56_007_result = (block == null ? null : (IMessageFieldNum) block.getField(6));
    final IMessageFieldNum s21_G00_56_007 = s21_G00_56_007_result;
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Worked cases with 002 = "05": 003 absent and 007 = 0 passes; 007 = 12.50 fails; 007 absent
    // fails because isPresent is required; 003 present fails whatever 007 holds. For any 002 value
    // other than "05", the ternary yields true directly.
    result = (Operators.eq((IMessageField) s21_G00_56_002, "05")) ? BuiltinFunctions.isAbsent(s21_G00_56_003) && BuiltinFunctions.isPresent(s21_G00_56_007) && Operators.eq((IMessageField) s21_G00_56_007, BigDecimal.valueOf(0.0)) : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else { 
      // If 56.002 itself is missing, a placeholder field with a null value is created at the
      // block's first line, so the failure still has a subject.
      if (getSubject(context) == null) {
        final IMessageField subject_ = (IMessageField) messageElementFactory.createMessageField(
          getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      	ruleResult = new RuleFailure(this, subject_, context, MESSAGE);
      } else {
      	ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
      }
    }
    return ruleResult;
  }
  
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  } 
  
  /**
   * Constant code made of the subject field identifier and the control name.
   */
  @Override
  public String getCode() { return "S21.G00.56.002/CCH-16"; }
  
  /**
   * Always throws; callers cannot get the rule's input list through this method.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }
  
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
  
}
