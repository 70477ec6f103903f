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

public class RuleS21_G00_30_011_CRE_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 59;

  /**
   * Text of every failure from run. run itself only tests membership in the external reference and
   * does not compare the value against any of the codes listed here.
   */
  public static final String MESSAGE = "La valeur renseignée n\'est pas présente dans la table Iso 3166-1-A2, ou est égale à l\'un des codes suivants : \'FR\' ,\'GP\', \'BL\', \'MF\', \'MQ\', \'GF\', \'RE\', \'PM\', \'YT\', \'WF\', \'PF\', \'NC\', \'MC\'. Ceci n\'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * The accessor is stored because run passes it to isInExternalRef on every call, in addition to
   * resolving the descriptions here.
   */
  public RuleS21_G00_30_011_CRE_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.30");
    this.subject = modelAccessor.getFieldDescription("S21.G00.30.011");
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
   * Yields the block's field at index 10 only when it is an IMessageFieldAlphanum; a null block, a
   * missing field or a field of another type all give null.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_30_011 = null;
    final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    final Stream<IMessageFieldAlphanum> s21_G00_30_011Stream = ctxtStream.map((b) -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_30_011 = s21_G00_30_011Stream.findFirst().orElse(null);
    return s21_G00_30_011;
  }

  /**
   * context must be non-null, since getFirstLine is called on it directly.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    // Same null-safe extraction as getSubject(IMessageBlock): a null context gives an empty stream
    // and therefore a null field.
    final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    final Stream<IMessageFieldAlphanum> s21_G00_30_011Stream = ctxtStream.map((b) -> b.getField(10)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    final IMessageFieldAlphanum s21_G00_30_011 = s21_G00_30_011Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // An absent field passes without any lookup; a present value not found in the reference leaves
    // result false and leads to a RuleFailure.
    if (BuiltinFunctions.isPresent(s21_G00_30_011)) {
      result = BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEORAU27-PAY-P27V01#1",s21_G00_30_011 == null ? null : s21_G00_30_011);
    } else { 
      result = true;
    }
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
    return "S21.G00.30.011/CRE-11";
  }

  /**
   * Always throws UnsupportedOperationException, so callers cannot use it to list this rule's
   * inputs.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn\'t be used");
  }

  /**
   * Returns the description resolved under "S21.G00.30" in the constructor.
   */
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
