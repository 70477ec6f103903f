/*
 * Validates one S21_G00_23 message block. runRules can run syntactic rules from the registry, then
 * the two semantic rules picked by declaration type, and it erases fields when unloading is on.
 * The block is put into a one-element list keyed "S21_G00_23", and each per-type executor walks
 * that list. Each semantic rule goes through execRule, which skips inhibited rules, then
 * checkRule, which absorbs rule exceptions, then reportResult, which logs failures. Fields 1 and 2
 * are erased between the syntactic and semantic phases, and field 5 is erased only after the
 * semantic rules when semantic validation is on.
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

public class ExecutorAndCleanerS21_G00_23 implements IExecutorAndCleaner, StructureConstants {

    /**
     * Used only by checkRule to log rules that throw instead of returning a result.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_23.class);

    private final StandardAccessor modelAccessor;
  private final IRuleRegistry syntacticRuleRegistry;
    /**
     * Maps full rule ids such as "S21.G00.23.006/CCH-11" to a criticity literal, read by execRule.
     * It may be null, and then every semantic rule runs.
     */
    private final Properties ruleInhibitionProperties;

  /**
   * Built once in the constructor with the shared model accessor and reused for every block this
   * instance validates.
   */
  final RuleS21_G00_23_006_CCH_11 ruleS21_G00_23_006_CCH_11;
  final RuleS21_G00_23_006_CRE_11 ruleS21_G00_23_006_CRE_11;

    public ExecutorAndCleanerS21_G00_23(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry,
            Properties ruleInhibitionProperties) {
    this.modelAccessor = modelAccessor;
    this.syntacticRuleRegistry = syntacticRuleRegistry;
        this.ruleInhibitionProperties = ruleInhibitionProperties;

    ruleS21_G00_23_006_CCH_11 = new RuleS21_G00_23_006_CCH_11(modelAccessor);
    ruleS21_G00_23_006_CRE_11 = new RuleS21_G00_23_006_CRE_11(modelAccessor);
  }

  @Override
    public void runRules(IMessageBlock block, DeclarationDescription declaration,
            RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger,
            boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated)
            throws TreeProcessingException {
    // The key must match the "S21_G00_23" lookups in every executor method and in the final field
    // removal.
    Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
    // A single-element list, so the per-context loops below run exactly once for this block.
    Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
    msgBlockList.put("S21_G00_23", ctxt);

    // Execute XSD + Syntactic rules
        if (validateSyntactic) {
            // The cast requires the block's standard description to be a BlockDescription, or a
            // ClassCastException leaves runRules.
            Set<? extends IRule> ruleSet =
                    syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
            for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
                IRule rule = iterator.next();
                // Syntactic rules call checkRule directly, so the inhibition properties never
                // disable them.
                checkRule(rule, block, theReportLogger);
            }
        }

        // Unload unused block fields
        if (unloadingActivated)
        {
            // This runs after the syntactic rules, so they still see fields 1 and 2, but every
            // semantic rule below runs on the block without them.
            block.eraseField(1);
            block.eraseField(2);
        }

        // Execute rules
        if (validateSemantic)
        {
            // A null declaration type means every semantic rule for this group runs, through
            // executeAllRules.
            if (declType != null)
            {
                switch (declType)
                {
                    case Message_mensuel_des_revenus_autres :
                        executeRulesForDeclMessage_mensuel_des_revenus_autres(theReportLogger, msgBlockList);
                        break;
                    case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO :
                        executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(
                                theReportLogger, msgBlockList);
                        break;
                    case Signalement_amorçage_des_données_variables :
                        executeRulesForDeclSignalement_amorçage_des_données_variables(theReportLogger, msgBlockList);
                        break;
                    case Message_mensuel_des_revenus_autres___sans_individu :
                        executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(theReportLogger, msgBlockList);
                        break;
                    case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu :
                        executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(
                                theReportLogger, msgBlockList);
                        break;
                    case Message_technique_Association_Française_de_la_Gestion_d_Actifs :
                        executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(theReportLogger,
                                msgBlockList);
                        break;
                    // Any enum constant without a case throws a message-less
                    // IllegalArgumentException, so a new declaration type needs its own case here.
                    default :
                        throw new IllegalArgumentException();
                }
            }
            else
            {
                executeAllRules(theReportLogger, msgBlockList);
            }

            // Unload the remaining field once all rules have run
            if (unloadingActivated)
                removeField(msgBlockList.get("S21_G00_23"), 5);
            }

        }

    /**
     * For each block in the context list, runs CCH-11 and then CRE-11. Each goes through execRule,
     * so either can be inhibited separately.
     */
    private void executeRulesForDeclMessage_mensuel_des_revenus_autres(IReportLogger theReportLogger,
            Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        // For each context
        for (Iterator<IMessageBlock> iterator =
                msgBlockList.get("S21_G00_23").iterator(); iterator.hasNext();) {
      IMessageBlock blockRuleCtxt = iterator.next();
        execRule(ruleS21_G00_23_006_CCH_11, "S21.G00.23.006/CCH-11", blockRuleCtxt, theReportLogger);
        execRule(ruleS21_G00_23_006_CRE_11, "S21.G00.23.006/CRE-11", blockRuleCtxt, theReportLogger);
      }
    }

    /**
     * This declaration type runs no semantic rule for this group, so the block gets only the
     * syntactic checks and unloading.
     */
    private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(
            IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {

    }

    /**
     * Same two rules in the same order as the monthly message executor.
     */
    private void executeRulesForDeclSignalement_amorçage_des_données_variables(IReportLogger theReportLogger,
            Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        // For each context
        for (Iterator<IMessageBlock> iterator =
                msgBlockList.get("S21_G00_23").iterator(); iterator.hasNext();) {
      IMessageBlock blockRuleCtxt = iterator.next();
        execRule(ruleS21_G00_23_006_CCH_11, "S21.G00.23.006/CCH-11", blockRuleCtxt, theReportLogger);
        execRule(ruleS21_G00_23_006_CRE_11, "S21.G00.23.006/CRE-11", blockRuleCtxt, theReportLogger);
      }
    }

    /**
     * Same two rules in the same order as the monthly message executor.
     */
    private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(IReportLogger theReportLogger,
            Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        // For each context
        for (Iterator<IMessageBlock> iterator =
                msgBlockList.get("S21_G00_23").iterator(); iterator.hasNext();) {
      IMessageBlock blockRuleCtxt = iterator.next();
        execRule(ruleS21_G00_23_006_CCH_11, "S21.G00.23.006/CCH-11", blockRuleCtxt, theReportLogger);
        execRule(ruleS21_G00_23_006_CRE_11, "S21.G00.23.006/CRE-11", blockRuleCtxt, theReportLogger);
      }
    }

    /**
     * Same two rules in the same order as the monthly message executor.
     */
    private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(
            IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
        // For each context
        for (Iterator<IMessageBlock> iterator =
                msgBlockList.get("S21_G00_23").iterator(); iterator.hasNext();) {
      IMessageBlock blockRuleCtxt = iterator.next();
        execRule(ruleS21_G00_23_006_CCH_11, "S21.G00.23.006/CCH-11", blockRuleCtxt, theReportLogger);
        execRule(ruleS21_G00_23_006_CRE_11, "S21.G00.23.006/CRE-11", blockRuleCtxt, theReportLogger);
      }
    }

    /**
     * No semantic rule runs here either.
     */
    private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(
            IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {

    }

    /**
     * Used when no declaration type is given. It runs the same two rules, still subject to
     * inhibition.
     */
    private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
        // For each context
        for (Iterator<IMessageBlock> iterator =
                msgBlockList.get("S21_G00_23").iterator(); iterator.hasNext();) {
      IMessageBlock blockRuleCtxt = iterator.next();
        execRule(ruleS21_G00_23_006_CCH_11, "S21.G00.23.006/CCH-11", blockRuleCtxt, theReportLogger);
        execRule(ruleS21_G00_23_006_CRE_11, "S21.G00.23.006/CRE-11", blockRuleCtxt, theReportLogger);
      }
    }

    /**
     * An exception thrown by the rule is logged and swallowed, so result stays null and nothing is
     * reported for that rule while later rules still run. Only reportResult can end processing,
     * through TreeProcessingException.
     */
    private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger)
            throws TreeProcessingException {
        IRuleResult result = null;

        try
        {
            result = rule.run(messageBlock);
        }
        catch (Exception e)
        {
            LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - "
                    + e.getClass().getName() + ", message = " + e.getMessage());
            // The cause is logged separately only when it exists and differs from the exception
            // itself.
            if (e.getCause() != null && e.getCause() != e)
                LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
            // The warning carries the rule code and passes the exception, so the stack trace is
            // logged too.
            LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(),
                    e);
        }

        reportResult(result, reportLogger);
    }

    /**
     * A null result, as left by a rule that threw, is ignored.
     */
    private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
        if (result != null)
        {
            // The result payload must be a Boolean. True means the rule passed and nothing is
            // logged, and false sends the whole result to the report logger.
            Boolean resultSuccess = (Boolean) result.getResult();
            if (!resultSuccess.booleanValue())
            {
                try
                {
                    reportLogger.logResult(result);
                }
                catch (TooManyAnomaliesException e)
                {
                    // Too many anomalies becomes a TreeProcessingException. It stops the remaining
                    // rules for this block and propagates out of runRules to the caller.
                    throw new TreeProcessingException(e);
                }
            }
        }
    }

    private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger)
            throws TreeProcessingException
    {
        // The rule runs unless the id has an entry equal to RuleCriticity.INACTIVE's literal when
        // both are lowercased. For example, the literal written in any letter case skips the rule.
        // Any other value, a missing entry, or null properties lets it run.
        if (ruleInhibitionProperties == null
                || ruleInhibitionProperties.get(ruleFullId) == null
                || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))
        {
            checkRule(rule, blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Erases the given field index on every block in the iterable. Here that is only the one block
     * wrapped by runRules.
     */
    private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
        for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
      IMessageBlock blockParent = iterator.next();
      blockParent.eraseField(fieldToClean);
    }
  }

}
