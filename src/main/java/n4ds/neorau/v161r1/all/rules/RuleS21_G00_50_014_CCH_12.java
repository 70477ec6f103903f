/*
 * Enforces, on one S21.G00.50 block, that the value "900" in S21.G00.50.014 excludes any
 * S21.G00.56 child block, and fails with blocking criticity otherwise. The constructor resolves
 * the descriptions from the model accessor once. run reads field index 11 and child list index 2
 * of the block it receives, then evaluates the condition. On failure it anchors the result on the
 * real field or, when that field cannot be read, on an empty placeholder at the block's first
 * line.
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

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_50_014_CCH_12 implements IRuleWithId, StructureConstants {

  // Criticity
  private final RuleCriticity ruleCriticity;

  // Subject
  private final BlockDescription context;
  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Numeric identity returned by getUniqueId; MESSAGE is the text carried by each failure this
   * rule builds.
   */
  public static final int ID = 148;
  public static final String MESSAGE =
      "Vous avez déclaré un bloc « Régularisation du prélèvement à la source - S21.G00.56 » alors"
          + " que vous avez déclaré la valeur « 900 » en rubrique « Classe de revenu -"
          + " S21.G00.50.014 ». Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  // -----------------------------------------------------------------------------------------

  @SuppressWarnings("ExecutableStatementCount")
  public RuleS21_G00_50_014_CCH_12(final StandardAccessor modelAccessor) {
    // run reads S21.G00.50.014 straight off its root, so the root it receives is expected to be
    // the S21.G00.50 block named here.
    context = modelAccessor.getBlockDescription("S21.G00.50");
    subject = modelAccessor.getFieldDescription("S21.G00.50.014");
    messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;

    deepestAncestor = modelAccessor.getFieldDescription("S21.G00.50");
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
   * Returns the alphanumeric field at index 11, or null when the root is null, the slot is empty
   * or the field has another type; run treats null as "subject absent".
   */
  @SuppressWarnings({"MethodLength", "MultipleStringLiterals", "UnusedLocalVariable"})
  private IMessageFieldAlphanum getSubject(IMessageBlock _root) {
    var root = _root;
    IMessageFieldAlphanum temp = null;

    var s21_G00_50_014Stream =
        (root == null ? Stream.<IMessageBlock>empty() : Stream.of(root))
            .map(
                IMessageBlock ->
                    IMessageBlock.getField(11)) // S21.G00.50.014
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

    temp = s21_G00_50_014Stream.findFirst().orElse(null);

    return temp;
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

  @SuppressWarnings("ExecutableStatementCount")
  private int getSubjectBestLineNumber(IMessageBlock message) {
    // The missing field has no line of its own, so the placeholder borrows the block's first line.
    return message.getFirstLine();
  }

  /** {@inheritDoc} */
  @SuppressWarnings({
    "VariableDeclarationUsageDistance",
    "BooleanExpressionComplexity",
    "ExecutableStatementCount"
  })
  @Override
  public IRuleResult run(IMessageBlock _root) {
    var root = _root;
    IRuleResult ruleResult = null;

    // S21.G00.50.014
    var s21_G00_50_014Stream =
        (root == null ? Stream.<IMessageBlock>empty() : Stream.of(root))
            .map(IMessageBlock -> IMessageBlock.getField(11))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    var s21_G00_50_014 = s21_G00_50_014Stream.findFirst().orElse(null);

    /* S21.G00.56 */
    var s21_G00_56Stream =
        (root == null ? Stream.<IMessageBlock>empty() : Stream.of(root))
            .map(IMessageBlock -> IMessageBlock.getBlock(2)) // S21.G00.56
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
    // Children at block index 2 are flattened into one list with null entries dropped, so isAbsent
    // only sees real blocks.
    Iterable<IMessageBlock> s21_G00_56 = s21_G00_56Stream.collect(Collectors.toList());

    // Worked cases: value "900" with two S21.G00.56 blocks makes isAbsent false, so the rule
    // fails; "900" with none, or any other value, yields true and success.
    Boolean temp = false;

    // With class "900", no S21.G00.56 block may be declared
    temp =
        Operators.eq((IMessageField) s21_G00_50_014, "900")
            ? BuiltinFunctions.isAbsent(s21_G00_56)
            : true;

    if (temp) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(_root) == null) {
      // Subject unreadable: a value-less field is built under the subject's full qualified id so
      // RuleFailure still has an element to point at.
      IMessageField<?> subject =
          (IMessageField<?>) messageElementFactory.createMessageField(
              getSubject().getFullQualifiedId(),
              null,
              new SequentialLocalizer(getSubjectBestLineNumber(_root)));
      ruleResult = new RuleFailure(this, subject, _root, MESSAGE);
    } else {
      // Re-reads the same slot with the same filters as s21_G00_50_014, so it returns that same
      // field.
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
    // Yields "S21.G00.50.014/CCH-12": the char '/' follows a String, so it is appended as text,
    // not added as a number.
    return "S21.G00.50.014" + '/' + "CCH-12";
  }

  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }
}
