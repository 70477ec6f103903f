/*
 * Checks field S21.G00.11.015, read at index 6 of block S21.G00.11. When the field is present, its
 * value must be found in an external reference; when it is absent, the rule passes. run extracts
 * the field through a stream of at most one block, asks BuiltinFunctions for presence and for the
 * reference lookup, and on failure returns a blocking RuleFailure with the fixed MESSAGE. When the
 * block has no alphanumeric field at index 6, a placeholder field is built from the subject
 * description and placed at the block's first line, so the failure always has a field to point at.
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
 * Vérifie que le code pays, s'il est renseigné, figure dans la table de référence des pays
 */
public class RuleS21_G00_11_015_CRE_11 implements IRuleWithId, StructureConstants {

  /**
   * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
   */
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  /**
   * Used only on the failure path, to create a placeholder field when the block has none at index
   * 6.
   */
  private final MessageElementFactory messageElementFactory;

  /**
   * This rule's ID
   */
  public static final int ID = 19;

  /**
   * This rule's default message
   */
  public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table Iso 3166-1-A2, ou est égale à l'un des codes suivants : 'FR' ,'GP', 'BL', 'MF', 'MQ', 'GF', 'RE', 'PM', 'YT', 'WF', 'PF', 'NC', 'MC'. Ceci n'est pas admis.";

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
  public RuleS21_G00_11_015_CRE_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.11");
    this.subject = modelAccessor.getFieldDescription("S21.G00.11.015");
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
   * Extracts field index 6 the same way run does. A null block, a missing field and a
   * non-alphanumeric field all yield null; otherwise the result is the single match.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock block = context;
    IMessageFieldAlphanum s21_G00_11_015;
    s21_G00_11_015 = null;

    final var blockStream = block == null ? Stream.<IMessageBlock> empty() : Stream.of(block);
    final var s21_G00_11_015Stream = blockStream
        .map(b -> b.getField(6))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    s21_G00_11_015 = s21_G00_11_015Stream.findFirst().orElse(null);

    return s21_G00_11_015;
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
   * NeorauV161r1 depth 1: Bloc : S21.G00.11  rubrique traitee : S21.G00.11.015
   * </pre>
   */
  @Override
  public IRuleResult run(IMessageBlock context) {

    IMessageBlock rootBlock = context;
    IMessageFieldAlphanum s21_G00_11_015;
    // Wrapping the block in a stream of at most one element turns a null block or a field of
    // another type into an empty stream rather than an exception. findFirst then returns the field
    // or null.
    final var s21_G00_11_015Stream = (rootBlock == null ? Stream.<IMessageBlock> empty() : Stream.of(rootBlock))
        .map(b -> b.getField(6))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    s21_G00_11_015 = s21_G00_11_015Stream.findFirst().orElse(null);

    // Every branch below assigns this before the return, so it is never returned as null.
    IRuleResult ruleResult = null;
    Boolean result = false;

    // rubrique absente : succès ; rubrique présente : la valeur doit figurer dans la table des pays
    result = BuiltinFunctions.isPresent(s21_G00_11_015)
        ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEORAU27-PAY-P27V01#1", s21_G00_11_015)
        : true;
    if (result) {

      ruleResult = IRule.SUCCESS;
    } else {
      // getSubject(context) repeats the extraction above, so it gives the same answer as
      // s21_G00_11_015 for the same block.
      if (getSubject(context) == null) {
        // Creates a field from the subject's fully qualified id with a null value, placed by a
        // SequentialLocalizer at the block's first line.
        var subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
            null, new SequentialLocalizer(getSubjectBestLineNumber(context)));

        // Reports the failure against the placeholder field and the whole block, with the fixed
        // MESSAGE.
        ruleResult = new RuleFailure((IRule) this, subject, context, MESSAGE);

      } else {
        // The field exists here, so the failure is attached to the field read from the block, with
        // the same MESSAGE.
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
    return "S21.G00.11.015/CRE-11";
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
