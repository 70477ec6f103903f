/*
 * Rejects any block S21.G00.11 that carries field S21.G00.11.905, read at index 10. run extracts
 * the field through a stream of at most one block and passes it to BuiltinFunctions.isAbsent. It
 * returns IRule.SUCCESS when the field is reported absent, and otherwise a blocking RuleFailure
 * with the fixed MESSAGE. The failure is attached to the field found in the block, or, when no
 * alphanumeric field sits at index 10, to a placeholder built from the subject description and
 * placed at the block's first line. Descriptions are resolved once in the constructor and only
 * read afterwards.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Vérifie que la rubrique est absente
 */
public class RuleS21_G00_11_905_CCH_11 implements IRuleWithId, StructureConstants {

  /**
   * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
   */
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  /**
   * Used only on the failure path, to create a placeholder field when the block has none at index
   * 10.
   */
  private final MessageElementFactory messageElementFactory;

  /**
   * This rule's ID
   */
  public static final int ID = 21;

  /**
   * This rule's default message
   */
  public static final String MESSAGE = "Rubrique interdite";

  /**
   * Deepest ancestor element of this rule
   */
  private final MessageElementDescription deepestAncestor;

  /**
   * Accessor for Model elements
   */
  private final StandardAccessor modelAccessor;

  /**
   * Constructor
   *
   * @param modelAccessor the model accessor
   */
  public RuleS21_G00_11_905_CCH_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.11");
    this.subject = modelAccessor.getFieldDescription("S21.G00.11.905");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    // Resolved from the block code S21.G00.11 through getFieldDescription, and returned by
    // getDeepestAncestor.
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
    // @formatter:off
    this.ruleCriticity = RuleCriticity.BLOCKING;
    // @formatter:on
  }

  @Override
  public int getUniqueId() {
    return ID;
  }

  @Override
  public BlockDescription getContext() {
    return context;
  }

  @Override
  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Extracts field index 10 the same way run does. A null block, a missing field and a
   * non-alphanumeric field all yield null; otherwise the result is the single match.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock block = context;
    IMessageFieldAlphanum s21_G00_11_905;
    s21_G00_11_905 = null;

    final var blockStream = block == null ? Stream.<IMessageBlock> empty() : Stream.of(block);
    final var s21_G00_11_905Stream = blockStream
        .map(b -> b.getField(10))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    s21_G00_11_905 = s21_G00_11_905Stream.findFirst().orElse(null);

    return s21_G00_11_905;
  }

  /**
   * Gives the line used to place the placeholder field: the block's first line.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  /**
   * {@inheritDoc}
   *
   * <pre>
   * NeorauV161r1 depth 1: Bloc : S21.G00.11  rubrique traitee : S21.G00.11.905
   * </pre>
   */
  @Override
  public IRuleResult run(IMessageBlock context) {

    IMessageBlock rootBlock = context;
    IMessageFieldAlphanum s21_G00_11_905;
    // A null block or a field of another type leaves the stream empty, so s21_G00_11_905 becomes
    // null and is passed to isAbsent as such.
    final var s21_G00_11_905Stream = (rootBlock == null ? Stream.<IMessageBlock> empty() : Stream.of(rootBlock))
        .map(b -> b.getField(10))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    s21_G00_11_905 = s21_G00_11_905Stream.findFirst().orElse(null);

    IRuleResult ruleResult = null;
    Boolean result = false;

    // The rule's whole test: any outcome other than absent leads to a failure.
    result = BuiltinFunctions.isAbsent(s21_G00_11_905);
    if (result) {

      ruleResult = IRule.SUCCESS;
    } else {
      // getSubject(context) repeats the extraction above, so it gives the same answer as
      // s21_G00_11_905 for the same block.
      if (getSubject(context) == null) {
        // Creates a field from the subject's fully qualified id with a null value, placed by a
        // SequentialLocalizer at the block's first line.
        var subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
            null, new SequentialLocalizer(getSubjectBestLineNumber(context)));

        // Reports the failure against the placeholder field and the whole block, with the fixed
        // MESSAGE.
        ruleResult = new RuleFailure((IRule) this, subject, context, MESSAGE);

      } else {
        // The failure is attached to the field read from the block, with the same MESSAGE.
        ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);

      }
    }

    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  /**
   * element Code
   */
  @Override
  public String getCode() {
    // Joins the field code and the rule code with a slash, in the form field/rule.
    return "S21.G00.11.905/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws UnsupportedOperationException, so no caller can use this method to learn which
    // fields the rule reads.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

}
