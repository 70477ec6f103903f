/*
 * Validates the field at index 11 (S21.G00.30.012) of an S21.G00.30 block, with blocking criticity
 * and ID 8. run skips the check when the field or its string value is null. Otherwise it hands
 * that string to a LigneDistributionControleurUtilNeorau and turns the controller's verdict into
 * SUCCESS, or into a RuleFailure whose text is the controller's own messages. The constructor
 * resolves the block and field descriptions once, and the getters expose them along with the code
 * and criticity.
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

public class RuleS21_G00_30_012_CSL_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 8;

  public static final String MESSAGE = "Error";

  private MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Codes of the fields this rule reads; getUsedData does not return this array but throws
   * instead.
   */
  public static final String[] USED_DATA = { "S21.G00.30.012" };
  public RuleS21_G00_30_012_CSL_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.30");
    this.subject = modelAccessor.getFieldDescription("S21.G00.30.012");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor=modelAccessor;
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  public int getUniqueId() {
    return ID;
  }

  /**
   * Always throws UnsupportedOperationException, whatever USED_DATA holds.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn\'t be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }

  public BlockDescription getContext() {
    return this.context;
  }

  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  public String getCode() {
    return "S21.G00.30.012/CSL-11";
  }

  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   * Returns the field at index 11 only if it is an IMessageFieldAlphanum, and null for a null
   * block, a missing field or another field type.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_30_012 = null;
    final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    final Stream<IMessageFieldAlphanum> s21_G00_30_012Stream = ctxtStream.map((b) -> b.getField(11)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_30_012 = s21_G00_30_012Stream.findFirst().orElse(null);
    return s21_G00_30_012;
  }

  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  /**
   * block must be non-null, as getField is called on it directly. The field is taken by index
   * without any type check, so whatever sits at index 11 is read through getValueAsString.
   */
  public IRuleResult run(final IMessageBlock block) {
      final IMessageField<?> rubriqueTraitee = block.getField(11);
      // The controller is a local of this call and is not shared between invocations of run.
      final LigneDistributionControleurUtilNeorau controleur = new LigneDistributionControleurUtilNeorau();

      // Only null counts as empty here: an empty but non-null string still goes to the controller.
      if (rubriqueTraitee == null || rubriqueTraitee.getValueAsString() == null) {
          return IRule.SUCCESS;  // Si le champ est vide, on ne fait rien
      }

      // Validation de la ligne de distribution par le contrôleur
          controleur.controleLigneDistribution(rubriqueTraitee.getValueAsString()); // Appel de la méthode métier
          // The verdict and messages are read only after controleLigneDistribution has processed
          // the value. A failure points at the field itself and uses the controller's messages
          // instead of MESSAGE.
          return controleur.getResultatRetourControle()
                  ? IRule.SUCCESS  // Si validation réussie, retourner SUCCESS
                  : new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
      
  }

}
