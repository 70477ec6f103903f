/*
 * Checks one S21.G00.69 block and rejects it when its first two fields are both present dates
 * while the block's field count is not above two. run reads the two date fields from the block it
 * is given and compares ExternalFunctions.nbRubOfBlock of that block with 2. It then returns
 * IRule.SUCCESS or a blocking RuleFailure carrying MESSAGE. The constructor resolves the block and
 * field descriptions once from the StandardAccessor, and the getters hand them back to the
 * validation engine.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.neorau.v161r1.common.ExternalFunctions;

public class RuleS21_G00_69_001_CCH_13 implements IRuleWithId, StructureConstants {
	@SuppressWarnings("unused")
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	/**
	 * Used only to build a substitute field when a failure has no real date field to attach to.
	 */
	private final MessageElementFactory messageElementFactory;

	/**
	 * Définition de l'identifiant de la règle.
	 */
	public static final int ID = 117;

	/**
	 * Définition du message d'erreur de la règle CCH-13.
	 */
	public static final String MESSAGE = "Dans le bloc \u00ab\u00a0Changements des \u00e9l\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.69\u00a0\u00bb, seules les rubriques \u00ab\u00a0Date de la modification - S21.G00.69.001\u00a0\u00bb et \u00ab\u00a0Date de profondeur de recalcul - S21.G00.69.002\u00a0\u00bb ont \u00e9t\u00e9 renseign\u00e9es. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * All descriptions are looked up by id here, once, so run does no model lookups of its own.
	 */
	public RuleS21_G00_69_001_CCH_13(StandardAccessor modelAccessor) {
		super();

		context = modelAccessor.getBlockDescription("S21.G00.69");
		subject = modelAccessor.getFieldDescription("S21.G00.69.001");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.69");

		// Définition de la criticité
		ruleCriticity = RuleCriticity.BLOCKING;

	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return subject;
	}

	@SuppressWarnings("unused")
	private IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_69_001 = null;
		Stream<IMessageFieldDate> s21_G00_69_001Stream = null;
		@SuppressWarnings("unused")
		Stream<IMessageBlock> ctxtStream;

		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_69_001Stream = ctxtStream.map(b -> b.getField(0))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);

		s21_G00_69_001 = s21_G00_69_001Stream.findFirst().orElse(null);

		return s21_G00_69_001;
	}

	/**
	 * Recherche de la ligne du fichier source la plus adaptée au sujet de la règle.
	 *
	 * @param context - bloc de contexte qui valide la règle
	 * @return numéro de la ligne du fichier source la plus adaptée au sujet de la règle
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		// The context must be non-null, since getFirstLine is called on it directly.
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock rootBlock = ctxt;
		IMessageFieldDate s21_G00_69_001 = null;
		Stream<IMessageFieldDate> s21_G00_69_001Stream = null;
		Stream<IMessageBlock> ctxtStream;

		// Builds a one-element stream of the block, or an empty one for a null block, so each
		// field lookup below yields null instead of throwing.
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_69_001Stream = ctxtStream.map(b -> b.getField(0))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);

		s21_G00_69_001 = s21_G00_69_001Stream.findFirst().orElse(null);

		IMessageFieldDate s21_G00_69_002 = null;
		Stream<IMessageFieldDate> s21_G00_69_002Stream = null;

		// The previous stream was consumed by findFirst, and a Java stream can be traversed only
		// once, so a fresh one is built for the field at position 1.
		ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		s21_G00_69_002Stream = ctxtStream.map(b -> b.getField(1))
				.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);

		s21_G00_69_002 = s21_G00_69_002Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
		Boolean result = false;
		// Si seules les deux dates sont présentes, le bloc doit contenir plus de deux rubriques
		result = BuiltinFunctions.isPresent(s21_G00_69_001) && BuiltinFunctions.isPresent(s21_G00_69_002)
				? Operators.gt(ExternalFunctions.nbRubOfBlock(rootBlock), BigDecimal.valueOf(2))
				: true;

		// Example: with both dates present, a count of 2 gives 2 > 2, which is false, so the rule
		// fails; a count of 3 passes. If either date is absent, the rule passes without counting.
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// With no date field at position 0, a field is created from the subject description
			// with a null value and placed at the block's first line, so the failure still has a
			// location.
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),
					null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}

		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.69.001" + "/CCH-13";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so this rule cannot be asked for its used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
