/*
 * Validates the family name at position 2 of a S21.G00.31 block (S21.G00.31.009), together with
 * the first name at position 3 when that is filled in. run passes the name to NomControleurUtil
 * and the pair to CoupleNomPrenomControleurUtil. It merges a failed pair check into the name
 * controller's result and message list. A failure is anchored on the family-name field, and its
 * text is built from the controllers' messages. The constructor only resolves the block and field
 * descriptions and sets BLOCKING criticity.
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

public class RuleS21_G00_31_009_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Unique ID of this rule
	 */
	public static final int ID = 6;

	/**
	 * Hard coded message
	 */
	public static final String MESSAGE = "Error";

	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Used data
	 */
	public static final String[] USED_DATA = { "S21.G00.31.009", "S21.G00.31.010" };

	public RuleS21_G00_31_009_CSL_11(final StandardAccessor modelAccessor) {
		//We need to get metadata for this rule that are in model or annotations
		this.context = modelAccessor.getBlockDescription("S21.G00.31");
		this.subject = modelAccessor.getFieldDescription("S21.G00.31.009");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

	public BlockDescription getContext() {
		return this.context;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.31.009/CSL-11";
	}

	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Reads position 2 as an alphanumeric field, giving null for a null block, an absent field or
	 * a field of another type.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		//@S21.G00.31.009@
		return (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context)).map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
	}

	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock block) {

		// Positions 2 and 3 match the order of USED_DATA: family name, then first name.
		IMessageField<?> nomFamilleTraite = block.getField(2);
		IMessageField<?> prenomTraite = block.getField(3);

		// New controllers on every call, so results and messages from one block never reach the
		// next.
		NomControleurUtil nomControleur = new NomControleurUtil();
		CoupleNomPrenomControleurUtil coupleControleur = new CoupleNomPrenomControleurUtil();

		// Without a family-name value nothing is checked, and the rule succeeds even if a first
		// name is present.
		if (nomFamilleTraite != null && nomFamilleTraite.getValueAsString() != null) {

			String nom = nomFamilleTraite.getValueAsString();

			nomControleur.controleNom(nom);

			// The pair check runs only when the first name has a value too; otherwise only the
			// name check counts.
			if (prenomTraite != null && prenomTraite.getValueAsString() != null) {

				String prenom = prenomTraite.getValueAsString();

				coupleControleur.controleCoupleNomPrenom(nom, prenom);

				// A failed pair check is folded into the name controller, so one result and one
				// message list describe both checks.
				if (!coupleControleur.getResultatRetourControle()) {

					//Je modifie le resultat, j'agrege le resultat des deux controles
					nomControleur.setResultatRetourControle(false);

					//Je recupere les messages des controles qui auraient en echec
					for (String msg : coupleControleur.getMessagesRetourControle()) {nomControleur.getMessagesRetourControle().add(msg);}
				}
			}

			// Both results are read because the pair controller's state is also checked. If the
			// pair check never ran, only the name result decides.
			if (!nomControleur.getResultatRetourControle() | !coupleControleur.getResultatRetourControle()) {

				// The message comes from the merged controller messages, not from MESSAGE.
				return new RuleFailure(this, nomFamilleTraite, block, nomControleur.messagesRetourControleToString());
			}
		}

		// Reached when the family name is absent or both checks passed.
		return IRule.SUCCESS;
	}

}
