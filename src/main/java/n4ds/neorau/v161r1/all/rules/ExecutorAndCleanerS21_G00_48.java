/*
 * Validates one S21_G00_48 message block and can then erase its variable fields. runRules wraps
 * the block in a one-element list stored under a single map key, runs syntactic rules fetched from
 * the registry, and then runs semantic rules chosen by declaration type from the three rule
 * objects built in the constructor. Every rule goes through checkRule, which catches exceptions
 * thrown by the rule and sends failed results to the report logger. For semantic rules, execRule
 * first skips any rule the inhibition properties mark inactive. A TooManyAnomaliesException from
 * the logger becomes a TreeProcessingException that ends the whole run, including the later field
 * erasure.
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

public class ExecutorAndCleanerS21_G00_48 implements IExecutorAndCleaner, StructureConstants {

    /**
     * Instance field rather than static, so each executor gets its own logger reference; it is
     * used only by checkRule.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_48.class);

    private final StandardAccessor modelAccessor;
    private final IRuleRegistry syntacticRuleRegistry;
    /**
     * May be null, in which case execRule runs every semantic rule with no inhibition check.
     */
    private final Properties ruleInhibitionProperties;

    /**
     * The three semantic rule objects are built once per executor and reused for every block and
     * call of runRules.
     */
    final RuleS21_G00_48_001_CCH_11 ruleS21_G00_48_001_CCH_11;

    final RuleS21_G00_48_001_CCH_12 ruleS21_G00_48_001_CCH_12;

    final RuleS21_G00_48_008_CRE_11 ruleS21_G00_48_008_CRE_11;



    public ExecutorAndCleanerS21_G00_48(StandardAccessor modelAccessor,
                                     IRuleRegistry syntacticRuleRegistry,
                                     Properties ruleInhibitionProperties) {

        this.modelAccessor = modelAccessor;
        this.syntacticRuleRegistry = syntacticRuleRegistry;
        this.ruleInhibitionProperties = ruleInhibitionProperties;




        // All three rules get the same model accessor that the executor received.
        this.ruleS21_G00_48_001_CCH_11 = new RuleS21_G00_48_001_CCH_11(modelAccessor);

        this.ruleS21_G00_48_001_CCH_12 = new RuleS21_G00_48_001_CCH_12(modelAccessor);

        this.ruleS21_G00_48_008_CRE_11 = new RuleS21_G00_48_008_CRE_11(modelAccessor);
    }


    /**
     * The syntactic pass runs only if validateSyntactic is set. The semantic pass and the field
     * erasure run only if validateSemantic is set. A null declType runs every semantic rule. A
     * declType with no case below throws IllegalArgumentException before any semantic rule runs.
     */
    @Override
    public void runRules(IMessageBlock block, DeclarationDescription declaration,  RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {

        // Maps a block-group name to the blocks the rules iterate over; only the "S21_G00_48" key
        // is ever put or read.
        final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();

        // A one-element list, so each rule loop below and each removeField call handle exactly
        // this block once.
        Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
        msgBlockList.put("S21_G00_48", ctxt);

        //*************************************************************************************
        //Controle Syntaxique
        //*************************************************************************************
        if (validateSyntactic) {
            // The registry picks syntactic rules from the block's standard description and the
            // declaration. These rules call checkRule directly, so the inhibition properties never
            // skip them.
            Set<? extends IRule> ruleSet = this.syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(),declaration);
            Iterator<? extends IRule> iterator = ruleSet.iterator();

            while (iterator.hasNext()) {
                final IRule rule = iterator.next();
                checkRule(rule, block, theReportLogger);
            }
        }

        //*************************************************************************************
        //Controle semantique
        //*************************************************************************************
        if (validateSemantic) {
            // With no declaration type, executeAllRules runs the full set of three rules.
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
                // Any enum constant not listed above lands here, so a new declaration type needs
                // its own case or validation fails with an exception.
                default:
                    throw new IllegalArgumentException();
                }
            } else {
                executeAllRules(theReportLogger, msgBlockList);
            }

            // Erasure comes after the rule pass, so rules still read the field values. It sits
            // inside the semantic branch, so a syntactic-only run leaves fields 1 to 6 in place.
            if (unloadingActivated) {
                removeField(msgBlockList.get("S21_G00_48"),1);
                removeField(msgBlockList.get("S21_G00_48"),2);
                removeField(msgBlockList.get("S21_G00_48"),3);
                removeField(msgBlockList.get("S21_G00_48"),4);
                removeField(msgBlockList.get("S21_G00_48"),5);
                removeField(msgBlockList.get("S21_G00_48"),6);
            }
        }

    }

    /**
     * Runs CCH-11, CCH-12 and then CRE-11 on each block in that fixed order. The string ids are
     * the keys looked up in the inhibition properties.
     */
    private void executeRulesForDeclMessage_mensuel_des_revenus_autres(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_48").iterator();
        while(iterator.hasNext()) {
            IMessageBlock blockRuleCtxt = iterator.next();
            execRule(this.ruleS21_G00_48_001_CCH_11, "S21.G00.48.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_48_001_CCH_12, "S21.G00.48.001/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_48_008_CRE_11, "S21.G00.48.008/CRE-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * This declaration type runs only CRE-11. The two CCH rules on field 001 are not run here.
     */
    private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_48").iterator();
        while(iterator.hasNext()) {
            IMessageBlock blockRuleCtxt = iterator.next();
            execRule(this.ruleS21_G00_48_008_CRE_11, "S21.G00.48.008/CRE-11", blockRuleCtxt, theReportLogger);
        }
    }

    private void executeRulesForDeclSignalement_amorçage_des_données_variables(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_48").iterator();
        while(iterator.hasNext()) {
            IMessageBlock blockRuleCtxt = iterator.next();
            execRule(this.ruleS21_G00_48_001_CCH_11, "S21.G00.48.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_48_001_CCH_12, "S21.G00.48.001/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_48_008_CRE_11, "S21.G00.48.008/CRE-11", blockRuleCtxt, theReportLogger);
        }
    }

    private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_48").iterator();
        while(iterator.hasNext()) {
            IMessageBlock blockRuleCtxt = iterator.next();
            execRule(this.ruleS21_G00_48_001_CCH_11, "S21.G00.48.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_48_001_CCH_12, "S21.G00.48.001/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_48_008_CRE_11, "S21.G00.48.008/CRE-11", blockRuleCtxt, theReportLogger);
        }
    }

    private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

        Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_48").iterator();
        while(iterator.hasNext()) {
            IMessageBlock blockRuleCtxt = iterator.next();
            execRule(this.ruleS21_G00_48_001_CCH_11, "S21.G00.48.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_48_001_CCH_12, "S21.G00.48.001/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_48_008_CRE_11, "S21.G00.48.008/CRE-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * No semantic rule runs for this type. Fields are still erased afterwards when unloading is
     * on.
     */
    private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        //No rules to execute
    }

    /**
     * Used when runRules gets a null declaration type. It runs the same three rules in the same
     * order as most typed branches.
     */
    private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {



        Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_48").iterator();
        while(iterator.hasNext()) {
            IMessageBlock blockRuleCtxt = iterator.next();
            execRule(this.ruleS21_G00_48_001_CCH_11, "S21.G00.48.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_48_001_CCH_12, "S21.G00.48.001/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(this.ruleS21_G00_48_008_CRE_11, "S21.G00.48.008/CRE-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Function used to isolate a rule execution and catch the exception that could occur.
     * Will make the rule run against a message
     * @param rule The rule to execute
     * @param messageBlock The message block against which rule will be executed
     * @param reportLogger The report logger that will be used to store results
     */
    private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
        // Stays null if the rule throws, so reportResult then reports nothing for this rule. The
        // exception is not rethrown, so later rules still run.
        IRuleResult result = null;

        try {
            result = rule.run(messageBlock);
        } catch(Exception e) {
            LOGGER.error(new StringBuilder().append("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ")
                        .append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
            // Logs the cause as its own line only when there is one and it differs from the
            // exception itself, which avoids logging the same error twice.
            if ((e.getCause() != null) && (e.getCause() != e)) {
                LOGGER.error(new StringBuilder().append(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
            }
            // The warning carries the rule's code and passes the exception, so the stack trace
            // reaches the log.
            LOGGER.warn(new StringBuilder().append("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ")
                        .append(e.getMessage()).toString(), e);
        }
        reportResult(result, reportLogger);
    }

    /**
     * Handles the logging of a result produced by a rule
     * @param result the result of the execution of a rule
     * @param reportLogger The report logger that will be used to store results
     * @throws TreeProcessingException In case the error limit reach is made
     */
    private void reportResult(IRuleResult result, IReportLogger reportLogger)
                   throws TreeProcessingException {
        if (result != null) {
            // The rule's result object is cast to Boolean. True means the check passed, false
            // means an anomaly.
            Boolean resultSuccess = (Boolean) result.getResult();
            // Only failed checks reach the report logger. Passing results are dropped without a
            // trace.
            if (!resultSuccess) {
                try {
                    reportLogger.logResult(result);
                } catch (TooManyAnomaliesException e) {
                    // Wrapping the logger's limit signal as TreeProcessingException makes it
                    // travel up through execRule and runRules. This stops the remaining rules and
                    // skips the erasure for this block.
                    throw new TreeProcessingException(e);
                }
            }
        }
    }

    /**
     * Launch a rule if it is not cancelled in the rule inhibition properties
     * @param rule a rule to execute
     * @param ruleFullId the rule full id used to test against what is in the inhibition properties
     * @param blockRuleCtxt the block against which the rule will be executed
     * @param theReportLogger the logger used to store result
     * @throws TreeProcessingException In case the error limit reach is made
     */
    private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
        // The rule is skipped only when the properties hold an entry for ruleFullId whose text
        // equals the INACTIVE criticity literal, ignoring case. Example: an entry keyed
        // "S21.G00.48.008/CRE-11" whose value matches that literal in any casing skips CRE-11. A
        // missing key, or any other value, lets it run. Keys use the dotted id, not the field
        // names with underscores.
        if (this.ruleInhibitionProperties == null
                || this.ruleInhibitionProperties.get(ruleFullId) == null
                || !RuleCriticity.INACTIVE.getLiteral().toLowerCase()
                            .equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
            checkRule(rule, blockRuleCtxt, theReportLogger);
        }
    }
    /*-------------------------------------------------------------------------------------------------------
     * Champs variables à détruire
     * ----------------------------------------------------------------------------------------------------
     */
    private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
        // Calls eraseField with the same field number on every block in the iterable. With the
        // one-element list from runRules, that is a single erase per call.
        Iterator<IMessageBlock> iterator = blockIt.iterator();
        while(iterator.hasNext()) {
            IMessageBlock blockParent = iterator.next();
            blockParent.eraseField(fieldToClean);
        }
    }
}
