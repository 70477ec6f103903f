/*
 * Checks that a field read from a S21.G00.31 block is a real calendar date, with tolerated
 * placeholder values, and blocks the declaration otherwise. run reads the alphanumeric field at
 * index 4, and an absent field passes. For a present field three numeric slices are tested. When
 * the two-character slices at positions 1 and 3 are each outside {99, 0} and the four-character
 * slice at position 5 is not 9999, ExternalFunctions.isDate decides. Any tolerated value skips
 * that test and passes. Failures are reported on the field itself, or on a null-valued placeholder
 * at the block's first line when the lookup finds none.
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
import java.util.stream.Stream;

import n4ds.neorau.v161r1.common.ExternalFunctions;

/**
* The Class RuleS21_G00_31_011_CSL_11.
*/
public class RuleS21_G00_31_011_CSL_11 implements IRuleWithId,StructureConstants{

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
  public static final int ID = 70;

  /**
  * The MESSAGE. 
  */
  public static final String MESSAGE = "L'ancienne date de naissance du salarié ne respecte ni le calendrier ni les exceptions tolérées par la norme.";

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
  public RuleS21_G00_31_011_CSL_11(StandardAccessor mA) {
    // Descriptions are resolved once, by dotted identifier, and kept for the rule's lifetime; the
    // accessor also feeds the factory that builds placeholder fields on failure.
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
    // The zero-or-one element stream lets a null context yield null without any call on it; a
    // field at index 4 that is not alphanumeric counts as missing.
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
    // A new stream is built on every call because a stream can be traversed only once.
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
    // Dereferences the context, so it needs a non-null block; it is reached only when the check
    // has failed.
    return context.getFirstLine();
  }

  /* (non-Javadoc)
  * @see fr.brisalor.saturne.validator.engine.IRule#run(fr.brisalor.saturne.validator.message.api.IMessageBlock)
  */
  @Override
  public IRuleResult run(IMessageBlock context) {
    // Same lookup as getSubject, repeated inline; a null context leaves the field null.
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
    // The whole && chain is the condition of the inner ?: because ?: binds more loosely than &&,
    // and the chain stops at its first false term. A value whose slices read 31, 2 and 2000 clears
    // all three exclusions and passes only if isDate accepts it. One whose first slice reads 99
    // passes without isDate being called.
    result =
    BuiltinFunctions.isPresent(
    s21_G00_31_011 == null ? null : s21_G00_31_011 ) ? //present
    (
    // jour et mois hors 99/00 et année hors 9999: la date doit exister au calendrier
    !( Operators.in(
    BuiltinFunctions.digitStr(
    s21_G00_31_011 == null ? null : s21_G00_31_011,
    BigDecimal.valueOf(1), BigDecimal.valueOf(2)),
    Arrays.asList(
     BigDecimal.valueOf(99),BigDecimal.valueOf(0))
     )) &&
    !( Operators.in(
    BuiltinFunctions.digitStr(
    s21_G00_31_011 == null ? null : s21_G00_31_011,
    BigDecimal.valueOf(3), BigDecimal.valueOf(2)),
    Arrays.asList(
     BigDecimal.valueOf(99),BigDecimal.valueOf(0))
     )) &&
      Operators.neq(BuiltinFunctions.digitStr(s21_G00_31_011 == null ? null : s21_G00_31_011,
       BigDecimal.valueOf(5), BigDecimal.valueOf(4)),BigDecimal.valueOf(9999)) ?
         (ExternalFunctions.isDate(s21_G00_31_011 == null ? null : s21_G00_31_011)) : true
     )
    : true; //else not present: always true

    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      // The field is not in the block, so a placeholder with a null value is built under the
      // subject's qualified id and placed at the block's first line, so the failure still has a
      // position.
      IMessageField<?> subject =
      (IMessageField<?>)messageElementFactory.createMessageField(
      getSubject().getFullQualifiedId(),
      null,
      new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this,subject, context, MESSAGE);
    } else {
      // Re-runs the lookup, which reads index 4 of the same block and so returns the field that
      // run examined.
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
  * @return le code S21.G00.31.011/CSL-11
  */
  @Override
  public String getCode() {
    return "S21.G00.31.011/CSL-11";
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
