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

/**
 * When present, S20.G00.05.003 must be 01 if S20.G00.05.001 is 08 or 15.
 */
public class RuleS20_G00_05_003_CCH_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * getUniqueId returns the literal 7, so this constant and that method must be kept equal by
   * hand.
   */
  public static final int ID = 7;

  /**
   * Shared by both failure branches of run.
   */
  public static final String MESSAGE = "Vous avez d\u00e9clar\u00e9 un num\u00e9ro de fraction diff\u00e9rent de \u00ab 01 \u00bb alors que la nature de la d\u00e9claration est renseign\u00e9e avec la valeur \u00ab 08 - Signalement amor\u00e7age des donn\u00e9es variables \u00bb ou \u00ab 15 - Message technique Association Fran\u00e7aise de la Gestion d'Actifs \u00bb. Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Creating a new rule
   * @param modelAccessor
   */
  public RuleS20_G00_05_003_CCH_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S20.G00.05");
    this.subject = modelAccessor.getFieldDescription("S20.G00.05.003");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
    this.ruleCriticity = RuleCriticity.BLOCKING; 
  }

  @Override
  public int getUniqueId() {
    return 7 ;
  }

  @Override
  public BlockDescription getContext() {
    return this.context;
  }

  @Override
  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   * Takes the field at index 2 from a possibly null block and keeps it only if it is an
   * IMessageFieldAlphanum. Otherwise it returns null.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s20_G00_05_003 = null;
    Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));

    Stream<IMessageFieldAlphanum> s20_G00_05_003Stream = ctxtStream
       .map(b -> b.getField(2))
       .filter(IMessageFieldAlphanum.class::isInstance)
       .map(IMessageFieldAlphanum.class::cast)
       .filter(Objects::nonNull);

    s20_G00_05_003 = s20_G00_05_003Stream
      .findFirst()
      .orElse(null);
    return s20_G00_05_003;
  }

  /**
   * Called only on the path where the subject is missing. It calls getFirstLine on the block
   * directly.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;

    /* sequence var decl, order: 2, tag: S20.G00.05.003 */
    IMessageBlock root = ctxt;

    // A null context gives an empty stream, so both looked-up fields become null instead of
    // failing.
    Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));

    Stream<IMessageFieldAlphanum> s20_G00_05_003Stream = ctxtStream
       .map(b -> b.getField(2))
       .filter(IMessageFieldAlphanum.class::isInstance)
       .map(IMessageFieldAlphanum.class::cast)
       .filter(Objects::nonNull);

    IMessageFieldAlphanum s20_G00_05_003 = s20_G00_05_003Stream.findFirst().orElse(null);

    // The first stream was consumed by findFirst, so a new one is built for the second lookup.
    // Reusing the old one would throw IllegalStateException.
    ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));

    Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = ctxtStream
       .map(b -> b.getField(0))
       .filter(IMessageFieldAlphanum.class::isInstance)
       .map(IMessageFieldAlphanum.class::cast)
       .filter(Objects::nonNull);

    IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);

    IRuleResult ruleResult = null;

    Boolean result = false;

    // Each outer condition that is not met yields true, so only a present fraction with nature 08
    // or 15 is actually compared. For example, 003 "02" with 001 "08" gives present, in true, eq
    // false, so the rule fails. 003 "01" with 001 "15" passes. 003 absent, or 001 "01", passes
    // without comparing.
    result = BuiltinFunctions.isPresent(s20_G00_05_003)
        ? Operators.in(s20_G00_05_001, Arrays.asList("08", "15"))
            ? Operators.eq(s20_G00_05_003, "01")
            : true
        : true;

    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
        getSubject().getFullQualifiedId(), 
        null, 
        new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(
        this,
        subject,
        context,
        MESSAGE);
    } else {
      // When the field exists, the failure points at it directly.
      ruleResult = new RuleFailure(
        this,
        getSubject(context),
        context,
        MESSAGE);
    }
    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S20.G00.05.003" + "/" + "CCH-11";
  }

  /**
   * Throws on every call, so nothing may rely on this method for this rule.
   */
  @Override
  public List<FieldDescription> getUsedData(){
    throw new UnsupportedOperationException("shouldn't be used") ;
  }

  @Override
  public MessageElementDescription getDeepestAncestor(){
    return this.deepestAncestor;
  }
}
