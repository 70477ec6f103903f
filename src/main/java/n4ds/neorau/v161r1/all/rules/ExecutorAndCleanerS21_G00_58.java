/*
 * Validates one S21_G00_58 message block and can erase a field from it. runRules first runs the
 * syntactic rules that the registry returns for the block. It then erases field 3 when unloading
 * is on. Last, it runs the semantic rules CCH-11 and CCH-13, chosen by declaration type. Every
 * rule goes through checkRule, which turns exceptions into log entries, and reportResult, which
 * sends only failing results to the report logger. Semantic rules pass through execRule first, so
 * the inhibition properties can switch one off by its full id.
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
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorAndCleanerS21_G00_58 implements IExecutorAndCleaner, StructureConstants {
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_58.class);
    private final StandardAccessor modelAccessor;
    private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * May be null; execRule then runs every semantic rule.
	 */
	private final Properties ruleInhibitionProperties;
	/**
	 * Both rule instances are built once per executor on the shared model accessor and are reused
	 * for every block this executor validates.
	 */
	final RuleS21_G00_58_002_CCH_11 ruleS21_G00_58_002_CCH_11;
	final RuleS21_G00_58_002_CCH_13 ruleS21_G00_58_002_CCH_13;
	public ExecutorAndCleanerS21_G00_58(StandardAccessor modelAccessor,
			IRuleRegistry syntacticRuleRegistry,
			Properties ruleInhibitionProperties) {
		super();
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
		ruleS21_G00_58_002_CCH_11 = new RuleS21_G00_58_002_CCH_11(modelAccessor);
		ruleS21_G00_58_002_CCH_13 = new RuleS21_G00_58_002_CCH_13(modelAccessor);
	}
	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger,
			boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated)
		throws TreeProcessingException {
		// The block is wrapped in a one-element list keyed "S21_G00_58", so the per-declaration
		// methods loop over exactly this block.
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S21_G00_58", ctxt);
		if (validateSyntactic) {
    		// Syntactic rules come from the registry and go straight to checkRule, so the
    		// inhibition properties never switch them off.
    		Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
	        Iterator<? extends IRule> iterator = ruleSet.iterator();
	        while (iterator.hasNext()) {
	            IRule rule = iterator.next();
	            checkRule(rule, block, theReportLogger);
	        }
		}
		// Field 3 is erased after the syntactic checks but before the semantic ones, so semantic
		// rules see the block without that field.
		if (unloadingActivated) {
			block.eraseField(3);
		}
		if (validateSemantic) {
			// A null declaration type runs every semantic rule, while any enum constant without a
			// case below throws IllegalArgumentException.
			if (declType!=null) {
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
					// ne devrait pas se produire, sauf en cas de nouveau type
					throw new IllegalArgumentException();
				}
			} else executeAllRules(theReportLogger, msgBlockList);
		}
	}
	@SuppressWarnings("unused")
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres(IReportLogger theReportLogger,
		    Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_58").iterator();
		while (iterator.hasNext()) {
		IMessageBlock blockRuleCtxt = iterator.next();
		// CCH-11 always runs before CCH-13 on the same block, so anomalies are logged in that
		// order.
		execRule(ruleS21_G00_58_002_CCH_11, "S21.G00.58.002/CCH-11", blockRuleCtxt, theReportLogger);
		execRule(ruleS21_G00_58_002_CCH_13, "S21.G00.58.002/CCH-13", blockRuleCtxt, theReportLogger);
		}
	}
	@SuppressWarnings("unused")
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(IReportLogger theReportLogger,
		    Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_58").iterator();
		while (iterator.hasNext()) {
		IMessageBlock blockRuleCtxt = iterator.next();
		execRule(ruleS21_G00_58_002_CCH_11, "S21.G00.58.002/CCH-11", blockRuleCtxt, theReportLogger);
		execRule(ruleS21_G00_58_002_CCH_13, "S21.G00.58.002/CCH-13", blockRuleCtxt, theReportLogger);
		}
	}
	@SuppressWarnings("unused")
	private void executeRulesForDeclSignalement_amorçage_des_données_variables(IReportLogger theReportLogger,
		    Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_58").iterator();
		while (iterator.hasNext()) {
		IMessageBlock blockRuleCtxt = iterator.next();
		execRule(ruleS21_G00_58_002_CCH_11, "S21.G00.58.002/CCH-11", blockRuleCtxt, theReportLogger);
		execRule(ruleS21_G00_58_002_CCH_13, "S21.G00.58.002/CCH-13", blockRuleCtxt, theReportLogger);
		}
	}
	@SuppressWarnings("unused")
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(
		    IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
	    throws TreeProcessingException {
		Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_58").iterator();
		while (iterator.hasNext()) {
		IMessageBlock blockRuleCtxt = iterator.next();
		execRule(ruleS21_G00_58_002_CCH_11, "S21.G00.58.002/CCH-11", blockRuleCtxt, theReportLogger);
		execRule(ruleS21_G00_58_002_CCH_13, "S21.G00.58.002/CCH-13", blockRuleCtxt, theReportLogger);
		}
	}
	@SuppressWarnings("unused")
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(
		    IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
	    throws TreeProcessingException {
		Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_58").iterator();
		while (iterator.hasNext()) {
		IMessageBlock blockRuleCtxt = iterator.next();
		execRule(ruleS21_G00_58_002_CCH_11, "S21.G00.58.002/CCH-11", blockRuleCtxt, theReportLogger);
		execRule(ruleS21_G00_58_002_CCH_13, "S21.G00.58.002/CCH-13", blockRuleCtxt, theReportLogger);
		}
	}
	/**
	 * The body is empty, so for this declaration type only the syntactic rules and the field
	 * erasure apply to this block.
	 */
	@SuppressWarnings("unused")
	private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(
		    IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
	    throws TreeProcessingException {
	}
	/**
	 * Runs the same two rules in the same order as the per-type methods; it is used when no
	 * declaration type is given.
	 */
	private void executeAllRules(IReportLogger theReportLogger,
		    Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
			Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_58").iterator();
			while (iterator.hasNext()) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_58_002_CCH_11, "S21.G00.58.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_58_002_CCH_13, "S21.G00.58.002/CCH-13", blockRuleCtxt, theReportLogger);
			}
		    }
	/**
	 * Catches any exception from the rule, logs the rule's class, the exception and its cause, and
	 * then warns with the rule code and stack trace. The result then stays null, so reportResult
	 * logs nothing and the remaining rules still run.
	 */
	private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
		IRuleResult result = null;
		try {
			result = rule.run(messageBlock);
		}
		catch (Exception e) {
			LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
			// The cause is logged only when it differs from the exception itself.
			if (e.getCause() != null && e.getCause() != e) LOGGER.error(new StringBuilder().append(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
			LOGGER.warn(
                new StringBuilder()
                .append("EXC-3 : The rule ''")
                .append(rule.getCode())
                .append("'' cause an unexpected exception : ")
                .append(e.getMessage()).toString(),
                e);
		}
		reportResult(result, reportLogger);
	}
	/**
	 * Only results whose payload is Boolean false reach the report logger, and the payload is cast
	 * to Boolean with no type check.
	 */
	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null) {
			Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				}
				catch (TooManyAnomaliesException e) {
						throw new TreeProcessingException(e);
				}
			}
		}
	}
	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
		// A rule is skipped only when the properties exist, hold its full id such as
		// "S21.G00.58.002/CCH-11", and the value equals the INACTIVE literal, ignoring case. A
		// missing file, a missing key or any other value lets the rule run.
		if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null ||
        		!RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}
	/**
	* Supprime le champ déclaré dans la liste des blocs.
	*/
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
	Iterator<IMessageBlock> iterator = blockIt.iterator();
	while(iterator.hasNext()) {
		IMessageBlock blockParent = iterator.next();
		blockParent.eraseField(fieldToClean);
	}
	}
}
