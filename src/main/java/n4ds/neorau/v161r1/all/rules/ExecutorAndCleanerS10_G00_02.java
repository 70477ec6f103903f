/*
 * Validates one S10_G00_02 message block and erases some of its fields when unloading is on.
 * runRules first runs the syntactic rules from the registry, then the two semantic rules picked by
 * declaration type, over a one-element list keyed "S10_G00_02". Each semantic rule goes through
 * execRule, which honours the inhibition properties, then checkRule, which runs the rule and
 * contains its exceptions, then reportResult, which logs failed results. Field 3 is erased before
 * the semantic rules run, while fields 1 and 2 are erased only after them.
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

public class ExecutorAndCleanerS10_G00_02 implements IExecutorAndCleaner, StructureConstants {

	private final Logger 				LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS10_G00_02.class);
	private final StandardAccessor		modelAccessor;
	private final IRuleRegistry 		syntacticRuleRegistry;
	/**
	 * Maps a full rule id such as "S10.G00.02.002/CSL-11" to a criticity; may be null, in which
	 * case every semantic rule runs.
	 */
	private final Properties	 		ruleInhibitionProperties;

	/**
	 * Both rule instances are built once in the constructor and reused for every block this
	 * executor processes.
	 */
	final RuleS10_G00_02_002_CSL_11 ruleS10_G00_02_002_CSL_11;
	final RuleS10_G00_02_004_CSL_11 ruleS10_G00_02_004_CSL_11;

	/**
	 * Executor and cleaner of rules for block structure S10_G00_02 that take into
	 * accounts of declaration contexts
	 *
	 * @param modelAccessor Object model, has to be a StandardAccessor
	 * @param syntacticRuleRegistry Registry of syntactic rules
	 */
	public ExecutorAndCleanerS10_G00_02 (
			StandardAccessor modelAccessor,
			IRuleRegistry syntacticRuleRegistry,
			Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
		// Both semantic rules share the model accessor handed to this executor.
		ruleS10_G00_02_002_CSL_11 = new RuleS10_G00_02_002_CSL_11(modelAccessor);
		ruleS10_G00_02_004_CSL_11 = new RuleS10_G00_02_004_CSL_11(modelAccessor);

	}

	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration,
			RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger,
			boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {
		// The map holds only the incoming block under its structure name, so each semantic loop
		// below runs exactly once per call.
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		Iterable<IMessageBlock> ctxt;
		ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S10_G00_02",ctxt);

		// Run the syntactic rules
		if (validateSyntactic) {
			// The registry picks rules by block description and declaration; the cast requires the
			// block's description to be a BlockDescription.
			final Set<? extends IRule> ruleSet = syntacticRuleRegistry
					.getRulesForContext((BlockDescription) block.getStandardBlockDescription(),declaration);
			for (final IRule rule : ruleSet) {
				// Syntactic rules call checkRule directly, so the inhibition properties never
				// disable them.
				checkRule(rule, block, theReportLogger);
			}
		}
		// Clean field to respect unloading contract
		if (unloadingActivated) {
			// This erasure happens after the syntactic rules and before any semantic rule, and it
			// also happens when semantic validation is off.
			block.eraseField(3);
		}
		// Run semantic rules
		if (validateSemantic) {
			// A null declaration type means no declaration context, so every semantic rule of the
			// block runs.
			if (declType != null) {
				switch (declType) {
				case Message_mensuel_des_revenus_autres :
					executeRulesForDeclMessage_mensuel_des_revenus_autres(theReportLogger, msgBlockList);
					break;
				case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO :
					executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(theReportLogger, msgBlockList);
					break;
				case Signalement_amorçage_des_données_variables :
					executeRulesForDeclSignalement_amorçage_des_données_variables(theReportLogger, msgBlockList);
					break;
				case Message_mensuel_des_revenus_autres___sans_individu :
					executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(theReportLogger, msgBlockList);
					break;
				case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu :
					executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(theReportLogger, msgBlockList);
					break;
				case Message_technique_Association_Française_de_la_Gestion_d_Actifs :
					executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(theReportLogger, msgBlockList);
					break;
				// Any declaration type not listed above throws, so a new type reaching this block
				// needs its own case and method.
				default : throw new IllegalArgumentException();
				}
			} else {
				executeAllRules(theReportLogger, msgBlockList);
			}
			// Fields 1 and 2 are erased only when semantic validation also ran; with syntactic
			// validation alone only field 3 is erased.
			if (unloadingActivated) {
				removeField(msgBlockList.get("S10_G00_02"),1);
				removeField(msgBlockList.get("S10_G00_02"),2);
			}
		}
	}

	/**
	 * All six per-declaration methods and executeAllRules run the same two rules in the same
	 * order, so changing the rules for one declaration type means editing only its own method.
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres(
			IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		IMessageBlock blockRuleCtxt;

		// ForEach on block S10_G00_02
		Iterator<IMessageBlock> iterator = msgBlockList.get("S10_G00_02").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();
			// The id string passed here is the key looked up in the inhibition properties, so it
			// must match the property names exactly.
			execRule(ruleS10_G00_02_002_CSL_11, "S10.G00.02.002/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS10_G00_02_004_CSL_11, "S10.G00.02.004/CSL-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(
			IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		IMessageBlock blockRuleCtxt;

		// ForEach on block S10_G00_02
		Iterator<IMessageBlock> iterator = msgBlockList.get("S10_G00_02").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();
			execRule(ruleS10_G00_02_002_CSL_11, "S10.G00.02.002/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS10_G00_02_004_CSL_11, "S10.G00.02.004/CSL-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeRulesForDeclSignalement_amorçage_des_données_variables(
			IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		IMessageBlock blockRuleCtxt;

		// ForEach on block S10_G00_02
		Iterator<IMessageBlock> iterator = msgBlockList.get("S10_G00_02").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();
			execRule(ruleS10_G00_02_002_CSL_11, "S10.G00.02.002/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS10_G00_02_004_CSL_11, "S10.G00.02.004/CSL-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(
			IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		IMessageBlock blockRuleCtxt;

		// ForEach on block S10_G00_02
		Iterator<IMessageBlock> iterator = msgBlockList.get("S10_G00_02").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();
			execRule(ruleS10_G00_02_002_CSL_11, "S10.G00.02.002/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS10_G00_02_004_CSL_11, "S10.G00.02.004/CSL-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(
			IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		IMessageBlock blockRuleCtxt;

		// ForEach on block S10_G00_02
		Iterator<IMessageBlock> iterator = msgBlockList.get("S10_G00_02").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();
			execRule(ruleS10_G00_02_002_CSL_11, "S10.G00.02.002/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS10_G00_02_004_CSL_11, "S10.G00.02.004/CSL-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(
			IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		IMessageBlock blockRuleCtxt;

		// ForEach on block S10_G00_02
		Iterator<IMessageBlock> iterator = msgBlockList.get("S10_G00_02").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();
			execRule(ruleS10_G00_02_002_CSL_11, "S10.G00.02.002/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS10_G00_02_004_CSL_11, "S10.G00.02.004/CSL-11", blockRuleCtxt, theReportLogger);
		}
	}


	// Without declaration, execute all rules

	private void executeAllRules(
			IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		IMessageBlock blockRuleCtxt;

			// ForEach on block S10_G00_02
			Iterator<IMessageBlock> iterator = msgBlockList.get("S10_G00_02").iterator();
			while (iterator.hasNext()) {
				blockRuleCtxt = iterator.next();
				execRule(ruleS10_G00_02_002_CSL_11, "S10.G00.02.002/CSL-11", blockRuleCtxt, theReportLogger);
				execRule(ruleS10_G00_02_004_CSL_11, "S10.G00.02.004/CSL-11", blockRuleCtxt, theReportLogger);
			}
	}

	/**
	 * A rule that throws leaves result null, so nothing is reported for it and the remaining rules
	 * still run; the failure only reaches the application log.
	 */
	private void checkRule(final IRule rule, final IMessageBlock messageBlock,
			final IReportLogger reportLogger) throws TreeProcessingException {
		IRuleResult result = null;
		try {
			result = rule.run(messageBlock);
		} catch (final Exception e) { // Uncatched exception (likely due to bug)
			// CHKSTYLE:OFF
			// Debug information
			LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
			// The cause is logged only when it exists and differs from the exception itself, which
			// avoids logging the same exception twice.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
			}

			// The warning carries the exception as its last argument, so the stack trace is logged
			// alongside the rule code.
			LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode())
					.append("'' cause an unexpected exception : ")
					.append(e.getMessage()).toString(), e);
			//CHKSTYLE:ON
		}
		// A null result from a failed rule is passed on and ignored by reportResult.
		reportResult(result, reportLogger);
	}

	private void reportResult(final IRuleResult result,
			final IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null) {
			// The rule result is read as a Boolean; only false is logged as an anomaly, while true
			// means the block passed.
			final Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					// Wrapping the anomaly-limit exception in TreeProcessingException makes it
					// propagate out of runRules and stop the rest of the processing.
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
		// The rule is skipped only when a property exists for its id and its value equals the
		// INACTIVE literal ignoring case; a missing key, a null properties object or any other
		// value lets it run.
		if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Calls eraseField with the same index on every block the iterable yields; here that is only
	 * the one block that was validated.
	 */
	private void removeField(Iterable<IMessageBlock> blockIt,int fieldToClean) {
		IMessageBlock blockParent;
		Iterator<IMessageBlock> iterator = blockIt.iterator();
		while (iterator.hasNext()) {
			blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}
}
