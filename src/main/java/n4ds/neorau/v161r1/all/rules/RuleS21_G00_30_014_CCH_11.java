/*
 * Cross-checks the field at index 12 (S21.G00.30.014) of an S21.G00.30 block against a four-digit
 * year cut from the field at index 5 (S21.G00.30.006). It fails with blocking criticity when the
 * pair breaks a code-specific year bound. run reads both alphanumeric fields, extracts the year
 * with digitStr and evaluates the bounds inside an Operators.let function bound to that year. A
 * failure is attached to the index-12 field, or to a placeholder at the block's first line when
 * that field is missing.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

public class RuleS21_G00_30_014_CCH_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 60;

  public static final String MESSAGE = "Le code de département de naissance correspond à un département qui n\'existait pas au moment où l\'individu est né. Se reporter au cahier technique, rubrique S21.G00.30.014 pour plus de précisions.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS21_G00_30_014_CCH_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.30");
    this.subject = modelAccessor.getFieldDescription("S21.G00.30.014");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor=modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
    this.ruleCriticity = RuleCriticity.BLOCKING;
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
   * Returns the field at index 12 when it is an IMessageFieldAlphanum, and otherwise null,
   * including for a null block.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_30_014 = null;
    final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    final Stream<IMessageFieldAlphanum> s21_G00_30_014Stream = ctxtStream.map((b) -> b.getField(12)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_30_014 = s21_G00_30_014Stream.findFirst().orElse(null);
    return s21_G00_30_014;
  }

  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    // The field at index 5 provides the characters from which digitStr cuts the year.
    final Stream<IMessageFieldAlphanum> s21_G00_30_006Stream = ctxtStream.map((b) -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_30_006 = s21_G00_30_006Stream.findFirst().orElse(null);
    // A second stream is built because a Stream can be consumed only once; reusing ctxtStream
    // would throw IllegalStateException.
    final Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    final Stream<IMessageFieldAlphanum> s21_G00_30_014Stream = ctxtStream1.map((b) -> b.getField(12)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_30_014 = s21_G00_30_014Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Année de naissance (4 caractères à partir de la position 5) comparée aux dates de création des départements
    result = (Boolean) Operators.let(BuiltinFunctions.digitStr(s21_G00_30_006 == null ? null : s21_G00_30_006, BigDecimal.valueOf(5L), BigDecimal.valueOf(4L)), new Function<BigDecimal, Boolean>() {
      // Operators.let computes the digitStr value once and passes it to apply as value, so every
      // comparison below uses the same year.
      public Boolean apply(final BigDecimal value) {
        // A year of 9999 passes outright. Otherwise "2A" or "2B" need a year of at least 1976,
        // "20" needs a year before 1976, "96" needs a year before 1968, and any other code passes.
        // For example, "2B" with 1970 gives false, "20" with 1980 gives false, "96" with 1968
        // gives false because the bound is strict, and "75" with 1950 gives true.
        return Operators.neq(value, BigDecimal.valueOf(9999L)) ? (((!Operators.in((IMessageField) s21_G00_30_014, Arrays.asList(new String[] { "2A", "2B" })) || Operators.ge(value, BigDecimal.valueOf(1976L))) && (!Operators.eq((IMessageField) s21_G00_30_014, "20") || Operators.lt(value, BigDecimal.valueOf(1976L))) && (!Operators.eq((IMessageField) s21_G00_30_014, "96") || Operators.lt(value, BigDecimal.valueOf(1968L)))) ? true : false) : true;
      }
    });
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (this.getSubject(context) == null) {
      final IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    } else {
      ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  public String getCode() {
    return "S21.G00.30.014/CCH-11";
  }

  /**
   * Always throws UnsupportedOperationException, so the two fields read by run are not reported
   * through it.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn\'t be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
