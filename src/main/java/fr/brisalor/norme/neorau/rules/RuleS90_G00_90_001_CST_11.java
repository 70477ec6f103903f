/*
 * Blocking check on the S90.G00.90 block that compares the count declared in field S90.G00.90.001
 * with a number taken from the message itself. run reads field 0 as the declared count and, as the
 * actual count, the line number on which field 1 (S90.G00.90.002) sits. A missing declared count
 * yields a failure on a field created at the block's first line, since there is no real field to
 * point at. A mismatch, or a missing field 1, yields a failure on the declared field.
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

public class RuleS90_G00_90_001_CST_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final Block context;
	private final Field subject;
	private final MessageElement deepestAncestor;

	public static final int ID = 1100;
	/**
	 * Builds stand-alone fields so a failure can still be located when the checked field is absent
	 * from the block.
	 */
	private MessageElementFactory messageElementFactory;

	public static final String MESSAGE = "Votre envoi contient un nombre de rubriques différents du nombre déclaré. Ceci n'est pas admis.";

	public static final String[] USED_DATA = { "S90.G00.90.001", "S90.G00.90.002" };

	public RuleS90_G00_90_001_CST_11(ModelAccessorWithNomenclaturesHandling modelAccessor) {
		context = modelAccessor.getBlock("S90.G00.90");
		subject = modelAccessor.getField("S90.G00.90.001");
		deepestAncestor = modelAccessor.getField("S90.G00.90.001");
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
		return "S90.G00.90.001/CST-11";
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

		// Indices 0 and 1 match S90_G00_90_001 and S90_G00_90_002; the casts expect numeric
		// fields.
		MessageFieldNum nbRub = (MessageFieldNum) context.getField(0);
		MessageFieldNum nbDsn = (MessageFieldNum) context.getField(1);
		// -1 records that field 1 is absent, so no line number is known and the check must fail.
		int rubriqueNbr = -1;
		if (nbDsn != null) { rubriqueNbr = nbDsn.getFieldLocalizer().getLineNumber(); }
		if (nbRub == null) {
			final SequentialLocalizer fieldLocalizer = new SequentialLocalizer(context.getFirstLine());
			final MessageField<?> triggerField = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, fieldLocalizer);
			return new RuleFailure(this, triggerField, context, MESSAGE);
		} else {
			if ((rubriqueNbr == -1) || Operators.neq(nbRub, BigDecimal.valueOf(rubriqueNbr))) {
				return new RuleFailure(this, nbRub, context, MESSAGE);
			}
			return SUCCESS;
		}
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

}
