/*
 * Validates one message block of the S21_G00_06 kind against syntactic and semantic rules, reports
 * failing rules, and can afterwards erase fields from the block and from its child and grandchild
 * blocks. runRules is the only entry point. It gathers the block, its children and its
 * grandchildren into a map keyed by block name. It then runs the registry's syntactic rules,
 * followed by a fixed list of semantic rules chosen by declaration type, with each semantic rule
 * filtered by the inhibition properties. Every rule passes through checkRule, which turns rule
 * exceptions into log entries and forwards only failed results to the report logger, and field
 * erasure always runs after all rule runs.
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

/**
 * Holds one instance of each semantic rule it can run, built once in the constructor and reused on
 * every call of runRules. All fields are final and the block map is a local of runRules, so
 * nothing from one call carries over to the next apart from these rule objects.
 */
public class ExecutorAndCleanerS21_G00_06 implements IExecutorAndCleaner, StructureConstants {

    /**
     * Instance logger, used only by checkRule to record exceptions thrown by a rule.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_06.class);
    private final StandardAccessor modelAccessor;
    /**
     * Supplies the syntactic rules for a given block description and declaration. Those rules
     * bypass execRule, so the inhibition properties never filter them.
     */
    private final IRuleRegistry syntacticRuleRegistry;
    /**
     * Maps a full rule id such as "S21.G00.06.001/CSL-11" to a criticity literal. It may be null,
     * in which case every semantic rule runs; see execRule.
     */
    private final Properties ruleInhibitionProperties;

    /**
     * One instance per semantic rule, all sharing the same modelAccessor. The S21_G00_06 rules are
     * applied to the root block, the S21_G00_20 rules to grandchildren and the S21_G00_11 rule to
     * children, as the execute methods below show.
     */
    final RuleS21_G00_06_001_CSL_11 ruleS21_G00_06_001_CSL_11;
    final RuleS21_G00_06_002_CSL_11 ruleS21_G00_06_002_CSL_11;
    final RuleS21_G00_06_003_CRE_11 ruleS21_G00_06_003_CRE_11;
    final RuleS21_G00_06_004_CSL_11 ruleS21_G00_06_004_CSL_11;
    final RuleS21_G00_06_005_CCH_11 ruleS21_G00_06_005_CCH_11;
    final RuleS21_G00_06_005_CSL_11 ruleS21_G00_06_005_CSL_11;
    final RuleS21_G00_06_006_CCH_11 ruleS21_G00_06_006_CCH_11;
    final RuleS21_G00_06_006_CSL_11 ruleS21_G00_06_006_CSL_11;
    final RuleS21_G00_06_007_CSL_11 ruleS21_G00_06_007_CSL_11;
    final RuleS21_G00_06_008_CSL_11 ruleS21_G00_06_008_CSL_11;
    final RuleS21_G00_06_010_CRE_11 ruleS21_G00_06_010_CRE_11;
    final RuleS21_G00_06_903_CCH_11 ruleS21_G00_06_903_CCH_11;
    final RuleS21_G00_11_001_CSL_12 ruleS21_G00_11_001_CSL_12;
    final RuleS21_G00_20_003_CCH_12 ruleS21_G00_20_003_CCH_12;
    final RuleS21_G00_20_004_CCH_12 ruleS21_G00_20_004_CCH_12;
    final RuleS21_G00_20_012_CCH_11 ruleS21_G00_20_012_CCH_11;
    final RuleS21_G00_20_012_CCH_12 ruleS21_G00_20_012_CCH_12;
    final RuleS21_G00_20_012_SIG_14 ruleS21_G00_20_012_SIG_14;
    
