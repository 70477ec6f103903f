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
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorAndCleanerS90_G00_90 implements IExecutorAndCleaner,StructureConstants {

	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS90_G00_90.class);

	/** accessor used by rules to get block fields or block structure */
	private final StandardAccessor modelAccessor;
	/** registry for syntactic rules */
	private final IRuleRegistry syntacticRuleRegistry;
	/** properties used for non-execution of some rules */
	private final Properties ruleInhibitionProperties;

	/** instances of rules */
	final RuleS90_G00_90_001_CST_11 ruleS90_G00_90_001_CST_11;
	final RuleS90_G00_90_002_CST_11 ruleS90_G00_90_002_CST_11;

/** constructor
* 
* @param modelAccessor
*            StandardAccessor
* @param syntacticRuleRegistry
*            IRuleRegistry pour les règles techniques
* @param ruleInhibitionProperties
*            Properties qui décrivent les règles à exécuter (enable/disable)
 */

	public ExecutorAndCleanerS90_G00_90(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry,
			Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		// instanciate only the rules concerned by this part of the tree
		ruleS90_G00_90_001_CST_11 = new RuleS90_G00_90_001_CST_11(modelAccessor);
		ruleS90_G00_90_002_CST_11 = new RuleS90_G00_90_002_CST_11(modelAccessor);
	}

 /** runRules : permet d executer les regles sur une déclaration complete
 * 
 * @param block
 *            IMessageBlock
 * @param declaration
 *            DeclarationDescription
 * @param declType
 *            NormDeclarationType
 * @param reportLogger
 *            IReportLogger
 * @param validateSyntactic
 *            send to true to validate the structure (ie. codes Err)
 * @param validateSemantic
 *            send to true to validate the semantics ie. controls on the field
 *            values (ie. codes Anom)
 * @param unloadingActivated
 *            to activate or not the unloading
 * @throws TreeProcessingException
 */

	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, IReportLogger reportLogger, boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());

		msgBlockList.put("S90_G00_90", ctxt);
		// STRUCTURE VALIDATION (rules of architecture and registry)
		if (validateSyntactic) {
			Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
			for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
				IRule rule = iterator.next();
				checkRule(rule, block, reportLogger);
			}
		}

		// SEMANTICAL VALIDATION
		if (validateSemantic) {
			// rules selected by declaration type
			if (null != declType) {
				switch (declType) {

					case Message_mensuel_des_revenus_autres:
						executeRulesForDeclMessage_mensuel_des_revenus_autres(reportLogger, msgBlockList);
						break;

					case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO:
						executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(reportLogger, msgBlockList);
						break;

					case Signalement_amorçage_des_données_variables:
						executeRulesForDeclSignalement_amorçage_des_données_variables(reportLogger, msgBlockList);
						break;

					case Message_mensuel_des_revenus_autres___sans_individu:
						executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(reportLogger, msgBlockList);
						break;

					case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu:
						executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(reportLogger, msgBlockList);
						break;

					case Message_technique_Association_Française_de_la_Gestion_d_Actifs:
						executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(reportLogger, msgBlockList);
						break;
					default:
						throw new IllegalArgumentException();
				}
			} else {
				executeAllRules(reportLogger, msgBlockList);
			}

			// desactivate cleaning if unloadingActivated is set to false
			if (unloadingActivated) {
				// clean block when activated
				removeField(msgBlockList.get("S90_G00_90"), 1);
			}
		}
	}

 /** executeRulesForDeclMessage_mensuel_des_revenus_autres : permet d executer les regles sue une déclaration de ce type
 * 
 * @param reportLogger
 *            IReportLogger
 * @param msgBlockList
 *            , liste des blocks
 * @throws TreeProcessingException
 */
		
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres(IReportLogger reportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S90_G00_90").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			
			execRule(ruleS90_G00_90_001_CST_11,"S90.G00.90.001/CST-11",blockRuleCtxt, reportLogger);
			
			execRule(ruleS90_G00_90_002_CST_11,"S90.G00.90.002/CST-11",blockRuleCtxt, reportLogger);
			
		}
		
	}

 /** executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO : permet d executer les regles sue une déclaration de ce type
 * 
 * @param reportLogger
 *            IReportLogger
 * @param msgBlockList
 *            , liste des blocks
 * @throws TreeProcessingException
 */
		
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(IReportLogger reportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S90_G00_90").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			
			execRule(ruleS90_G00_90_001_CST_11,"S90.G00.90.001/CST-11",blockRuleCtxt, reportLogger);
			
			execRule(ruleS90_G00_90_002_CST_11,"S90.G00.90.002/CST-11",blockRuleCtxt, reportLogger);
			
		}
		
	}

 /** executeRulesForDeclSignalement_amorçage_des_données_variables : permet d executer les regles sue une déclaration de ce type
 * 
 * @param reportLogger
 *            IReportLogger
 * @param msgBlockList
 *            , liste des blocks
 * @throws TreeProcessingException
 */
		
	private void executeRulesForDeclSignalement_amorçage_des_données_variables(IReportLogger reportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S90_G00_90").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			
			execRule(ruleS90_G00_90_001_CST_11,"S90.G00.90.001/CST-11",blockRuleCtxt, reportLogger);
			
			execRule(ruleS90_G00_90_002_CST_11,"S90.G00.90.002/CST-11",blockRuleCtxt, reportLogger);
			
		}
		
	}

 /** executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu : permet d executer les regles sue une déclaration de ce type
 * 
 * @param reportLogger
 *            IReportLogger
 * @param msgBlockList
 *            , liste des blocks
 * @throws TreeProcessingException
 */
		
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(IReportLogger reportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S90_G00_90").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			
			execRule(ruleS90_G00_90_001_CST_11,"S90.G00.90.001/CST-11",blockRuleCtxt, reportLogger);
			
			execRule(ruleS90_G00_90_002_CST_11,"S90.G00.90.002/CST-11",blockRuleCtxt, reportLogger);
			
		}
		
	}

 /** executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu : permet d executer les regles sue une déclaration de ce type
 * 
 * @param reportLogger
 *            IReportLogger
 * @param msgBlockList
 *            , liste des blocks
 * @throws TreeProcessingException
 */
		
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(IReportLogger reportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S90_G00_90").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			
			execRule(ruleS90_G00_90_001_CST_11,"S90.G00.90.001/CST-11",blockRuleCtxt, reportLogger);
			
			execRule(ruleS90_G00_90_002_CST_11,"S90.G00.90.002/CST-11",blockRuleCtxt, reportLogger);
			
		}
		
	}

 /** executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs : permet d executer les regles sue une déclaration de ce type
 * 
 * @param reportLogger
 *            IReportLogger
 * @param msgBlockList
 *            , liste des blocks
 * @throws TreeProcessingException
 */
		
	private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(IReportLogger reportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S90_G00_90").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			
			execRule(ruleS90_G00_90_001_CST_11,"S90.G00.90.001/CST-11",blockRuleCtxt, reportLogger);
			
			execRule(ruleS90_G00_90_002_CST_11,"S90.G00.90.002/CST-11",blockRuleCtxt, reportLogger);
			
		}
		
	}

 /** executeAllRules : permet d executer toutes les regles
 * 
 * @param reportLogger
 *            IReportLogger
 * @param msgBlockList
 *            , liste des blocks
 * @throws TreeProcessingException
 */
		
	private void executeAllRules(IReportLogger reportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
	
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S90_G00_90").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			
			execRule(ruleS90_G00_90_001_CST_11,"S90.G00.90.001/CST-11",blockRuleCtxt, reportLogger);
			
			execRule(ruleS90_G00_90_002_CST_11,"S90.G00.90.002/CST-11",blockRuleCtxt, reportLogger);
			
		}
		
	}

	/** Check the rule and insert the detected anomalies
	 * 
	 * @param messageBlock
	 *            context of the rules (the blocks to be checked)
	 * @param reportLogger
	 *            the reportLogger to use
	 *
	 * @throws TreeProcessingException
	 */
	private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
		IRuleResult result = null;
		try {
			result = rule.run(messageBlock);
		} catch (Exception e) {
			LOGGER.error(new StringBuilder().append("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ")
					.append(e.getMessage()).toString());
			if ((e.getCause() != null) && (e.getCause() != e)) {
				LOGGER.error(new StringBuilder().append(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
			}
			LOGGER.warn(new StringBuilder().append("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
		}
		reportResult(result, reportLogger);
	}

	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null) {
			Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger reportLogger) throws TreeProcessingException {
		if ((ruleInhibitionProperties == null) || (ruleInhibitionProperties.get(ruleFullId) == null)
				|| !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			checkRule(rule, blockRuleCtxt, reportLogger);
		}
	}

	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
		for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
			IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}

}
