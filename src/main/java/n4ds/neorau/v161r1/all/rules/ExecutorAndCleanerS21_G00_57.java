/*
 * Validates one S21_G00_57 message block in up to three steps run in a fixed order. When syntactic
 * checking is requested, it runs every rule the syntactic registry returns for the block. It then
 * optionally erases field 1. When semantic checking is requested, it runs the CRE-11 rule chosen
 * by declaration type. Every rule goes through checkRule, which logs rule exceptions instead of
 * propagating them, and reportResult, which reports only failed results. Semantic rules also pass
 * through execRule, which skips a rule whose full id is marked inactive in the inhibition
 * properties.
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

public class ExecutorAndCleanerS21_G00_57 implements IExecutorAndCleaner, StructureConstants{
    /**
     * Instance logger, used only by checkRule to trace rules that throw.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_57.class);

    private final StandardAccessor modelAccessor;
    private final IRuleRegistry syntacticRuleRegistry;

    /**
     * Maps a full rule id such as "S21.G00.57.001/CRE-11" to a criticity literal; it may be null,
     * in which case execRule runs every semantic rule.
     */
    private final Properties ruleInhibitionProperties;

   

    /**
     * The only semantic rule here; it is created once in the constructor and reused for every
     * block this instance validates.
     */
    final RuleS21_G00_57_001_CRE_11 ruleS21_G00_57_001_CRE_11;

    
    public ExecutorAndCleanerS21_G00_57(final StandardAccessor accessor, final IRuleRegistry theSyntacticRuleRegistry, final Properties theRuleInhibitionProperties) {
        
        this.modelAccessor = accessor;
        this.syntacticRuleRegistry = theSyntacticRuleRegistry;
        this.ruleInhibitionProperties = theRuleInhibitionProperties;
        
       

        // The accessor is handed to the rule so it can read the model while checking.
        this.ruleS21_G00_57_001_CRE_11 = new RuleS21_G00_57_001_CRE_11(accessor);
        
    }

    @Override
    public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final RuleRegistryHelper.NormDeclarationType declType,
            final IReportLogger theReportLogger, final boolean validateSyntactic, final boolean validateSemantic,
            final boolean unloadingActivated) throws TreeProcessingException {
        //execution of Validation Rules

        final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
        // Wraps the single block in a one-element list, so each per-declaration method loops over
        // the "S21_G00_57" entry in the same way; the key put here must match the key those
        // methods read.
        final Iterable<IMessageBlock> ctxt = Stream.of((block)).collect(Collectors.toList());
        msgBlockList.put("S21_G00_57", ctxt);

        // Execution of validation rules
        if (validateSyntactic) {
            // The block's description must be a BlockDescription for this cast to succeed; the
            // registry picks rules from it together with the declaration.
            final Set<? extends IRule> ruleSet = this.syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);

            // Each rule is checked independently: an exception inside a rule is logged and the
            // loop continues, but a TreeProcessingException raised by reporting stops the
            // remaining rules.
            for (final Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
                final IRule rule = iterator.next();
                checkRule(rule, block, theReportLogger);
            }

        }

        //Exclude sensitive data from the tree
        if (unloadingActivated) {
            // Runs after the syntactic rules and before the semantic ones, so semantic rules see
            // the block without field 1.
            block.eraseField(1);
        }

        if(validateSemantic){
            // Execution of rules by declaration type
            if (declType != null) {
                // Each declaration type maps to exactly one executor method; a null type skips
                // this switch and runs all rules.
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
                // Any declaration type not listed above ends the call with an
                // IllegalArgumentException before any semantic rule runs.
                default:
                // Should never occur
                    throw new IllegalArgumentException();
                }
            } else {
                // Execution of all rules
                executeAllRules(theReportLogger, msgBlockList);
            }
        }
    }

	

   /**
    * For this type CRE-11 runs once per block in the context list; here that list holds one block.
    */
   private void executeRulesForDeclMessage_mensuel_des_revenus_autres(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_57")) {
            execRule(ruleS21_G00_57_001_CRE_11, "S21.G00.57.001/CRE-11", blockRuleCtxt, theReportLogger);
        }
   }
   /**
    * For this declaration type no semantic rule runs, not even CRE-11.
    */
   private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException { /* Default: no rules executed */ }
   private void executeRulesForDeclSignalement_amorçage_des_données_variables(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_57")) {
            execRule(ruleS21_G00_57_001_CRE_11, "S21.G00.57.001/CRE-11", blockRuleCtxt, theReportLogger);
        }
    }
   private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException { 
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_57")) {
            execRule(ruleS21_G00_57_001_CRE_11, "S21.G00.57.001/CRE-11", blockRuleCtxt, theReportLogger);
        }
    }
   private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException { 
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_57")) {
            execRule(ruleS21_G00_57_001_CRE_11, "S21.G00.57.001/CRE-11", blockRuleCtxt, theReportLogger);
        }
    }
   /**
    * As with the other transitory type, no semantic rule runs for this declaration type.
    */
   private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException { /* Default: no rules executed */ }
      
    /**
     * Used when no declaration type is given; it runs the same CRE-11 check as the types that
     * enable it.
     */
    private void executeAllRules(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_57")) {
            execRule(ruleS21_G00_57_001_CRE_11, "S21.G00.57.001/CRE-11", blockRuleCtxt, theReportLogger);
        } 
    }

    /**
     * Check a rule on a message block.
     * @param rule the rule
     * @param messageBlock the message block for which we check the rule
     * @param reportLogger is the long trace of checking to insert in
     * technical report
     * @throws TreeProcessingException exception raised during tree
     * processing
     */
    private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException {
        // to call the checking engine
        IRuleResult result = null;
        // to manage an exception in the checking rule
        try {
            // call the rule and get the validation result
            result = rule.run(messageBlock);
        } catch (final Exception e) {
            // When a rule throws, result stays null, so reportResult logs nothing; an exception
            // never counts as an anomaly in the report.
            this.LOGGER.error("Problem with the executed rule " +
                    rule.getClass().getSimpleName() + " - " +
                    e.getClass().getName() + ", message = " +
                    e.getMessage());
            // Logs the underlying cause as well, but only when it exists and is not the exception
            // itself.
            if (e.getCause() != null && e.getCause() != e) {
                this.LOGGER.error(e.getCause().getClass().getName() +
                        ", message = " + e.getCause().getMessage());
            }
            // in such a case : exception
            this.LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : "
                   + e.getMessage(), e);
        }
        // make the reporting
        reportResult(result, reportLogger);
    }

    /**
     * Report the check result.
     * @param result reult to report
     * @param reportLogger the long trace of checking
     * @throws TreeProcessingException to catch the
     * TooManyAnomaliesException raised by reportLogger
     */
    private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
        // A null result means the rule threw, and nothing is reported.
        if (result != null) {
            // get the result
            final Boolean resultSuccess = (Boolean) result.getResult();
            // if the result is a failure
            if (!resultSuccess) {
                // getResult is expected to hold a Boolean, where true means the rule passed; only
                // false results reach the report logger.
                try {
                    // logs the result
                    reportLogger.logResult(result);
                } catch (final TooManyAnomaliesException e) {
                    // Wrapping the anomaly-limit signal lets it escape through the
                    // TreeProcessingException declared by every caller, which stops all further
                    // rule execution for this block.
                    throw new TreeProcessingException(e);
                }
            }
        }
    }

    /**
     * Skips the rule only when the properties hold its full id with a value equal, ignoring case,
     * to the INACTIVE literal; null properties, a missing key or any other value all let the rule
     * run.
     */
    private void execRule(final IRule rule,
            final String ruleFullId,
            IMessageBlock blockRuleCtxt,
            IReportLogger theReportLogger) throws TreeProcessingException {

        // Both sides are lower-cased before comparing, so the inhibition value matches whatever
        // its letter case; the stored value is turned to a String with toString.
        if (this.ruleInhibitionProperties == null ||
                this.ruleInhibitionProperties.get(ruleFullId) == null ||
                !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
            checkRule(rule, blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Erases the given field index from each block of the iterable, in iteration order.
     */
    private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
        for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
            final IMessageBlock blockParent = iterator.next();
            blockParent.eraseField(fieldToClean);            
        }
    }

}
