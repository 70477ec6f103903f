/*
 * Checks, for each S21.G00.50 block, that the amount in S21.G00.50.009 is at least a base amount
 * times the rate in S21.G00.50.006 divided by 100, with a small tolerance. The base is
 * S21.G00.50.013 when that field is present and S21.G00.50.002 otherwise. The check is skipped
 * when 009 is absent or S21.G00.50.019 is present. run reads the fields by position from the block
 * it is given, evaluates the condition, and returns either the shared success result or a
 * non-blocking RuleFailure carrying the fixed message and the 009 field as subject.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.List;

public class RuleS21_G00_50_009_SIG_11 implements IRuleWithId, StructureConstants {
  
  /**
   * Fixed to NOT_BLOCKING in the constructor and exposed through getCriticity.
   */
  private final RuleCriticity ruleCriticity;
  private  final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  /**
   * Identifier returned by getUniqueId; it differs from the values used by the other rules shown
   * (72 and 82).
   */
  public final static int ID = 69;
  public static final String MESSAGE = "Le montant déclaré dans cette rubrique doit être supérieur ou égal au montant présent dans la rubrique « Rémunération nette fiscale – S21.G00.50.002 » ou « Montant soumis au PAS – S21.G00.50.013 » (si cette dernière est présente), multiplié par le taux du prélèvement à la source en pourcentage présent dans la rubrique « Taux de prélèvement à la source – S21.G00.50.006 », sauf si la rubrique « Montant de la retenue à la source des non-résidents déclarée en PASRAU - S21.G00.50.019 » est renseignée.";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;
  
  
  /**
   * Resolves the model descriptions once, so run only has to read message values; the factory
   * built here is what creates placeholder fields when the subject is missing.
   */
  public RuleS21_G00_50_009_SIG_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.50");
    this.subject = modelAccessor.getFieldDescription("S21.G00.50.009");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.50");
    this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
   * Reads the 009 amount at positional index 7, the same index run uses, and returns null for a
   * null block; run's failure path relies on it to find the field to report.
   */
  @SuppressWarnings({"null","unchecked"})
  private IMessageFieldNum getSubject(final IMessageBlock context) {
    final IMessageBlock block = context;
    IMessageFieldNum s21_G00_50_009_result = null;
    s21_G00_50_009_result = (block == null ? null : (IMessageFieldNum) block.getField(7));
    final IMessageFieldNum s21_G00_50_009 = s21_G00_50_009_result;
    return s21_G00_50_009;
  }
  /**
   * Failures on a missing subject are located at the block's first line, since there is no field
   * line to point at.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
  	return context.getFirstLine();
  }
  /**
   * Reads five numeric fields by positional index, combines two mutually exclusive checks into one
   * Boolean, and maps that Boolean to a success or a failure.
   */
  @SuppressWarnings({"null","unchecked"})
  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock block = context;
    final IMessageBlock root = block;
    IMessageFieldNum s21_G00_50_009_result = null;
    s21_G00_50_009_result = (block == null ? null : (IMessageFieldNum) block.getField(7));
    final IMessageFieldNum s21_G00_50_009 = s21_G00_50_009_result;
    IMessageFieldNum s21_G00_50_013_result = null;
    s21_G00_50_013_result = (block == null ? null : (IMessageFieldNum) block.getField(10));
    final IMessageFieldNum s21_G00_50_013 = s21_G00_50_013_result;
    IMessageFieldNum s21_G00_50_019_result = null;
    s21_G00_50_019_result = (block == null ? null : (IMessageFieldNum) block.getField(16));
    final IMessageFieldNum s21_G00_50_019 = s21_G00_50_019_result;
    IMessageFieldNum s21_G00_50_002_result = null;
    s21_G00_50_002_result = (block == null ? null : (IMessageFieldNum) block.getField(1));
    final IMessageFieldNum s21_G00_50_002 = s21_G00_50_002_result;
    IMessageFieldNum s21_G00_50_006_result = null;
    s21_G00_50_006_result = (block == null ? null : (IMessageFieldNum) block.getField(4));
    final IMessageFieldNum s21_G00_50_006 = s21_G00_50_006_result;
    IRuleResult ruleResult = null;
    // Worked example with 013 and 019 absent: 002 = 1000 and 006 = 10 give 1000 × 10 / 100 = 100.
    // 009 passes when 009 + 0.005 ≥ 100, so 99.995 passes and 99.99 fails. The two conjuncts never
    // both apply, because one needs 013 absent and the other needs 013 present. Each evaluates to
    // true when its guard fails, so an absent 009 or a present 019 always succeeds.
    Boolean result = false;
    // The declared amount gets a 0.5/100 tolerance before the comparison
    result = ((BuiltinFunctions.isPresent(s21_G00_50_009) && BuiltinFunctions.isAbsent(s21_G00_50_013) && BuiltinFunctions.isAbsent(s21_G00_50_019)) ? Operators.ge(s21_G00_50_009.add(BigDecimal.valueOf(0.5).divide(BigDecimal.valueOf(100))), s21_G00_50_002.multiply(s21_G00_50_006.divide(BigDecimal.valueOf(100)))) : true)
      && ((BuiltinFunctions.isPresent(s21_G00_50_009) && BuiltinFunctions.isPresent(s21_G00_50_013) && BuiltinFunctions.isAbsent(s21_G00_50_019)) ? Operators.ge(s21_G00_50_009.add(BigDecimal.valueOf(0.5).divide(BigDecimal.valueOf(100))), s21_G00_50_013.multiply(s21_G00_50_006.divide(BigDecimal.valueOf(100)))) : true);
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else { 
      // When the subject field is missing from the block, a placeholder field with a null value is
      // built from the subject description. The failure then still has a field to attach to,
      // located at the block's first line.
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
  
  @Override
  public String getCode() { return "S21.G00.50.009/SIG-11"; }
  
  /**
   * Calling this always throws, so callers cannot get the rule's input list from it.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }
  
  /**
   * Returns the description resolved in the constructor from the S21.G00.50 identifier.
   */
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
  
}
