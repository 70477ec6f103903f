/*
 * Requires, for one S21.G00.11 block, that the field at index 3 (S21.G00.11.005) be present
 * whenever the field at index 2 (S21.G00.11.004) is present, and reports a blocking failure with
 * MESSAGE otherwise. The constructor resolves descriptions once. run reads both fields from the
 * given block, evaluates the implication, and returns IRule.SUCCESS or a RuleFailure. The
 * failure's subject is the 005 field, since that is the one found missing. When no alphanumeric
 * index-3 field exists, messageElementFactory builds a null-valued field from the S21.G00.11.005
 * description and places it at the block's first line.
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

public class RuleS21_G00_11_005_CCH_11 implements IRuleWithId, StructureConstants {

  /** The criticity level of this rule, set in the tree model. */
  private final RuleCriticity ruleCriticity;

  /** The data used by this rule. */
  private final BlockDescription context;

  /**  The data used as a subject by this rule.  */
  private final FieldDescription subject;

  /**
   * Used by run only on the failure path, to build a placeholder for the missing index-3 field.
   */
  private final MessageElementFactory messageElementFactory;

  /**
   * Same value that getUniqueId returns as a literal, so the two must be changed together.
   */
  public static final int ID = 18;
  /** The message template. */
  public static final String MESSAGE = "Vous avez renseigné un code postal pour cette adresse sans renseigner la localité correspondante.";

  /**  The deepest ancestor to use to determine if this rule is applicable or not in a given declaration. */
  private final MessageElementDescription deepestAncestor;

  /** Contextual information about the norm. */
  private final StandardAccessor modelAccessor;

  /**
   * The subject here is S21.G00.11.005, not the 004 field that triggers the check, so failures are
   * reported against the locality field.
   */
  public RuleS21_G00_11_005_CCH_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.11");
    this.subject = modelAccessor.getFieldDescription("S21.G00.11.005");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return 18;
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
   * Access the subject of the rule within the provided context.
   * @param context the context to find the subject in.
   * @return the found subject or null if the subject is absent
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_11_005 = null;
    // A null block gives an empty stream and a null result.
    Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
    // Index 3 holds the subject field; a field that is missing or not alphanumeric is filtered out
    // and reads as null.
    Stream<IMessageFieldAlphanum> s21_G00_11_005Stream = ctxtStream.map(b -> b.getField(3))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_11_005 = s21_G00_11_005Stream
                      .findFirst()
                      .orElse(null);
    return s21_G00_11_005;
  }

  /**
   * Determine the localization of the subject based on the provided context.
   * The localization is used to position the rule failure to the most relevant
   * location in the output file/stream.
   *
   * @param context the context to find the subject in.
   * @return the line number of the subject.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    // The block's first line is used because the subject field is usually absent when this runs.
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
    // Reads the 004 field at index 2 and the 005 field at index 3, each from its own stream since
    // a stream can be consumed only once.
    Stream<IMessageFieldAlphanum> s21_G00_11_004Stream = ctxtStream.map(b -> b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_11_004 = s21_G00_11_004Stream
                      .findFirst()
                      .orElse(null);
    Stream<IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
    Stream<IMessageFieldAlphanum> s21_G00_11_005Stream = ctxtStream1.map(b -> b.getField(3))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_11_005 = s21_G00_11_005Stream
                      .findFirst()
                      .orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // An implication written as a conditional. 004 present with 005 absent fails, and 004 present
    // with 005 present passes. 004 absent passes whatever 005 holds, so a lone 005 is accepted.
    result = (BuiltinFunctions.isPresent(s21_G00_11_004) ? BuiltinFunctions.isPresent(s21_G00_11_005) : true);
    if ((result.booleanValue())) {
      ruleResult = IRule.SUCCESS;
    } else if ((getSubject(context) == null)) {
      // The no-argument getSubject gives the S21.G00.11.005 description, so the placeholder names
      // the locality field at the block's first line.
      IMessageField<?> subject = this.messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                                                                               new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    } else {
      // Reached when an alphanumeric index-3 field exists but isPresent still judged it absent;
      // the failure is then attached to that field.
      ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
    }
    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.11.005/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws UnsupportedOperationException, so this rule cannot be asked for the fields it
    // reads.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
