/*
 * Blocking check that the number of declarations stated in field S90.G00.90.002 equals the number
 * of S20 structures present in the message. run climbs from the S90.G00.90 block to its parent,
 * takes the first DSN entry in the list at child 0, and counts the entries of that DSN's child
 * list at index 2. A missing declared field yields a failure on a field created at the block's
 * first line. A differing count yields a failure on the declared field itself.
 */
package fr.brisalor.norme.neorau.rules;

import fr.brisalor.saturne.Block;
import fr.brisalor.saturne.Field;
import fr.brisalor.saturne.MessageElement;
import fr.brisalor.saturne.ModelAccessorWithNomenclaturesHandling;
import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageBlock;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.MessageField;
import fr.brisalor.saturne.validator.message.MessageFieldNum;
import fr.brisalor.saturne.validator.message.Operators;

import java.math.BigDecimal;
import java.util.List;

public class RuleS90_G00_90_002_CST_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final Block context;
	private final Field subject;
	private final MessageElement deepestAncestor;

	public static final int ID = 1101;
	/**
	 * Creates a field at the block's first line when the declared count is absent, so the failure
	 * still has a location.
	 */
	private MessageElementFactory messageElementFactory;
	private static final String MESSAGE = "Votre envoi contient un nombre de déclaration (structure S20)"
			+ " différent du nombre déclaré. Ceci n'est pas admis.";

	public static final String[] USED_DATA = { "S90.G00.90.002" };

	public RuleS90_G00_90_002_CST_11(ModelAccessorWithNomenclaturesHandling modelAccessor) {
		context = modelAccessor.getBlock("S90.G00.90");
		subject = modelAccessor.getField("S90.G00.90.002");
		deepestAncestor = modelAccessor.getField("S90.G00.90.002");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		ruleCriticity = RuleCriticity.BLOCKING;

	}

	public Block getContext() {
		return context;
	}

	public Field getSubject() {
		return subject;
	}

	@Override
	public String getCode() {
		return "S90.G00.90.002/CST-11";
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	public MessageElement getDeepestAncestor() {
		return deepestAncestor;
	}

	public List<Field> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public IRuleResult run(MessageBlock context) {
		// Index 1 matches S90_G00_90_002; the cast expects a numeric field.
		MessageFieldNum nbDsn = (MessageFieldNum) context.getField(1);
		// nombre de déclarations (structure S20)
		// trouver le nombre de dsn ici
		// récupérer la listes des slots nommés DSN de la structure globale
		List<?> listDSN = (List<?>) context.getParent().getChildren().get(0);
		MessageBlock DSN = (MessageBlock) listDSN.get(0);
		List<?> S20 = (List<?>) DSN.getChildren().get(2);
		int nbDeclr = S20.size();

		if (nbDsn == null) {
			final SequentialLocalizer fieldLocalizer = new SequentialLocalizer(context.getFirstLine());
			final MessageField<?> triggerField = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, fieldLocalizer);
			return new RuleFailure(this, triggerField, context, MESSAGE);
		} else {
			// Example: an S20 list of 3 entries against a declared 3 passes; a declared 4 fails
			// and points at the declared field.
			if (Operators.neq(nbDsn, BigDecimal.valueOf(nbDeclr))) {
				return new RuleFailure(this, nbDsn, context, MESSAGE);
			}
			return SUCCESS;
		}
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

}
