/*
 * Validates the first name at position 3 of a S21.G00.31 block (S21.G00.31.010), together with the
 * family name at position 2 when that is filled in. run mirrors the family-name rule with the
 * roles swapped. PrenomControleurUtil checks the first name, and CoupleNomPrenomControleurUtil
 * checks the pair. A failed pair check is merged into the first-name controller's result and
 * message list. The failure is anchored on the first-name field, with text built from those
 * messages. The constructor resolves the metadata and sets BLOCKING criticity.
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

public class RuleS21_G00_31_010_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Unique ID of this rule
	 */
	public static final int ID = 23;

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

	public RuleS21_G00_31_010_CSL_11(final StandardAccessor modelAccessor) {
		//We need to get metadata for this rule that are in model or annotations
		this.context = modelAccessor.getBlockDescription("S21.G00.31");
		this.subject = modelAccessor.getFieldDescription("S21.G00.31.010");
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
		return "S21.G00.31.010/CSL-11";
	}

	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Reads position 3 as an alphanumeric field, or null when the block is null, the field is
	 * absent or of another type.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		//@S21.G00.31.010@
		return (context == null ? Stream.<IMessageBlock>empty() : Stream.of(context)).map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
	}

	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}
	
	@Override
	public IRuleResult run(IMessageBlock block) {
		
		// Position 2 holds the family name and position 3 the first name, as in USED_DATA.
		IMessageField<?> nomFamilleTraite = block.getField(2);
		IMessageField<?> prenomTraite = block.getField(3);
		
		// Created per call, so no controller state is shared between blocks.
		PrenomControleurUtil prenomControleur = new PrenomControleurUtil();
		CoupleNomPrenomControleurUtil coupleControleur = new CoupleNomPrenomControleurUtil();
		
		// An empty first name skips both checks, so the rule succeeds whatever the family name
		// holds.
		if (prenomTraite != null && prenomTraite.getValueAsString() != null) {
			
			String prenom = prenomTraite.getValueAsString();
			
			prenomControleur.controlePrenom(prenom);
			
			// The pair is checked only when the family name also has a value.
			if (nomFamilleTraite != null && nomFamilleTraite.getValueAsString() != null) {
				
				String nom = nomFamilleTraite.getValueAsString();
				
				coupleControleur.controleCoupleNomPrenom(nom, prenom);
				
				// A pair failure marks the first-name controller as failed and copies the pair
				// messages into its list, so one merged text is reported.
				if (!coupleControleur.getResultatRetourControle()) {
					
					//Je modifie le resultat, j'agrege le resultat des deux controles
					prenomControleur.setResultatRetourControle(false);
					
					//Je recupere les messages des controles qui auraient en echec
					for (String msg : coupleControleur.getMessagesRetourControle()) {prenomControleur.getMessagesRetourControle().add(msg);}
				}
			}
			
			// Failure if either controller reports false. An unrun pair check leaves only the
			// first-name result deciding.
			if (!prenomControleur.getResultatRetourControle() | !coupleControleur.getResultatRetourControle()) {
				
				// Anchored on the first-name field with the merged messages instead of MESSAGE.
				return new RuleFailure(this, prenomTraite, block, prenomControleur.messagesRetourControleToString());
			}
		}
		
		// Reached when the first name is absent or every check run has passed.
		return IRule.SUCCESS;
	}

}
