/*
 * Validates one message block against rules and can then erase some of its fields. runRules wraps
 * the block in a one-element list keyed "S21_G00_97". It then runs the registry's syntactic rules
 * through checkRule, and a set of semantic rules chosen by declaration type through execRule,
 * which filters by the inhibition properties before calling checkRule. checkRule turns a rule's
 * exception into log lines, and reportResult sends failed results to the report logger. The five
 * semantic rule objects are built once in the constructor and reused for every block and every
 * call.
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

public class ExecutorAndCleanerS21_G00_97 implements IExecutorAndCleaner, StructureConstants {
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_97.class);
	private final StandardAccessor modelAccessor;
	private final IRuleRegistry syntacticRuleRegistry;
	/**
	 * May be null, in which case no semantic rule is inhibited.
	 */
	private final Properties ruleInhibitionProperties;

	/**
	 * Each rule is built on the same model accessor and keeps no per-call state here, so one
	 * instance serves every block passed to runRules.
	 */
	final RuleS21_G00_97_002_CRE_11 ruleS21_G00_97_002_CRE_11;
	final RuleS21_G00_97_005_CCH_11 ruleS21_G00_97_005_CCH_11;
	final RuleS21_G00_97_005_CCH_13 ruleS21_G00_97_005_CCH_13;
	final RuleS21_G00_97_006_CCH_11 ruleS21_G00_97_006_CCH_11;
	final RuleS21_G00_97_007_CCH_11 ruleS21_G00_97_007_CCH_11;

	public ExecutorAndCleanerS21_G00_97(final StandardAccessor modelAccessor,final IRuleRegistry syntacticRuleRegistry,
			final Properties ruleInhibitionProperties) {
		super();
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
		this.ruleS21_G00_97_002_CRE_11 = new RuleS21_G00_97_002_CRE_11( modelAccessor);
		this.ruleS21_G00_97_005_CCH_11 = new RuleS21_G00_97_005_CCH_11( modelAccessor);
		this.ruleS21_G00_97_005_CCH_13 = new RuleS21_G00_97_005_CCH_13( modelAccessor);
		this.ruleS21_G00_97_006_CCH_11 = new RuleS21_G00_97_006_CCH_11( modelAccessor);
		this.ruleS21_G00_97_007_CCH_11 = new RuleS21_G00_97_007_CCH_11( modelAccessor);
	}

	@Override
	public void runRules(final IMessageBlock block, final DeclarationDescription declaration, 
			final RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger, 
			final boolean validateSyntactic, final boolean validateSemantic, 
			final boolean unloadingActivated)throws TreeProcessingException {
		// Only one key is ever stored, but the executors and removeField look blocks up through
		// this map, so they all read the same list.
		final Map<String, Iterable<IMessageBlock>>  msgBlockList = new HashMap<>();
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S21_G00_97", ctxt);
		if (validateSyntactic) {
			// The cast requires the block's standard description to be a BlockDescription, or a
			// ClassCastException is thrown before any rule runs.
			final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(
					(BlockDescription) block.getStandardBlockDescription(), declaration);
			final Iterator<? extends IRule> iterator = ruleSet.iterator();
			while (iterator.hasNext()) {
				final IRule rule = iterator.next();
				// Syntactic rules go straight to checkRule, so the inhibition properties used by
				// execRule never switch them off.
				checkRule(rule, block, theReportLogger);
			}
		}
		if (validateSemantic) {
			// A null declaration type runs all five semantic rules instead of throwing.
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
				// Any enum constant not listed above aborts validation with an
				// IllegalArgumentException after syntactic rules have already run and reported.
				default:
					throw new IllegalArgumentException();
				}
			} else {
				executeAllRules(theReportLogger, msgBlockList);
			}
			// Erasing happens only inside the semantic branch and after the rules have read the
			// block. With validateSemantic false, nothing is erased even when unloading is
			// activated.
			if (unloadingActivated) {
				removeField(msgBlockList.get("S21_G00_97"), 1);
				removeField(msgBlockList.get("S21_G00_97"), 3);
				removeField(msgBlockList.get("S21_G00_97"), 5);
				removeField(msgBlockList.get("S21_G00_97"), 6);
			}
		}
	}
	/**
	 * Runs the five rules in a fixed order on each block. A TreeProcessingException from any of
	 * them stops the remaining rules.
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres(
			final IReportLogger theReportLogger, 
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_97")) {
			execRule(this.ruleS21_G00_97_002_CRE_11,"S21.G00.97.002/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_97_005_CCH_11,"S21.G00.97.005/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_97_005_CCH_13,"S21.G00.97.005/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_97_006_CCH_11,"S21.G00.97.006/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_97_007_CCH_11,"S21.G00.97.007/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}
	/**
	 * No semantic rule applies to this declaration type, so the block is only unloaded if
	 * requested.
	 */
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(
			final IReportLogger theReportLogger, 
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Rien à faire
	}
	private void executeRulesForDeclSignalement_amorçage_des_données_variables(
			final IReportLogger theReportLogger, 
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Rien à faire
	}
	/**
	 * Runs the same five rules, in the same order, as the monthly message type.
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(
			final IReportLogger theReportLogger, 
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_97")) {
			execRule(this.ruleS21_G00_97_002_CRE_11,"S21.G00.97.002/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_97_005_CCH_11,"S21.G00.97.005/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_97_005_CCH_13,"S21.G00.97.005/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_97_006_CCH_11,"S21.G00.97.006/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_97_007_CCH_11,"S21.G00.97.007/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}
	/**
	 * Same five rules and order as the other rule-bearing declaration types.
	 */
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(
			final IReportLogger theReportLogger, 
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_97")) {
			execRule(this.ruleS21_G00_97_002_CRE_11,"S21.G00.97.002/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_97_005_CCH_11,"S21.G00.97.005/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_97_005_CCH_13,"S21.G00.97.005/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_97_006_CCH_11,"S21.G00.97.006/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_97_007_CCH_11,"S21.G00.97.007/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}
	private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(
			final IReportLogger theReportLogger, 
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		//Rien à faire
	}
	/**
	 * Fallback for a null declaration type, running every semantic rule this class holds.
	 */
	private void executeAllRules(
			final IReportLogger theReportLogger, 
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_97")) {
			execRule(this.ruleS21_G00_97_002_CRE_11,"S21.G00.97.002/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_97_005_CCH_11,"S21.G00.97.005/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_97_005_CCH_13,"S21.G00.97.005/CCH-13", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_97_006_CCH_11,"S21.G00.97.006/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_97_007_CCH_11,"S21.G00.97.007/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}


	/**
	 * A rule that throws does not stop validation. The exception is logged, the result stays null,
	 * and reportResult then reports nothing for that rule.
	 */
	private void checkRule(final IRule rule, final IMessageBlock messageBlock, 
			final IReportLogger reportLogger)throws TreeProcessingException {
		IRuleResult result = null;
		try {
			result = rule.run(messageBlock);
		} catch (final Exception e) {
			LOGGER.error(new StringBuilder("Problem with the executed rule ")
					.append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName())
					.append(", message = ").append(e.getMessage()).toString());
			// The cause is logged separately only when it exists and is a different object, which
			// avoids logging the same exception twice.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(new StringBuilder(e.getCause().getClass().getName())
						.append(", message = ")
						.append(e.getCause().getMessage()).toString());
			}
			// Logged at warn level with the stack trace, in addition to the error lines above.
			LOGGER.warn(new StringBuilder("EXC-3 : The rule ''")
					.append(rule.getCode()).append("'' cause an unexpected exception : ").append(e.getMessage())
					.toString(), e);
		}
		reportResult(result, reportLogger);
	}
	/**
	 * Only results whose value is false are logged. A true result or a null result (a rule that
	 * threw) produces no report entry.
	 */
	private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null) {
			// Rules are expected to return a Boolean as their result value.
			final Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (final TooManyAnomaliesException e) {
					// Wrapping the logger's anomaly limit into a TreeProcessingException lets it
					// propagate out of runRules and stop all further rules for this block.
					throw new TreeProcessingException(e);
				}
			}
		}
	}
	/**
	 * A rule runs unless its full id maps to the INACTIVE criticity literal, compared
	 * case-insensitively. For example, "S21.G00.97.005/CCH-13" set to that literal in upper case
	 * is lower-cased on both sides, matches, and is skipped. A missing key, a null property set or
	 * any other value lets the rule run.
	 */
	private void execRule(final IRule rule,final String ruleFullId,final IMessageBlock blockRuleCtxt,
			final IReportLogger theReportLogger) throws TreeProcessingException {
		// Skip rules marked inactive in the inhibition properties
		if((this.ruleInhibitionProperties == null)||(this.ruleInhibitionProperties.get(ruleFullId)==null)||
				(!RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(
						this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))) {
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}
	/**
	 * Erases the given field index from every block in the iterable. For runRules this is the
	 * single wrapped block.
	 */
	private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
		for (final IMessageBlock blockParent : blockIt) {
			blockParent.eraseField(fieldToClean);
		}
	}
}
