/*
 * Validates one S21.G00.56 message block and can then erase some of its fields. runRules first
 * runs any syntactic rules the registry returns for the block. It then runs six semantic rules,
 * chosen by declaration type, unless the caller turned semantic checks off. Each rule goes through
 * execRule, which skips rules marked inactive in the inhibition properties, and then through
 * checkRule and reportResult, which log failures to the report logger. Fields 6, 7, 8 and 10 are
 * erased only after the semantic rules have run, so those rules still see the values.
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

public class ExecutorAndCleanerS21_G00_56 implements IExecutorAndCleaner, StructureConstants {

    /**
     * Per-instance logger; it only records rules that throw, while failed rules go to the report
     * logger.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_56.class);
    private final StandardAccessor modelAccessor;
    private final IRuleRegistry syntacticRuleRegistry;
    /**
     * Maps a rule id such as "S21.G00.56.002/CCH-19" to a criticity literal; may be null, which
     * leaves every semantic rule active.
     */
    private final Properties ruleInhibitionProperties;
    /**
     * The semantic rule instances are built once in the constructor and reused for every block
     * this executor validates.
     */
    final RuleS21_G00_56_002_CCH_19 ruleS21_G00_56_002_CCH_19;
    final RuleS21_G00_56_002_CCH_20 ruleS21_G00_56_002_CCH_20;
    final RuleS21_G00_56_002_CCH_27 ruleS21_G00_56_002_CCH_27;
    final RuleS21_G00_56_008_CCH_11 ruleS21_G00_56_008_CCH_11;
    final RuleS21_G00_56_010_CCH_11 ruleS21_G00_56_010_CCH_11;
    final RuleS21_G00_56_011_CRE_11 ruleS21_G00_56_011_CRE_11;

    /**
     * All six rules share the same model accessor that the executor receives.
     */
    public ExecutorAndCleanerS21_G00_56(final StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry, final Properties ruleInhibitionProperties) {
        this.modelAccessor = modelAccessor;
        this.syntacticRuleRegistry = syntacticRuleRegistry;
        this.ruleInhibitionProperties = ruleInhibitionProperties;
        ruleS21_G00_56_002_CCH_19 = new RuleS21_G00_56_002_CCH_19(modelAccessor);
        ruleS21_G00_56_002_CCH_20 = new RuleS21_G00_56_002_CCH_20(modelAccessor);
        ruleS21_G00_56_002_CCH_27 = new RuleS21_G00_56_002_CCH_27(modelAccessor);
        ruleS21_G00_56_008_CCH_11 = new RuleS21_G00_56_008_CCH_11(modelAccessor);
        ruleS21_G00_56_010_CCH_11 = new RuleS21_G00_56_010_CCH_11(modelAccessor);
        ruleS21_G00_56_011_CRE_11 = new RuleS21_G00_56_011_CRE_11(modelAccessor);
    }

    /**
     * Order matters: syntactic checks, then semantic checks, then field erasure. A
     * TreeProcessingException from too many anomalies stops the rest of the sequence, including
     * the erasure.
     */
    @Override
    public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final RuleRegistryHelper.NormDeclarationType declType,
            final IReportLogger theReportLogger, final boolean validateSyntactic, final boolean validateSemantic, final boolean unloadingActivated) throws TreeProcessingException {

        // ---------------------------------------------
        // extract blocks
        // ---------------------------------------------
        final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();

        // Wraps the single block in a one-element list so the per-declaration methods can loop
        // over a key in msgBlockList; each loop body therefore runs exactly once.
        final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());

        // Every executeRules* method and the erase step look up this key; if it is renamed here,
        // the same change is needed in all of them.
        msgBlockList.put("S21_G00_56", ctxt);

        // ---------------------------------------------
        // S21.G00.56
        // ---------------------------------------------

        if (validateSyntactic) {
            // Syntactic validation
            final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
            // Registry rules go straight to checkRule, not execRule, so the inhibition properties
            // never disable a syntactic rule.
            for (final Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext(); ) {
                final IRule rule = iterator.next();
                checkRule(rule, block, theReportLogger);
            }
        }

        // Field erasure is nested in this branch, so with validateSemantic false nothing is
        // erased, even when unloadingActivated is true.
        if (validateSemantic) {
            // Semantic validation

            if (declType != null) {
                // All five declaration types currently run the same six rules, and so does the
                // null case below; the switch only lets each type's list change on its own.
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
                    default:
                        // Any other declaration type aborts semantic validation with an exception
                        // before any field is erased.
                        throw new IllegalArgumentException();
                }

            } else {
                // execute all rules
                executeAllRules(theReportLogger, msgBlockList);
            }

            // ---------------------------------------------
            // erase fields
            // ---------------------------------------------
            if (unloadingActivated) {
                // S21_G00_56
                removeField(msgBlockList.get("S21_G00_56"), 6);
                // Erasure follows the semantic rules because they read these fields; erasing
                // earlier would make those rules see empty fields.
                removeField(msgBlockList.get("S21_G00_56"), 7);
                removeField(msgBlockList.get("S21_G00_56"), 8);
                removeField(msgBlockList.get("S21_G00_56"), 10);
            }
        }

    }

    /**
     * Runs the six rules in a fixed order on each block under "S21_G00_56"; changing this list
     * does not affect the other declaration types.
     */
    private void executeRulesForDeclMessage_mensuel_des_revenus_autres(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_56")) {

            execRule(ruleS21_G00_56_002_CCH_19, "S21.G00.56.002/CCH-19", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_20, "S21.G00.56.002/CCH-20", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_27, "S21.G00.56.002/CCH-27", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_008_CCH_11, "S21.G00.56.008/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_010_CCH_11, "S21.G00.56.010/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_011_CRE_11, "S21.G00.56.011/CRE-11", blockRuleCtxt, theReportLogger);

        }

    }

    /**
     * Runs the same six rules in the same order as the other declaration-specific methods, each
     * through execRule so inhibition applies.
     */
    private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_56")) {

            execRule(ruleS21_G00_56_002_CCH_19, "S21.G00.56.002/CCH-19", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_20, "S21.G00.56.002/CCH-20", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_27, "S21.G00.56.002/CCH-27", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_008_CCH_11, "S21.G00.56.008/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_010_CCH_11, "S21.G00.56.010/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_011_CRE_11, "S21.G00.56.011/CRE-11", blockRuleCtxt, theReportLogger);

        }

    }

    /**
     * Runs the same six-rule sequence for this declaration type.
     */
    private void executeRulesForDeclSignalement_amorçage_des_données_variables(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_56")) {

            execRule(ruleS21_G00_56_002_CCH_19, "S21.G00.56.002/CCH-19", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_20, "S21.G00.56.002/CCH-20", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_27, "S21.G00.56.002/CCH-27", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_008_CCH_11, "S21.G00.56.008/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_010_CCH_11, "S21.G00.56.010/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_011_CRE_11, "S21.G00.56.011/CRE-11", blockRuleCtxt, theReportLogger);

        }

    }

    /**
     * Runs the same six-rule sequence for this declaration type, even though it has no individual.
     */
    private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_56")) {

            execRule(ruleS21_G00_56_002_CCH_19, "S21.G00.56.002/CCH-19", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_20, "S21.G00.56.002/CCH-20", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_27, "S21.G00.56.002/CCH-27", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_008_CCH_11, "S21.G00.56.008/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_010_CCH_11, "S21.G00.56.010/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_011_CRE_11, "S21.G00.56.011/CRE-11", blockRuleCtxt, theReportLogger);

        }

    }

    /**
     * Runs the same six-rule sequence for this declaration type, even though it has no individual.
     */
    private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_56")) {

            execRule(ruleS21_G00_56_002_CCH_19, "S21.G00.56.002/CCH-19", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_20, "S21.G00.56.002/CCH-20", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_27, "S21.G00.56.002/CCH-27", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_008_CCH_11, "S21.G00.56.008/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_010_CCH_11, "S21.G00.56.010/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_011_CRE_11, "S21.G00.56.011/CRE-11", blockRuleCtxt, theReportLogger);

        }

    }

    /**
     * Used when no declaration type is given; it runs every semantic rule this executor holds, in
     * the same order.
     */
    private void executeAllRules(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S21_G00_56")) {

            execRule(ruleS21_G00_56_002_CCH_19, "S21.G00.56.002/CCH-19", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_20, "S21.G00.56.002/CCH-20", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_002_CCH_27, "S21.G00.56.002/CCH-27", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_008_CCH_11, "S21.G00.56.008/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_010_CCH_11, "S21.G00.56.010/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_56_011_CRE_11, "S21.G00.56.011/CRE-11", blockRuleCtxt, theReportLogger);

        }

    }

    // =============================================================================================
    // tools
    // =============================================================================================
    private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException {
        // Stays null if the rule throws, so reportResult records nothing for that rule and
        // validation goes on with the next one.
        IRuleResult result = null;
        try {
            result = rule.run(messageBlock);
        } catch (final Exception e) {
            LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - " + e.getClass().getName() + ", message = " + e.getMessage());
            // The second check prevents logging the same exception twice when it lists itself as
            // its cause.
            if (e.getCause() != null && e.getCause() != e) {
                LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
            }
            // Logs the full stack trace as a warning with the rule code; the exception is not
            // passed on to the caller.
            LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
        }

        // Called even after an exception, and then does nothing because result is null.
        reportResult(result, reportLogger);
    }

    private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
        if (result != null) {
            // The result payload is expected to be a Boolean, where true means the block passed.
            final Boolean resultSuccess = (Boolean) result.getResult();

            // Only failed rules reach the report; a passing rule leaves no trace.
            if (!resultSuccess) {
                try {
                    reportLogger.logResult(result);
                } catch (final TooManyAnomaliesException e) {
                    // Wrapping the anomaly-limit exception in the checked TreeProcessingException
                    // ends the whole runRules call, so later rules and field erasure do not run.
                    throw new TreeProcessingException(e);
                }
            }
        }
    }

    private void execRule(final IRule rule, final String ruleFullId, final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger) throws TreeProcessingException {
        // A rule runs unless its id maps to the INACTIVE literal, compared case-insensitively. For
        // example, a null properties object, a missing id, or any other value runs the rule, while
        // the INACTIVE literal written in any letter case skips it.
        if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
            this.checkRule(rule, blockRuleCtxt, theReportLogger);
        }
    }

    private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
        // Erases the given field number in every block of the iterable; with the one-element list
        // built in runRules, that is just the block being validated.
        for (final Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext(); ) {
            final IMessageBlock blockParent = iterator.next();
            blockParent.eraseField(fieldToClean);

        }
    }
}
