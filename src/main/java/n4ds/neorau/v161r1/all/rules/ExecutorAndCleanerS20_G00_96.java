/*
 * Runs the syntactic validation for one S20_G00_96 message block and can erase its field 1
 * afterwards. runRules asks the registry for the rules matching the block description and
 * declaration and passes each one to checkRule. checkRule logs rule exceptions and sends failed
 * results to reportResult. No semantic rules are run for this block: the declaration-type switch
 * only checks that the type is one of six known values.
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

public class ExecutorAndCleanerS20_G00_96 implements IExecutorAndCleaner, StructureConstants {

	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS20_G00_96.class);

	private final StandardAccessor modelAccessor;
	private final IRuleRegistry syntacticRuleRegistry;
	private final Properties ruleInhibitionProperties;

	/**
	 * Only stores its arguments; no rule instances are created for this block.
	 */
	public ExecutorAndCleanerS20_G00_96(
			StandardAccessor modelAccessor,
			IRuleRegistry syntacticRuleRegistry,
			Properties ruleInhibitionProperties) {

		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

	}



	/**
	 * Syntactic rules run before field 1 is erased, so they always see the complete block. A null
	 * declaration type, or validateSemantic false, skips the type check entirely.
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
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S20_G00_96", ctxt);

		if (validateSyntactic) {
			Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
			Iterator<? extends IRule> iterator = ruleSet.iterator();
			while (iterator.hasNext()) {
				IRule rule = iterator.next();
				this.checkRule(rule, block, theReportLogger);
			}
		}

		// Field 1 is erased whenever unloading is on, even if validateSemantic is false.
		if (unloadingActivated) {
			// CLean fields for those which are not necessary for semantic validation
			block.eraseField(1);
		}

		if (validateSemantic) {
			if (declType != null) {
				// Every known type leaves the block unchanged; the switch only rejects other
				// values.
				switch(declType) {
					case Message_mensuel_des_revenus_autres:
						break;
					case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO:
						break;
					case Signalement_amorçage_des_données_variables:
						break;
					case Message_mensuel_des_revenus_autres___sans_individu:
						break;
					case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu:
						break;
					case Message_technique_Association_Française_de_la_Gestion_d_Actifs:
						break;
					// An unlisted declaration type throws IllegalArgumentException after the
					// syntactic rules have already run and been reported.
					default:
						throw new IllegalArgumentException();
				}
			}
		}

	}

	/**
	 * A rule that throws is logged with its class and cause and produces no report entry, so the
	 * remaining syntactic rules still run.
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
	 * Only results whose Boolean value is false reach the report logger. Exceeding its anomaly
	 * limit is rethrown as TreeProcessingException and ends runRules.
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
	 * A rule is skipped only when its id maps to the INACTIVE criticity literal, compared ignoring
	 * case; null properties or a missing entry run it.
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
	 * Erases the given field number from each block of the iterable in turn.
	 */
	private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {

		Iterator<IMessageBlock> iterator = blockIt.iterator();

		while (iterator.hasNext()) {
			IMessageBlock blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}

	}

}
