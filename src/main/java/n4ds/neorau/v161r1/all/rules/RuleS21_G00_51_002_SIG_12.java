/*
 * Checks that the date in S21.G00.51.002 is no later than the last day of the month of the date in
 * S20.G00.05.005, which is read from a block five levels up. run reads the subject date from its
 * own block and walks up the parent chain to reach the S20.G00.05 block. It then compares the
 * subject date with Operators.le against the result of BuiltinFunctions.lastDayOfMonth. When
 * either date is absent the check passes. Otherwise a false comparison yields a non-blocking
 * RuleFailure that points at the 51.002 field, with a message referring readers to the technical
 * specification.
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

import java.util.Date;
import java.util.List;

public class RuleS21_G00_51_002_SIG_12 implements IRuleWithId, StructureConstants {
  
  private final RuleCriticity ruleCriticity;
  private  final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  public final static int ID = 72;
  public static final String MESSAGE = "Se reporter au paragraphe « Les contrôles appliqués aux rubriques de datation de la déclaration » de la partie 4 du présent cahier technique.";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;
  
  
  /**
   * deepestAncestor is resolved to S20.G00.05, the highest block the rule reads from, which
   * matches the parent walk in run.
   */
  public RuleS21_G00_51_002_SIG_12(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.51");
    this.subject = modelAccessor.getFieldDescription("S21.G00.51.002");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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
   * Reads the 51.002 date at positional index 1, the index run uses, and returns null for a null
   * block.
   */
  @SuppressWarnings({"null","unchecked"})
  private IMessageFieldDate getSubject(final IMessageBlock context) {
    final IMessageBlock block = context;
    IMessageFieldDate s21_G00_51_002_result = null;
    s21_G00_51_002_result = (block == null ? null : (IMessageFieldDate) block.getField(1));
    final IMessageFieldDate s21_G00_51_002 = s21_G00_51_002_result;
    return s21_G00_51_002;
  }
  private int getSubjectBestLineNumber(final IMessageBlock context) {
  	return context.getFirstLine();
  }
  @SuppressWarnings({"null","unchecked"})
  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock block = context;
    final IMessageBlock root = block;
    IMessageFieldDate s21_G00_51_002_result = null;
    s21_G00_51_002_result = (block == null ? null : (IMessageFieldDate) block.getField(1));
    final IMessageFieldDate s21_G00_51_002 = s21_G00_51_002_result;
    // Climbs one parent per step through the S21.G00.50, S21.G00.30, S21.G00.11 and S21.G00.06
    // levels, as named by the variables, to reach the S20.G00.05 block. The walk expects the
    // rule's block to sit at exactly that depth under S20.G00.05.
    IMessageBlock s21G0050Block = block.getParent();
    IMessageBlock s21G0030Block = s21G0050Block.getParent();
    IMessageBlock s21G0011Block = s21G0030Block.getParent();
    IMessageBlock s21G0006Block = s21G0011Block.getParent();
    IMessageBlock s20G0005Block = s21G0006Block.getParent();
    // Reads 005 at positional index 4 of the ancestor block; a null ancestor leaves it null, which
    // makes the isPresent guard false and the rule pass.
    IMessageFieldDate s20_G00_05_005_result = null;
    s20_G00_05_005_result = (s20G0005Block == null ? null : (IMessageFieldDate) s20G0005Block.getField(4));
    final IMessageFieldDate s20_G00_05_005 = s20_G00_05_005_result;
    IRuleResult ruleResult = null;
    Boolean result = false;
    // If 005 falls in the middle of a month, lastDayOfMonth gives that month's last day. A 51.002
    // on that last day passes under le, and one on the first day of the following month fails.
    result = (BuiltinFunctions.isPresent(s21_G00_51_002) && BuiltinFunctions.isPresent(s20_G00_05_005)) ? Operators.le((IMessageField) s21_G00_51_002, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005 == null ? null : (Date) s20_G00_05_005.getValue())) : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else { 
      // A missing subject field is replaced by a placeholder with a null value, located at the
      // block's first line, so the failure still names the 51.002 field.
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
  public String getCode() { return "S21.G00.51.002/SIG-12"; }
  
  /**
   * Always throws UnsupportedOperationException; the rule does not report its inputs through this
   * method.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }
  
  /**
   * Returns the S20.G00.05 description, the outermost block whose data the check depends on.
   */
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
  
}
