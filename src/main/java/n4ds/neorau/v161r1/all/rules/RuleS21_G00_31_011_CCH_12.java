/*
 * Checks one field read from a S21.G00.31 block and blocks the declaration when the check fails.
 * The engine calls run with the block, and run reads the alphanumeric field at index 4. An absent
 * field passes. A present field passes when ExternalFunctions.isDsnBirthday accepts it, or when
 * its four-character slice from position 5 equals 9999. On failure the private getSubject lookup
 * runs again to choose the field that the RuleFailure points at. If that lookup finds nothing, the
 * failure points at a null-valued field built from the subject description and placed at the
 * block's first line.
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
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.neorau.v161r1.common.ExternalFunctions;

/**
* The Class RuleS21_G00_31_011_CCH_12.
*/
public class RuleS21_G00_31_011_CCH_12 implements IRuleWithId,StructureConstants{

  /** The rule criticity. */
  private final RuleCriticity ruleCriticity;

  /** The context, le bloc où se trouve le sujet. */
  private final BlockDescription context;

  /** The subject, la donnée contrôlée. */
  private final FieldDescription subject;

  /** The message element factory. */
  private final MessageElementFactory messageElementFactory;

  /**
  * The Constant ID du contrôle.
  */
  public static final int ID = 69;

  /**
  * The MESSAGE. 
  */
  public static final String MESSAGE = "Le salarié déclaré est âgé de plus de 120 ans ou de moins d'un an. Ceci n'est pas permis.";

  /**
  * The deepest ancestor block in XML tree.
  */
  private final MessageElementDescription deepestAncestor;

  /**
  * The model accessor.
  */
  @SuppressWarnings("unused")
  private final StandardAccessor modelAccessor;

  /**
  * The Constructor.
  *
  * @param mA l'accesseur standard
  */
  public RuleS21_G00_31_011_CCH_12(StandardAccessor mA) {
    // Descriptions are resolved once, by dotted identifier, and kept for the rule's lifetime; the
    // same accessor also feeds the factory that builds placeholder fields on failure.
    context = mA.getBlockDescription("S21.G00.31");
    subject = mA.getFieldDescription("S21.G00.31.011");
   
    messageElementFactory = new MessageElementFactory(mA);
    this.modelAccessor = mA;
    this.deepestAncestor = mA.getFieldDescription("S21.G00.31");
    // Criticity is fixed at BLOCKING for every instance, so getCriticity always returns that
    // value.
    this.ruleCriticity=RuleCriticity.BLOCKING;
  }


  /**
  * Gets the unique id.
  *
  * @return the unique id
  */
  public int getUniqueId() {
    return ID;
  }

  /**
  * Gets the context.
  *
  * @return the context
  */
  public BlockDescription getContext() {
    return context;
  }

  /**
  * Gets the subject.
  *
  * @return the subject
  */
  public FieldDescription getSubject() {
    return subject;
  }

  /**
  * Gets the subject from the message structure.  Le sujet est l'objet de la
  * vérification.
  *
  * @param context le contexte de la validation
  * @return le sujet de la vérification, sinon null
  */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    // Wrapping the possibly null block in a zero-or-one element stream means a null context yields
    // null without any call on it; a non-alphanumeric field at index 4 is treated like a missing
    // one.
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_31_011 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
    Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_31_011Stream =
    ctxtStream .map(b -> b.getField(4))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull)
    ;
    // A new stream is built on every call because a stream can be traversed only once; findFirst
    // returns at most the single field of the single block.
    s21_G00_31_011 = s21_G00_31_011Stream.findFirst().orElse(null);
    return s21_G00_31_011;
  }

  /**
  * Gets the subject best line number.
  *
  * @param context the context le contexte de vérification
  * @return le numéro de la première ligne du contexte
  */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    // Dereferences the context, so it needs a non-null block; it is reached only on the failure
    // path of run.
    return context.getFirstLine();
  }

  /* (non-Javadoc)
  * @see fr.brisalor.saturne.validator.engine.IRule#run(fr.brisalor.saturne.validator.message.api.IMessageBlock)
  */
  @Override
  public IRuleResult run(IMessageBlock context) {
    // Repeats the getSubject lookup inline; with a null context the stream is empty and the field
    // is null.
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() :
    Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_31_011Stream =
    ctxtStream .map(b -> b.getField(4))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull)
    ;
    IMessageFieldAlphanum s21_G00_31_011 =
    s21_G00_31_011Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // The || short-circuits: when isDsnBirthday accepts the value, the digit slice is never
    // computed. Only a rejected value reaches the slice starting at position 5, length 4, which
    // passes just for 9999. A rejected value whose slice reads 1980 therefore fails.
    result =
    BuiltinFunctions.isPresent(
    s21_G00_31_011 == null ? null : s21_G00_31_011 ) ? //present
    ( ExternalFunctions.isDsnBirthday(
      s21_G00_31_011 == null ? null : s21_G00_31_011) ||
      Operators.eq(
      BuiltinFunctions.digitStr(
      s21_G00_31_011 == null ? null : s21_G00_31_011,
      BigDecimal.valueOf(5), BigDecimal.valueOf(4)),BigDecimal.valueOf(9999) )//année 9999: l'age n'est pas verifie
      ) : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      // The field is not in the block, so a placeholder with a null value is created under the
      // subject's qualified id, located at the block's first line, to give the failure a position.
      IMessageField<?> subject =
      (IMessageField<?>)messageElementFactory.createMessageField(
      getSubject().getFullQualifiedId(),
      null,
      new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this,subject, context, MESSAGE);
    } else {
      // Both lookups read index 4 of the same block, so this yields the same field that run
      // examined.
      ruleResult =new RuleFailure(this,getSubject(context),context,MESSAGE);
    }
    return ruleResult;

  }

  /* (non-Javadoc)
  * @see fr.brisalor.saturne.validator.engine.IRule#getCriticity()
  */
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  /**
  * Gets the code du contrôle.
  *
  * @return le code S21.G00.31.011/CCH-12
  */
  @Override
  public String getCode() {
    return "S21.G00.31.011/CCH-12";
  }

  /**
  * Gets the used data.
  *
  * @throws UnsupportedOperationException toujours
  */
  public List<FieldDescription> getUsedData() {
    // Throws on every call, so nothing may rely on this method to list the rule's data.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  /**
  * Gets the deepest ancestor in XML tree.
  *
  * @return the deepest ancestor
  */
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

}
