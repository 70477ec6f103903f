/*
 * Validates each S21.G00.56 block with a blocking rule: when the field read at position 1 is
 * present and equals "05", the field read at position 11 must also be present. The constructor
 * resolves the block and field descriptions by id from the accessor once. The run method reads
 * both fields by position and computes a Boolean, then returns IRule.SUCCESS or a RuleFailure.
 * When the required field is absent, a placeholder field with a null value is built and located at
 * the block's first line, so the failure still has an element to point at.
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

import java.util.List;

public class RuleS21_G00_56_012_CCH_11 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;
  public static final int ID = 93 ;
  /**
   * The run method passes this same text as a literal to both RuleFailure constructors, so any
   * edit has to be made in all three places.
   */
  public static final String MESSAGE = "Si la rubrique « Type d’erreur – S21.G00.56.002 » est renseignée avec la valeur « 05 - Rectification de la classe de revenu » alors la rubrique « Correction de la classe de revenu – S21.G00.56.012 » est obligatoire.";
  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  public RuleS21_G00_56_012_CCH_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.56");
    this.subject = modelAccessor.getFieldDescription("S21.G00.56.012");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.56");
    // Criticity is fixed here for every instance and is not taken from the accessor.
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId() {
    return 93;
  }

  public BlockDescription getContext() {
    return this.context;
  }

  public FieldDescription getSubject() {
    return this.subject;
  }

  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_56_012 = null;
    // A null block yields null instead of throwing.
    s21_G00_56_012 = ctxt == null ? null : (IMessageFieldAlphanum)ctxt.getField(11);
    return s21_G00_56_012;
  }

  /**
   * Only the block's first line is used to place the synthetic field, because an absent field has
   * no line of its own.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    IMessageFieldAlphanum s21_G00_56_002 = ctxt == null ? null : (IMessageFieldAlphanum)ctxt.getField(1);
    IMessageFieldAlphanum s21_G00_56_012 = ctxt == null ? null : (IMessageFieldAlphanum)ctxt.getField(11);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // The rule applies only in this branch. For example, a value of "05" with position 11 empty
    // sets result to false, while a value of "03" or an empty position 1 falls to the else branch
    // and passes.
    if (( BuiltinFunctions.isPresent(s21_G00_56_002) && Operators.eq((IMessageField)s21_G00_56_002, "05")) ) {
      result = BuiltinFunctions.isPresent(s21_G00_56_012);
    }
    else
    {
      result = true;
    }
    if (result ) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      // A field is created from the subject's full id with a null value, so the failure can
      // reference an element.
      IMessageField subject = (IMessageField)messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, "Si la rubrique « Type d’erreur – S21.G00.56.002 » est renseignée avec la valeur « 05 - Rectification de la classe de revenu » alors la rubrique « Correction de la classe de revenu – S21.G00.56.012 » est obligatoire.");
    } else {
      ruleResult = new RuleFailure(this, (IMessageField)getSubject(context), context, "Si la rubrique « Type d’erreur – S21.G00.56.002 » est renseignée avec la valeur « 05 - Rectification de la classe de revenu » alors la rubrique « Correction de la classe de revenu – S21.G00.56.012 » est obligatoire.");
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.56.012/CCH-11";
  }

  public List<FieldDescription> getUsedData() {
    // Callers must not use this method, because it throws UnsupportedOperationException on every
    // call.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }

}
