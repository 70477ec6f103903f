/*
 * Validates one S20_G00_07 message block and strips fields from it once they are no longer needed.
 * runRules is the single entry point. It runs the syntactic rules the registry returns for the
 * block, optionally erases fields 1 and 3, then runs the two semantic rule instances built in the
 * constructor, and optionally erases field 2 afterwards. Every rule goes through checkRule, which
 * swallows rule exceptions and passes failed results to reportResult; only an anomaly-limit
 * overflow from the report logger escapes, as a TreeProcessingException. Semantic rules also pass
 * through execRule, which skips any rule switched off in the inhibition properties.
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorAndCleanerS20_G00_07 implements IExecutorAndCleaner, StructureConstants {

	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS20_G00_07.class);

	private final StandardAccessor modelAccessor;
	private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * Maps full rule ids such as "S20.G00.07.001/CSL-11" to a criticity; when it is null, no
	 * semantic rule is inhibited.
	 */
	private final Properties ruleInhibitionProperties;
	/** Instance of the class {@link RuleS20_G00_07_001_CSL_11} */
	final RuleS20_G00_07_001_CSL_11 ruleS20_G00_07_001_CSL_11;
	/** Instance of the class {@link RuleS20_G00_07_003_CSL_11} */
	final RuleS20_G00_07_003_CSL_11 ruleS20_G00_07_003_CSL_11;

	/**
	 * Both semantic rules are created once here and reused for every block this instance
	 * processes, so they share the same model accessor.
	 */
	public ExecutorAndCleanerS20_G00_07(
			StandardAccessor modelAccessor,
			IRuleRegistry syntacticRuleRegistry,
			Properties ruleInhibitionProperties) {

		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		ruleS20_G00_07_001_CSL_11 = new RuleS20_G00_07_001_CSL_11(modelAccessor);
		ruleS20_G00_07_003_CSL_11 = new RuleS20_G00_07_003_CSL_11(modelAccessor);
	}



	/**
	 * Order matters here. Syntactic rules see the block before any field is erased, and fields 1
	 * and 3 are erased before the semantic rules run, while field 2 is kept until they finish.
	 * With unloading on but semantic validation off, field 2 is never erased.
	 */
	@Override
	public void runRules(
			IMessageBlock block,
			DeclarationDescription declaration,
			RuleRegistryHelper.NormDeclarationType declType,
			IReportLogger theReportLogger,
			boolean validateSyntactic,
			boolean validateSemantic,
			boolean unloadingActivated)
					throws TreeProcessingException {

		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		// The block is wrapped in a one-element list so the per-declaration methods can iterate
		// over a context looked up by key. Their key must match this one, otherwise get returns
		// null and the call to iterator() fails.
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S20_G00_07", ctxt);

		// Syntactic rules are not filtered by the inhibition properties: every rule the registry
		// returns for this block description and declaration is run.
		if (validateSyntactic) {
			Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
			Iterator<? extends IRule> iterator = ruleSet.iterator();
			while (iterator.hasNext()) {
				IRule rule = iterator.next();
				this.checkRule(rule, block, theReportLogger);
			}
		}

		if (unloadingActivated) {
			// CLean fields for those which are not necessary for semantic validation
			block.eraseField(1);
			block.eraseField(3);
		}

		if (validateSemantic) {
			// A known declaration type selects its own rule set and a null type falls through to
			// executeAllRules; all six branches and the null case run the same two rules.
			if (declType != null) {
				switch(declType) {
					case Message_mensuel_des_revenus_autres:
						executeRulesForDeclMessage_mensuel_des_revenus_autres(theReportLogger, msgBlockList);
						break;
					case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO:
						executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(theReportLogger, msgBlockList);
						break;
					case Signalement_amorçage_des_données_variables:
						executeRulesForDeclSignalement_amorçage_des_données_variables(theReportLogger, msgBlockList);
						break;
					case Message_mensuel_des_revenus_autres___sans_individu:
						executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(theReportLogger, msgBlockList);
						break;
					case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu:
						executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(theReportLogger, msgBlockList);
						break;
					case Message_technique_Association_Française_de_la_Gestion_d_Actifs:
						executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(theReportLogger, msgBlockList);
						break;
					// Any declaration type not listed above aborts validation of the block with
					// IllegalArgumentException.
					default:
						throw new IllegalArgumentException();
				}
			} else {
				executeAllRules(theReportLogger, msgBlockList);
			}

			// The erase goes through the context list, which holds only the same block passed in.
			if (unloadingActivated) {
				// Clean fields that are not necessary for next surveys
				this.removeField(msgBlockList.get("S20_G00_07"), 2);
			}
		}

	}

	/**
	 * Runs rules 001 and 003 on each block of the S20_G00_07 context, which here is the single
	 * block passed to runRules; on each block rule 001 runs before rule 003.
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres(
			IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList)
					throws TreeProcessingException {

		Iterator<IMessageBlock> iterator;
		IMessageBlock blockRuleCtxt;

		// --- Rules for structure block '_07'.
		iterator = msgBlockList.get("S20_G00_07").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();

			execRule(ruleS20_G00_07_001_CSL_11, "S20.G00.07.001/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_07_003_CSL_11, "S20.G00.07.003/CSL-11", blockRuleCtxt, theReportLogger);
		}

	}

	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(
			IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList)
					throws TreeProcessingException {

		Iterator<IMessageBlock> iterator;
		IMessageBlock blockRuleCtxt;

		// --- Rules for structure block '_07'.
		iterator = msgBlockList.get("S20_G00_07").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();

			execRule(ruleS20_G00_07_001_CSL_11, "S20.G00.07.001/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_07_003_CSL_11, "S20.G00.07.003/CSL-11", blockRuleCtxt, theReportLogger);
		}

	}

	private void executeRulesForDeclSignalement_amorçage_des_données_variables(
			IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList)
					throws TreeProcessingException {

		Iterator<IMessageBlock> iterator;
		IMessageBlock blockRuleCtxt;

		// --- Rules for structure block '_07'.
		iterator = msgBlockList.get("S20_G00_07").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();

			execRule(ruleS20_G00_07_001_CSL_11, "S20.G00.07.001/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_07_003_CSL_11, "S20.G00.07.003/CSL-11", blockRuleCtxt, theReportLogger);
		}

	}

	private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(
			IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList)
					throws TreeProcessingException {

		Iterator<IMessageBlock> iterator;
		IMessageBlock blockRuleCtxt;

		// --- Rules for structure block '_07'.
		iterator = msgBlockList.get("S20_G00_07").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();

			execRule(ruleS20_G00_07_001_CSL_11, "S20.G00.07.001/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_07_003_CSL_11, "S20.G00.07.003/CSL-11", blockRuleCtxt, theReportLogger);
		}

	}

	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(
			IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList)
					throws TreeProcessingException {

		Iterator<IMessageBlock> iterator;
		IMessageBlock blockRuleCtxt;

		// --- Rules for structure block '_07'.
		iterator = msgBlockList.get("S20_G00_07").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();

			execRule(ruleS20_G00_07_001_CSL_11, "S20.G00.07.001/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_07_003_CSL_11, "S20.G00.07.003/CSL-11", blockRuleCtxt, theReportLogger);
		}

	}

	private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(
			IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList)
					throws TreeProcessingException {

		Iterator<IMessageBlock> iterator;
		IMessageBlock blockRuleCtxt;

		// --- Rules for structure block '_07'.
		iterator = msgBlockList.get("S20_G00_07").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();

			execRule(ruleS20_G00_07_001_CSL_11, "S20.G00.07.001/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_07_003_CSL_11, "S20.G00.07.003/CSL-11", blockRuleCtxt, theReportLogger);
		}

	}

	/**
	 * Used when no declaration type is given; runs the same two rules as the typed variants.
	 */
	private void executeAllRules(
			IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList)
					throws TreeProcessingException {

		Iterator<IMessageBlock> iterator;
		IMessageBlock blockRuleCtxt;

		// --- Rules for structure block '_07'.
		iterator = msgBlockList.get("S20_G00_07").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();

			execRule(ruleS20_G00_07_001_CSL_11, "S20.G00.07.001/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS20_G00_07_003_CSL_11, "S20.G00.07.003/CSL-11", blockRuleCtxt, theReportLogger);
		}

	}

	/**
	 * Runs one rule and reports its result. Any exception from the rule is logged with its class,
	 * message and direct cause, and result is left null. Nothing is then reported, and the caller
	 * moves on to the next rule.
	 */
	private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger)
			throws TreeProcessingException {
		IRuleResult result = null;

		try {
			result = rule.run(messageBlock);
		}
		catch(Exception e) {
			LOGGER.error(new StringBuilder(
					"Problem with the executed rule ").append(rule.getClass().getSimpleName())
					.append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage())
					.toString());

			// The identity check avoids logging the same exception a second time when it is its
			// own cause.
			if((e.getCause() != null) && (e.getCause() != e)) {
				LOGGER.error(new StringBuilder(e.getCause().getClass().getName())
						.append(", message = ")
						.append(e.getCause().getMessage())
						.toString());
			}

			LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode())
					.append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
		}

		reportResult(result, reportLogger);
	}

	/**
	 * Only failed results are written; a null result (the rule threw) or a result whose value is
	 * true is ignored. The value is cast to Boolean, so rules run here must return a Boolean
	 * result.
	 */
	private void reportResult(IRuleResult result, IReportLogger reportLogger)
			throws TreeProcessingException {
		if(result != null) {
			final Boolean resultSuccess = (Boolean) result.getResult();

			if(! resultSuccess.booleanValue()) {
				try {
					reportLogger.logResult(result);
				}
				catch (TooManyAnomaliesException e) {
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	/**
	 * Skips a rule only when the inhibition properties exist, hold an entry for ruleFullId, and
	 * that entry equals the INACTIVE criticity literal ignoring case. For example, with
	 * "S20.G00.07.003/CSL-11" set to the INACTIVE literal in upper case, rule 003 is skipped while
	 * rule 001 still runs. Any other value, or no entry, runs the rule.
	 */
	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt,
			IReportLogger theReportLogger)
					throws TreeProcessingException {
		if ((ruleInhibitionProperties == null) || (ruleInhibitionProperties.get(ruleFullId) == null)
				|| (! RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))) {
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}

	}

	/**
	 * Erases the same field number from every block in the iterable; an empty iterable erases
	 * nothing.
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {

		Iterator<IMessageBlock> iterator = blockIt.iterator();

		while (iterator.hasNext()) {
			IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}

	}

}