    /**
     * The properties object is stored by reference, so entries the caller changes after
     * construction are seen by later calls of execRule.
     */
    public ExecutorAndCleanerS21_G00_06(final StandardAccessor modelAccessor,
                                        final IRuleRegistry syntacticRuleRegistry,
                                        final Properties ruleInhibitionProperties) {
        this.modelAccessor = modelAccessor;
        this.syntacticRuleRegistry = syntacticRuleRegistry;
        this.ruleInhibitionProperties = ruleInhibitionProperties;
        
        this.ruleS21_G00_06_001_CSL_11 = new RuleS21_G00_06_001_CSL_11(modelAccessor);
        this.ruleS21_G00_06_002_CSL_11 = new RuleS21_G00_06_002_CSL_11(modelAccessor);
        this.ruleS21_G00_06_003_CRE_11 = new RuleS21_G00_06_003_CRE_11(modelAccessor);
        this.ruleS21_G00_06_004_CSL_11 = new RuleS21_G00_06_004_CSL_11(modelAccessor);
        this.ruleS21_G00_06_005_CCH_11 = new RuleS21_G00_06_005_CCH_11(modelAccessor);
        this.ruleS21_G00_06_005_CSL_11 = new RuleS21_G00_06_005_CSL_11(modelAccessor);
        this.ruleS21_G00_06_006_CCH_11 = new RuleS21_G00_06_006_CCH_11(modelAccessor);
        this.ruleS21_G00_06_006_CSL_11 = new RuleS21_G00_06_006_CSL_11(modelAccessor);
        this.ruleS21_G00_06_007_CSL_11 = new RuleS21_G00_06_007_CSL_11(modelAccessor);
        this.ruleS21_G00_06_008_CSL_11 = new RuleS21_G00_06_008_CSL_11(modelAccessor);
        this.ruleS21_G00_06_010_CRE_11 = new RuleS21_G00_06_010_CRE_11(modelAccessor);
        this.ruleS21_G00_06_903_CCH_11 = new RuleS21_G00_06_903_CCH_11(modelAccessor);
        this.ruleS21_G00_11_001_CSL_12 = new RuleS21_G00_11_001_CSL_12(modelAccessor);
        this.ruleS21_G00_20_003_CCH_12 = new RuleS21_G00_20_003_CCH_12(modelAccessor);
        this.ruleS21_G00_20_004_CCH_12 = new RuleS21_G00_20_004_CCH_12(modelAccessor);
        this.ruleS21_G00_20_012_CCH_11 = new RuleS21_G00_20_012_CCH_11(modelAccessor);
        this.ruleS21_G00_20_012_CCH_12 = new RuleS21_G00_20_012_CCH_12(modelAccessor);
        this.ruleS21_G00_20_012_SIG_14 = new RuleS21_G00_20_012_SIG_14(modelAccessor);
    }

