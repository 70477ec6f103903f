/*
 * Validates one S21_G00_54 message block in up to two passes. The syntactic pass runs the rules
 * the registry returns for the block's description and declaration. The semantic pass runs rule
 * S21.G00.54.004/CCH-11, selected by declaration type. Every rule goes through execRule, which
 * applies the inhibition check, then checkRule, which traps exceptions, then reportResult, which
 * logs failed results. When unloading is on, field 1 is erased between the two passes and field 2
 * after the semantic pass. This means each pass sees only the fields still present at that point.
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

/**
 * ExecutorAndCleanerS21_G00_54 is responsible for executing rules &
 * cleaning unnecessary fields after rules execution
 */


public class ExecutorAndCleanerS21_G00_54 implements IExecutorAndCleaner, StructureConstants {

	/**
	 * Used only to record exceptions thrown by a rule, which checkRule catches and does not
	 * rethrow.
	 */
	private final Logger LOGGER=LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_54.class);

	// the standard ACCESSOR used for implementation
	private final StandardAccessor modelAccessor ;

	// ref to the registry to query it
	private final IRuleRegistry syntacticRuleRegistry;

	/**
	 * Maps a full rule id, such as "S21.G00.54.004/CCH-11", to a criticity literal. It is read
	 * only by execRule. A null map inhibits no rule.
	 */
	private final Properties ruleInhibitionProperties;

	// contains an instance for each rule : should be invoked from other rule rather than instantiate each time
	final RuleS21_G00_54_004_CCH_11 ruleS21_G00_54_004_CCH_11;

	/**
	 * The semantic rule is built once here with the same accessor. The same instance is then
	 * reused for every block and every call.
	 */
	public ExecutorAndCleanerS21_G00_54(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry, Properties ruleInhibitionProperties){
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
		// instantiate each rule
		ruleS21_G00_54_004_CCH_11 = new RuleS21_G00_54_004_CCH_11(modelAccessor);
	}

	/**
	 * Steps run in a fixed order: syntactic rules, erase field 1, semantic rules, erase field 2. A
	 * null declType runs every semantic rule. An enum value not listed in the switch throws
	 * IllegalArgumentException before any semantic rule runs.
	 */
	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType,
			IReportLogger theReportLogger, boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {

		// Keyed by block name. The semantic methods look up their contexts here, and removeField
		// cleans them afterwards.
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();

		// specific code for root class
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		// This key must match the lookups in the semantic methods. With any other key, get returns
		// null and their for-each loops throw NullPointerException.
		msgBlockList.put("S21_G00_54", ctxt);
		
		if (validateSyntactic) {
			// first check syntactic rules
			Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(
					(BlockDescription)block.getStandardBlockDescription(), declaration);
			// Every rule in the set is checked even after an earlier one fails. Only a
			// TooManyAnomaliesException, rethrown by reportResult, ends the loop early.
			for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
				IRule rule = iterator.next();
				checkRule(rule, block, theReportLogger); // this logs all log to report logger
			}
		}

		if (unloadingActivated) {
			// Erased after the syntactic rules have read the block. The semantic rules below
			// therefore run without field 1.
			block.eraseField(1);
		}

		if (validateSemantic) {
			if (declType != null) {
				switch (declType) {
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
					default:
						// Reached only by a declaration type that has no case above.
						throw new IllegalArgumentException();
				}
			}
			else {
				executeAllRules(theReportLogger, msgBlockList);
			}

			if (unloadingActivated) {
				// Field 2 is removed only when the semantic pass ran. With unloading on but
				// validateSemantic false, only field 1 is erased.
				removeField(msgBlockList.get("S21_G00_54"),2); // 2 when specific code for root class
			}
		}
	}

	/**
	 * Runs CCH-11 once for each block stored under "S21_G00_54". The methods for the other
	 * declaration types with this rule do the same.
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		Iterable<IMessageBlock> blockIt = null;
		blockIt = msgBlockList.get("S21_G00_54");
		for (IMessageBlock blockRuleCtxt : blockIt){

				execRule(ruleS21_G00_54_004_CCH_11, "S21.G00.54.004/CCH-11", blockRuleCtxt, theReportLogger);

		}
	}

	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		Iterable<IMessageBlock> blockIt = null;
		blockIt = msgBlockList.get("S21_G00_54");
		for (IMessageBlock blockRuleCtxt : blockIt){

				execRule(ruleS21_G00_54_004_CCH_11, "S21.G00.54.004/CCH-11", blockRuleCtxt, theReportLogger);

		}
	}

	private void executeRulesForDeclSignalement_amorçage_des_données_variables(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		Iterable<IMessageBlock> blockIt = null;
		blockIt = msgBlockList.get("S21_G00_54");
		for (IMessageBlock blockRuleCtxt : blockIt){

				execRule(ruleS21_G00_54_004_CCH_11, "S21.G00.54.004/CCH-11", blockRuleCtxt, theReportLogger);

		}
	}

	private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		Iterable<IMessageBlock> blockIt = null;
		blockIt = msgBlockList.get("S21_G00_54");
		for (IMessageBlock blockRuleCtxt : blockIt){

				execRule(ruleS21_G00_54_004_CCH_11, "S21.G00.54.004/CCH-11", blockRuleCtxt, theReportLogger);

		}
	}

	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		Iterable<IMessageBlock> blockIt = null;
		blockIt = msgBlockList.get("S21_G00_54");
		for (IMessageBlock blockRuleCtxt : blockIt){

				execRule(ruleS21_G00_54_004_CCH_11, "S21.G00.54.004/CCH-11", blockRuleCtxt, theReportLogger);

		}
	}

	// no rule applies to this declaration type
	private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	}

	/**
	 * Used when no declaration type is given. It runs every semantic rule of this block on each
	 * stored context.
	 */
	private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		Iterable<IMessageBlock> blockIt = null;
		blockIt = msgBlockList.get("S21_G00_54");
		for (IMessageBlock blockRuleCtxt : blockIt){

				execRule(ruleS21_G00_54_004_CCH_11, "S21.G00.54.004/CCH-11", blockRuleCtxt, theReportLogger);

		}
	}


	/**
	 * Any exception from rule.run is logged and swallowed. The result then stays null, so
	 * reportResult logs nothing for that rule and the caller moves on to the next rule.
	 */
	private void checkRule(IRule rule, IMessageBlock messageBlock,
			IReportLogger reportLogger) throws TreeProcessingException {

		IRuleResult result = null;
		try {        
			result=rule.run(messageBlock);
		}catch(Exception e) {
			LOGGER.error(new StringBuilder ("Problem with the executed rule ")
					.append(rule.getClass().getSimpleName())
					.append(" - ").append(e.getClass().getName())
					.append(", message = ").append(e.getMessage()).toString());
			// Logs the cause only when one exists and is a different object than the exception
			// itself, so the same exception is not logged twice.
			if (e.getCause()!=null && e.getCause()!= e){
					LOGGER.error(new StringBuilder (e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
			}
			LOGGER.warn(new StringBuilder ("EXC-3 : The rule ''")
					.append(rule.getCode()).append("'' cause an unexpected exception : ")
					.append(e.getMessage()).toString(),e);
		}

		// report a rule error to the logger
		reportResult(result,reportLogger);
	}

	/**
	 * report an error or no op
	 * @param result
	 * @param reportLogger
	 * @throws TreeProcessingException
	 */
	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null){
			// A result value of true means the rule passed. Only false reaches the report logger.
			Boolean resultSuccess=(Boolean)result.getResult();
			if (!resultSuccess){
				try {                
					reportLogger.logResult(result);
				}catch(TooManyAnomaliesException e){
					// Wrapping the exception lets it escape runRules. This stops validation of the
					// block once the anomaly limit is hit.
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	/**
	 * Execute uniq rule
	 * @param rule
	 * @param ruleFullId
	 * @param blockRuleCtxt
	 * @param theReportLogger
	 * @throws TreeProcessingException
	 */
	private void execRule(IRule rule, String ruleFullId,
			IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
		// check for inhibition
		if (ruleInhibitionProperties == null || (ruleInhibitionProperties.get(ruleFullId) == null) || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())){
			
			// The rule is skipped only when its full id maps to a value equal to
			// RuleCriticity.INACTIVE's literal, compared after lower-casing both. For example,
			// "S21.G00.54.004/CCH-11" mapped to that literal in upper case is skipped. A missing
			// id or any other value lets the rule run.
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
		
		// else no op
	}

	/**
	 * Remove field of given rank of object retrieved to sub objects
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean){
		// Erases the same field rank in every block of the iterable, which here is just the root
		// block.
		for (IMessageBlock blockParent : blockIt){
			blockParent.eraseField(fieldToClean);
		}
	}


}
