/*
 * Validates one S21_G00_79 message block in three guarded phases. runRules asks the syntactic
 * registry for the rules matching the block and declaration, and runs each one through checkRule.
 * checkRule turns a rule exception into log lines and passes any failing result to the report
 * logger through reportResult. Field 1 is then erased if unloading is on, and the semantic phase
 * only checks the declaration type without running rules. execRule adds a per-rule inhibition
 * check, and removeField erases one field from each block of an iterable.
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

public class ExecutorAndCleanerS21_G00_79 implements IExecutorAndCleaner, StructureConstants {

    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_79.class);

    private final StandardAccessor modelAccessor;

    /**
     * Queried on every runRules call, so the rule set can differ with the block description and
     * the declaration.
     */
    private final IRuleRegistry syntacticRuleRegistry;

    /**
     * Maps a full rule id to a criticity text; when this is null, execRule runs any rule it is
     * given.
     */
    private final Properties ruleInhibitionProperties;

    public ExecutorAndCleanerS21_G00_79(final StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry, final Properties ruleInhibitionProperties) {
        this.modelAccessor = modelAccessor;
        this.syntacticRuleRegistry = syntacticRuleRegistry;
        this.ruleInhibitionProperties = ruleInhibitionProperties;
    }

    @Override
    public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger, final boolean validateSyntactic,
                         final boolean validateSemantic, final boolean unloadingActivated) throws TreeProcessingException {

        //create list of blocks for multiple Occurrence
        Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<String, Iterable<IMessageBlock>>();
        Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
        msgBlockList.put("S21_G00_79", ctxt);

        // Execute syntactic rules
        if (validateSyntactic) {
            final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
            for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
                final IRule rule = iterator.next();
                // A rule that throws is only logged inside checkRule, and the loop goes on; the
                // loop stops early only when the report logger's anomaly limit is hit.
                checkRule(rule, block, theReportLogger);
            }
        }

        // Unloading fields - after syntactic rules checking
        if (unloadingActivated) {
            // The erase comes after the syntactic loop so those rules can still read field 1.
            block.eraseField(1);
        }

        // Execute semantic rules

        if (validateSemantic) {

            // A null declaration type skips the switch entirely; for the six listed types the
            // semantic phase does nothing here.
            if (declType != null) {
                switch (declType) {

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
                    default:
                        // Any type not listed above fails the whole call whenever semantic
                        // validation is on.
                        throw new IllegalArgumentException();
                }
            }
        }
    }

    /**
     * Runs one rule on one block. Any Exception from run is caught and logged, result stays null,
     * so reportResult reports nothing for that rule and validation continues.
     */
    private void checkRule(final IRule rule, final IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
        IRuleResult result = null;
        try {
            result = rule.run(messageBlock);
        } catch (Exception e) {
            LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()) //
                    .append(", message = ").append(e.getMessage()).toString());
            // The self-reference test keeps an exception that names itself as its cause from being
            // logged twice.
            if (e.getCause() != null && e.getCause() != e) {
                LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
            }
            LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);

        }
        reportResult(result, reportLogger);
    }

    private void reportResult(final IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
        if (result != null) {
            Boolean resultSuccess = (Boolean) result.getResult();
            // Only a false result reaches the report logger; a true result means the check passed.
            if (!resultSuccess) {
                try {
                    reportLogger.logResult(result);
                } catch (TooManyAnomaliesException e) {
                    // This is thrown outside checkRule's try block, so it leaves runRules instead
                    // of being logged and swallowed.
                    throw new TreeProcessingException(e);
                }
            }
        }
    }

    private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
        // A rule is skipped only when the properties hold its full id with a value equal to the
        // INACTIVE literal, both sides lower-cased, so a capitalised value still counts. Null
        // properties, an absent key or any other value let the rule run.
        if (ruleInhibitionProperties == null || !(ruleInhibitionProperties.get(ruleFullId) != null
                && RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))) {
            checkRule(rule, blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Calls eraseField with the same index on each block; an empty iterable changes nothing.
     */
    private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
        for (final Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
            final IMessageBlock blockParent = iterator.next();
            blockParent.eraseField(fieldToClean);
        }
    }
}
