package n4ds.neorau.v161r1.all.rules;

import com.google.common.collect.Lists;

import fr.brisalor.saturne.Block;
import fr.brisalor.saturne.Declaration;
import fr.brisalor.saturne.ModelAccessorWithNomenclaturesHandling;
import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleRegistry;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.message.MessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.TooManyAnomaliesException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Exécuteur des règles de conformité du lot {@code S10_G00_95} du bloc
 * {@code S10_G00_95}.
 * 
 */
public class ExecutorAndCleanerS10_G00_95 implements IExecutorAndCleaner, StructureConstants {

    /** Le logger. */
    private final Logger LOGGER = Logger.getLogger(ExecutorAndCleanerS10_G00_95.class);

    /** Le modelAccessor. */
    private final ModelAccessorWithNomenclaturesHandling modelAccessor;

    /** Le registre de règles Syntactic. */
    private final IRuleRegistry syntacticRuleRegistry;

    /** La propriété d'inhibition de règles. */
    private final Properties ruleInhibitionProperties;

    final RuleS10_G00_95_001_CCH_11 ruleS10_G00_95_001_CCH_11;
    final RuleS10_G00_95_002_CCH_11 ruleS10_G00_95_002_CCH_11;
    final RuleS10_G00_95_003_CCH_11 ruleS10_G00_95_003_CCH_11;
    final RuleS10_G00_95_006_CCH_11 ruleS10_G00_95_006_CCH_11;
    final RuleS10_G00_95_008_CCH_11 ruleS10_G00_95_008_CCH_11;
    final RuleS10_G00_95_010_CCH_11 ruleS10_G00_95_010_CCH_11;
    final RuleS10_G00_95_900_CCH_11 ruleS10_G00_95_900_CCH_11;
    final RuleS10_G00_95_901_CCH_11 ruleS10_G00_95_901_CCH_11;

    

    /** Le constructeur. */
    public ExecutorAndCleanerS10_G00_95(//
            final ModelAccessorWithNomenclaturesHandling modelAccessor,//
            final IRuleRegistry syntacticRuleRegistry,//
            final Properties ruleInhibitionProperties) {

        this.modelAccessor = modelAccessor;
        this.syntacticRuleRegistry = syntacticRuleRegistry;
        this.ruleInhibitionProperties = ruleInhibitionProperties;

        // Instanciation des règles
        ruleS10_G00_95_001_CCH_11 = new RuleS10_G00_95_001_CCH_11(modelAccessor);
        ruleS10_G00_95_002_CCH_11 = new RuleS10_G00_95_002_CCH_11(modelAccessor);
        ruleS10_G00_95_003_CCH_11 = new RuleS10_G00_95_003_CCH_11(modelAccessor);
        ruleS10_G00_95_006_CCH_11 = new RuleS10_G00_95_006_CCH_11(modelAccessor);
        ruleS10_G00_95_008_CCH_11 = new RuleS10_G00_95_008_CCH_11(modelAccessor);
        ruleS10_G00_95_010_CCH_11 = new RuleS10_G00_95_010_CCH_11(modelAccessor);
        ruleS10_G00_95_900_CCH_11 = new RuleS10_G00_95_900_CCH_11(modelAccessor);
        ruleS10_G00_95_901_CCH_11 = new RuleS10_G00_95_901_CCH_11(modelAccessor);
    }

    @Override
    public void runRules(//
            final MessageBlock block,//
            final Declaration declaration,//
            final RuleRegistryHelper.NormDeclarationType declType, //
            final IReportLogger theReportLogger, //
            final boolean validateSyntactic,//
            final boolean validateSemantic,//
            final boolean unloadingActivated) throws TreeProcessingException {

        // Pour stocker la liste des MessageBlocks pour les sous types de bloc
        final Map<String, Iterable<MessageBlock>> msgBlockList = new HashMap<>();
        msgBlockList.put("S10_G00_95", //
                Lists.newArrayList(block));

        // Execution des règles de la syntaxe.
        if (validateSyntactic) {
            // Récupération des règles du registry.
            final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(//
                    (Block) block.getStandardBlock(), declaration);
            final Iterator<? extends IRule> iterator = ruleSet.iterator();
            while (iterator.hasNext()) {
                // Execution de la règle.
                final IRule rule = iterator.next();
                checkRule(rule, block, theReportLogger);
            }
        }
        
        // Execution des règles de la sémantique.
        if (validateSemantic) {
            if (declType != null) {
                // Identification du type de déclaration.
                switch (declType) {
                case PASRAU:
                    // Execution des règles de déclaration PASRAU.
                    executeRulesForDeclPASRAU(theReportLogger, msgBlockList);
                    break;
                case PASRAU_NEANT:
                    // Execution des règles de déclaration PASRAU néant.
                    executeRulesForDeclPASRAU_NEANT(theReportLogger, msgBlockList);
                    break;
                default:
                    throw new IllegalArgumentException();
                }
            } else {
                // Execution de toutes les règles si type de déclaration non
                // identifié
                executeAllRules(theReportLogger, msgBlockList);
            }


            // Remove field
            if (unloadingActivated) {
                // Nettoyage des rubriques 1 à 7 pour tous les blocs du lot.
                 removeField(msgBlockList.get("S10_G00_95"), 1);
                 removeField(msgBlockList.get("S10_G00_95"), 2);
                 removeField(msgBlockList.get("S10_G00_95"), 3);
                 removeField(msgBlockList.get("S10_G00_95"), 4);
                 removeField(msgBlockList.get("S10_G00_95"), 5);
                 removeField(msgBlockList.get("S10_G00_95"), 6);
                 removeField(msgBlockList.get("S10_G00_95"), 7);
            }
        }
    }

