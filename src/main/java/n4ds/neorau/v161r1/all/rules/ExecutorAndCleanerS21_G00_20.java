/*
 * Runs validation rules over a single S21.G00.20 message block and can then erase some of its
 * fields. runRules wraps the block in a one-element list keyed "S21_G00_20". If asked, it first
 * runs the syntactic rules from the registry. It then picks a rule-set method by declaration type,
 * and that method runs the sixteen rule instances in a fixed order through execRule, which skips
 * any rule marked inactive in the inhibition properties. Every rule goes through checkRule and
 * reportResult, which log failed results. A TooManyAnomaliesException from the report logger
 * becomes a TreeProcessingException, and that stops the whole run.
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

/**
 * Rule instances are built once in the constructor and reused for every block passed to runRules,
 * so one executor can serve many blocks.
 */
@SuppressWarnings("Duplicates")
public class ExecutorAndCleanerS21_G00_20 implements IExecutorAndCleaner, StructureConstants {

  /** The logger. */
  private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_20.class);

  /** The model accessor. */
  @SuppressWarnings("unused")
  private final StandardAccessor modelAccessor;

  /**
   * Supplies the syntactic rules, chosen for each block by its standard description and the
   * declaration. It is consulted only when validateSyntactic is true.
   */
  private final IRuleRegistry syntacticRuleRegistry;

  /**
   * Maps full rule ids such as "S21.G00.20.004/CSL-11" to a criticity literal. It may be null, and
   * then every semantic rule runs.
   */
  private final Properties ruleInhibitionProperties;

  // rule for code S21.G00.20.001 / CRE-11
  final RuleS21_G00_20_001_CRE_11 ruleS21_G00_20_001_CRE_11;
  // rule for code S21.G00.20.002 / CCH-11
  final RuleS21_G00_20_002_CCH_11 ruleS21_G00_20_002_CCH_11;
  // rule for code S21.G00.20.004 / CSL-11
  final RuleS21_G00_20_004_CSL_11 ruleS21_G00_20_004_CSL_11;
  // rule for code S21.G00.20.004 / CSL-13
  final RuleS21_G00_20_004_CSL_13 ruleS21_G00_20_004_CSL_13;
  // rule for code S21.G00.20.005 / CCH-13
  final RuleS21_G00_20_005_CCH_13 ruleS21_G00_20_005_CCH_13;
  // rule for code S21.G00.20.006 / CCH-11
  final RuleS21_G00_20_006_CCH_11 ruleS21_G00_20_006_CCH_11;
  // rule for code S21.G00.20.006 / CCH-12
  final RuleS21_G00_20_006_CCH_12 ruleS21_G00_20_006_CCH_12;
  // rule for code S21.G00.20.007 / CCH-11
  final RuleS21_G00_20_007_CCH_11 ruleS21_G00_20_007_CCH_11;
  // rule for code S21.G00.20.007 / CCH-14
  final RuleS21_G00_20_007_CCH_14 ruleS21_G00_20_007_CCH_14;
  // rule for code S21.G00.20.010 / CCH-12
  final RuleS21_G00_20_010_CCH_12 ruleS21_G00_20_010_CCH_12;
  // rule for code S21.G00.20.010 / CCH-13
  final RuleS21_G00_20_010_CCH_13 ruleS21_G00_20_010_CCH_13;
  // rule for code S21.G00.20.010 / CCH-14
  final RuleS21_G00_20_010_CCH_14 ruleS21_G00_20_010_CCH_14;
  // rule for code S21.G00.20.010 / CCH-15
  final RuleS21_G00_20_010_CCH_15 ruleS21_G00_20_010_CCH_15;
  // rule for code S21.G00.20.010 / CCH-16
  final RuleS21_G00_20_010_CCH_16 ruleS21_G00_20_010_CCH_16;
  // rule for code S21.G00.20.010 / SIG-18
  final RuleS21_G00_20_010_SIG_18 ruleS21_G00_20_010_SIG_18;
  // rule for code S21.G00.20.012 / CCH-13
  final RuleS21_G00_20_012_CCH_13 ruleS21_G00_20_012_CCH_13;

  /**
   * Creates the rules for a given model accessor instance<br>
   *
   * @param modelAccessor the model accessor
   */
  public ExecutorAndCleanerS21_G00_20(final StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry, final Properties ruleInhibitionProperties) {
    // Besides being stored, the accessor is handed to every rule constructor below, so all sixteen
    // rules share the same accessor instance.
    this.modelAccessor = modelAccessor;
    this.syntacticRuleRegistry = syntacticRuleRegistry;
    // Kept as given, with no copy or null check; execRule reads it on every rule call, so changes
    // made by the caller later are seen.
    this.ruleInhibitionProperties = ruleInhibitionProperties;
    // Rule for code S21.G00.20.001 / CRE-11
    ruleS21_G00_20_001_CRE_11 = new RuleS21_G00_20_001_CRE_11(modelAccessor);
    // Rule for code S21.G00.20.002 / CCH-11
    ruleS21_G00_20_002_CCH_11 = new RuleS21_G00_20_002_CCH_11(modelAccessor);
    // Rule for code S21.G00.20.004 / CSL-11
    ruleS21_G00_20_004_CSL_11 = new RuleS21_G00_20_004_CSL_11(modelAccessor);
    // Rule for code S21.G00.20.004 / CSL-13
    ruleS21_G00_20_004_CSL_13 = new RuleS21_G00_20_004_CSL_13(modelAccessor);
    // Rule for code S21.G00.20.005 / CCH-13
    ruleS21_G00_20_005_CCH_13 = new RuleS21_G00_20_005_CCH_13(modelAccessor);
    // Rule for code S21.G00.20.006 / CCH-11
    ruleS21_G00_20_006_CCH_11 = new RuleS21_G00_20_006_CCH_11(modelAccessor);
    // Rule for code S21.G00.20.006 / CCH-12
    ruleS21_G00_20_006_CCH_12 = new RuleS21_G00_20_006_CCH_12(modelAccessor);
    // Rule for code S21.G00.20.007 / CCH-11
    ruleS21_G00_20_007_CCH_11 = new RuleS21_G00_20_007_CCH_11(modelAccessor);
    // Rule for code S21.G00.20.007 / CCH-14
    ruleS21_G00_20_007_CCH_14 = new RuleS21_G00_20_007_CCH_14(modelAccessor);
    // Rule for code S21.G00.20.010 / CCH-12
    ruleS21_G00_20_010_CCH_12 = new RuleS21_G00_20_010_CCH_12(modelAccessor);
    // Rule for code S21.G00.20.010 / CCH-13
    ruleS21_G00_20_010_CCH_13 = new RuleS21_G00_20_010_CCH_13(modelAccessor);
    // Rule for code S21.G00.20.010 / CCH-14
    ruleS21_G00_20_010_CCH_14 = new RuleS21_G00_20_010_CCH_14(modelAccessor);
    // Rule for code S21.G00.20.010 / CCH-15
    ruleS21_G00_20_010_CCH_15 = new RuleS21_G00_20_010_CCH_15(modelAccessor);
    // Rule for code S21.G00.20.010 / CCH-16
    ruleS21_G00_20_010_CCH_16 = new RuleS21_G00_20_010_CCH_16(modelAccessor);
    // Rule for code S21.G00.20.010 / SIG-18
    ruleS21_G00_20_010_SIG_18 = new RuleS21_G00_20_010_SIG_18(modelAccessor);
    // Rule for code S21.G00.20.012 / CCH-13
    ruleS21_G00_20_012_CCH_13 = new RuleS21_G00_20_012_CCH_13(modelAccessor);
  }

  /**
   * Order matters here: syntactic checks first, then the erasure of field 8, then the semantic
   * rules, then the erasure of fields 1 and 5. Each erasure happens only when unloadingActivated
   * is true.
   */
  @Override
  public void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {

    // lancement des règles de G00
    // lancement des règles de la déclaration
    final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
    // The list holds the same block object, not a copy, so erasing fields on block also changes
    // what the semantic rules see. With one element, each rule-set loop runs exactly once per
    // call.
    Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
    // This key must match the lookups in the rule-set methods and in the unloading step. A
    // different key would make get return null, and the iterator call would then throw a
    // NullPointerException.
    msgBlockList.put("S21_G00_20", ctxt);

    // Syntactic rules run on the block before any field is erased, so they see it complete.
    if(validateSyntactic) {
      // Rules from the registry go straight to checkRule, not through execRule, so the inhibition
      // properties never skip a syntactic rule.
      final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
      final Iterator<? extends IRule> iterator = ruleSet.iterator();
      while (iterator.hasNext()) {
        final IRule rule = iterator.next();
        checkRule(rule, block, theReportLogger);
      }
    }

    // Field 8 is erased after the syntactic checks but before the semantic rules. Because the list
    // above holds this same object, the semantic rules run on the block without field 8. The
    // erasure also happens when validateSemantic is false.
    if(unloadingActivated) {
      block.eraseField(8);
    }

    if (validateSemantic) {
      // A null declaration type does not fail; it falls through to executeAllRules, which runs
      // every rule.
      if(declType != null) {
        switch (declType) {
          case Message_mensuel_des_revenus_autres:
            executeRulesForDeclMessage_mensuel_des_revenus_autres(theReportLogger, msgBlockList);
            break;
          case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO:
            executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(theReportLogger, msgBlockList);
            break;
          // This declaration type maps to an empty method, so no semantic rule runs for the block.
          // Fields 1 and 5 are still erased afterward if unloading is on.
          case Signalement_amorçage_des_données_variables:
            executeRulesForDeclSignalement_amorçage_des_données_variables(theReportLogger, msgBlockList);
            break;
          case Message_mensuel_des_revenus_autres___sans_individu:
            executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(theReportLogger, msgBlockList);
            break;
          case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu:
            executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(theReportLogger, msgBlockList);
            break;
          // Any other declaration type throws before any semantic rule runs and before fields 1
          // and 5 are erased. Field 8 has already been erased by then.
          default:
            throw new IllegalArgumentException();
        }
      } else {
        executeAllRules(theReportLogger, msgBlockList);
      }


      // Fields 1 and 5 are erased only when both validateSemantic and unloadingActivated are true,
      // and only after the rules have read the block. With validateSemantic false, only field 8 is
      // removed.
      if (unloadingActivated) {
        // Each call walks the same one-element list, so the single block loses field 1 and then
        // field 5.
        removeField(msgBlockList.get("S21_G00_20"), 1);
        removeField(msgBlockList.get("S21_G00_20"), 5);
      }
    }
  }

  /**
   * Runs the sixteen rules on each block in a fixed order. A TreeProcessingException raised by any
   * rule's reporting skips the rules after it and the later field erasures.
   */
  private void executeRulesForDeclMessage_mensuel_des_revenus_autres(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_20").iterator();
    while (iterator.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator.next();
      execRule(ruleS21_G00_20_001_CRE_11, "S21.G00.20.001/CRE-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_002_CCH_11, "S21.G00.20.002/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_004_CSL_11, "S21.G00.20.004/CSL-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_004_CSL_13, "S21.G00.20.004/CSL-13", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_005_CCH_13, "S21.G00.20.005/CCH-13", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_006_CCH_11, "S21.G00.20.006/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_006_CCH_12, "S21.G00.20.006/CCH-12", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_007_CCH_11, "S21.G00.20.007/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_007_CCH_14, "S21.G00.20.007/CCH-14", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_12, "S21.G00.20.010/CCH-12", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_13, "S21.G00.20.010/CCH-13", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_14, "S21.G00.20.010/CCH-14", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_15, "S21.G00.20.010/CCH-15", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_16, "S21.G00.20.010/CCH-16", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_SIG_18, "S21.G00.20.010/SIG-18", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_012_CCH_13, "S21.G00.20.012/CCH-13", blockRuleCtxt, theReportLogger);
    }
  }

  /**
   * Same sixteen rules in the same order as the monthly-revenue method. The lists are kept
   * separate per declaration type, so editing one does not change the others.
   */
  private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_20").iterator();
    while (iterator.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator.next();
      execRule(ruleS21_G00_20_001_CRE_11, "S21.G00.20.001/CRE-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_002_CCH_11, "S21.G00.20.002/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_004_CSL_11, "S21.G00.20.004/CSL-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_004_CSL_13, "S21.G00.20.004/CSL-13", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_005_CCH_13, "S21.G00.20.005/CCH-13", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_006_CCH_11, "S21.G00.20.006/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_006_CCH_12, "S21.G00.20.006/CCH-12", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_007_CCH_11, "S21.G00.20.007/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_007_CCH_14, "S21.G00.20.007/CCH-14", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_12, "S21.G00.20.010/CCH-12", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_13, "S21.G00.20.010/CCH-13", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_14, "S21.G00.20.010/CCH-14", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_15, "S21.G00.20.010/CCH-15", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_16, "S21.G00.20.010/CCH-16", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_SIG_18, "S21.G00.20.010/SIG-18", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_012_CCH_13, "S21.G00.20.012/CCH-13", blockRuleCtxt, theReportLogger);
    }
  }

  /**
   * Has no body, so this declaration type produces no semantic anomalies for the block.
   */
  private void executeRulesForDeclSignalement_amorçage_des_données_variables(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

  }

  /**
   * Runs the same rule list as the monthly-revenue method, over the same one-block list.
   */
  private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_20").iterator();
    while (iterator.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator.next();
      execRule(ruleS21_G00_20_001_CRE_11, "S21.G00.20.001/CRE-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_002_CCH_11, "S21.G00.20.002/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_004_CSL_11, "S21.G00.20.004/CSL-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_004_CSL_13, "S21.G00.20.004/CSL-13", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_005_CCH_13, "S21.G00.20.005/CCH-13", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_006_CCH_11, "S21.G00.20.006/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_006_CCH_12, "S21.G00.20.006/CCH-12", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_007_CCH_11, "S21.G00.20.007/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_007_CCH_14, "S21.G00.20.007/CCH-14", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_12, "S21.G00.20.010/CCH-12", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_13, "S21.G00.20.010/CCH-13", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_14, "S21.G00.20.010/CCH-14", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_15, "S21.G00.20.010/CCH-15", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_16, "S21.G00.20.010/CCH-16", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_SIG_18, "S21.G00.20.010/SIG-18", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_012_CCH_13, "S21.G00.20.012/CCH-13", blockRuleCtxt, theReportLogger);
    }
  }

  /**
   * Runs the same rule list again; a rule added to only one of these methods applies only to that
   * declaration type.
   */
  private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_20").iterator();
    while (iterator.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator.next();
      execRule(ruleS21_G00_20_001_CRE_11, "S21.G00.20.001/CRE-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_002_CCH_11, "S21.G00.20.002/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_004_CSL_11, "S21.G00.20.004/CSL-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_004_CSL_13, "S21.G00.20.004/CSL-13", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_005_CCH_13, "S21.G00.20.005/CCH-13", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_006_CCH_11, "S21.G00.20.006/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_006_CCH_12, "S21.G00.20.006/CCH-12", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_007_CCH_11, "S21.G00.20.007/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_007_CCH_14, "S21.G00.20.007/CCH-14", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_12, "S21.G00.20.010/CCH-12", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_13, "S21.G00.20.010/CCH-13", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_14, "S21.G00.20.010/CCH-14", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_15, "S21.G00.20.010/CCH-15", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_16, "S21.G00.20.010/CCH-16", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_SIG_18, "S21.G00.20.010/SIG-18", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_012_CCH_13, "S21.G00.20.012/CCH-13", blockRuleCtxt, theReportLogger);
    }
  }

  /**
   * Used only when runRules gets a null declaration type. It runs every rule instance, subject to
   * the inhibition properties like the others.
   */
  private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

    final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_20").iterator();
    while (iterator.hasNext()) {
      final IMessageBlock blockRuleCtxt = iterator.next();
      execRule(ruleS21_G00_20_001_CRE_11, "S21.G00.20.001/CRE-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_002_CCH_11, "S21.G00.20.002/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_004_CSL_11, "S21.G00.20.004/CSL-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_004_CSL_13, "S21.G00.20.004/CSL-13", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_005_CCH_13, "S21.G00.20.005/CCH-13", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_006_CCH_11, "S21.G00.20.006/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_006_CCH_12, "S21.G00.20.006/CCH-12", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_007_CCH_11, "S21.G00.20.007/CCH-11", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_007_CCH_14, "S21.G00.20.007/CCH-14", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_12, "S21.G00.20.010/CCH-12", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_13, "S21.G00.20.010/CCH-13", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_14, "S21.G00.20.010/CCH-14", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_15, "S21.G00.20.010/CCH-15", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_CCH_16, "S21.G00.20.010/CCH-16", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_010_SIG_18, "S21.G00.20.010/SIG-18", blockRuleCtxt, theReportLogger);
      execRule(ruleS21_G00_20_012_CCH_13, "S21.G00.20.012/CCH-13", blockRuleCtxt, theReportLogger);
    }
  }

  /**
   * Any exception thrown by a rule is logged and swallowed. The result then stays null, so no
   * anomaly is reported for that rule and the next rule still runs. Only a TreeProcessingException
   * raised while reporting escapes from here.
   */
  private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger)
      throws TreeProcessingException {

    IRuleResult result = null;

    try {
      // The rule sees the live block, including any field erasures already done by runRules.
      result = rule.run(messageBlock);
    } catch (Exception e) {

      LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName()
          + " - " + e.getClass().getName() + ", message = " + e.getMessage());

      // The cause is logged only when it exists and is not the exception itself, which keeps a
      // self-referencing cause from being logged twice.
      if (e.getCause() != null && e.getCause() != e) {
        LOGGER.error(e.getCause().getClass().getName() + ", message = "
            + e.getCause().getMessage());
      }

      // Passing e as the last argument makes SLF4J log its stack trace along with the message. The
      // message text is built by concatenation, not by placeholders.
      LOGGER.warn("EXC-3 : The rule ''" + rule.getCode()
              + "'' cause an unexpected exception : " + e.getMessage(), e);
    }

    // Reached on both paths. After an exception, result is null and reportResult does nothing.
    reportResult(result, reportLogger);
  }

  /**
   * Only failed results reach the report logger; successful ones are dropped silently.
   */
  private void reportResult(IRuleResult result, IReportLogger reportLogger)
      throws TreeProcessingException {

    if (result != null) {

      // getResult must return a Boolean here: another type makes the cast throw
      // ClassCastException, and a null Boolean makes the unboxing below throw
      // NullPointerException. Neither is caught in this method.
      Boolean resultSuccess = (Boolean) result.getResult();
      if (!resultSuccess) {
        try {
          // The logger throws TooManyAnomaliesException once its anomaly limit is reached. It is
          // wrapped in a TreeProcessingException that travels through execRule and the rule-set
          // method up to runRules, so the remaining rules are not run.
          reportLogger.logResult(result);
        } catch (TooManyAnomaliesException e) {
          throw new TreeProcessingException(e);
        }
      }
    }
  }

  /**
   * The ruleFullId string is the lookup key in the inhibition properties, so it must match the
   * property names exactly; the rule object itself is not used for the lookup.
   */
  private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
    // The rule runs when there are no properties, when the id has no entry, or when the value
    // differs from the INACTIVE literal once both sides are lowercased. So "INACTIVE", "Inactive"
    // and "inactive" all suppress a rule if the literal is that word, while any other value, such
    // as a different criticity, lets it run. The value goes through toString, so a non-String
    // property value is compared by its text.
    if(ruleInhibitionProperties == null ||
            ruleInhibitionProperties.get(ruleFullId) == null ||
            !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
      checkRule(rule, blockRuleCtxt, theReportLogger);

    }
  }

  /**
   * Erases the same field index from every block in the iterable. An empty iterable does nothing,
   * and a null one throws when iterator is called.
   */
  private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
    Iterator<IMessageBlock> iterator = blockIt.iterator();
    while(iterator.hasNext()) {
      IMessageBlock blockParent = iterator.next();
      blockParent.eraseField(fieldToClean);
    }
  }
}
