/*
 * Checks, inside an S21.G00.51 block, that date S21.G00.51.002 is on or after date S21.G00.51.001,
 * and fails with blocking criticity otherwise. run reads the two dates from field indexes 1 and 0
 * of its root and compares them only when both are present. It reports a failure on
 * S21.G00.51.002, or on an empty placeholder for it at the block's first line when that field
 * cannot be read as a date. Descriptions are resolved once in the constructor and shared by all
 * runs.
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

public class RuleS21_G00_51_002_CCH_11 implements IRuleWithId, StructureConstants {

  // Criticity
  private final RuleCriticity ruleCriticity;

  // Subject
  private final BlockDescription context;
  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Numeric identity returned by getUniqueId; MESSAGE is attached to each failure.
   */
  public static final int ID = 84;
  public static final String MESSAGE =
      "La Date de fin de période afférente doit être "
          + "supérieure ou égale à la Date début de période afférente.";

  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  // -----------------------------------------------------------------------------------------

  @SuppressWarnings("ExecutableStatementCount")
  public RuleS21_G00_51_002_CCH_11(final StandardAccessor modelAccessor) {
    // The context block is the root run expects: both dates are read as direct fields of it.
    context = modelAccessor.getBlockDescription("S21.G00.51");
    subject = modelAccessor.getFieldDescription("S21.G00.51.002");
    messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;

    deepestAncestor = modelAccessor.getFieldDescription("S21.G00.51");
    ruleCriticity = RuleCriticity.BLOCKING;
  }

  // -----------------------------------------------------------------------------------------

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
   * Only a date-typed field at index 1 counts; any other type, an empty slot or a null root gives
   * null, which makes run report on a placeholder.
   */
  @SuppressWarnings({"MethodLength", "MultipleStringLiterals", "UnusedLocalVariable"})
  private IMessageFieldDate getSubject(IMessageBlock _root) {
    var root = _root;
    IMessageFieldDate temp = null;

    /* S21.G00.51 */
    var s21_G00_51_002Stream =
        (root == null ? Stream.<IMessageBlock>empty() : Stream.of(root))
            .map(IMessageBlock -> IMessageBlock.getField(1)) // S21.G00.51.002
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);

    temp = s21_G00_51_002Stream.findFirst().orElse(null);

    return temp;
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

  @SuppressWarnings("ExecutableStatementCount")
  private int getSubjectBestLineNumber(IMessageBlock message) {
    // The placeholder has no line of its own, so it takes the block's first line.
    return message.getFirstLine();
  }

  /** {@inheritDoc} */
  @SuppressWarnings({"VariableDeclarationUsageDistance", "BooleanExpressionComplexity"})
  @Override
  public IRuleResult run(IMessageBlock _root) {
    var root = _root;
    IRuleResult ruleResult = null;

    // S21.G00.51.002
    var s21_G00_51_002Stream =
        (root == null ? Stream.<IMessageBlock>empty() : Stream.of(root))
            .map(IMessageBlock -> IMessageBlock.getField(1))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);
    var s21_G00_51_002 = s21_G00_51_002Stream.findFirst().orElse(null);

    // S21.G00.51.001
    var s21_G00_51_001Stream =
        (root == null ? Stream.<IMessageBlock>empty() : Stream.of(root))
            .map(IMessageBlock -> IMessageBlock.getField(0))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast)
            .filter(Objects::nonNull);
    // Index 0 holds S21.G00.51.001, the lower bound of the comparison.
    var s21_G00_51_001 = s21_G00_51_001Stream.findFirst().orElse(null);

    // Worked cases: both dates present with 002 on or after 001 gives true and success; 002
    // earlier than 001 gives false and a failure; if either is absent the comparison is skipped
    // and the rule passes, so a lone date is never reported here.
    Boolean temp = false;

    temp =
        BuiltinFunctions.isPresent(s21_G00_51_002) && BuiltinFunctions.isPresent(s21_G00_51_001)
            ? Operators.ge((IMessageField) s21_G00_51_002, (IMessageField) s21_G00_51_001)
            : true;

    if (temp) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(_root) == null) {
      // A value-less field under S21.G00.51.002's full qualified id gives RuleFailure an element
      // even when the date cannot be read.
      IMessageField<?> subject =
          (IMessageField<?>) messageElementFactory.createMessageField(
              getSubject().getFullQualifiedId(),
              null,
              new SequentialLocalizer(getSubjectBestLineNumber(_root)));
      ruleResult = new RuleFailure(this, subject, _root, MESSAGE);
    } else {
      // Same slot and filters as s21_G00_51_002, so this is that same date field.
      ruleResult = new RuleFailure(this, (IMessageField) getSubject(_root), _root, MESSAGE);
    }

    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  /** {@inheritDoc} */
  @Override
  public String getCode() {
    // Yields "S21.G00.51.002/CCH-11"; the '/' char is appended as text after the String.
    return "S21.G00.51.002" + '/' + "CCH-11";
  }

  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }
}
