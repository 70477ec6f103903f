/*
 * Validates one S21_G00_51 message block and the child blocks found under it, and can erase some
 * of their fields once they have been checked. runRules is the entry point: it runs the registry's
 * syntactic rules on the block, erases fields 3 to 5 if unloading is on, then collects the
 * children and runs the semantic rules chosen by declaration type. The semantic rules pass through
 * execRule, which skips inhibited rules, then checkRule and reportResult, which log failed
 * results. A map keyed by block name carries the blocks between these steps, and the order of
 * checks and erasures decides what each rule can still read.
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
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorAndCleanerS21_G00_51  implements IExecutorAndCleaner, StructureConstants {
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_51.class);

	private final StandardAccessor modelAccessor;

	private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * Maps a full rule id such as "S21.G00.51.002/CCH-11" to a criticity literal; when the map is
	 * null, every semantic rule runs.
	 */
	private final Properties ruleInhibitionProperties;

	/**
	 * Created once in the constructor and reused for every block passed to runRules. The first
	 * three rules check the S21_G00_51 block; the last checks each child block.
	 */
	final RuleS21_G00_51_002_CCH_11 ruleS21_G00_51_002_CCH_11;
	final RuleS21_G00_51_002_CCH_12 ruleS21_G00_51_002_CCH_12;
	final RuleS21_G00_51_018_CRE_11 ruleS21_G00_51_018_CRE_11;
	final RuleS21_G00_57_001_CCH_11 ruleS21_G00_57_001_CCH_11;

	public ExecutorAndCleanerS21_G00_51(StandardAccessor modelAccessor,
					   IRuleRegistry syntacticRuleRegistry,
					   Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;

		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
		
		ruleS21_G00_51_002_CCH_11 = new RuleS21_G00_51_002_CCH_11(modelAccessor);
		ruleS21_G00_51_002_CCH_12 = new RuleS21_G00_51_002_CCH_12(modelAccessor);
		ruleS21_G00_51_018_CRE_11 = new RuleS21_G00_51_018_CRE_11(modelAccessor);
		ruleS21_G00_57_001_CCH_11 = new RuleS21_G00_57_001_CCH_11(modelAccessor);
		
	}

	/**
	* Runner for validations of the request message.
	*/
	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration,
				 RuleRegistryHelper.NormDeclarationType declType,
				 IReportLogger theReportLogger,
				 boolean validateSyntactic,
				 boolean validateSemantic,
				 boolean unloadingActivated)
				throws TreeProcessingException {
		// The semantic methods read the "S21_G00_51" and "S21_G00_57" keys, so both entries must
		// be in the map before dispatch.
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		// Wraps the single block in a one-element list, so parent and children are walked with the
		// same Iterable loops.
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());

		msgBlockList.put("S21_G00_51", ctxt);

		//Execute Syntactic rules
		if (validateSyntactic) {
			// The registry picks rules from the block's description and the declaration. Each rule
			// goes straight to checkRule, so the inhibition properties are never consulted for
			// syntactic rules.
			Set<? extends IRule> ruleSet =
			syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
		    for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
                	IRule rule = iterator.next();
            		checkRule(rule, block, theReportLogger);
		    }
		}

		// Runs after the syntactic checks and before the semantic ones, so semantic rules see the
		// block with fields 3, 4 and 5 already erased.
		if (unloadingActivated) {
			block.eraseField(3);
			block.eraseField(4);
			block.eraseField(5);
		}

		//Execute Semantic rules
		if (validateSemantic) {
			// Children are collected only now, after fields 3 to 5 of the parent were erased.
			msgBlockList.put("S21_G00_57", getMessageBlockS21_G00_57(ctxt));

			// A null declType runs executeAllRules, which applies all four rules. An enum value
			// with no case here throws IllegalArgumentException.
			if (null != declType) {
				switch (declType)  {
					case Message_mensuel_des_revenus_autres:
						executeRulesForDeclMessage_mensuel_des_revenus_autres(theReportLogger, msgBlockList);
						break;
					// This declaration type runs only the parent rules; the child rule is not
					// applied.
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
					// No rule runs for this declaration type, though the later erasure still
					// happens.
					case Message_technique_Association_Française_de_la_Gestion_d_Actifs:
						executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(theReportLogger, msgBlockList);
						break;
					default:
						throw new IllegalArgumentException();
				}
			} else {
				executeAllRules(theReportLogger, msgBlockList);
			}

			// Erasure waits until the semantic rules have read the fields: field 1 of the parent
			// and field 0 of every child.
			if (unloadingActivated) {
				removeField(msgBlockList.get("S21_G00_51"), 1);
				removeField(msgBlockList.get("S21_G00_57"), 0);
			}
		} else if(unloadingActivated) {
			// if there isn't semantic validation, the previous part where the fields
			// were erased did not execute
			msgBlockList.put("S21_G00_57", getMessageBlockS21_G00_57(ctxt));
			// Without semantic validation the children were not collected yet, so they are
			// gathered here. Only field 0 of each child is erased on this path; field 1 of the
			// parent is kept.
			removeField(msgBlockList.get("S21_G00_57"), 0);
		}
		
	}

	/**
	 * For each parent block, takes the collection returned by getBlock(0), flattens all of them
	 * into one list and drops null entries. A null ctxt gives an empty list. For example, a parent
	 * whose children are [A, null, B] yields [A, B].
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_57(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);

		Stream<IMessageBlock>s21_G00_57Stream = ctxtStream.map(b -> b.getBlock(0))
			.flatMap(Collection::stream)
			.filter(Objects::nonNull);

		Iterable<IMessageBlock> s21_G00_57 = s21_G00_57Stream.collect(Collectors.toList());

		return s21_G00_57;
	}

	/**
	 * Runs the three parent rules on each parent block in a fixed order, then the child rule on
	 * each child. All parent rules finish before any child rule runs.
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres(
		IReportLogger theReportLogger,
		Map<String, Iterable<IMessageBlock>> msgBlockList) 
		throws TreeProcessingException {

		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_51").iterator(); iterator.hasNext();) {
            IMessageBlock blockRuleCtxt = iterator.next();

			execRule(ruleS21_G00_51_002_CCH_11, "S21.G00.51.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_51_002_CCH_12, "S21.G00.51.002/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_51_018_CRE_11, "S21.G00.51.018/CRE-11", blockRuleCtxt, theReportLogger);
		}
		for (Iterator<IMessageBlock> s57Iterator = msgBlockList.get("S21_G00_57").iterator(); s57Iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = s57Iterator.next();
			execRule(ruleS21_G00_57_001_CCH_11, "S21.G00.57.001/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Applies only the three parent rules; the children stay unchecked for this type.
	 */
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(
		IReportLogger theReportLogger,
		Map<String, Iterable<IMessageBlock>> msgBlockList) 
		throws TreeProcessingException {
		
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_51").iterator(); iterator.hasNext();) {
            IMessageBlock blockRuleCtxt = iterator.next();

			execRule(ruleS21_G00_51_002_CCH_11, "S21.G00.51.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_51_002_CCH_12, "S21.G00.51.002/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_51_018_CRE_11, "S21.G00.51.018/CRE-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Same rule set and order as the monthly message: three parent rules, then the child rule on
	 * each child.
	 */
	private void executeRulesForDeclSignalement_amorçage_des_données_variables(
		IReportLogger theReportLogger,
		Map<String, Iterable<IMessageBlock>> msgBlockList) 
		throws TreeProcessingException {
		
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_51").iterator(); iterator.hasNext();) {
            IMessageBlock blockRuleCtxt = iterator.next();

			execRule(ruleS21_G00_51_002_CCH_11, "S21.G00.51.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_51_002_CCH_12, "S21.G00.51.002/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_51_018_CRE_11, "S21.G00.51.018/CRE-11", blockRuleCtxt, theReportLogger);
		}
		for (Iterator<IMessageBlock> s57Iterator = msgBlockList.get("S21_G00_57").iterator(); s57Iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = s57Iterator.next();
			execRule(ruleS21_G00_57_001_CCH_11, "S21.G00.57.001/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Same rule set and order as the monthly message, for its variant without an individual.
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(
		IReportLogger theReportLogger,
		Map<String, Iterable<IMessageBlock>> msgBlockList) 
		throws TreeProcessingException {
		
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_51").iterator(); iterator.hasNext();) {
            IMessageBlock blockRuleCtxt = iterator.next();

			execRule(ruleS21_G00_51_002_CCH_11, "S21.G00.51.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_51_002_CCH_12, "S21.G00.51.002/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_51_018_CRE_11, "S21.G00.51.018/CRE-11", blockRuleCtxt, theReportLogger);
		}
		for (Iterator<IMessageBlock> s57Iterator = msgBlockList.get("S21_G00_57").iterator(); s57Iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = s57Iterator.next();
			execRule(ruleS21_G00_57_001_CCH_11, "S21.G00.57.001/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Runs the same four rules as the monthly message: the parent rules first, then the child rule
	 * on each child.
	 */
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(
		IReportLogger theReportLogger,
		Map<String, Iterable<IMessageBlock>> msgBlockList) 
		throws TreeProcessingException {
		
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_51").iterator(); iterator.hasNext();) {
            IMessageBlock blockRuleCtxt = iterator.next();

			execRule(ruleS21_G00_51_002_CCH_11, "S21.G00.51.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_51_002_CCH_12, "S21.G00.51.002/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_51_018_CRE_11, "S21.G00.51.018/CRE-11", blockRuleCtxt, theReportLogger);
		}
		for (Iterator<IMessageBlock> s57Iterator = msgBlockList.get("S21_G00_57").iterator(); s57Iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = s57Iterator.next();
			execRule(ruleS21_G00_57_001_CCH_11, "S21.G00.57.001/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(
		IReportLogger theReportLogger,
		Map<String, Iterable<IMessageBlock>> msgBlockList) 
		throws TreeProcessingException {
		// no rule applies to this declaration type
	}

	/**
	 * Used when no declaration type is given. It applies every rule this class holds, parent rules
	 * first and then the child rule.
	 */
	private void executeAllRules(
		IReportLogger theReportLogger,
		Map<String, Iterable<IMessageBlock>> msgBlockList) 
		throws TreeProcessingException {

		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_51").iterator(); iterator.hasNext();) {
            IMessageBlock blockRuleCtxt = iterator.next();

			execRule(ruleS21_G00_51_002_CCH_11, "S21.G00.51.002/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_51_002_CCH_12, "S21.G00.51.002/CCH-12", blockRuleCtxt, theReportLogger);
			execRule(ruleS21_G00_51_018_CRE_11, "S21.G00.51.018/CRE-11", blockRuleCtxt, theReportLogger);
		}
		for (Iterator<IMessageBlock> s57Iterator = msgBlockList.get("S21_G00_57").iterator(); s57Iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = s57Iterator.next();
			execRule(ruleS21_G00_57_001_CCH_11, "S21.G00.57.001/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Any exception from rule.run is caught and logged, and result stays null. reportResult then
	 * logs nothing for that rule, and validation moves on to the next rule instead of stopping.
	 */
	private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
		IRuleResult result = null;
		
		try {
			result = rule.run(messageBlock);
		} catch (Exception e) {
			LOGGER.error("Problem with the executed rule {} - {}, message = {}", rule.getClass().getSimpleName(), e.getClass().getName(), e.getMessage());
			// Logs the cause only when it exists and differs from the exception itself, which
			// avoids repeating the same message.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error("{}, message = {}", e.getCause().getClass().getName(), e.getCause().getMessage());
			}

			// Passing e as the last argument makes SLF4J log the full stack trace along with the
			// rule code.
			LOGGER.warn("EXC-3 : The rule '\'{}\'' cause an unexpected exception : {}", rule.getCode(), e.getMessage(), e);
		}
		
		reportResult(result, reportLogger);
	}

	/**
	 * A null result stands for a technical error and is ignored. Only a false result is sent to
	 * the report logger.
	 */
	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
		/*
		 *  If a Technical Error occures, result is null
		 */
		if (null != result) {
			// Rule results are treated as Boolean: true means the rule passed and nothing is
			// logged.
			Boolean resultSuccess = (Boolean) result.getResult();
			if(!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					// Wrapping TooManyAnomaliesException turns the anomaly limit into a
					// TreeProcessingException. It propagates up through execRule and runRules, so
					// no further rules run for this block.
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	/**
	 * checks the ruleFullId set to INACTIVE in the ruleInhibitionFile
	 *
	 * @param rule the rule to be executed
	 * @param ruleFullId the full rule's id to find in the file
	 * @param blockRuleCtxt the block of messages to validate
	 * @param theReportLogger the report`s logger. Output log to send the errors
	 * @throws TreeProcessingException
	 */
	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
		if (ruleInhibitionProperties != null) {
			// The rule is skipped only when its id has a value equal to the INACTIVE literal,
			// ignoring case; with "inactive" or "INACTIVE" it is skipped. A missing entry or any
			// other value lets the rule run.
			if (!(ruleInhibitionProperties.get(ruleFullId) != null &&
				RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))) {

				checkRule(rule, blockRuleCtxt, theReportLogger);
			}
		} else {
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Erases the same field index on every block in the iterable. An empty iterable leaves all
	 * blocks unchanged.
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
		for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
			IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}
}
