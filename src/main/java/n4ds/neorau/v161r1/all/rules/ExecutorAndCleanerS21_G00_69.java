/*
 * Validates one S21_G00_69 message block, first against syntactic rules looked up in a registry,
 * then against nine semantic rule objects chosen by declaration type. Before each semantic rule
 * runs, its id is looked up in the inhibition properties. A failed result goes to the report
 * logger. An exception thrown by a rule is logged and skipped, but a TooManyAnomaliesException
 * from the logger stops processing as a TreeProcessingException. When unloading is activated,
 * field 12 is erased after the syntactic step and field 3 after the semantic step. The block is
 * wrapped in a one-element list under the key "S21_G00_69" so every semantic method iterates the
 * same map entry.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorAndCleanerS21_G00_69 implements IExecutorAndCleaner,StructureConstants {
	/**
	 * Used only by checkRule, to record exceptions thrown by a rule while it runs.
	 */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_69.class); 
	private final StandardAccessor modelAccessor;
	private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * Keys are full rule ids such as "S21.G00.69.001/CCH-11". A null object, a missing key or any
	 * value other than the INACTIVE literal lets the rule run.
	 */
	private final Properties ruleInhibitionProperties;

	/**
	 * The nine rule instances are built once in the constructor and reused on every runRules call,
	 * so any state a rule keeps carries over between blocks.
	 */
	final RuleS21_G00_69_001_CCH_11 ruleS21_G00_69_001_CCH_11;
	final RuleS21_G00_69_001_CCH_12 ruleS21_G00_69_001_CCH_12;
	final RuleS21_G00_69_001_CCH_13 ruleS21_G00_69_001_CCH_13;
	final RuleS21_G00_69_001_CCH_15 ruleS21_G00_69_001_CCH_15;
	final RuleS21_G00_69_002_CCH_12 ruleS21_G00_69_002_CCH_12;
	final RuleS21_G00_69_002_CCH_15 ruleS21_G00_69_002_CCH_15;
	final RuleS21_G00_69_006_CSL_11 ruleS21_G00_69_006_CSL_11;
	final RuleS21_G00_69_012_CRE_11 ruleS21_G00_69_012_CRE_11;
	final RuleS21_G00_69_013_CRE_11 ruleS21_G00_69_013_CRE_11;



	/**
	 * Each semantic rule is given the same modelAccessor, and the registry and properties are kept
	 * for later lookups. Nothing is validated here, so a null registry only fails once syntactic
	 * validation is requested.
	 */
	public ExecutorAndCleanerS21_G00_69(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry, Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		this.ruleS21_G00_69_001_CCH_11 = new RuleS21_G00_69_001_CCH_11(modelAccessor);
		this.ruleS21_G00_69_001_CCH_12 = new RuleS21_G00_69_001_CCH_12(modelAccessor);
		this.ruleS21_G00_69_001_CCH_13 = new RuleS21_G00_69_001_CCH_13(modelAccessor);
		this.ruleS21_G00_69_001_CCH_15 = new RuleS21_G00_69_001_CCH_15(modelAccessor);
		this.ruleS21_G00_69_002_CCH_12 = new RuleS21_G00_69_002_CCH_12(modelAccessor);
		this.ruleS21_G00_69_002_CCH_15 = new RuleS21_G00_69_002_CCH_15(modelAccessor);
		this.ruleS21_G00_69_006_CSL_11 = new RuleS21_G00_69_006_CSL_11(modelAccessor);
		this.ruleS21_G00_69_012_CRE_11 = new RuleS21_G00_69_012_CRE_11(modelAccessor);
		this.ruleS21_G00_69_013_CRE_11 = new RuleS21_G00_69_013_CRE_11(modelAccessor);
	}

	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic, boolean validateSemantic, final boolean unloadingActivated) throws TreeProcessingException {
		// The semantic methods read only the "S21_G00_69" entry, so this key must match the one
		// they look up or they will get null.
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		// A one-element list around the single block, which lets the rule loops and removeField
		// iterate it like any group of blocks.
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList()) ;
		msgBlockList.put("S21_G00_69", ctxt);
		
		if (validateSyntactic) {
			// Syntactic rules are checked through checkRule directly and not execRule, so the
			// inhibition properties never skip them.
			final java.util.Set<? extends fr.brisalor.saturne.validator.engine.IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
			Iterator<? extends IRule> iterator = ruleSet.iterator();
			while (iterator.hasNext()) {
				IRule rule = iterator.next();
				checkRule(rule, block, theReportLogger);
			}
		}
		
		// Erasure happens before the semantic step, so semantic rules see the block without field
		// 12. It also happens when validateSyntactic is false.
		if(unloadingActivated) {block.eraseField(12);}

		if (validateSemantic) {

			// A null declType means the declaration kind is unknown, and then the full rule list
			// runs through executeAllRules.
			if (declType != null) {
				switch (declType) {
				case Message_mensuel_des_revenus_autres: executeRulesForDeclMessage_mensuel_des_revenus_autres(theReportLogger,msgBlockList); break;
				case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO: executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(theReportLogger,msgBlockList); break;
				case Signalement_amorçage_des_données_variables: executeRulesForDeclSignalement_amorçage_des_données_variables(theReportLogger,msgBlockList); break;
				case Message_mensuel_des_revenus_autres___sans_individu: executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(theReportLogger,msgBlockList); break;
				case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu: executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(theReportLogger,msgBlockList); break;
				case Message_technique_Association_Française_de_la_Gestion_d_Actifs: executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(theReportLogger,msgBlockList); break;
				// Any enum constant not listed above ends in an IllegalArgumentException, which
				// escapes runRules after the syntactic step and field 12 erasure have already run.
				default:throw new IllegalArgumentException();
				}
			}else{
				executeAllRules(theReportLogger,msgBlockList);
			}

			// Field 3 is erased only when semantic validation ran, and only after every selected
			// rule has read the block.
			if(unloadingActivated) {removeField(msgBlockList.get("S21_G00_69"),3);}
		}
	}

	/**
	 * Runs all nine rules in a fixed order on each block. A rule whose id is marked inactive is
	 * skipped, and the remaining rules still run unless the report logger throws.
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres(IReportLogger theReportLogger,Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException{
		Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_69").iterator();
		while (iterator.hasNext()) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_69_001_CCH_11, "S21.G00.69.001/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_001_CCH_12, "S21.G00.69.001/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_001_CCH_13, "S21.G00.69.001/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_001_CCH_15, "S21.G00.69.001/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_002_CCH_12, "S21.G00.69.002/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_002_CCH_15, "S21.G00.69.002/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_006_CSL_11, "S21.G00.69.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_012_CRE_11, "S21.G00.69.012/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_013_CRE_11, "S21.G00.69.013/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * No semantic rules apply to this declaration type, so only the cleanup in runRules affects
	 * the block.
	 */
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(IReportLogger theReportLogger,Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException{
	}

	/**
	 * No semantic rules apply to this declaration type.
	 */
	private void executeRulesForDeclSignalement_amorçage_des_données_variables(IReportLogger theReportLogger,Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException{
	}

	/**
	 * Runs the same nine rules in the same order as the monthly message with individuals.
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(IReportLogger theReportLogger,Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException{
		Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_69").iterator();
		while (iterator.hasNext()) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_69_001_CCH_11, "S21.G00.69.001/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_001_CCH_12, "S21.G00.69.001/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_001_CCH_13, "S21.G00.69.001/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_001_CCH_15, "S21.G00.69.001/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_002_CCH_12, "S21.G00.69.002/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_002_CCH_15, "S21.G00.69.002/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_006_CSL_11, "S21.G00.69.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_012_CRE_11, "S21.G00.69.012/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_013_CRE_11, "S21.G00.69.013/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Runs the same nine rules as the other non-empty declaration methods.
	 */
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(IReportLogger theReportLogger,Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException{
		Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_69").iterator();
		while (iterator.hasNext()) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_69_001_CCH_11, "S21.G00.69.001/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_001_CCH_12, "S21.G00.69.001/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_001_CCH_13, "S21.G00.69.001/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_001_CCH_15, "S21.G00.69.001/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_002_CCH_12, "S21.G00.69.002/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_002_CCH_15, "S21.G00.69.002/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_006_CSL_11, "S21.G00.69.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_012_CRE_11, "S21.G00.69.012/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_013_CRE_11, "S21.G00.69.013/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * No semantic rules apply to this declaration type.
	 */
	private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(IReportLogger theReportLogger,Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException{
	}

	/**
	 * Used when declType is null. It runs the full rule list, which here is the same as the
	 * non-empty per-declaration lists.
	 */
	private void executeAllRules(IReportLogger theReportLogger,Map<String, Iterable<IMessageBlock>> msgBlockList)  throws TreeProcessingException{
		Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_69").iterator();
		while (iterator.hasNext()) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_69_001_CCH_11, "S21.G00.69.001/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_001_CCH_12, "S21.G00.69.001/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_001_CCH_13, "S21.G00.69.001/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_001_CCH_15, "S21.G00.69.001/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_002_CCH_12, "S21.G00.69.002/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_002_CCH_15, "S21.G00.69.002/CCH-15", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_006_CSL_11, "S21.G00.69.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_012_CRE_11, "S21.G00.69.012/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_69_013_CRE_11, "S21.G00.69.013/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * result stays null when the rule throws, and reportResult ignores null, so a failing rule
	 * adds no report entry and the caller moves on to the next rule.
	 */
	private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
		IRuleResult result = null;
		try {
			// executer la règle
			result = rule.run(messageBlock);
		} catch (final Exception e) {
			LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
			// The cause is logged only when it exists and is a different object, so the same
			// exception is not written twice.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
			}
			// NOTE : pour cette erreur technique, on ne s'arrête pas pour continuer
			// l'exécution des autres règles
			// Notre message erreur technique = EXC-3
			LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
		}
		// This sits outside the try, so a TooManyAnomaliesException raised while reporting is not
		// caught here and propagates to the caller.
		reportResult(result, reportLogger);
	}

	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null) {
			// Add a report if needed
			final Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (final TooManyAnomaliesException tmae) {
					// Wrapping the exception stops the remaining rules and leaves runRules, so the
					// field 3 erasure does not happen for this block.
					throw new TreeProcessingException(tmae);
				}
			}
		}
	}

	/**
	 * Example: if the properties map "S21.G00.69.006/CSL-11" to the INACTIVE literal in any letter
	 * case, that rule is skipped. Any other value for the key still runs the rule.
	 */
	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
		// si pas de propriété d'inhibition, on y va
		if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null) {
			checkRule(rule, blockRuleCtxt, theReportLogger);
		} else if (!RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			// pour les règles ayant une propriété d'inhibition
			// vérifier si explicitement inactive
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Erases the given field on every block in the iterable. runRules calls it with field 3 after
	 * semantic checks.
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
		Iterator<IMessageBlock> iterator = blockIt.iterator();
		while (iterator.hasNext()) {
			IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}

}
