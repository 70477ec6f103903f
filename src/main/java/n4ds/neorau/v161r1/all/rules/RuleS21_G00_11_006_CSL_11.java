/*
 * Validates the text of field S21.G00.11.006, read at index 4 of block S21.G00.11, as a blocking
 * rule. The constructor resolves the block and field descriptions once, and the engine then calls
 * run for each block. run hands the field's text to a new LigneDistributionControleurUtilNeorau
 * and turns that controller's verdict into IRule.SUCCESS or a RuleFailure carrying the
 * controller's messages. A missing field, or one whose value is null, passes without any check.
 * The other getters only return values fixed at construction.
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

/**
 * Contrôle la ligne de distribution portée par la rubrique S21.G00.11.006
 */
public class RuleS21_G00_11_006_CSL_11 implements IRuleWithId, StructureConstants {

  /**
   * Set to BLOCKING in the constructor and returned unchanged by getCriticity, so every instance
   * has the same criticity.
   */
  private final RuleCriticity ruleCriticity;

  /**
   * Description of block S21.G00.11, the block this rule runs against, returned by getContext.
   */
  private final BlockDescription context;

  /**
   * Description of field S21.G00.11.006, resolved once here and returned by getSubject.
   */
  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * This rule's ID
   */
  public static final int ID = 30;

  /**
   * This rule's default message
   */
  public static final String MESSAGE = "Error";

  /**
   * Deepest ancestor element of this rule
   */
  private MessageElementDescription deepestAncestor;

  /**
   * Accessor for Model elements
   */
  private final StandardAccessor modelAccessor;

  /**
   * List of Elements and Aliases in block's definition
   */
  @SuppressWarnings("unused")
  public static final String[] USED_DATA = { "S21.G00.11.006" };

  /**
   * Constructor
   *
   * @param modelAccessor the model accessor
   */
  public RuleS21_G00_11_006_CSL_11(StandardAccessor modelAccessor) {
    // Both descriptions are looked up by their full codes, so these strings must match identifiers
    // known to the model behind the accessor.
    this.context = modelAccessor.getBlockDescription("S21.G00.11");
    this.subject = modelAccessor.getFieldDescription("S21.G00.11.006");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    // @formatter:off
    this.ruleCriticity = RuleCriticity.BLOCKING;
    // @formatter:on
  }

  @Override
  public int getUniqueId() {
    return ID;
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws UnsupportedOperationException, so no caller can use this method to learn which
    // fields the rule reads.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    // The constructor does not assign deepestAncestor, so this returns null.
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

  /**
   * element Code
   */
  @Override
  public String getCode() {
    // Joins the field code and the rule code with a slash, in the form field/rule.
    return "S21.G00.11.006/CSL-11";
  }

  @Override
  public FieldDescription getSubject() {
    return subject;
  }

  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock block = context;
    IMessageFieldAlphanum s21_G00_11_006;
    s21_G00_11_006 = null;

    final var blockStream = block == null ? Stream.<IMessageBlock> empty() : Stream.of(block);
    final var s21_G00_11_006Stream = blockStream
        .map(b -> b.getField(4))
        .filter(IMessageFieldAlphanum.class::isInstance)
        .map(IMessageFieldAlphanum.class::cast)
        .filter(Objects::nonNull);
    s21_G00_11_006 = s21_G00_11_006Stream.findFirst().orElse(null);

    return s21_G00_11_006;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  /**
   * {@inheritDoc}
   *
   * <pre>
   * NeorauV161r1 depth 1: Bloc : S21.G00.11  rubrique traitee : S21.G00.11.006 indice de la rubrique traitee : 4
   * </pre>
   */
  @Override
  public IRuleResult run(IMessageBlock block) {

    // voici la rubrique traitée (indice 4)
    IMessageField<?> rubriqueTraitee = (IMessageField<?>) block.getField(4);

    //initialisation de la classe de contrôle
    LigneDistributionControleurUtilNeorau controleur = new LigneDistributionControleurUtilNeorau();

    // Si la rubrique n'est pas renseignée on ne fait pas de contrôle pour cette règle
    if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {
      // si valeur renseigné: appel de la méthode de validation défnie dans la classe de contrôle
      controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString());

      // This point is reached only when field index 4 exists and its value is not null. An empty
      // string is not null, so it is still checked. The controller is created fresh on each call
      // and has already checked the value here. A false verdict gives a RuleFailure attached to
      // this field and block, with the controller's messages as text. A true verdict gives
      // IRule.SUCCESS.
      if (!controleur.getResultatRetourControle()) {
        // retour des résultats de contrôle sous la forme d'un échec de validation
        return new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
      }
      // on retourne un succes si la validation est valide
      return IRule.SUCCESS;
    }
    // si valeur non renseignée on retourne un succes
    return IRule.SUCCESS;

  }

}
