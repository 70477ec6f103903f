/*
 * Validates the value of the field at index 2 of an S21.G00.11 block (S21.G00.11.004) by passing
 * it to CodePostalUtil and turning that helper's verdict into a rule result. run creates a new
 * controller for each call, passes the field's string value to controleCodePostal, then reads
 * getResultatRetourControle. On failure the RuleFailure carries the controller's own text from
 * messagesRetourControleToString rather than MESSAGE. A missing field, or one whose string value
 * is null, passes without any check.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

public class RuleS21_G00_11_004_CSL_11 implements IRuleWithId, StructureConstants {

  /** The criticity level of this rule, set in the tree model. */
  private final RuleCriticity ruleCriticity;

  /** The data used by this rule. */
  private final BlockDescription context;

  /**  The data used as a subject by this rule.  */
  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Same value that getUniqueId returns as a literal, so the two must be changed together.
   */
  public static final int ID = 26;
  /** The message template. */
  public static final String MESSAGE = "Error";

  /**  The used data. */
  public static final String[] USED_DATA = {"S21.G00.11.004"};

  /**  The deepest ancestor to use to determine if this rule is applicable or not in a given declaration. */
  private MessageElementDescription deepestAncestor;

  /** Contextual information about the norm. */
  private final StandardAccessor modelAccessor;

  /**
   * Resolves the S21.G00.11 block and S21.G00.11.004 field descriptions returned by getContext and
   * getSubject, and fixes the criticity at BLOCKING.
   */
  public RuleS21_G00_11_004_CSL_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.11");
    this.subject = modelAccessor.getFieldDescription("S21.G00.11.004");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return 26;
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

@Override
  public BlockDescription getContext() {
    return context;
  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.11.004/CSL-11";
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
    // A null block gives an empty stream, so the lookup returns null instead of throwing.
    Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
    // Only an alphanumeric field at index 2 survives the isInstance filter; any other type is
    // treated as absent.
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
    // The block's first line stands in for the field's position, since the field may be absent.
    return context.getFirstLine();
  }

  /**
   * Unlike the CCH-11 rules, reads index 2 with a plain getField and no alphanumeric filter, so
   * any field type is checked through its string value. The controller is discarded after each
   * call, so no verdict carries over from one block to the next.
   */
  @Override
  public IRuleResult run(IMessageBlock block) {

    // On récupère  la rubrique traitée par la règle
    IMessageField<?> rubriqueTraitee = block.getField(2);

    // Instanciation d'un objet controleur de code postal
    CodePostalUtil controleur = new CodePostalUtil();

    // Controles
    if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {

      // On appelle la méthode métier de contrôle
      controleur.controleCodePostal(rubriqueTraitee.getValueAsString());
         // Si le contrôle a échoué, on retourne une erreur
      if (!controleur.getResultatRetourControle()) {
        // The failure points at the field actually read, and its text is whatever CodePostalUtil
        // reported.
        return new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString() );
      }
      // The controller accepted the value.
      return IRule.SUCCESS;
    }
	  // An absent field or a null value passes here. Whether the postal code must be filled is
	  // left to the CCH-11 rules.
	  return IRule.SUCCESS;
  }   // Fin de la méthode run
}
