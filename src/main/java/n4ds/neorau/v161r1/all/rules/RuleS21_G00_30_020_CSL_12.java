/*
 * Checks that the alphanumeric field read at index 18 of one block, held as s21_G00_30_020,
 * contains no whitespace, and reports a blocking failure when it does. The engine passes one block
 * to run, which reads the field, tests it against a non-whitespace pattern and returns either
 * IRule.SUCCESS or a RuleFailure. On failure, the private getSubject reads the same field again so
 * the report can point at it. getSubjectBestLineNumber supplies the block's first line when a
 * placeholder field has to be built instead.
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

public class RuleS21_G00_30_020_CSL_12 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 64;

  public static final String MESSAGE = "Le caractère « espace » est interdit dans la composition du numéro technique temporaire.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Resolves the descriptions once from the model so that each run only walks message data. The
   * criticity is fixed to BLOCKING.
   */
  public RuleS21_G00_30_020_CSL_12(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.30");
    this.subject = modelAccessor.getFieldDescription("S21.G00.30.020");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
    this.ruleCriticity = RuleCriticity.BLOCKING;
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
   * Wraps the block in a stream of zero or one element, so a null block yields null instead of
   * throwing. A missing field at index 18, or one of another type, also yields null.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    var ctxtStream = (ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    IMessageFieldAlphanum s21_G00_30_020 = null;
    var s21_G00_30_020Stream = ctxtStream
        .map(b -> b.getField(18))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    s21_G00_30_020 = s21_G00_30_020Stream.findFirst().orElse(null);
    return s21_G00_30_020;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  public IRuleResult run(IMessageBlock context) {
    IMessageBlock root;
    IMessageBlock ctxt = context;
    root = ctxt;
    var ctxtStream = (ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.of(ctxt);
    var s21_G00_30_020Stream = ctxtStream
        .map(b -> b.getField(18))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_30_020 = s21_G00_30_020Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // An absent field passes, so the pattern test applies only to a value that is present. The
    // pattern [^\s]* describes a value made only of non-whitespace characters, and an empty value
    // fits it too. For example, "AB12" fits the pattern and "AB 12" does not.
    result = (BuiltinFunctions.isPresent(s21_G00_30_020))
        ? BuiltinFunctions.matchesString((s21_G00_30_020 == null) ? null : (s21_G00_30_020), "[^\\s]*")
        : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
          new SequentialLocalizer((getSubjectBestLineNumber(context))));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    } else {
      // The field found in the block is reported itself, so the failure is located on that field's
      // own line.
      ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject(context), context, MESSAGE);
    }
    return ruleResult;

  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.30.020/CSL-12";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

}
