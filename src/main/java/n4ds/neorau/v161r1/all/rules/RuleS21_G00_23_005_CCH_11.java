/*
 * Checks one S21.G00.23 block: when its numeric amount in field index 4 is below zero, the block
 * passes only if some date read from blocks below its grandparent is later than the date in field
 * index 3 of its parent, and a zero or positive amount passes outright. run walks parent links up
 * two levels, then child lists at index 2 down two levels, and reads field 0 of each deepest
 * block. A failure is reported on the amount field, or on a placeholder field at the block's first
 * line when that field is absent. The code, id, blocking criticity and element descriptions are
 * fixed in the constructor.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_23_005_CCH_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Numeric identifier returned by getUniqueId, kept apart from the textual code returned by
   * getCode.
   */
  public static final int ID = 49;

  public static final String MESSAGE = "Votre déclaration porte un montant de cotisation agrégée négatif au titre de la paie courante. Pour une paie courante, ce montant doit être nul ou supérieur à 0.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Descriptions are resolved once by qualified identifier and reused for every run;
   * deepestAncestor is looked up as a field description.
   */
  public RuleS21_G00_23_005_CCH_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.23");
    this.subject = modelAccessor.getFieldDescription("S21.G00.23.005");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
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
   * Reads the amount field at index 4 again, returning null when the block is null, the slot is
   * empty, or the element there is not numeric; run uses that null to decide whether a placeholder
   * must be built for the failure.
   */
  private IMessageFieldNum getSubject(final IMessageBlock context) {
    final IMessageBlock block = context;
    IMessageFieldNum s21_G00_23_005 = null;
    Stream<IMessageBlock> blocks = (block == null ? Stream.empty() : Stream.of(block));
    Stream<IMessageFieldNum> s21_G00_23_005Stream =
        blocks.map(b -> b.getField(4)).filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    s21_G00_23_005 = s21_G00_23_005Stream.findFirst().orElse(null);
    return s21_G00_23_005;
  }

  /**
   * Failures without an amount field are anchored at the block's first line, so the block must be
   * non-null when this is called.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock block = context;
    IMessageBlock root = block;
    // A null block gives an empty stream, so every value derived from it ends up null or an empty
    // list instead of throwing.
    Stream<IMessageBlock> blocks = (block == null ? Stream.empty() : Stream.of(block));
    Stream<IMessageFieldNum> s21_G00_23_005Stream =
        blocks.map(b -> b.getField(4)).filter(IMessageFieldNum.class::isInstance)
            .map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    IMessageFieldNum s21_G00_23_005 = s21_G00_23_005Stream.findFirst().orElse(null);
    // A Java stream can be consumed only once, so the single-block stream is rebuilt before each
    // new navigation.
    blocks = (block == null ? Stream.empty() : Stream.of(block));
    // Climbs twice: the parent holds the reference date read further down, and the grandparent is
    // where the child lists searched below begin.
    Stream<IMessageBlock> s21_G00_22Stream = blocks.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> s21_G00_11Stream =
        s21_G00_22Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    // From the grandparent, list index 2 gives its child blocks, and list index 2 of each of those
    // gives the blocks whose field 0 holds candidate dates; null entries and non-date fields are
    // dropped.
    Stream<IMessageBlock> s21_G00_30Stream = (s21_G00_11Stream == null ? Stream.empty()
        : s21_G00_11Stream.map(b -> b.getBlock(2)).flatMap(Collection::stream)
            .filter(Objects::nonNull));
    Stream<IMessageBlock> s21_G00_50Stream = s21_G00_30Stream.map(b -> b.getBlock(2))
        .flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldDate> s21_G00_50_001Stream =
        s21_G00_50Stream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    // Materialized into a list so it can be handed to Operators.some as an Iterable, which a
    // stream could not be.
    final Iterable<IMessageFieldDate> s21_G00_50_001 =
        s21_G00_50_001Stream.collect(Collectors.toList());
    blocks = (block == null ? Stream.empty() : Stream.of(block));
    s21_G00_22Stream = blocks.map(b -> b.getParent()).filter(Objects::nonNull);
    // Reference date is field index 3 of the parent, or null when there is no parent or that field
    // is not a date.
    Stream<IMessageFieldDate> s21_G00_22_004Stream =
        s21_G00_22Stream.map(b -> b.getField(3)).filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
    final IMessageFieldDate s21_G00_22_004 = s21_G00_22_004Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // A negative amount is only accepted if some S21.G00.50.001 date is after S21.G00.22.004
    result = (Operators.lt((IMessageField) s21_G00_23_005, BigDecimal.valueOf(0L))
        ? Operators.some(s21_G00_50_001, new Predicate<IMessageFieldDate>() {
          @Override
          public boolean test(final IMessageFieldDate value) {
            boolean result = Operators.lt((IMessageField) s21_G00_22_004, (IMessageField) value);
            return result;
          }
        })
        : true);
    // A failure must name a field, so the existing amount field is used when present; otherwise a
    // field with a null value is created from the subject description and located at the block's
    // first line.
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
    return "S21.G00.23.005/CCH-11";
  }

  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