    /**
     * Execution des règles de déclaration de type PASRAU
     * 
     * @param theReportLogger
     * @param msgBlockList
     */
    private void executeRulesForDeclPASRAU(final IReportLogger theReportLogger,
            final Map<String, Iterable<MessageBlock>> msgBlockList) throws TreeProcessingException {

        final Iterator<MessageBlock> iterator = msgBlockList.get("S10_G00_95").iterator();
        while (iterator.hasNext()) {
            MessageBlock blockRuleCtxt = iterator.next();

            // Verification des regles a executer.
            execRule(ruleS10_G00_95_001_CCH_11, "S10.G00.95.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_002_CCH_11, "S10.G00.95.002/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_003_CCH_11, "S10.G00.95.003/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_006_CCH_11, "S10.G00.95.006/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_008_CCH_11, "S10.G00.95.008/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_010_CCH_11, "S10.G00.95.010/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_900_CCH_11, "S10.G00.95.900/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_901_CCH_11, "S10.G00.95.901/CCH-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Execution des règles de déclaration de type PASRAU_NEANT
     * 
     * @param theReportLogger
     * @param msgBlockList
     */
    private void executeRulesForDeclPASRAU_NEANT(final IReportLogger theReportLogger,
            final Map<String, Iterable<MessageBlock>> msgBlockList) throws TreeProcessingException {

        final Iterator<MessageBlock> iterator = msgBlockList.get("S10_G00_95").iterator();
        while (iterator.hasNext()) {
            MessageBlock blockRuleCtxt = iterator.next();

            // Verification des regles a executer.
            execRule(ruleS10_G00_95_001_CCH_11, "S10.G00.95.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_002_CCH_11, "S10.G00.95.002/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_003_CCH_11, "S10.G00.95.003/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_006_CCH_11, "S10.G00.95.006/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_008_CCH_11, "S10.G00.95.008/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_010_CCH_11, "S10.G00.95.010/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_900_CCH_11, "S10.G00.95.900/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_901_CCH_11, "S10.G00.95.901/CCH-11", blockRuleCtxt, theReportLogger);

        }
    }

    /**
     * Execution des règles de conformité pour tous les cas.
     * 
     * @param theReportLogger
     * @param msgBlockList
     * @throws TreeProcessingException
     */
    private void executeAllRules(final IReportLogger theReportLogger,
            final Map<String, Iterable<MessageBlock>> msgBlockList) throws TreeProcessingException {

        final Iterator<MessageBlock> iterator = msgBlockList.get("S10_G00_95").iterator();
        while (iterator.hasNext()) {
            MessageBlock blockRuleCtxt = iterator.next();

            // Verification des regles a executer
            execRule(ruleS10_G00_95_001_CCH_11, "S10.G00.95.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_002_CCH_11, "S10.G00.95.002/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_003_CCH_11, "S10.G00.95.003/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_006_CCH_11, "S10.G00.95.006/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_008_CCH_11, "S10.G00.95.008/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_010_CCH_11, "S10.G00.95.010/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_900_CCH_11, "S10.G00.95.900/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS10_G00_95_901_CCH_11, "S10.G00.95.901/CCH-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Vérifier la règle de conformité donnée
     * 
     * @param rule
     *            la règle à vérifier
     */
    private void checkRule(final IRule rule, final MessageBlock messageBlock, //
            final IReportLogger reportLogger) throws TreeProcessingException {

        IRuleResult result = null;

        try {

            result = rule.run(messageBlock);

        } catch (final Exception e) {
            LOGGER.error("Problem with the executed rule " //
                    + rule.getClass().getSimpleName() + " - " //
                    + e.getClass().getName() + ", message = " + e.getMessage());

            if ((e.getCause() != null) && (e.getCause() != e)) {
                LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
            }

            LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : "
                    + e.getMessage(), e);
        }

        reportResult(result, reportLogger);
    }

    /**
     * Loguer le résultat de la règle donnée.
     * 
     * @param result
     *            le résultat de la règle
     */
    private void reportResult(IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {

        if (result != null) {
            final Boolean resultSuccess = (Boolean) result.getResult();

            // Loguer le résultat de la règle dans le rapport
            if (!resultSuccess) {
                try {
                    reportLogger.logResult(result);
                } catch (TooManyAnomaliesException e) {
                    throw new TreeProcessingException(e);
                }
            }
        }
    }

    /**
     * Exécuter la règle si elle n'est pas inhibée.
     * 
     * @param rule
     * @param ruleFullId
     * @param blockRuleCtxt
     */
    private void execRule(final IRule rule, final String ruleFullId, //
            final MessageBlock blockRuleCtxt, final IReportLogger theReportLogger) throws TreeProcessingException {

        // Si aucune propriété d'inhibition n'est passée, OU si la
        // criticité n'est pas passée à 'INACTIVE' pour le code de la règle donné
        // ALORS on tente de vérifier la règle
        if (ruleInhibitionProperties == null//
                || ruleInhibitionProperties.get(ruleFullId) == null//
                || !RuleCriticity.INACTIVE.getLiteral().toLowerCase()//
                        .equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {

            checkRule(rule, blockRuleCtxt, theReportLogger);

        }
    }
    
    /**
     * Vidage des rubriques.
     */
    private void removeField(Iterable<MessageBlock> blockIt, final int fieldToClean) {
        final Iterator<MessageBlock> iterator = blockIt.iterator();

        while (iterator.hasNext()) {
            final MessageBlock blockParent = iterator.next();
            blockParent.cleanField(fieldToClean);
        }
    }
}
