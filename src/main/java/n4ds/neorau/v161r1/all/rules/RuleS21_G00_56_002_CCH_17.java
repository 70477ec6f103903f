/*
 * Checks that an S21.G00.56 block whose error type is "01" or "02" does not carry an error month
 * from a year earlier than the declared principal month, except when that month is January. run
 * reads the block's fields at indexes 1 and 0 directly, and a date field at index 4 of the fifth
 * ancestor, reached by repeated getParent calls. These feed one boolean expression. Success
 * returns IRule.SUCCESS; failure returns a RuleFailure with the fixed French message, attached to
 * the index-1 field or to a field built from the subject description.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Instances are immutable after construction and run keeps no state between calls, so a single
 * object can validate many blocks in turn.
 */
public class RuleS21_G00_56_002_CCH_17 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Numeric identity reported through getUniqueId, separate from the textual code returned by
   * getCode.
   */
  public static final int ID = 96;

  /**
   * Identical to the two-part literal passed to RuleFailure in run.
   */
  public static final String MESSAGE =
      "Si la rubrique \"Type d’erreur - S21.G00.56.002\" est renseignée avec la valeur \"01 - Rectification sur rémunération nette fiscale\" ou \"02 - Rectification sur taux\" et si la rubrique \"Date du mois principal déclaré - S20.G00.05.005\" est renseignée avec une valeur différente de \"janvier\" (mois 01), alors la rubrique \"Mois de l’erreur - S21.G00.56.001\" ne peut pas être renseignée avec une année antérieure à celle contenue dans le mois principal déclaré (S20.G00.05.005). \n"
          + "Ce contrôle vise à interdire la déclaration d'une régularisation de rémunération nette fiscale ou de montant de prélèvement à la source correspondant à l'exercice fiscal antérieur. Il est néanmoins toléré de procéder à ce type de régularisation en janvier de l'année N pour une régularisation portant sur l'année N-1.";

  /**
   * Resolved under "S20.G00.05", the same description name used by the block whose date field run
   * reads.
   */
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Descriptions are resolved once from the accessor; the criticity is always BLOCKING.
   */
  public RuleS21_G00_56_002_CCH_17(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.56");
    this.subject = modelAccessor.getFieldDescription("S21.G00.56.002");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;

    this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");

    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId(){
    return ID;
  }

  public BlockDescription getContext() {
    return context;
  }

  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Yields the index-1 field only when it exists and is alphanumeric; a null context, a missing
   * field or another field kind all give null.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_56_002 = null;
    /* accessFields */
    final Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageFieldAlphanum> s21_G00_56_002Stream =
        ctxtStream
            .map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);
    return s21_G00_56_002;
  }

  /**
   * Reads the context's first line without a null check, so callers must pass a real block.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    final IMessageBlock root = ctxt;
    IMessageField<?> subject;
    
    /* accessFields */
    final Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageFieldAlphanum> s21_G00_56_002Stream =
        ctxtStream
            .map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_56_002 = s21_G00_56_002Stream.findFirst().orElse(null);

    /* accessGroups */
    final Stream<IMessageBlock> ctxtStream1 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageBlock> _s21_G00_50Stream =
        ctxtStream1
            .map(block -> block.getParent())
            .filter(Objects::nonNull);
    final Stream<IMessageBlock> _s21_G00_30Stream =
        _s21_G00_50Stream
            .map(block -> block.getParent())
            .filter(Objects::nonNull);
    final Stream<IMessageBlock> _s21_G00_11Stream =
        _s21_G00_30Stream
            .map(block -> block.getParent())
            .filter(Objects::nonNull);
    final Stream<IMessageBlock> _s21_G00_06Stream =
        _s21_G00_11Stream
            .map(block -> block.getParent())
            .filter(Objects::nonNull);
    final Stream<IMessageBlock> _s20_G00_05Stream =
        _s21_G00_06Stream
            .map(block -> block.getParent())
            .filter(Objects::nonNull);
    // Only a date-typed field at index 4 is accepted; any other kind is filtered out and treated
    // as absent.
    final Stream<IMessageFieldDate> s20_G00_05_005Stream =
        _s20_G00_05Stream
            .map(b -> b.getField(4))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);
    final IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);

    // A separate stream is needed because the earlier ones were already consumed by findFirst.
    final Stream<IMessageBlock> ctxtStream2 = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    final Stream<IMessageFieldAlphanum> s21_G00_56_001Stream =
        ctxtStream2
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_56_001 = s21_G00_56_001Stream.findFirst().orElse(null);


    IRuleResult ruleResult = null;
    Boolean result = false;

    // The check applies only when the index-1 field is present, is "01" or "02", and the month of
    // the ancestor date is not "01". The error-month field is cut with substring(3, 4), passed
    // through digitStr(1, 4), and must be ge the date's year. Example: type "02" with a date in
    // month "01" takes the else branch and passes, whatever the error month holds. Type "01" in
    // month "03" with an earlier error year fails.
    result = (BuiltinFunctions.isPresent(s21_G00_56_002) && Operators.in(s21_G00_56_002, Arrays.asList("01", "02")) && Operators.neq(BuiltinFunctions.month(s20_G00_05_005), "01")) ? Operators.ge(BuiltinFunctions.digitStr(BuiltinFunctions.substring(s21_G00_56_001, BigDecimal.valueOf(3), BigDecimal.valueOf(4)), BigDecimal.valueOf(1), BigDecimal.valueOf(4)), BuiltinFunctions.yearFromDate(s20_G00_05_005)) : true;

    /* Rule */
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // When the index-1 field cannot be read, the failure is tied to a field created with a null
      // value at the block's first line, so the report still has a location.
      if (getSubject(context) == null) {
        subject =    (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,    new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult =
            new RuleFailure( (IRule) this, ( IMessageField) subject, context, "Si la rubrique \"Type d’erreur - S21.G00.56.002\" est renseignée avec la valeur \"01 - Rectification sur rémunération nette fiscale\" ou \"02 - Rectification sur taux\" et si la rubrique \"Date du mois principal déclaré - S20.G00.05.005\" est renseignée avec une valeur différente de \"janvier\" (mois 01), alors la rubrique \"Mois de l’erreur - S21.G00.56.001\" ne peut pas être renseignée avec une année antérieure à celle contenue dans le mois principal déclaré (S20.G00.05.005). \n"
            + "Ce contrôle vise à interdire la déclaration d'une régularisation de rémunération nette fiscale ou de montant de prélèvement à la source correspondant à l'exercice fiscal antérieur. Il est néanmoins toléré de procéder à ce type de régularisation en janvier de l'année N pour une régularisation portant sur l'année N-1.");
      } else {
        // The normal failure path reuses the block's own index-1 field as the subject.
        ruleResult =  new RuleFailure(this,  getSubject(context), context, "Si la rubrique \"Type d’erreur - S21.G00.56.002\" est renseignée avec la valeur \"01 - Rectification sur rémunération nette fiscale\" ou \"02 - Rectification sur taux\" et si la rubrique \"Date du mois principal déclaré - S20.G00.05.005\" est renseignée avec une valeur différente de \"janvier\" (mois 01), alors la rubrique \"Mois de l’erreur - S21.G00.56.001\" ne peut pas être renseignée avec une année antérieure à celle contenue dans le mois principal déclaré (S20.G00.05.005). \n"
          + "Ce contrôle vise à interdire la déclaration d'une régularisation de rémunération nette fiscale ou de montant de prélèvement à la source correspondant à l'exercice fiscal antérieur. Il est néanmoins toléré de procéder à ce type de régularisation en janvier de l'année N pour une régularisation portant sur l'année N-1.");
      }
    }

    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.56.002/CCH-17";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Calling this always throws, so callers must not rely on it to list the fields the rule
    // reads.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    // Returns the "S20.G00.05" description captured in the constructor.
    return this.deepestAncestor;
  }
}
