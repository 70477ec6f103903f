/*
 * Checks, for one S21.G00.11 block, that the field at index 2 (S21.G00.11.004) and the pair at
 * indices 6 and 7 (S21.G00.11.015 and S21.G00.11.016) exclude each other, and reports a blocking
 * failure otherwise. The constructor resolves the block and field descriptions once from the
 * StandardAccessor. run then reads the three fields from the block it is given, evaluates the
 * condition, and returns either IRule.SUCCESS or a RuleFailure carrying MESSAGE. When the failing
 * block has no alphanumeric index-2 field, the failure is attached to a null-valued field built by
 * messageElementFactory and placed at the block's first line.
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
 * Keeps no per-run state: every field is final and set in the constructor, and run works only on
 * locals, so one instance can serve every block.
 */
public class RuleS21_G00_11_004_CCH_11 implements IRuleWithId, StructureConstants {

  /**
   * The criticity level of this rule, set in the tree model.
   */
  private final RuleCriticity ruleCriticity;

  /**
   * The data used by this rule.
   */
  private final BlockDescription context;

  /**
   * The data used as a subject by this rule.
   */
  private final FieldDescription subject;

  /**
   * Used by run only on the failure path, to build a field with a null value when the block has no
   * alphanumeric index-2 field to attach the failure to.
   */
  private final MessageElementFactory messageElementFactory;

  /**
   * Same value that getUniqueId returns as a literal, so the two must be changed together.
   */
  public static final int ID = 17;
  /**
   * The message template.
   */
  public static final String MESSAGE = "Pour une adresse donnée, le code postal, le code pays et le code de distribution à l'étranger ne peuvent pas être renseignés simultanément. Si vous avez renseigné un code postal, vous ne devez renseigner ni le code pays, ni le code de distribution à l'étranger. Si vous avez renseigné un code pays et un code de distribution à l'étranger, vous ne pouvez pas renseigner un code postal.";

  /**
   * The deepest ancestor to use to determine if this rule is applicable or not in a given declaration.
   */
  private final MessageElementDescription deepestAncestor;

  /**
   * Contextual information about the norm.
   */
  private final StandardAccessor modelAccessor;

  /**
   * Looks up the S21.G00.11 block description and the S21.G00.11.004 field description by their
   * dotted identifiers. getContext and getSubject return these, and the placeholder field's
   * identifier comes from the latter.
   */
  public RuleS21_G00_11_004_CCH_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.11");
    this.subject = modelAccessor.getFieldDescription("S21.G00.11.004");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
    // The criticity is fixed at BLOCKING here rather than read from the accessor.
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return 17;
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
    IMessageFieldAlphanum s21_G00_11_004 = null;
    // A null block gives an empty stream, so the method returns null instead of throwing.
    Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
    // A field that is missing or is not alphanumeric is dropped by the isInstance filter, so both
    // cases come back as null.
    Stream<IMessageFieldAlphanum> s21_G00_11_004Stream = ctxtStream.map(b -> b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_11_004 = s21_G00_11_004Stream
                      .findFirst()
                      .orElse(null);
    return s21_G00_11_004;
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
    // Uses the block's first line rather than the field's, because it is called when the field
    // itself may not exist.
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    // Each field gets its own single-element stream because a stream can be consumed only once. A
    // null block leaves all three streams empty, so every field reads as null.
    Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
    Stream<IMessageFieldAlphanum> s21_G00_11_004Stream = ctxtStream.map(b -> b.getField(2))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_11_004 = s21_G00_11_004Stream
                      .findFirst()
                      .orElse(null);
    Stream<IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
    Stream<IMessageFieldAlphanum> s21_G00_11_015Stream = ctxtStream1.map(b -> b.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_11_015 = s21_G00_11_015Stream
                      .findFirst()
                      .orElse(null);
    Stream<IMessageBlock> ctxtStream2 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
    Stream<IMessageFieldAlphanum> s21_G00_11_016Stream = ctxtStream2.map(b -> b.getField(7))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_11_016 = s21_G00_11_016Stream
                      .findFirst()
                      .orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Passes in only two cases: 004 present with 015 and 016 both absent (true == true, and false
    // == false), or 004 absent with 015 and 016 both present (false == false, and true == true).
    // Every other case fails. None of the three filled gives false == true, and 004 with both
    // others gives true == false. Filling 015 without 016, or the reverse, breaks the second
    // equality whatever 004 holds.
    result = ((BuiltinFunctions.isPresent(s21_G00_11_004) ==
                              ((BuiltinFunctions.isAbsent(s21_G00_11_015)
                              && BuiltinFunctions.isAbsent(s21_G00_11_016))))
                            && (BuiltinFunctions.isPresent(s21_G00_11_015) == BuiltinFunctions.isPresent(s21_G00_11_016)));
    if ((result.booleanValue())) {
      ruleResult = IRule.SUCCESS;
    } else if ((getSubject(context) == null)) {
      // The no-argument getSubject supplies the S21.G00.11.004 description, so the failure still
      // names the right field even though the block carries none.
      IMessageField<?> subject = this.messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                                                                               new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    } else {
      // getSubject(context) repeats the index-2 lookup done at the top of run and returns the same
      // field object.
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
    return "S21.G00.11.004/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws UnsupportedOperationException, so this rule cannot be asked for the list of
    // fields it reads.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
