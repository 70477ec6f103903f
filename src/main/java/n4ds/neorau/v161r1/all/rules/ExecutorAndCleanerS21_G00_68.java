/*
 * Checks one S21_G00_68 message block and its child blocks against syntactic and semantic rules,
 * and can erase field values from them once the checks are done. runRules is the only entry point.
 * It runs the registry's syntactic rules on the parent block, erases a first set of fields, then
 * runs the semantic rules picked by declaration type over the parent and its children, and finally
 * erases the fields those rules read. Failed results go to the report logger. An exception thrown
 * by a rule is logged and swallowed, but too many anomalies aborts the run with a
 * TreeProcessingException.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.DeclarationDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleRegistry;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.TooManyAnomaliesException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance holds one object per semantic rule, built once in the constructor and reused on
 * every call; runRules keeps all per-call data in local variables, not in fields.
 */
public class ExecutorAndCleanerS21_G00_68 implements IExecutorAndCleaner, StructureConstants {
	/**
	 * Used only by checkRule, to record exceptions thrown by rules.
	 */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_68.class);

	private final StandardAccessor modelAccessor;
	private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * Maps full rule ids such as "S21.G00.68.004/CSL-11" to a criticity; it may be null, and it is
	 * read only by execRule, so it never affects syntactic rules.
	 */
	private final Properties ruleInhibitionProperties;

	/**
	 * The S21_G00_69_002 CCH_11 rule is run against the parent S21_G00_68 block, while CCH_13 and
	 * CCH_14 are run against each child block.
	 */
	final RuleS21_G00_68_004_CSL_11 ruleS21_G00_68_004_CSL_11;
	final RuleS21_G00_68_006_CCH_11 ruleS21_G00_68_006_CCH_11;
	final RuleS21_G00_68_010_CRE_11 ruleS21_G00_68_010_CRE_11;
	final RuleS21_G00_68_011_CRE_11 ruleS21_G00_68_011_CRE_11;
	final RuleS21_G00_69_002_CCH_11 ruleS21_G00_69_002_CCH_11;
	final RuleS21_G00_69_002_CCH_13 ruleS21_G00_69_002_CCH_13;
	final RuleS21_G00_69_002_CCH_14 ruleS21_G00_69_002_CCH_14;

	public ExecutorAndCleanerS21_G00_68(final StandardAccessor modelAccessor,
			final IRuleRegistry syntacticRuleRegistry, final Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		this.ruleS21_G00_68_004_CSL_11 = new RuleS21_G00_68_004_CSL_11(modelAccessor);
		this.ruleS21_G00_68_006_CCH_11 = new RuleS21_G00_68_006_CCH_11(modelAccessor);
		this.ruleS21_G00_68_010_CRE_11 = new RuleS21_G00_68_010_CRE_11(modelAccessor);
		this.ruleS21_G00_68_011_CRE_11 = new RuleS21_G00_68_011_CRE_11(modelAccessor);
		this.ruleS21_G00_69_002_CCH_11 = new RuleS21_G00_69_002_CCH_11(modelAccessor);
		this.ruleS21_G00_69_002_CCH_13 = new RuleS21_G00_69_002_CCH_13(modelAccessor);
		this.ruleS21_G00_69_002_CCH_14 = new RuleS21_G00_69_002_CCH_14(modelAccessor);
	}

	@Override
	public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final RuleRegistryHelper.NormDeclarationType declType,
			final IReportLogger theReportLogger, final boolean validateSyntactic, final boolean validateSemantic,
			final boolean unloadingActivated) throws TreeProcessingException {
		// Keyed by block kind. "S21_G00_68" always holds exactly the given block; "S21_G00_69" is
		// added only when semantic checks or unloading need the children.
		final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		// Collected into a list rather than kept as a Stream, so it can be iterated again by the
		// rule loops and by removeField.
		final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S21_G00_68", ctxt);

		if (validateSyntactic) {
			// These rules run only on the parent block and go straight to checkRule, so inhibition
			// properties cannot switch them off.
			final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
			for (final IRule rule : ruleSet) {
				// - run rule
				checkRule(rule, block, theReportLogger);
			}
		}

		// This erasure comes after the syntactic checks and before the semantic ones, so semantic
		// rules never see fields 1, 2, 6, 7, 8 and 11 of the parent.
		if (unloadingActivated) {
			block.eraseField(1);
			block.eraseField(2);
			block.eraseField(6);
			block.eraseField(7);
			block.eraseField(8);
			block.eraseField(11);
		}

		if (validateSemantic) {
			// Children are gathered after the first erasure and stored once, so the rule loops and
			// the later unloading walk the same list.
			msgBlockList.put("S21_G00_69", getMessageBlockS21_G00_69(ctxt));

			// Declaration types whose handler is empty run no semantic rules at all; a type
			// missing from the switch throws IllegalArgumentException before any semantic rule
			// runs.
			if (declType != null) {
				switch (declType) {
					case Message_mensuel_des_revenus_autres:
						executeRulesForDeclMessage_mensuel_des_revenus_autres(theReportLogger, msgBlockList);
						break;
					case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO:
						executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(theReportLogger,
								msgBlockList);
						break;
					case Signalement_amorçage_des_données_variables:
						executeRulesForDeclSignalement_amorçage_des_données_variables(theReportLogger, msgBlockList);
						break;
					case Message_mensuel_des_revenus_autres___sans_individu:
						executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(theReportLogger, msgBlockList);
						break;
					case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu:
						executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(theReportLogger,
								msgBlockList);
						break;
					case Message_technique_Association_Française_de_la_Gestion_d_Actifs:
						executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(theReportLogger, msgBlockList);
						break;
					default:
						throw new IllegalArgumentException();
				}
			} else {
				// With no declaration type, the full rule sequence runs; it is the same sequence
				// the monthly and "sans individu" handlers use.
				executeAllRules(theReportLogger, msgBlockList);
			}

			// This second erasure runs only after every semantic rule has read the fields. It
			// clears fields 3, 4, 5, 9 and 10 of the parent and 1 and 4 to 11 of each child.
			if (unloadingActivated) {
				removeField(msgBlockList.get("S21_G00_68"), 3);
				removeField(msgBlockList.get("S21_G00_68"), 4);
				removeField(msgBlockList.get("S21_G00_68"), 5);
				removeField(msgBlockList.get("S21_G00_68"), 9);
				removeField(msgBlockList.get("S21_G00_68"), 10);
				removeField(msgBlockList.get("S21_G00_69"), 1);
				removeField(msgBlockList.get("S21_G00_69"), 4);
				removeField(msgBlockList.get("S21_G00_69"), 5);
				removeField(msgBlockList.get("S21_G00_69"), 6);
				removeField(msgBlockList.get("S21_G00_69"), 7);
				removeField(msgBlockList.get("S21_G00_69"), 8);
				removeField(msgBlockList.get("S21_G00_69"), 9);
				removeField(msgBlockList.get("S21_G00_69"), 10);
				removeField(msgBlockList.get("S21_G00_69"), 11);
			}
		} else {
			// Without semantic checks, only field 0 of each child is erased, and the parent keeps
			// fields 3, 4, 5, 9 and 10.
			if (unloadingActivated) {
				msgBlockList.put("S21_G00_69", getMessageBlockS21_G00_69(ctxt));
				removeField(msgBlockList.get("S21_G00_69"), 0);
			}
		}
	}

	/**
	 * Flattens the collection at slot 0 of each given block into one list and drops null entries;
	 * for example, a parent whose children are [a, null, b] yields [a, b]. A null argument gives
	 * an empty list, and a list is returned so it can be iterated more than once.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_69(Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(),
				false);
		final Stream<IMessageBlock> s21_G00_69Stream = ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream)
				.filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_69 = s21_G00_69Stream.collect(Collectors.toList());
		return s21_G00_69;
	}

	private void executeRulesForDeclMessage_mensuel_des_revenus_autres(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Runs once per parent block, which here means exactly once; anomalies are logged in the
		// order of these calls.
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_68")) {
			execRule(ruleS21_G00_68_004_CSL_11, "S21.G00.68.004/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_68_006_CCH_11, "S21.G00.68.006/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_68_010_CRE_11, "S21.G00.68.010/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_68_011_CRE_11, "S21.G00.68.011/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_002_CCH_11, "S21.G00.69.002/CCH-11", blockRuleCtxt, theReportLogger);
		}
		// Each child gets CCH-13 and then CCH-14; a block with no children skips this loop.
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_69")) {
			execRule(ruleS21_G00_69_002_CCH_13, "S21.G00.69.002/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_002_CCH_14, "S21.G00.69.002/CCH-14", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * No semantic rule applies to this declaration type; the parameters only keep the handler
	 * signatures alike.
	 */
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(
			final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
	}

	/**
	 * Runs nothing for this declaration type.
	 */
	private void executeRulesForDeclSignalement_amorçage_des_données_variables(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	}

	private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_68")) {
			execRule(ruleS21_G00_68_004_CSL_11, "S21.G00.68.004/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_68_006_CCH_11, "S21.G00.68.006/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_68_010_CRE_11, "S21.G00.68.010/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_68_011_CRE_11, "S21.G00.68.011/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_002_CCH_11, "S21.G00.69.002/CCH-11", blockRuleCtxt, theReportLogger);
		}
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_69")) {
			execRule(ruleS21_G00_69_002_CCH_13, "S21.G00.69.002/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_002_CCH_14, "S21.G00.69.002/CCH-14", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(
			final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_68")) {
			execRule(ruleS21_G00_68_004_CSL_11, "S21.G00.68.004/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_68_006_CCH_11, "S21.G00.68.006/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_68_010_CRE_11, "S21.G00.68.010/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_68_011_CRE_11, "S21.G00.68.011/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_002_CCH_11, "S21.G00.69.002/CCH-11", blockRuleCtxt, theReportLogger);
		}
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_69")) {
			execRule(ruleS21_G00_69_002_CCH_13, "S21.G00.69.002/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_002_CCH_14, "S21.G00.69.002/CCH-14", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Runs nothing for this declaration type.
	 */
	private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	}

	/**
	 * Used when runRules gets no declaration type. Every rule still passes through execRule, so
	 * inhibition properties still apply.
	 */
	private void executeAllRules(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_68")) {
			execRule(ruleS21_G00_68_004_CSL_11, "S21.G00.68.004/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_68_006_CCH_11, "S21.G00.68.006/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_68_010_CRE_11, "S21.G00.68.010/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_68_011_CRE_11, "S21.G00.68.011/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_002_CCH_11, "S21.G00.69.002/CCH-11", blockRuleCtxt, theReportLogger);
		}
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_69")) {
			execRule(ruleS21_G00_69_002_CCH_13, "S21.G00.69.002/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_002_CCH_14, "S21.G00.69.002/CCH-14", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Runs one rule and reports its result; syntactic and semantic paths both end here.
	 */
	private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger)
			throws TreeProcessingException {
		IRuleResult result = null;

		// Any exception from the rule is caught so the remaining rules still run. The result then
		// stays null and nothing is reported for that rule.
		try {
			// - run rule
			result = rule.run(messageBlock);
		} catch (final Exception e) {
			// - catch technical exceptions
			LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - " + e.getClass().getName()
					+ ", message = " + e.getMessage());
			// Skips a null cause or an exception that is its own cause, so the same message is not
			// logged twice.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
			}

			LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
		}

		// - report the result
		this.reportResult(result, reportLogger);
	}

	/**
	 * A null result, from a rule that threw, is ignored. A result whose value is true is treated
	 * as a pass; a false value is logged as an anomaly.
	 */
	private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null) {
			final Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (final TooManyAnomaliesException e) {
					// The report call sits outside the try in checkRule, so this exception is not
					// swallowed there; it propagates out of runRules and ends processing of the
					// block.
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	/**
	 * Runs the rule unless the inhibition properties contain ruleFullId with a value matching
	 * RuleCriticity.INACTIVE's literal, ignoring case. For example, "S21.G00.68.004/CSL-11" mapped
	 * to that literal in upper case skips the rule, while a missing entry, any other value or null
	 * properties runs it.
	 */
	private void execRule(final IRule rule, final String ruleFullId, final IMessageBlock blockRuleCtxt,
			final IReportLogger theReportLogger) throws TreeProcessingException {
		if (this.ruleInhibitionProperties == null || this.ruleInhibitionProperties.get(ruleFullId) == null
				|| !RuleCriticity.INACTIVE.getLiteral().toLowerCase()
						.equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			this.checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Erases the same field index in every block of the iterable; an empty iterable does nothing.
	 */
	private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
		for (final IMessageBlock blockParent : blockIt) {
			blockParent.eraseField(fieldToClean);
		}
	}
}
