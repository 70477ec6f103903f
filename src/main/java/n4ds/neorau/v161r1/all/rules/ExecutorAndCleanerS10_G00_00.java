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
 * Exécuteur des règles du bloc S10_G00_00 (envoi, racine du message) et nettoyage de ses rubriques.
 * <p>
 * Il exécute la règle S10.G00.00.008/CCH-11 (qualification de l'envoi néant), qui lit la rubrique
 * S10.G00.00.008 du bloc et les rubriques S20.G00.05.001 / S20.G00.05.002 de toutes ses
 * déclarations. Le bloc S10.G00.00 est la racine : il est exécuté en dernier (après tous ses
 * descendants), et ce sont les exécuteurs S20_G00_05 qui gardent pour lui les rubriques
 * S20.G00.05.001 et S20.G00.05.002. Cet exécuteur ne décharge que les rubriques de son propre bloc.
 * Le moteur lui passe une déclaration nulle (bloc S10.*) : c'est executeAllRules qui s'exécute.
 */
public class ExecutorAndCleanerS10_G00_00 implements IExecutorAndCleaner, StructureConstants {

	private final Logger 				LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS10_G00_00.class);
	private final StandardAccessor		modelAccessor;
	private final IRuleRegistry 		syntacticRuleRegistry;
	private final Properties	 		ruleInhibitionProperties;

	final RuleS10_G00_00_008_CCH_11 ruleS10_G00_00_008_CCH_11;

	/**
	 * Executor and cleaner of rules for block structure S10_G00_00 that take into
	 * accounts of declaration contexts
	 *
	 * @param modelAccessor Object model, has to be a StandardAccessor
	 * @param syntacticRuleRegistry Registry of syntactic rules
	 * @param ruleInhibitionProperties Properties qui décrivent les règles à exécuter (enable/disable)
	 */
	public ExecutorAndCleanerS10_G00_00 (
			StandardAccessor modelAccessor,
			IRuleRegistry syntacticRuleRegistry,
			Properties ruleInhibitionProperties) {
		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
		ruleS10_G00_00_008_CCH_11 = new RuleS10_G00_00_008_CCH_11(modelAccessor);

	}

	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration,
			RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger,
			boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
		Iterable<IMessageBlock> ctxt;
		ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S10_G00_00",ctxt);

		// Run the syntactic rules
		if (validateSyntactic) {
			final Set<? extends IRule> ruleSet = syntacticRuleRegistry
					.getRulesForContext((BlockDescription) block.getStandardBlockDescription(),declaration);
			for (final IRule rule : ruleSet) {
				checkRule(rule, block, theReportLogger);
			}
		}
		// Clean field to respect unloading contract
		// (rubriques S10.G00.00.002, .003, .005 et .006 : aucune règle sémantique ne les lit ;
		// la rubrique .001 (index 0) est gardée, comme la première rubrique de chaque bloc :
		// le bloc est une racine, aucun exécuteur parent ne la décharge, comme pour S90.G00.90)
		if (unloadingActivated) {
			block.eraseField(1);
			block.eraseField(2);
			block.eraseField(3);
			block.eraseField(4);
		}
		// Run semantic rules
		if (validateSemantic) {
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
				default : throw new IllegalArgumentException();
				}
			} else {
				executeAllRules(theReportLogger, msgBlockList);
			}
			// Rubrique S10.G00.00.008, lue par S10.G00.00.008/CCH-11.
			// Les rubriques S20.G00.05.001 / .002 lues par cette règle appartiennent aux blocs
			// S20.G00.05 : elles ne sont pas déchargées ici.
			if (unloadingActivated) {
				removeField(msgBlockList.get("S10_G00_00"),5);
			}
		}
	}

	private void executeRulesForDeclMessage_mensuel_des_revenus_autres(
			IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		IMessageBlock blockRuleCtxt;

		// ForEach on block S10_G00_00
		Iterator<IMessageBlock> iterator = msgBlockList.get("S10_G00_00").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();
			execRule(ruleS10_G00_00_008_CCH_11, "S10.G00.00.008/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(
			IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		IMessageBlock blockRuleCtxt;

		// ForEach on block S10_G00_00
		Iterator<IMessageBlock> iterator = msgBlockList.get("S10_G00_00").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();
			execRule(ruleS10_G00_00_008_CCH_11, "S10.G00.00.008/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeRulesForDeclSignalement_amorçage_des_données_variables(
			IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		IMessageBlock blockRuleCtxt;

		// ForEach on block S10_G00_00
		Iterator<IMessageBlock> iterator = msgBlockList.get("S10_G00_00").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();
			execRule(ruleS10_G00_00_008_CCH_11, "S10.G00.00.008/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(
			IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		IMessageBlock blockRuleCtxt;

		// ForEach on block S10_G00_00
		Iterator<IMessageBlock> iterator = msgBlockList.get("S10_G00_00").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();
			execRule(ruleS10_G00_00_008_CCH_11, "S10.G00.00.008/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(
			IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		IMessageBlock blockRuleCtxt;

		// ForEach on block S10_G00_00
		Iterator<IMessageBlock> iterator = msgBlockList.get("S10_G00_00").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();
			execRule(ruleS10_G00_00_008_CCH_11, "S10.G00.00.008/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}

	private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(
			IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		IMessageBlock blockRuleCtxt;

		// ForEach on block S10_G00_00
		Iterator<IMessageBlock> iterator = msgBlockList.get("S10_G00_00").iterator();
		while (iterator.hasNext()) {
			blockRuleCtxt = iterator.next();
			execRule(ruleS10_G00_00_008_CCH_11, "S10.G00.00.008/CCH-11", blockRuleCtxt, theReportLogger);
		}
	}


	// Without declaration, execute all rules

	private void executeAllRules(
			IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException
	{
		IMessageBlock blockRuleCtxt;

			// ForEach on block S10_G00_00
			Iterator<IMessageBlock> iterator = msgBlockList.get("S10_G00_00").iterator();
			while (iterator.hasNext()) {
				blockRuleCtxt = iterator.next();
				execRule(ruleS10_G00_00_008_CCH_11, "S10.G00.00.008/CCH-11", blockRuleCtxt, theReportLogger);
			}
	}

	private void checkRule(final IRule rule, final IMessageBlock messageBlock,
			final IReportLogger reportLogger) throws TreeProcessingException {
		IRuleResult result = null;
		try {
			result = rule.run(messageBlock);
		} catch (final Exception e) { // Uncatched exception (likely due to bug)
			// CHKSTYLE:OFF
			// Debug information
			LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
			}

			LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode())
					.append("'' cause an unexpected exception : ")
					.append(e.getMessage()).toString(), e);
			//CHKSTYLE:ON
		}
		reportResult(result, reportLogger);
	}

	private void reportResult(final IRuleResult result,
			final IReportLogger reportLogger) throws TreeProcessingException {
		if (result != null) {
			final Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
		if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	private void removeField(Iterable<IMessageBlock> blockIt,int fieldToClean) {
		IMessageBlock blockParent;
		Iterator<IMessageBlock> iterator = blockIt.iterator();
		while (iterator.hasNext()) {
			blockParent = iterator.next();
			blockParent.eraseField(fieldToClean);
		}
	}
}