    /**
     * Runs the checks for one block in a fixed order: syntactic rules if validateSyntactic, then
     * semantic rules if validateSemantic, then field erasure if unloadingActivated. A
     * TreeProcessingException from the report logger ends the call at once, so neither the
     * remaining rules nor the erasure run.
     */
    @Override
    public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger, boolean validateSyntactic,
            boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {

        // Keys are block names with underscores, and values are the blocks of that level to which
        // rules apply. The "S21_G00_20" entry exists only when validateSemantic is true.
        Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
        
        // Wraps the root in a one-element list so it is handled like the derived levels, both by
        // the rule loops and by removeField.
        Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
        
        msgBlockList.put("S21_G00_06", ctxt);
        // ---- Syntactic rules
        if (validateSyntactic) {
            // The cast requires the block's description to be a BlockDescription. The rule set
            // returned depends on both that description and the declaration.
            final Set<? extends IRule> ruleSet = 
                    syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
            final Iterator<? extends IRule> iterator = ruleSet.iterator();
            while (iterator.hasNext()) {
                final IRule rule = iterator.next();
                // Calls checkRule directly rather than execRule, so a syntactic rule runs even
                // when its id is marked inactive in the properties.
                checkRule(rule, block, theReportLogger);
            }
        }
        
        if (validateSemantic) {
            // Both lists are built before the switch because each branch reads them by key. The
            // Signalement branch never reads "S21_G00_20", but the erasure step below still needs
            // that entry.
            msgBlockList.put("S21_G00_11", getMessageBlockS21_G00_11(ctxt));
            msgBlockList.put("S21_G00_20", getMessageBlockS21_G00_20(ctxt));
            // A null declType means no declaration type is known. executeAllRules then runs the
            // same full list that four of the five named types use.
            if(declType != null) {
                switch (declType) {
                case Message_mensuel_des_revenus_autres:
                    executeRulesForDeclMessage_mensuel_des_revenus_autres(theReportLogger, msgBlockList);
                    break;
                case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO:
                    executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(theReportLogger, msgBlockList);
                    break;
                // This is the only branch with a shorter list: three S21_G00_06 rules and the
                // S21_G00_11 rule, with nothing on S21_G00_20 blocks.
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
                    // Any enum constant not listed above ends the call here with no message,
                    // before any field is erased.
                    throw new IllegalArgumentException();
                }
            } else {
                executeAllRules(theReportLogger, msgBlockList);
            }

            
            // Erasure comes after rule execution because the rules read these fields; moving it
            // earlier would make them check erased values. For example, with one S21_G00_11 child
            // holding two S21_G00_20 grandchildren, fields 0, 2, 3, 4, 7 and 9 are erased on both
            // grandchildren and field 0 on the child. On the root, fields 0 and 4 are never
            // erased.
            if(unloadingActivated) {
                removeField(msgBlockList.get("S21_G00_06"), 1);
                removeField(msgBlockList.get("S21_G00_06"), 2);
                removeField(msgBlockList.get("S21_G00_06"), 3);
                removeField(msgBlockList.get("S21_G00_06"), 5);
                removeField(msgBlockList.get("S21_G00_06"), 6);
                removeField(msgBlockList.get("S21_G00_06"), 7);
                removeField(msgBlockList.get("S21_G00_06"), 8);
                removeField(msgBlockList.get("S21_G00_06"), 9);
                removeField(msgBlockList.get("S21_G00_06"), 10);
                
                removeField(msgBlockList.get("S21_G00_11"), 0);
                
                removeField(msgBlockList.get("S21_G00_20"), 0);
                removeField(msgBlockList.get("S21_G00_20"), 2);
                removeField(msgBlockList.get("S21_G00_20"), 3);
                removeField(msgBlockList.get("S21_G00_20"), 4);
                removeField(msgBlockList.get("S21_G00_20"), 7);
                removeField(msgBlockList.get("S21_G00_20"), 9);
            }
        } else {
            // Without semantic validation, only the S21_G00_11 list is built, and only its field 0
            // is erased. The root and any S21_G00_20 blocks keep all their fields.
            if(unloadingActivated) {
                msgBlockList.put("S21_G00_11", getMessageBlockS21_G00_11(ctxt));
                removeField(msgBlockList.get("S21_G00_11"), 0);
            }
            
        }
    }

    /**
     * Flattens the collection at index 0 of each context block into a single list and drops null
     * entries; a null ctxt yields an empty list. For example, a root whose index-0 collection
     * holds three blocks gives a three-element list. The stream is collected into a list because
     * the result is iterated several times, by the rule loops and by removeField, and a stream
     * could be consumed only once.
     */
    private Iterable<IMessageBlock> getMessageBlockS21_G00_11(Iterable<IMessageBlock> ctxt) {
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        Stream<IMessageBlock> s21_G00_11Stream = ctxtStream
            .map((b) -> b.getBlock(0))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_11 = s21_G00_11Stream.collect(Collectors.toList());
        return s21_G00_11;
    }
    
