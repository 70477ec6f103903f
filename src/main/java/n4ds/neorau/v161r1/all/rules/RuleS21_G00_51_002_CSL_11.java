/*
 * Validation rule that checks a date in each S21.G00.51 block against the month of a date held in
 * the enclosing S20.G00.05 block. The validation engine calls run with an S21.G00.51 block; run
 * reads that block's date, climbs five parent levels to S20.G00.05 for the reference date, and
 * returns either the shared success result or a RuleFailure carrying the fixed reference message.
 * The other methods return metadata fixed in the constructor from the model accessor: identifier,
 * code, blocking criticity, context block, subject field, the fields read and the deepest ancestor
 * block.
 */
package n4ds.neorau.v161r1.all.rules;

import com.google.common.collect.Lists;

import fr.brisalor.saturne.Block;
import fr.brisalor.saturne.Field;
import fr.brisalor.saturne.MessageElement;
import fr.brisalor.saturne.ModelAccessorWithNomenclaturesHandling;
import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageBlock;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.MessageField;
import fr.brisalor.saturne.validator.message.MessageFieldDate;
import fr.brisalor.saturne.validator.message.Operators;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RuleS21_G00_51_002_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final Block context;
	private final Field subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 71;
	public static final String MESSAGE = "Se reporter au paragraphe « Les contrôles appliqués aux rubriques de datation de la déclaration » de la partie 4 du présent cahier technique.";
	private final MessageElement deepestAncestor;
	private final List<Field> usedData;
	private final ModelAccessorWithNomenclaturesHandling modelAccessor;

	public RuleS21_G00_51_002_CSL_11(ModelAccessorWithNomenclaturesHandling modelAccessor) {
		context = modelAccessor.getBlock("S21.G00.51");
		subject = modelAccessor.getField("S21.G00.51.002");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		// Both fields compared in run, the subject first and the S20.G00.05 reference date second;
		// the list cannot be modified by callers.
		usedData = Collections.unmodifiableList(Lists.newArrayList(modelAccessor.getField("S21.G00.51.002"), modelAccessor.getField("S20.G00.05.005")));
		// The top block reached by the parent walk in run, where the reference date is read.
		deepestAncestor = modelAccessor.getField("S20.G00.05");
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}

	public Block getContext() {
		return context;
	}

	public Field getSubject() {
		return subject;
	}

	/**
	 * Returns null for a null block; otherwise the field at index 1 is taken as the subject date.
	 */
	private MessageFieldDate getSubject(MessageBlock context) {
		MessageBlock block = context;
		MessageFieldDate s21_G00_51_002 = null;
		s21_G00_51_002 = block == null ? null : (MessageFieldDate) block.getField(1);
		return s21_G00_51_002;
	}

	/**
	 * Gives a failure a line position when the subject field is absent.
	 */
	private int getSubjectBestLineNumber(MessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(MessageBlock context) {
		/*
		 * S21-G00-51-002 <= lastDayOfMonth ( S20-G00-05-005 ),
		 * vérifié seulement si les deux rubriques sont présentes
		 */
		MessageBlock block = context;
		MessageFieldDate s21_G00_51_002 = block == null ? null : (MessageFieldDate) block.getField(1);
		// Walks up S21.G00.50, S21.G00.30, S21.G00.11 and S21.G00.06 to S20.G00.05, one getParent
		// call per level.
		MessageBlock _s21_G00_50 = block.getParent();
		MessageBlock _s21_G00_30 = _s21_G00_50.getParent();
		MessageBlock _s21_G00_11 = _s21_G00_30.getParent();
		MessageBlock _s21_G00_06 = _s21_G00_11.getParent();
		MessageBlock _s20_G00_05 = _s21_G00_06.getParent();
		MessageFieldDate s20_G00_05_005 = _s20_G00_05 == null ? null : (MessageFieldDate) _s20_G00_05.getField(4);
		IRuleResult ruleResult = null;
		// evaluation
		Boolean result = false;
		// When either date is absent the check passes. Otherwise the subject must not exceed the
		// last day of the reference month: with a reference of 15 March, 31 March passes and 1
		// April fails.
		result = BuiltinFunctions.isPresent(s21_G00_51_002) && BuiltinFunctions.isPresent(s20_G00_05_005) ? Operators.le((MessageField) s21_G00_51_002,
				BuiltinFunctions.lastDayOfMonth(s20_G00_05_005 == null ? null : (Date) s20_G00_05_005.getValue())) : true;
		// résultat
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// With no subject field present, a field with a null value is built at the block's
			// first line so the failure still has a location.
			MessageField subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, "Se reporter au paragraphe « Les contrôles appliqués aux rubriques de datation de la déclaration » de la partie 4 du présent cahier technique.");
		} else {
			// The failure points at the subject date actually present in the block.
			ruleResult = new RuleFailure(this, (MessageField) getSubject(context), context, "Se reporter au paragraphe « Les contrôles appliqués aux rubriques de datation de la déclaration » de la partie 4 du présent cahier technique.");
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Code reported with failures; it pairs the subject field identifier with the check name.
		return "S21.G00.51.002/CSL-11";
	}

	public List<Field> getUsedData() {
		return usedData;
	}

	public MessageElement getDeepestAncestor() {
		return deepestAncestor;
	}

}
