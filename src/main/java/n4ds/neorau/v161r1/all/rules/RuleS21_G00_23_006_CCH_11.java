/*
 * Checks one S21.G00.23 block: when its alphanumeric code in field index 0 is present and equals
 * one of eight listed values, the alphanumeric field at index 5 must also be present, and every
 * other block passes. run reads both fields from the block itself, evaluates the condition and
 * returns the shared success result or a blocking failure with the fixed message. The failure
 * points at the index 5 field, or at a null-valued placeholder on the block's first line when
 * getSubject finds no such field.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_23_006_CCH_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Numeric identifier returned by getUniqueId, separate from the textual code returned by
   * getCode.
   */
  public static final int ID = 144;

  public static final String MESSAGE = "Vous n'avez pas renseigné de code INSEE commune alors que la rubrique « Code de cotisation - S21.G00.23.001 » est valorisée à « 820 », « 822 », « 900 », « 901 », « 911 », « 917 », « 921 » ou « 927 ». Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Descriptions are resolved once here and reused by every run; deepestAncestor is looked up with
   * the same identifier as the context block.
   */
  public RuleS21_G00_23_006_CCH_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.23");
    this.subject = modelAccessor.getFieldDescription("S21.G00.23.006");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.23");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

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
   * Returns the field at index 5, or null when the block is null, the slot is empty, or the
   * element there is not alphanumeric; run relies on that null to build a placeholder.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    final IMessageBlock block = context;
    IMessageFieldAlphanum s21_G00_23_006 = null;
    Stream<IMessageBlock> blocks = (block == null ? Stream.empty() : Stream.of(block));
    Stream<IMessageFieldAlphanum> s21_G00_23_006Stream =
        blocks.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_23_006 = s21_G00_23_006Stream.findFirst().orElse(null);
    return s21_G00_23_006;
  }

  /**
   * Location given to placeholder failures; the block must be non-null when this is reached.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock block = context;
    IMessageBlock root = block;
    // A null block gives an empty stream, so both fields read as null rather than throwing.
    Stream<IMessageBlock> blocks = (block == null ? Stream.empty() : Stream.of(block));
    Stream<IMessageFieldAlphanum> s21_G00_23_001Stream =
        blocks.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_23_001 = s21_G00_23_001Stream.findFirst().orElse(null);
    // Rebuilt because the previous stream was already consumed by findFirst and cannot be read
    // again.
    blocks = (block == null ? Stream.empty() : Stream.of(block));
    Stream<IMessageFieldAlphanum> s21_G00_23_006Stream =
        blocks.map(b -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_23_006 = s21_G00_23_006Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // The INSEE code is required only for the listed contribution codes
    result = (BuiltinFunctions.isPresent(s21_G00_23_001)
        && Operators.in((IMessageField) s21_G00_23_001, Arrays.asList("820", "822", "900", "901", "911", "917", "921", "927")))
            ? BuiltinFunctions.isPresent(s21_G00_23_006) : true;
    // A failure must name a field, so when index 5 is absent a null-valued one is created from the
    // subject description and placed at the block's first line.
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
          getSubject().getFullQualifiedId(), null,
          new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    } else {
      ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.23.006/CCH-11";
  }

  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