    /**
     * Descends two levels from ctxt instead of reusing the S21_G00_11 list; the variable named
     * s21_G00_11Stream holds the middle level. For example, two children each holding three blocks
     * at index 0 give six grandchildren, in encounter order, since the stream is sequential. The
     * result is collected into a list for the same reason as above.
     */
    private Iterable<IMessageBlock> getMessageBlockS21_G00_20(Iterable<IMessageBlock> ctxt) {
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
        Stream<IMessageBlock> s21_G00_11Stream = ctxtStream
            .map((b) -> b.getBlock(0))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Stream<IMessageBlock> s21_G00_20Stream = s21_G00_11Stream
            .map((b) -> b.getBlock(0))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);
        Iterable<IMessageBlock> s21_G00_20 = s21_G00_20Stream.collect(Collectors.toList());
        return s21_G00_20;
    }


    /**
     * Runs the full list: every S21_G00_06 rule on the root, then the S21_G00_20 rules on each
     * grandchild, then the S21_G00_11 rule on each child. Each block gets all of its rules before
     * the next block is visited.
     */
    private void executeRulesForDeclMessage_mensuel_des_revenus_autres(IReportLogger theReportLogger,
                    Map<String, Iterable<IMessageBlock>> msgBlockList)
                    throws TreeProcessingException {
        // Each id string passed to execRule is the key looked up in the inhibition properties, so
        // changing a string changes which property entry can switch that rule off.
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_06")) {
            execRule(ruleS21_G00_06_001_CSL_11, "S21.G00.06.001/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_002_CSL_11, "S21.G00.06.002/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_003_CRE_11, "S21.G00.06.003/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_004_CSL_11, "S21.G00.06.004/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_005_CCH_11, "S21.G00.06.005/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_005_CSL_11, "S21.G00.06.005/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_006_CCH_11, "S21.G00.06.006/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_006_CSL_11, "S21.G00.06.006/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_007_CSL_11, "S21.G00.06.007/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_008_CSL_11, "S21.G00.06.008/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_010_CRE_11, "S21.G00.06.010/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_903_CCH_11, "S21.G00.06.903/CCH-11", blockRuleCtxt, theReportLogger);
        }
        
        // Uses the list built by getMessageBlockS21_G00_20; if it is empty, none of these rules
        // run.
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_20")) {
            execRule(ruleS21_G00_20_003_CCH_12, "S21.G00.20.003/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_004_CCH_12, "S21.G00.20.004/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_012_CCH_11, "S21.G00.20.012/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_012_CCH_12, "S21.G00.20.012/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_012_SIG_14, "S21.G00.20.012/SIG-14", blockRuleCtxt, theReportLogger);
        }
        
        // Uses the list built by getMessageBlockS21_G00_11.
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_11")) {
            execRule(ruleS21_G00_11_001_CSL_12, "S21.G00.11.001/CSL-12", blockRuleCtxt, theReportLogger);
        }
        
    }

    /**
     * Uses the same rule list and order as executeRulesForDeclMessage_mensuel_des_revenus_autres.
     * Each declaration type has its own method, so a change in one type's list leaves the others
     * untouched.
     */
    private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(
                    IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_06")) {
            execRule(ruleS21_G00_06_001_CSL_11, "S21.G00.06.001/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_002_CSL_11, "S21.G00.06.002/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_003_CRE_11, "S21.G00.06.003/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_004_CSL_11, "S21.G00.06.004/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_005_CCH_11, "S21.G00.06.005/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_005_CSL_11, "S21.G00.06.005/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_006_CCH_11, "S21.G00.06.006/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_006_CSL_11, "S21.G00.06.006/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_007_CSL_11, "S21.G00.06.007/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_008_CSL_11, "S21.G00.06.008/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_010_CRE_11, "S21.G00.06.010/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_903_CCH_11, "S21.G00.06.903/CCH-11", blockRuleCtxt, theReportLogger);
        }
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_20")) {
            execRule(ruleS21_G00_20_003_CCH_12, "S21.G00.20.003/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_004_CCH_12, "S21.G00.20.004/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_012_CCH_11, "S21.G00.20.012/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_012_CCH_12, "S21.G00.20.012/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_012_SIG_14, "S21.G00.20.012/SIG-14", blockRuleCtxt, theReportLogger);
        }
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_11")) {
            execRule(ruleS21_G00_11_001_CSL_12, "S21.G00.11.001/CSL-12", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Runs only S21.G00.06.001, .002 and .903 on the root plus the S21_G00_11 rule on each child.
     * S21_G00_20 blocks are not checked for this type.
     */
    private void executeRulesForDeclSignalement_amorçage_des_données_variables(IReportLogger theReportLogger,
                    Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_06")) {
            execRule(ruleS21_G00_06_001_CSL_11, "S21.G00.06.001/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_002_CSL_11, "S21.G00.06.002/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_903_CCH_11, "S21.G00.06.903/CCH-11", blockRuleCtxt, theReportLogger);
        }
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_11")) {
            execRule(ruleS21_G00_11_001_CSL_12, "S21.G00.11.001/CSL-12", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Runs the full list in the same order as the other full-list methods, whatever blocks are
     * present at each level.
     */
    private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(IReportLogger theReportLogger,
                    Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_06")) {
            execRule(ruleS21_G00_06_001_CSL_11, "S21.G00.06.001/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_002_CSL_11, "S21.G00.06.002/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_003_CRE_11, "S21.G00.06.003/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_004_CSL_11, "S21.G00.06.004/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_005_CCH_11, "S21.G00.06.005/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_005_CSL_11, "S21.G00.06.005/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_006_CCH_11, "S21.G00.06.006/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_006_CSL_11, "S21.G00.06.006/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_007_CSL_11, "S21.G00.06.007/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_008_CSL_11, "S21.G00.06.008/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_010_CRE_11, "S21.G00.06.010/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_903_CCH_11, "S21.G00.06.903/CCH-11", blockRuleCtxt, theReportLogger);
        }
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_20")) {
            execRule(ruleS21_G00_20_003_CCH_12, "S21.G00.20.003/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_004_CCH_12, "S21.G00.20.004/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_012_CCH_11, "S21.G00.20.012/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_012_CCH_12, "S21.G00.20.012/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_012_SIG_14, "S21.G00.20.012/SIG-14", blockRuleCtxt, theReportLogger);
        }
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_11")) {
            execRule(ruleS21_G00_11_001_CSL_12, "S21.G00.11.001/CSL-12", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Runs the full list in the same order as the other full-list methods.
     */
    private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(
                    IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_06")) {
            execRule(ruleS21_G00_06_001_CSL_11, "S21.G00.06.001/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_002_CSL_11, "S21.G00.06.002/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_003_CRE_11, "S21.G00.06.003/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_004_CSL_11, "S21.G00.06.004/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_005_CCH_11, "S21.G00.06.005/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_005_CSL_11, "S21.G00.06.005/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_006_CCH_11, "S21.G00.06.006/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_006_CSL_11, "S21.G00.06.006/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_007_CSL_11, "S21.G00.06.007/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_008_CSL_11, "S21.G00.06.008/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_010_CRE_11, "S21.G00.06.010/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_903_CCH_11, "S21.G00.06.903/CCH-11", blockRuleCtxt, theReportLogger);
        }
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_20")) {
            execRule(ruleS21_G00_20_003_CCH_12, "S21.G00.20.003/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_004_CCH_12, "S21.G00.20.004/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_012_CCH_11, "S21.G00.20.012/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_012_CCH_12, "S21.G00.20.012/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_012_SIG_14, "S21.G00.20.012/SIG-14", blockRuleCtxt, theReportLogger);
        }
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_11")) {
            execRule(ruleS21_G00_11_001_CSL_12, "S21.G00.11.001/CSL-12", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Used when declType is null. It covers the same rules, with the same ids and order, as the
     * full-list declaration types.
     */
    private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_06")) {
            execRule(ruleS21_G00_06_001_CSL_11, "S21.G00.06.001/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_002_CSL_11, "S21.G00.06.002/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_003_CRE_11, "S21.G00.06.003/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_004_CSL_11, "S21.G00.06.004/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_005_CCH_11, "S21.G00.06.005/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_005_CSL_11, "S21.G00.06.005/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_006_CCH_11, "S21.G00.06.006/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_006_CSL_11, "S21.G00.06.006/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_007_CSL_11, "S21.G00.06.007/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_008_CSL_11, "S21.G00.06.008/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_010_CRE_11, "S21.G00.06.010/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_06_903_CCH_11, "S21.G00.06.903/CCH-11", blockRuleCtxt, theReportLogger);
        }
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_20")) {
            execRule(ruleS21_G00_20_003_CCH_12, "S21.G00.20.003/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_004_CCH_12, "S21.G00.20.004/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_012_CCH_11, "S21.G00.20.012/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_012_CCH_12, "S21.G00.20.012/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_20_012_SIG_14, "S21.G00.20.012/SIG-14", blockRuleCtxt, theReportLogger);
        }
        for (IMessageBlock blockRuleCtxt: msgBlockList.get("S21_G00_11")) {
            execRule(ruleS21_G00_11_001_CSL_12, "S21.G00.11.001/CSL-12", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Check one rule and log result in reportLogger
     * 
     * @param rule          to check
     * @param messageBlock  to check the rule against
     * @param reportLogger  to report the result in
     */
    private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException {
        // The result stays null when run throws, so reportResult reports nothing for that rule and
        // the caller moves on to the next one.
        IRuleResult result = null;
        try {
            // Any exception from the rule is caught here, including a TreeProcessingException, so
            // only reporting can make checkRule throw.
            result = rule.run(messageBlock);
        } catch (Exception e) {
            LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - " + e.getClass().getName()
                    + ", message = " + e.getMessage());
            // The cause is logged only when it exists and differs from e itself, which avoids
            // repeating the same exception.
            if (e.getCause() != null && e.getCause() != e) {
                LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
            }
            // Passing e as the last argument makes the logger print the stack trace along with the
            // warning.
            LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
        }
        reportResult(result, reportLogger);
    }

    /**
     * Report 1 rule result to given reportLogger
     * 
     * @param result        to report
     * @param reportLogger  to report the result in
     */
    private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
        // A null result here comes from a rule that threw in checkRule, and nothing is reported
        // for it.
        if (result != null) {
            // getResult must hold a Boolean. True means the rule passed and is not reported; only
            // false results reach the logger.
            Boolean resultSuccess = (Boolean) result.getResult();
            if (!resultSuccess) {
                try {
                    reportLogger.logResult(result);
                } catch (TooManyAnomaliesException e) {
                    // Wrapping turns the anomaly limit into a TreeProcessingException. It unwinds
                    // through execRule or the syntactic loop and out of runRules, so the remaining
                    // rules and the field erasure are skipped.
                    throw new TreeProcessingException(e);
                }
            }
        }
    }
    
    /**
     * Runs the rule unless the property for ruleFullId, compared in lower case, equals the
     * INACTIVE literal of RuleCriticity. A null properties object or a missing key lets the rule
     * run. The same text in any letter case switches the rule off, while any other value leaves it
     * active. The value goes through toString because Properties.get returns Object.
     */
    private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
        if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null
                || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
            checkRule(rule, blockRuleCtxt, theReportLogger);
        }
    }
    
    /**
     * Calls eraseField with the same index on every block of the list, in iteration order; an
     * empty list does nothing. Each caller in runRules passes the list for one block level.
     */
    private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
        final Iterator<IMessageBlock> iterator2 = blockIt.iterator();
        while (iterator2.hasNext()) {
            final IMessageBlock blockParent = iterator2.next();
            blockParent.eraseField(fieldToClean);
        }
    }

}
