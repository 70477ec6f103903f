/*
 * Validates one message block and its nested sub-blocks against a fixed set of rules, and erases
 * chosen fields when unloading is on. runRules is the entry point: it runs the registry's
 * syntactic rules on the root block, then gathers descendant blocks into a map keyed by block name
 * by walking child indices down from the root. It then picks one execute method from the
 * declaration type, or runs every rule when the type is null. Each rule call goes through execRule
 * for the inhibition check, then checkRule and reportResult. The rule instances are shared across
 * calls; the map lives for one call.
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
 * Everything stored in fields is fixed at construction: the accessor, the syntactic registry, the
 * inhibition properties and one instance of each semantic rule. Everything built while validating
 * lives in local variables of runRules: the context map and the collected block lists. So an
 * executor keeps no per-block data between calls, and the same rule objects serve every block it
 * is given.
 */
public class ExecutorAndCleanerS20_G00_05 implements IExecutorAndCleaner, StructureConstants {

  /**
   * Only checkRule uses this logger, to record a rule that threw instead of returning a result. It
   * is an instance field, so LoggerFactory is called once for each executor that is created.
   */
  private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS20_G00_05.class);

  /** modelAccessor. */
  private final StandardAccessor modelAccessor;

  /** Syntactic rule registry. */
  private final IRuleRegistry syntacticRuleRegistry;

  /** Properties. */
  private final Properties ruleInhibitionProperties;

  /**
  * Rules.
  */
  final RuleS20_G00_05_002_CCH_11 ruleS20_G00_05_002_CCH_11;
  /**
   * Each rule field is created once in the constructor and reused for every block of every
   * runRules call. Which of them actually run is decided in runRules from the declaration type. A
   * null type, or the monthly type, runs all of them.
   */
  final RuleS20_G00_05_003_CCH_11 ruleS20_G00_05_003_CCH_11;
  final RuleS20_G00_05_010_SIG_11 ruleS20_G00_05_010_SIG_11;
  final RuleS21_G00_20_007_CCH_13 ruleS21_G00_20_007_CCH_13;
  final RuleS21_G00_22_004_CCH_12 ruleS21_G00_22_004_CCH_12;
  final RuleS21_G00_30_020_SIG_14 ruleS21_G00_30_020_SIG_14;
  final RuleS21_G00_31_001_SIG_11 ruleS21_G00_31_001_SIG_11;
  final RuleS21_G00_48_001_SIG_13 ruleS21_G00_48_001_SIG_13;
  final RuleS21_G00_50_001_CCH_13 ruleS21_G00_50_001_CCH_13;
  final RuleS21_G00_50_001_CCH_14 ruleS21_G00_50_001_CCH_14;
  final RuleS21_G00_50_001_CCH_15 ruleS21_G00_50_001_CCH_15;
  final RuleS21_G00_51_010_CCH_11 ruleS21_G00_51_010_CCH_11;
  final RuleS21_G00_54_001_CCH_11 ruleS21_G00_54_001_CCH_11;
  final RuleS21_G00_54_004_SIG_12 ruleS21_G00_54_004_SIG_12;
  final RuleS21_G00_56_001_CCH_11 ruleS21_G00_56_001_CCH_11;
  final RuleS21_G00_56_002_CCH_11 ruleS21_G00_56_002_CCH_11;
  final RuleS21_G00_56_002_CCH_12 ruleS21_G00_56_002_CCH_12;
  final RuleS21_G00_56_002_CCH_13 ruleS21_G00_56_002_CCH_13;
  final RuleS21_G00_56_002_CCH_14 ruleS21_G00_56_002_CCH_14;
  final RuleS21_G00_56_002_CCH_17 ruleS21_G00_56_002_CCH_17;
  final RuleS21_G00_56_002_CCH_22 ruleS21_G00_56_002_CCH_22;
  final RuleS21_G00_56_002_CCH_26 ruleS21_G00_56_002_CCH_26;
  final RuleS21_G00_58_002_CCH_12 ruleS21_G00_58_002_CCH_12;
  final RuleS21_G00_68_001_SIG_11 ruleS21_G00_68_001_SIG_11;
  final RuleS21_G00_69_001_CCH_14 ruleS21_G00_69_001_CCH_14;
  final RuleS21_G00_69_003_SIG_11 ruleS21_G00_69_003_SIG_11;
  final RuleS21_G00_78_003_CCH_12 ruleS21_G00_78_003_CCH_12;
  final RuleS21_G00_97_003_CCH_11 ruleS21_G00_97_003_CCH_11;
  final RuleS21_G00_97_005_CCH_12 ruleS21_G00_97_005_CCH_12;
  
  /**
   * Constructor.
   * @param modelAccessor modelAccessor
   * @param syntacticRuleRegistry syntacticRuleRegistry
   * @param ruleInhibitionProperties ruleInhibitionProperties
   */
  public ExecutorAndCleanerS20_G00_05(final StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry , final Properties ruleInhibitionProperties) {
    // The accessor is stored and handed to each rule constructor below. No method of this class
    // reads the model through it directly.
    this.modelAccessor = modelAccessor;
    this.syntacticRuleRegistry = syntacticRuleRegistry;
    // This may be null. In that case execRule runs every semantic rule without any lookup, so
    // nothing can be disabled by configuration.
    this.ruleInhibitionProperties = ruleInhibitionProperties;

    // All 29 rules are built eagerly with the same accessor instance, even if semantic validation
    // is never requested on this executor. Adding a rule means adding a field here, a constructor
    // line, and a call in each execute method that should run it.
    ruleS20_G00_05_002_CCH_11 = new RuleS20_G00_05_002_CCH_11(modelAccessor);
    ruleS20_G00_05_003_CCH_11 = new RuleS20_G00_05_003_CCH_11(modelAccessor);
    ruleS20_G00_05_010_SIG_11 = new RuleS20_G00_05_010_SIG_11(modelAccessor);
    ruleS21_G00_20_007_CCH_13 = new RuleS21_G00_20_007_CCH_13(modelAccessor);
    ruleS21_G00_22_004_CCH_12 = new RuleS21_G00_22_004_CCH_12(modelAccessor);
    ruleS21_G00_30_020_SIG_14 = new RuleS21_G00_30_020_SIG_14(modelAccessor);
    ruleS21_G00_31_001_SIG_11 = new RuleS21_G00_31_001_SIG_11(modelAccessor);
    ruleS21_G00_48_001_SIG_13 = new RuleS21_G00_48_001_SIG_13(modelAccessor);
    ruleS21_G00_50_001_CCH_13 = new RuleS21_G00_50_001_CCH_13(modelAccessor);
    ruleS21_G00_50_001_CCH_14 = new RuleS21_G00_50_001_CCH_14(modelAccessor);
    ruleS21_G00_50_001_CCH_15 = new RuleS21_G00_50_001_CCH_15(modelAccessor);
    ruleS21_G00_51_010_CCH_11 = new RuleS21_G00_51_010_CCH_11(modelAccessor);
    ruleS21_G00_54_001_CCH_11 = new RuleS21_G00_54_001_CCH_11(modelAccessor);
    ruleS21_G00_54_004_SIG_12 = new RuleS21_G00_54_004_SIG_12(modelAccessor);
    ruleS21_G00_56_001_CCH_11 = new RuleS21_G00_56_001_CCH_11(modelAccessor);
    ruleS21_G00_56_002_CCH_11 = new RuleS21_G00_56_002_CCH_11(modelAccessor);
    ruleS21_G00_56_002_CCH_12 = new RuleS21_G00_56_002_CCH_12(modelAccessor);
    ruleS21_G00_56_002_CCH_13 = new RuleS21_G00_56_002_CCH_13(modelAccessor);
    ruleS21_G00_56_002_CCH_14 = new RuleS21_G00_56_002_CCH_14(modelAccessor);
    ruleS21_G00_56_002_CCH_17 = new RuleS21_G00_56_002_CCH_17(modelAccessor);
    ruleS21_G00_56_002_CCH_22 = new RuleS21_G00_56_002_CCH_22(modelAccessor);
    ruleS21_G00_56_002_CCH_26 = new RuleS21_G00_56_002_CCH_26(modelAccessor);
    ruleS21_G00_58_002_CCH_12 = new RuleS21_G00_58_002_CCH_12(modelAccessor);
    ruleS21_G00_68_001_SIG_11 = new RuleS21_G00_68_001_SIG_11(modelAccessor);
    ruleS21_G00_69_001_CCH_14 = new RuleS21_G00_69_001_CCH_14(modelAccessor);
    ruleS21_G00_69_003_SIG_11 = new RuleS21_G00_69_003_SIG_11(modelAccessor);
    ruleS21_G00_78_003_CCH_12 = new RuleS21_G00_78_003_CCH_12(modelAccessor);
    ruleS21_G00_97_003_CCH_11 = new RuleS21_G00_97_003_CCH_11(modelAccessor);
    ruleS21_G00_97_005_CCH_12 = new RuleS21_G00_97_005_CCH_12(modelAccessor);
  }

  /** 
   * Execution des regles.
   * @param block block
   * @param declaration declaration
   * @param declType declType, peut etre null (toutes les regles sont alors executees).
   * @param theReportLogger theReportLogger
   * @param validateSyntactic validateSyntactic
   * @param validateSemantic validateSemantic
   * @param unloadingActivated unloadingActivated
   * @throws TreeProcessingException
   */
  @Override
  public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger, boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated ) throws TreeProcessingException {
    
    // On garde en memoire les context originaux des blocs
    final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
    //context du bloc S20_G00_05
    final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
    // The root block is stored under its own name as a one-element list. The rule loops and
    // removeField can then treat it like any collected descendant list. The same ctxt list is the
    // starting point of every getMessageBlock walk below.
    msgBlockList.put("S20_G00_05", ctxt);

    // Regles Syntaxiques ou semantiques non modifiees
    if (validateSyntactic) {
      // exec des regles structurelles
      final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
        // le ruleSet va contenir toutes les (rules, blockDescription) qui se rapporte aux blocks pour la norme et la variante utilisee
        for (final Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
          // The set comes from the registry for this block's standard description and the
          // declaration. Each rule in it is run against the root block only, never against
          // descendants.
          final IRule rule = iterator.next();
            // This goes straight to checkRule rather than execRule, so the inhibition properties
            // never disable a syntactic rule. A rule that throws is logged and skipped. A
            // TooManyAnomaliesException raised while reporting escapes as TreeProcessingException
            // and ends runRules before any erasing or semantic check.
            checkRule(rule, block, theReportLogger);           
      }
    }
    
    // These four root fields are erased after the syntactic rules but before the semantic branch.
    // Every semantic rule handed the root block therefore sees it after this erase. Root fields 2,
    // 4 and 7 are erased only later, and only when validateSemantic is also true.
    if(unloadingActivated) {
      block.eraseField(3);
      block.eraseField(5);
      block.eraseField(6);
      block.eraseField(8);
    }

    /*  VERIFICATION DES REGLES SEMANTIQUES */
    /*  ----------------------------------- */
    if (validateSemantic)
    {
      /* ----------------------------------------- */
      /* EXECUTION DES DIFFERENTES REGLES METIERES */

      // S21.G00.20
      msgBlockList.put("S21_G00_20", getMessageBlockS21_G00_20(ctxt));
      // S21.G00.22
      msgBlockList.put("S21_G00_22", getMessageBlockS21_G00_22(ctxt));
      // S21.G00.30
      msgBlockList.put("S21_G00_30", getMessageBlockS21_G00_30(ctxt));
      // S21.G00.31
      msgBlockList.put("S21_G00_31", getMessageBlockS21_G00_31(ctxt));
      // S21.G00.48
      msgBlockList.put("S21_G00_48", getMessageBlockS21_G00_48(ctxt));
      // S21.G00.50
      msgBlockList.put("S21_G00_50", getMessageBlockS21_G00_50(ctxt));
      // S21.G00.51
      msgBlockList.put("S21_G00_51", getMessageBlockS21_G00_51(ctxt));
      // S21.G00.54
      msgBlockList.put("S21_G00_54", getMessageBlockS21_G00_54(ctxt));
      // S21.G00.56
      msgBlockList.put("S21_G00_56", getMessageBlockS21_G00_56(ctxt));
      // S21.G00.58
      msgBlockList.put("S21_G00_58", getMessageBlockS21_G00_58(ctxt));
      // S21.G00.68
      msgBlockList.put("S21_G00_68", getMessageBlockS21_G00_68(ctxt));
      // S21.G00.69
      msgBlockList.put("S21_G00_69", getMessageBlockS21_G00_69(ctxt));
      // S21.G00.78
      msgBlockList.put("S21_G00_78", getMessageBlockS21_G00_78(ctxt));
      // S21.G00.97
      msgBlockList.put("S21_G00_97", getMessageBlockS21_G00_97(ctxt));

      /* calling the appropriate rules according to the norm declaration type */
      if (declType != null) {
        // Every execute method reads its lists with msgBlockList.get and iterates them directly.
        // All fifteen keys put above must therefore exist before this switch; a missing key would
        // make get return null and iterator() throw. An enum constant not listed below reaches the
        // default branch, after the syntactic rules and any early erase have already run.
        switch (declType) {
          // This case runs all 29 rule fields, in exactly the same loop order as executeAllRules.
          // A null type and this type therefore produce the same checks.
          case Message_mensuel_des_revenus_autres:
          	/* executing the following rules :
          		<rule>/S21.G00.50.001/CCH-14</rule>
			    <rule>/S21.G00.97.003/CCH-11</rule>
			    <rule>/S21.G00.97.005/CCH-12</rule>
			    <rule>/S21.G00.31.001/SIG-11</rule>
			    <rule>/S21.G00.54.004/SIG-12</rule>
			    <rule>/S21.G00.56.001/CCH-11</rule>
			    <rule>/S21.G00.56.002/CCH-11</rule>
			    <rule>/S21.G00.56.002/CCH-12</rule>
			    <rule>/S21.G00.56.002/CCH-13</rule>
			    <rule>/S21.G00.56.002/CCH-14</rule>
			    <rule>/S21.G00.56.002/CCH-17</rule>
			    <rule>/S21.G00.56.002/CCH-22</rule>
			    <rule>/S21.G00.56.002/CCH-26</rule>
			    <rule>/S21.G00.78.003/CCH-12</rule>
			    <rule>/S21.G00.58.002/CCH-12</rule>
			    <rule>/S21.G00.20.007/CCH-13</rule>
			    <rule>/S21.G00.22.004/CCH-12</rule>
			    <rule>/S21.G00.68.001/SIG-11</rule>
			    <rule>/S20.G00.05.002/CCH-11</rule>
			    <rule>/S20.G00.05.003/CCH-11</rule>
				<rule>/S20.G00.05.010/SIG-11</rule>
				<rule>/S21.G00.30.020/SIG-14</rule>
				<rule>/S21.G00.69.001/CCH-14</rule>
				<rule>/S21.G00.69.003/SIG-11</rule>
				<rule>/S21.G00.48.001/SIG-13</rule>
				<rule>/S21.G00.50.001/CCH-13</rule>
				<rule>/S21.G00.50.001/CCH-15</rule>
				<rule>/S21.G00.54.001/CCH-11</rule>
				<rule>/S21.G00.51.010/CCH-11</rule>
          	*/
		    executeRulesForDeclMessage_mensuel_des_revenus_autres(theReportLogger, msgBlockList);
          	break;
          // This case runs 20 rules. It has no loops over S21_G00_97, S21_G00_78, S21_G00_22,
          // S21_G00_68, S21_G00_69, S21_G00_48 or S21_G00_51, so the nine rules tied to those
          // loops never run for this type.
          case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO:
          	/* executing the following rules :
          		<rule>/S21.G00.50.001/CCH-14</rule>
			    <rule>/S21.G00.31.001/SIG-11</rule>
			    <rule>/S21.G00.54.004/SIG-12</rule>
			    <rule>/S21.G00.56.001/CCH-11</rule>
			    <rule>/S21.G00.56.002/CCH-11</rule>
			    <rule>/S21.G00.56.002/CCH-12</rule>
			    <rule>/S21.G00.56.002/CCH-13</rule>
			    <rule>/S21.G00.56.002/CCH-14</rule>
			    <rule>/S21.G00.56.002/CCH-17</rule>
			    <rule>/S21.G00.56.002/CCH-22</rule>
			    <rule>/S21.G00.56.002/CCH-26</rule>
			    <rule>/S21.G00.58.002/CCH-12</rule>
			    <rule>/S21.G00.20.007/CCH-13</rule>
			    <rule>/S20.G00.05.002/CCH-11</rule>
			    <rule>/S20.G00.05.003/CCH-11</rule>
			    <rule>/S20.G00.05.010/SIG-11</rule>
			    <rule>/S21.G00.30.020/SIG-14</rule>
			    <rule>/S21.G00.50.001/CCH-13</rule>
			    <rule>/S21.G00.50.001/CCH-15</rule>
			    <rule>/S21.G00.54.001/CCH-11</rule>
          	*/
          	executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(theReportLogger, msgBlockList);
          	break;
          // This is the smallest case that still reaches descendants: nine rules over only the
          // S21_G00_56 list, the root, and the S21_G00_51 list.
          case Signalement_amorçage_des_données_variables:
          	/* executing the following rules :
          		<rule>/S21.G00.56.002/CCH-11</rule>
			    <rule>/S21.G00.56.002/CCH-12</rule>
			    <rule>/S21.G00.56.002/CCH-13</rule>
			    <rule>/S21.G00.56.002/CCH-14</rule>
			    <rule>/S21.G00.56.002/CCH-26</rule>
			    <rule>/S20.G00.05.002/CCH-11</rule>
			    <rule>/S20.G00.05.003/CCH-11</rule>
			    <rule>/S21.G00.30.020/SIG-14</rule>
			    <rule>/S21.G00.51.010/CCH-11</rule>
          	*/
          	executeRulesForDeclSignalement_amorçage_des_données_variables(theReportLogger, msgBlockList);
          	break;
          // This case runs 27 rules: the full set except S21.G00.50.001/CCH-14 and
          // S21.G00.30.020/SIG-14. Its method therefore has no loop over the S21_G00_30 list.
          case Message_mensuel_des_revenus_autres___sans_individu:
          	/* executing the following rules :
          		<rule>/S21.G00.97.003/CCH-11</rule>
			    <rule>/S21.G00.97.005/CCH-12</rule>
			    <rule>/S21.G00.31.001/SIG-11</rule>
			    <rule>/S21.G00.54.004/SIG-12</rule>
			    <rule>/S21.G00.56.001/CCH-11</rule>
			    <rule>/S21.G00.56.002/CCH-11</rule>
			    <rule>/S21.G00.56.002/CCH-12</rule>
			    <rule>/S21.G00.56.002/CCH-13</rule>
			    <rule>/S21.G00.56.002/CCH-14</rule>
			    <rule>/S21.G00.56.002/CCH-17</rule>
			    <rule>/S21.G00.56.002/CCH-22</rule>
			    <rule>/S21.G00.56.002/CCH-26</rule>
			    <rule>/S21.G00.78.003/CCH-12</rule>
			    <rule>/S21.G00.58.002/CCH-12</rule>
			    <rule>/S21.G00.20.007/CCH-13</rule>
			    <rule>/S21.G00.22.004/CCH-12</rule>
			    <rule>/S21.G00.68.001/SIG-11</rule>
			    <rule>/S20.G00.05.002/CCH-11</rule>
			    <rule>/S20.G00.05.003/CCH-11</rule>
			    <rule>/S20.G00.05.010/SIG-11</rule>
			    <rule>/S21.G00.69.001/CCH-14</rule>
			    <rule>/S21.G00.69.003/SIG-11</rule>
			    <rule>/S21.G00.48.001/SIG-13</rule>
			    <rule>/S21.G00.50.001/CCH-13</rule>
			    <rule>/S21.G00.50.001/CCH-15</rule>
			    <rule>/S21.G00.54.001/CCH-11</rule>
			    <rule>/S21.G00.51.010/CCH-11</rule>
          	*/
          	executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(theReportLogger, msgBlockList);
          	break;
          // This case runs 26 rules. It is the same set as the preceding sans_individu case, minus
          // S21.G00.22.004/CCH-12, so the S21_G00_22 list is never iterated.
          case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu:
          	/* executing the following rules :
          		<rule>/S21.G00.97.003/CCH-11</rule>
			    <rule>/S21.G00.97.005/CCH-12</rule>
			    <rule>/S21.G00.31.001/SIG-11</rule>
			    <rule>/S21.G00.54.004/SIG-12</rule>
			    <rule>/S21.G00.56.001/CCH-11</rule>
			    <rule>/S21.G00.56.002/CCH-11</rule>
			    <rule>/S21.G00.56.002/CCH-12</rule>
			    <rule>/S21.G00.56.002/CCH-13</rule>
			    <rule>/S21.G00.56.002/CCH-14</rule>
			    <rule>/S21.G00.56.002/CCH-17</rule>
			    <rule>/S21.G00.56.002/CCH-22</rule>
			    <rule>/S21.G00.56.002/CCH-26</rule>
			    <rule>/S21.G00.78.003/CCH-12</rule>
			    <rule>/S21.G00.58.002/CCH-12</rule>
			    <rule>/S21.G00.20.007/CCH-13</rule>
			    <rule>/S21.G00.68.001/SIG-11</rule>
			    <rule>/S20.G00.05.002/CCH-11</rule>
			    <rule>/S20.G00.05.003/CCH-11</rule>
			    <rule>/S20.G00.05.010/SIG-11</rule>
			    <rule>/S21.G00.69.001/CCH-14</rule>
			    <rule>/S21.G00.69.003/SIG-11</rule>
			    <rule>/S21.G00.48.001/SIG-13</rule>
			    <rule>/S21.G00.50.001/CCH-13</rule>
			    <rule>/S21.G00.50.001/CCH-15</rule>
			    <rule>/S21.G00.54.001/CCH-11</rule>
			    <rule>/S21.G00.51.010/CCH-11</rule>
          	*/
          	executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(theReportLogger, msgBlockList);
          	break;
          // This case runs only three rules, all on the root block. The descendant lists collected
          // above are not read by it.
          case Message_technique_Association_Française_de_la_Gestion_d_Actifs:
          	/* executing the following rules :
          		<rule>/S20.G00.05.002/CCH-11</rule>
			    <rule>/S20.G00.05.003/CCH-11</rule>
			    <rule>/S21.G00.30.020/SIG-14</rule>
          	*/
		    executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(theReportLogger, msgBlockList);
          	break;
          // Any other NormDeclarationType constant ends runRules here with an
          // IllegalArgumentException. Semantic rules and the later erasing steps are then never
          // reached.
          default:
            /* This case doesn't happen because all these declaration type has been treated previously */
            throw new IllegalArgumentException();
        }
      } else {
        /* no declaration type : every rule is executed */
        executeAllRules(theReportLogger, msgBlockList);
      }
      
      /* Blocs supplementaires a decharger */
      if(unloadingActivated) {
        // These five lists are gathered only now because they serve erasing alone. S20_G00_07 and
        // S20_G00_96 come from root indices 0 and 1, and S21_G00_06 from index 2. S21_G00_11 lies
        // one level below S21_G00_06, and S21_G00_47 lies below each S21_G00_30.
        msgBlockList.put("S20_G00_07", getMessageBlockS20_G00_07(ctxt));
        msgBlockList.put("S20_G00_96", getMessageBlockS20_G00_96(ctxt));
        msgBlockList.put("S21_G00_06", getMessageBlockS21_G00_06(ctxt));
        msgBlockList.put("S21_G00_11", getMessageBlockS21_G00_11(ctxt));
        msgBlockList.put("S21_G00_47", getMessageBlockS21_G00_47(ctxt));
        
        /* Dechargement des champs des blocs */
        removeField(msgBlockList.get("S20_G00_05"), 2);
        // Together with the field-2 erase just above, this runs only after every semantic rule has
        // finished. Rules therefore still read these fields. Each call walks the one-element root
        // list, so it erases a single field of the root block.
        removeField(msgBlockList.get("S20_G00_05"), 4);
        removeField(msgBlockList.get("S20_G00_05"), 7);
        // The S21_G00_06 list is processed twice, for field 3 here and field 0 near the end. Each
        // removeField call covers the whole list, so every S21_G00_06 block loses both fields.
        removeField(msgBlockList.get("S21_G00_06"), 3);
        removeField(msgBlockList.get("S21_G00_11"), 2);
        removeField(msgBlockList.get("S21_G00_20"), 6);
        removeField(msgBlockList.get("S21_G00_22"), 3);
        removeField(msgBlockList.get("S21_G00_30"), 18);
        // Each call applies to every block in its list. For example, if the root has three
        // S21_G00_31 blocks at any depth of the walk, field 0 is erased in all three; an empty
        // list leaves nothing to do.
        removeField(msgBlockList.get("S21_G00_31"), 0);
        removeField(msgBlockList.get("S21_G00_47"), 1);
        removeField(msgBlockList.get("S21_G00_48"), 0);
        removeField(msgBlockList.get("S21_G00_50"), 0);
        removeField(msgBlockList.get("S21_G00_51"), 2);
        removeField(msgBlockList.get("S21_G00_54"), 3);
        // S21_G00_56 blocks lose fields 0 to 5, 9 and 11 through eight separate passes over the
        // same list. The order of these passes does not matter here because each erases a
        // different index.
        removeField(msgBlockList.get("S21_G00_56"), 0);
        removeField(msgBlockList.get("S21_G00_56"), 1);
        removeField(msgBlockList.get("S21_G00_56"), 2);
        removeField(msgBlockList.get("S21_G00_56"), 3);
        removeField(msgBlockList.get("S21_G00_56"), 4);
        removeField(msgBlockList.get("S21_G00_56"), 5);
        removeField(msgBlockList.get("S21_G00_56"), 9);
        removeField(msgBlockList.get("S21_G00_56"), 11);
        removeField(msgBlockList.get("S21_G00_58"), 1);
        removeField(msgBlockList.get("S21_G00_58"), 2);
        removeField(msgBlockList.get("S21_G00_68"), 0);
        removeField(msgBlockList.get("S21_G00_69"), 0);
        removeField(msgBlockList.get("S21_G00_69"), 2);
        removeField(msgBlockList.get("S21_G00_78"), 2);
        removeField(msgBlockList.get("S21_G00_97"), 2);
        removeField(msgBlockList.get("S21_G00_97"), 4);
        // The last three erasures are the same ones the semantic-off branch performs. Field 0 of
        // S20_G00_07, S20_G00_96 and S21_G00_06 is thus erased whenever unloading is on, with or
        // without semantic rules.
        removeField(msgBlockList.get("S20_G00_07"), 0);
        removeField(msgBlockList.get("S20_G00_96"), 0);
        removeField(msgBlockList.get("S21_G00_06"), 0);
      }
      }
    else if(unloadingActivated)
    {
      // Without semantic validation, only these three lists are gathered. The deeper lists used by
      // the other erasures are put into msgBlockList only in the semantic branch, so removeField
      // on those keys would be passed null. Root fields 2, 4 and 7 are not erased on this path.
      msgBlockList.put("S20_G00_07", getMessageBlockS20_G00_07(ctxt));
      msgBlockList.put("S20_G00_96", getMessageBlockS20_G00_96(ctxt));
      msgBlockList.put("S21_G00_06", getMessageBlockS21_G00_06(ctxt));
      removeField(msgBlockList.get("S20_G00_07"), 0);
      removeField(msgBlockList.get("S20_G00_96"), 0);
      removeField(msgBlockList.get("S21_G00_06"), 0);
    }
}

  /*
  * S21.G00.20
  */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_20(Iterable<IMessageBlock> ctxt){
    // A null context gives an empty stream, so the method then returns an empty list. The
    // sequential stream keeps blocks in the order the parent collections return them.
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    // Each stage maps every block to its child collection at the given index, flattens those
    // collections into one stream, and drops null entries found inside them. Here the stage takes
    // root index 2, the stream named for S21_G00_06.
    Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);    
    // Flattening multiplies across levels. For example, two index-2 children, each holding three
    // index-0 children, make this stage yield six blocks.
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> s21_G00_20Stream = _s21_G00_11Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    // The result is collected into a list instead of being returned as a stream, because
    // msgBlockList keeps it and it is iterated more than once: by the rule loops and, when
    // unloading, by removeField. A stream could be consumed only once.
    Iterable<IMessageBlock> s21_G00_20 = s21_G00_20Stream.collect(Collectors.toList());   
    return s21_G00_20;
  }

  /*
  * S21.G00.22
  */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_22(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);    
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    // Only the last index differs from the S21_G00_20 walk: index 1 of each S21_G00_11 block
    // instead of index 0. That gives the path 2, 0, 1 from the root.
    Stream<IMessageBlock> s21_G00_22Stream = _s21_G00_11Stream.map(b-> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_22 = s21_G00_22Stream.collect(Collectors.toList());   
    return s21_G00_22;
  }

  /*
  * S21.G00.30
  */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_30(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);    
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    // The path 2, 0, 2 reaches the blocks named S21_G00_30. The walks for S21_G00_31, 47, 48, 50,
    // 51, 54, 56, 58, 68, 69, 78 and 97 all start with this same prefix.
    Stream<IMessageBlock> s21_G00_30Stream = _s21_G00_11Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_30 = s21_G00_30Stream.collect(Collectors.toList());   
    return s21_G00_30;
  }

  /*
  * S21.G00.31
  */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_31(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);    
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    // The path is 2, 0, 2, 0. An S21_G00_30 block with no index-0 children contributes nothing
    // here.
    Stream<IMessageBlock> s21_G00_31Stream = _s21_G00_30Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_31 = s21_G00_31Stream.collect(Collectors.toList());   
    return s21_G00_31;
  }

  /*
  * S21.G00.48
  */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_48(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);    
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_47Stream = _s21_G00_30Stream.map(b-> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
    // The path is 2, 0, 2, 1, 0. The first four steps repeat the S21_G00_47 walk, so each
    // S21_G00_48 block here sits under some S21_G00_47 block from that list.
    Stream<IMessageBlock> s21_G00_48Stream = _s21_G00_47Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_48 = s21_G00_48Stream.collect(Collectors.toList());   
    return s21_G00_48;
  }

  /*
  * S21.G00.50
  */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_50(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);    
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    // The path is 2, 0, 2, 2. This list is also the parent level from which the S21_G00_51, 54,
    // 56, 58, 68, 69 and 78 walks continue.
    Stream<IMessageBlock> s21_G00_50Stream = _s21_G00_30Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_50 = s21_G00_50Stream.collect(Collectors.toList());   
    return s21_G00_50;
  }

  /*
  * S21.G00.51
  */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_51(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);    
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_50Stream = _s21_G00_30Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    // The path is 2, 0, 2, 2, 0.
    Stream<IMessageBlock> s21_G00_51Stream = _s21_G00_50Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());   
    return s21_G00_51;
  }

  /*
  * S21.G00.54
  */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_54(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);    
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_50Stream = _s21_G00_30Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    // The path is 2, 0, 2, 2, 1.
    Stream<IMessageBlock> s21_G00_54Stream = _s21_G00_50Stream.map(b-> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_54 = s21_G00_54Stream.collect(Collectors.toList());   
    return s21_G00_54;
  }

  /*
  * S21.G00.56
  */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_56(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);    
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_50Stream = _s21_G00_30Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    // The path is 2, 0, 2, 2, 2. This list feeds the eight rules of the S21_G00_56 loops and the
    // eight erasures made when unloading.
    Stream<IMessageBlock> s21_G00_56Stream = _s21_G00_50Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_56 = s21_G00_56Stream.collect(Collectors.toList());   
    return s21_G00_56;
  }

  /*
  * S21.G00.58
  */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_58(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);    
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_50Stream = _s21_G00_30Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    // The path is 2, 0, 2, 2, 3.
    Stream<IMessageBlock> s21_G00_58Stream = _s21_G00_50Stream.map(b-> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_58 = s21_G00_58Stream.collect(Collectors.toList());   
    return s21_G00_58;
  }

  /*
  * S21.G00.68
  */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_68(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);    
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_50Stream = _s21_G00_30Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    // The path is 2, 0, 2, 2, 4. It is also the prefix of the S21_G00_69 walk.
    Stream<IMessageBlock> s21_G00_68Stream = _s21_G00_50Stream.map(b-> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_68 = s21_G00_68Stream.collect(Collectors.toList());   
    return s21_G00_68;
  }

  /*
  * S21.G00.69
  */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_69(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);    
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_50Stream = _s21_G00_30Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_68Stream = _s21_G00_50Stream.map(b-> b.getBlock(4)).flatMap(Collection::stream).filter(Objects::nonNull);
    // At six levels, this is the deepest walk: 2, 0, 2, 2, 4, 0. An empty level anywhere along the
    // way yields an empty list.
    Stream<IMessageBlock> s21_G00_69Stream = _s21_G00_68Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_69 = s21_G00_69Stream.collect(Collectors.toList());   
    return s21_G00_69;
  }

  /*
  * S21.G00.78
  */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_78(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);    
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_50Stream = _s21_G00_30Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    // The path is 2, 0, 2, 2, 5.
    Stream<IMessageBlock> s21_G00_78Stream = _s21_G00_50Stream.map(b-> b.getBlock(5)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_78 = s21_G00_78Stream.collect(Collectors.toList());   
    return s21_G00_78;
  }

  /*
  * S21.G00.97
  */
  private Iterable<IMessageBlock> getMessageBlockS21_G00_97(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);    
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    // Index 3 of each S21_G00_30 block, giving the path 2, 0, 2, 3.
    Stream<IMessageBlock> s21_G00_97Stream = _s21_G00_30Stream.map(b-> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_97 = s21_G00_97Stream.collect(Collectors.toList());   
    return s21_G00_97;
  }

  /*
   * Blocs a decharger
   */
  private Iterable<IMessageBlock> getMessageBlockS20_G00_07(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    // A single level from the root at index 0, used only for erasing field 0.
    Stream<IMessageBlock> s20_G00_07Stream = ctxtStream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s20_G00_07 = s20_G00_07Stream.collect(Collectors.toList());   
    return s20_G00_07;
  }

  private Iterable<IMessageBlock> getMessageBlockS20_G00_96(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    // A single level from the root at index 1, used only for erasing field 0.
    Stream<IMessageBlock> s20_G00_96Stream = ctxtStream.map(b-> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s20_G00_96 = s20_G00_96Stream.collect(Collectors.toList());   
    return s20_G00_96;
  }

  private Iterable<IMessageBlock> getMessageBlockS21_G00_06(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    // This is the same first stage every deeper walk takes, collected here on its own so its
    // blocks can have fields 3 and 0 erased.
    Stream<IMessageBlock> s21_G00_06Stream = ctxtStream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_06 = s21_G00_06Stream.collect(Collectors.toList());   
    return s21_G00_06;
  }

  private Iterable<IMessageBlock> getMessageBlockS21_G00_11(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    // The path is 2, 0. It is collected only for erasing field 2 when unloading with semantic
    // validation.
    Stream<IMessageBlock> s21_G00_11Stream = _s21_G00_06Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_11 = s21_G00_11Stream.collect(Collectors.toList());   
    return s21_G00_11;
  }

  private Iterable<IMessageBlock> getMessageBlockS21_G00_47(Iterable<IMessageBlock> ctxt){
    Stream<IMessageBlock> ctxtStream =  ctxt ==  null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
    Stream<IMessageBlock> _s21_G00_06Stream = ctxtStream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b-> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_11Stream.map(b-> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
    // The path is 2, 0, 2, 1, which is the same prefix the S21_G00_48 walk uses. It is collected
    // only for erasing field 1.
    Stream<IMessageBlock> s21_G00_47Stream = _s21_G00_30Stream.map(b-> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_47 = s21_G00_47Stream.collect(Collectors.toList());   
    return s21_G00_47;
  }

  /**
   * Executing the following rules :
   * 	<rule>/S21.G00.50.001/CCH-14</rule>
   * 	<rule>/S21.G00.97.003/CCH-11</rule>
   * 	<rule>/S21.G00.97.005/CCH-12</rule>
   * 	<rule>/S21.G00.31.001/SIG-11</rule>
   * 	<rule>/S21.G00.54.004/SIG-12</rule>
   * 	<rule>/S21.G00.56.001/CCH-11</rule>
   * 	<rule>/S21.G00.56.002/CCH-11</rule>
   * 	<rule>/S21.G00.56.002/CCH-12</rule>
   * 	<rule>/S21.G00.56.002/CCH-13</rule>
   * 	<rule>/S21.G00.56.002/CCH-14</rule>
   * 	<rule>/S21.G00.56.002/CCH-17</rule>
   * 	<rule>/S21.G00.56.002/CCH-22</rule>
   * 	<rule>/S21.G00.56.002/CCH-26</rule>
   * 	<rule>/S21.G00.78.003/CCH-12</rule>
   * 	<rule>/S21.G00.58.002/CCH-12</rule>
   * 	<rule>/S21.G00.20.007/CCH-13</rule>
   * 	<rule>/S21.G00.22.004/CCH-12</rule>
   * 	<rule>/S21.G00.68.001/SIG-11</rule>
   * 	<rule>/S20.G00.05.002/CCH-11</rule>
   * 	<rule>/S20.G00.05.003/CCH-11</rule>
   * 	<rule>/S20.G00.05.010/SIG-11</rule>
   * 	<rule>/S21.G00.30.020/SIG-14</rule>
   * 	<rule>/S21.G00.69.001/CCH-14</rule>
   * 	<rule>/S21.G00.69.003/SIG-11</rule>
   * 	<rule>/S21.G00.48.001/SIG-13</rule>
   * 	<rule>/S21.G00.50.001/CCH-13</rule>
   * 	<rule>/S21.G00.50.001/CCH-15</rule>
   * 	<rule>/S21.G00.54.001/CCH-11</rule>
   * 	<rule>/S21.G00.51.010/CCH-11</rule>
   * @param msgBlockList
   * @throws TreeProcessingException 
   */
  private void executeRulesForDeclMessage_mensuel_des_revenus_autres(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    
    
	// Each loop takes the list stored under one key and runs its rules once per block, in list
	// order. This rule receives each S21_G00_30 block as its context, not a block from the
	// S21_G00_50 list.
	for (final Iterator<IMessageBlock> s21_G00_30Iterator = msgBlockList.get("S21_G00_30").iterator(); s21_G00_30Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_30Iterator.next();

      
		// execRule skips the call if the inhibition properties disable this id. The id string is
		// the lookup key and must match the property name exactly; only the property value is
		// compared ignoring case.
		execRule(ruleS21_G00_50_001_CCH_14, "S21.G00.50.001/CCH-14", blockRuleCtxt, theReportLogger );

    }
	// Both rules run on one block before the loop moves to the next. With two blocks, the order is
	// 003, 005, 003, 005. A TreeProcessingException from any call leaves every later call and loop
	// unrun.
	for (final Iterator<IMessageBlock> s21_G00_97Iterator = msgBlockList.get("S21_G00_97").iterator(); s21_G00_97Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_97Iterator.next();

      
		execRule(ruleS21_G00_97_003_CCH_11, "S21.G00.97.003/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_97_005_CCH_12, "S21.G00.97.005/CCH-12", blockRuleCtxt, theReportLogger );

    }
	// An empty list, for example when no S21_G00_30 block has index-0 children, skips this loop
	// and its rule entirely.
	for (final Iterator<IMessageBlock> s21_G00_31Iterator = msgBlockList.get("S21_G00_31").iterator(); s21_G00_31Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_31Iterator.next();

      
		execRule(ruleS21_G00_31_001_SIG_11, "S21.G00.31.001/SIG-11", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_54Iterator = msgBlockList.get("S21_G00_54").iterator(); s21_G00_54Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_54Iterator.next();

      
		execRule(ruleS21_G00_54_004_SIG_12, "S21.G00.54.004/SIG-12", blockRuleCtxt, theReportLogger );

    }
	// Eight rules run on each S21_G00_56 block. With four such blocks, that is 32 execRule calls,
	// each checked separately against the inhibition properties.
	for (final Iterator<IMessageBlock> s21_G00_56Iterator = msgBlockList.get("S21_G00_56").iterator(); s21_G00_56Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_56Iterator.next();

      
		execRule(ruleS21_G00_56_001_CCH_11, "S21.G00.56.001/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_11, "S21.G00.56.002/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_12, "S21.G00.56.002/CCH-12", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_13, "S21.G00.56.002/CCH-13", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_14, "S21.G00.56.002/CCH-14", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_17, "S21.G00.56.002/CCH-17", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_22, "S21.G00.56.002/CCH-22", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_26, "S21.G00.56.002/CCH-26", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_78Iterator = msgBlockList.get("S21_G00_78").iterator(); s21_G00_78Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_78Iterator.next();

      
		execRule(ruleS21_G00_78_003_CCH_12, "S21.G00.78.003/CCH-12", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_58Iterator = msgBlockList.get("S21_G00_58").iterator(); s21_G00_58Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_58Iterator.next();

      
		execRule(ruleS21_G00_58_002_CCH_12, "S21.G00.58.002/CCH-12", blockRuleCtxt, theReportLogger );

    }
	// The context here is each S21_G00_20 block from the path 2, 0, 0.
	for (final Iterator<IMessageBlock> s21_G00_20Iterator = msgBlockList.get("S21_G00_20").iterator(); s21_G00_20Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_20Iterator.next();

      
		execRule(ruleS21_G00_20_007_CCH_13, "S21.G00.20.007/CCH-13", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_22Iterator = msgBlockList.get("S21_G00_22").iterator(); s21_G00_22Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_22Iterator.next();

      
		execRule(ruleS21_G00_22_004_CCH_12, "S21.G00.22.004/CCH-12", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_68Iterator = msgBlockList.get("S21_G00_68").iterator(); s21_G00_68Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_68Iterator.next();

      
		execRule(ruleS21_G00_68_001_SIG_11, "S21.G00.68.001/SIG-11", blockRuleCtxt, theReportLogger );

    }
	// This loop iterates the one-element root list, so its rules run once per runRules call.
	// S21.G00.30.020/SIG-14 sits here and receives the root block, not an S21_G00_30 block.
	for (final Iterator<IMessageBlock> s20_G00_05Iterator = msgBlockList.get("S20_G00_05").iterator(); s20_G00_05Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s20_G00_05Iterator.next();

      
		execRule(ruleS20_G00_05_002_CCH_11, "S20.G00.05.002/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS20_G00_05_003_CCH_11, "S20.G00.05.003/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS20_G00_05_010_SIG_11, "S20.G00.05.010/SIG-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_30_020_SIG_14, "S21.G00.30.020/SIG-14", blockRuleCtxt, theReportLogger );

    }
	// Two rules run on each S21_G00_69 block found under the S21_G00_68 level.
	for (final Iterator<IMessageBlock> s21_G00_69Iterator = msgBlockList.get("S21_G00_69").iterator(); s21_G00_69Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_69Iterator.next();

      
		execRule(ruleS21_G00_69_001_CCH_14, "S21.G00.69.001/CCH-14", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_69_003_SIG_11, "S21.G00.69.003/SIG-11", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_48Iterator = msgBlockList.get("S21_G00_48").iterator(); s21_G00_48Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_48Iterator.next();

      
		execRule(ruleS21_G00_48_001_SIG_13, "S21.G00.48.001/SIG-13", blockRuleCtxt, theReportLogger );

    }
	// S21.G00.54.001/CCH-11 is run on each S21_G00_50 block, the parent level of S21_G00_54,
	// rather than in the S21_G00_54 loop above.
	for (final Iterator<IMessageBlock> s21_G00_50Iterator = msgBlockList.get("S21_G00_50").iterator(); s21_G00_50Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_50Iterator.next();

      
		execRule(ruleS21_G00_50_001_CCH_13, "S21.G00.50.001/CCH-13", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_50_001_CCH_15, "S21.G00.50.001/CCH-15", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_54_001_CCH_11, "S21.G00.54.001/CCH-11", blockRuleCtxt, theReportLogger );

    }
	// This is the last loop, so S21.G00.51.010/CCH-11 runs only if every earlier report step
	// succeeded without raising TreeProcessingException.
	for (final Iterator<IMessageBlock> s21_G00_51Iterator = msgBlockList.get("S21_G00_51").iterator(); s21_G00_51Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_51Iterator.next();

      
		execRule(ruleS21_G00_51_010_CCH_11, "S21.G00.51.010/CCH-11", blockRuleCtxt, theReportLogger );

    }
  }

  /**
   * Executing the following rules :
   * 	<rule>/S21.G00.50.001/CCH-14</rule>
   * 	<rule>/S21.G00.31.001/SIG-11</rule>
   * 	<rule>/S21.G00.54.004/SIG-12</rule>
   * 	<rule>/S21.G00.56.001/CCH-11</rule>
   * 	<rule>/S21.G00.56.002/CCH-11</rule>
   * 	<rule>/S21.G00.56.002/CCH-12</rule>
   * 	<rule>/S21.G00.56.002/CCH-13</rule>
   * 	<rule>/S21.G00.56.002/CCH-14</rule>
   * 	<rule>/S21.G00.56.002/CCH-17</rule>
   * 	<rule>/S21.G00.56.002/CCH-22</rule>
   * 	<rule>/S21.G00.56.002/CCH-26</rule>
   * 	<rule>/S21.G00.58.002/CCH-12</rule>
   * 	<rule>/S21.G00.20.007/CCH-13</rule>
   * 	<rule>/S20.G00.05.002/CCH-11</rule>
   * 	<rule>/S20.G00.05.003/CCH-11</rule>
   * 	<rule>/S20.G00.05.010/SIG-11</rule>
   * 	<rule>/S21.G00.30.020/SIG-14</rule>
   * 	<rule>/S21.G00.50.001/CCH-13</rule>
   * 	<rule>/S21.G00.50.001/CCH-15</rule>
   * 	<rule>/S21.G00.54.001/CCH-11</rule>
   * @param msgBlockList
   * @throws TreeProcessingException 
   */
  private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    
    
	// The loop order follows the monthly variant, with the S21_G00_97, S21_G00_78, S21_G00_22,
	// S21_G00_68, S21_G00_69, S21_G00_48 and S21_G00_51 loops left out.
	for (final Iterator<IMessageBlock> s21_G00_30Iterator = msgBlockList.get("S21_G00_30").iterator(); s21_G00_30Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_30Iterator.next();

      
		execRule(ruleS21_G00_50_001_CCH_14, "S21.G00.50.001/CCH-14", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_31Iterator = msgBlockList.get("S21_G00_31").iterator(); s21_G00_31Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_31Iterator.next();

      
		execRule(ruleS21_G00_31_001_SIG_11, "S21.G00.31.001/SIG-11", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_54Iterator = msgBlockList.get("S21_G00_54").iterator(); s21_G00_54Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_54Iterator.next();

      
		execRule(ruleS21_G00_54_004_SIG_12, "S21.G00.54.004/SIG-12", blockRuleCtxt, theReportLogger );

    }
	// All eight S21_G00_56 rules run here, in the same order as in the monthly variant.
	for (final Iterator<IMessageBlock> s21_G00_56Iterator = msgBlockList.get("S21_G00_56").iterator(); s21_G00_56Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_56Iterator.next();

      
		execRule(ruleS21_G00_56_001_CCH_11, "S21.G00.56.001/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_11, "S21.G00.56.002/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_12, "S21.G00.56.002/CCH-12", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_13, "S21.G00.56.002/CCH-13", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_14, "S21.G00.56.002/CCH-14", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_17, "S21.G00.56.002/CCH-17", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_22, "S21.G00.56.002/CCH-22", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_26, "S21.G00.56.002/CCH-26", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_58Iterator = msgBlockList.get("S21_G00_58").iterator(); s21_G00_58Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_58Iterator.next();

      
		execRule(ruleS21_G00_58_002_CCH_12, "S21.G00.58.002/CCH-12", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_20Iterator = msgBlockList.get("S21_G00_20").iterator(); s21_G00_20Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_20Iterator.next();

      
		execRule(ruleS21_G00_20_007_CCH_13, "S21.G00.20.007/CCH-13", blockRuleCtxt, theReportLogger );

    }
	// The root loop runs four rules here, including S21.G00.30.020/SIG-14 on the root block.
	for (final Iterator<IMessageBlock> s20_G00_05Iterator = msgBlockList.get("S20_G00_05").iterator(); s20_G00_05Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s20_G00_05Iterator.next();

      
		execRule(ruleS20_G00_05_002_CCH_11, "S20.G00.05.002/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS20_G00_05_003_CCH_11, "S20.G00.05.003/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS20_G00_05_010_SIG_11, "S20.G00.05.010/SIG-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_30_020_SIG_14, "S21.G00.30.020/SIG-14", blockRuleCtxt, theReportLogger );

    }
	// The three rules given S21_G00_50 context are kept in this variant, including
	// S21.G00.54.001/CCH-11.
	for (final Iterator<IMessageBlock> s21_G00_50Iterator = msgBlockList.get("S21_G00_50").iterator(); s21_G00_50Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_50Iterator.next();

      
		execRule(ruleS21_G00_50_001_CCH_13, "S21.G00.50.001/CCH-13", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_50_001_CCH_15, "S21.G00.50.001/CCH-15", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_54_001_CCH_11, "S21.G00.54.001/CCH-11", blockRuleCtxt, theReportLogger );

    }
  }

  /**
   * Executing the following rules :
   * 	<rule>/S21.G00.56.002/CCH-11</rule>
   * 	<rule>/S21.G00.56.002/CCH-12</rule>
   * 	<rule>/S21.G00.56.002/CCH-13</rule>
   * 	<rule>/S21.G00.56.002/CCH-14</rule>
   * 	<rule>/S21.G00.56.002/CCH-26</rule>
   * 	<rule>/S20.G00.05.002/CCH-11</rule>
   * 	<rule>/S20.G00.05.003/CCH-11</rule>
   * 	<rule>/S21.G00.30.020/SIG-14</rule>
   * 	<rule>/S21.G00.51.010/CCH-11</rule>
   * @param msgBlockList
   * @throws TreeProcessingException 
   */
  private void executeRulesForDeclSignalement_amorçage_des_données_variables(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    
    
	// Only five of the eight S21_G00_56 rules run here. S21.G00.56.001/CCH-11,
	// S21.G00.56.002/CCH-17 and S21.G00.56.002/CCH-22 are not called.
	for (final Iterator<IMessageBlock> s21_G00_56Iterator = msgBlockList.get("S21_G00_56").iterator(); s21_G00_56Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_56Iterator.next();

      
		execRule(ruleS21_G00_56_002_CCH_11, "S21.G00.56.002/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_12, "S21.G00.56.002/CCH-12", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_13, "S21.G00.56.002/CCH-13", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_14, "S21.G00.56.002/CCH-14", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_26, "S21.G00.56.002/CCH-26", blockRuleCtxt, theReportLogger );

    }
	// The root loop runs three rules here. S21.G00.05.010/SIG-11 is left out, while
	// S21.G00.30.020/SIG-14 is kept.
	for (final Iterator<IMessageBlock> s20_G00_05Iterator = msgBlockList.get("S20_G00_05").iterator(); s20_G00_05Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s20_G00_05Iterator.next();

      
		execRule(ruleS20_G00_05_002_CCH_11, "S20.G00.05.002/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS20_G00_05_003_CCH_11, "S20.G00.05.003/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_30_020_SIG_14, "S21.G00.30.020/SIG-14", blockRuleCtxt, theReportLogger );

    }
	// This variant iterates only three lists, although runRules collected all fifteen before
	// calling it.
	for (final Iterator<IMessageBlock> s21_G00_51Iterator = msgBlockList.get("S21_G00_51").iterator(); s21_G00_51Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_51Iterator.next();

      
		execRule(ruleS21_G00_51_010_CCH_11, "S21.G00.51.010/CCH-11", blockRuleCtxt, theReportLogger );

    }
  }

  /**
   * Executing the following rules :
   * 	<rule>/S21.G00.97.003/CCH-11</rule>
   * 	<rule>/S21.G00.97.005/CCH-12</rule>
   * 	<rule>/S21.G00.31.001/SIG-11</rule>
   * 	<rule>/S21.G00.54.004/SIG-12</rule>
   * 	<rule>/S21.G00.56.001/CCH-11</rule>
   * 	<rule>/S21.G00.56.002/CCH-11</rule>
   * 	<rule>/S21.G00.56.002/CCH-12</rule>
   * 	<rule>/S21.G00.56.002/CCH-13</rule>
   * 	<rule>/S21.G00.56.002/CCH-14</rule>
   * 	<rule>/S21.G00.56.002/CCH-17</rule>
   * 	<rule>/S21.G00.56.002/CCH-22</rule>
   * 	<rule>/S21.G00.56.002/CCH-26</rule>
   * 	<rule>/S21.G00.78.003/CCH-12</rule>
   * 	<rule>/S21.G00.58.002/CCH-12</rule>
   * 	<rule>/S21.G00.20.007/CCH-13</rule>
   * 	<rule>/S21.G00.22.004/CCH-12</rule>
   * 	<rule>/S21.G00.68.001/SIG-11</rule>
   * 	<rule>/S20.G00.05.010/SIG-11</rule>
   * 	<rule>/S20.G00.05.002/CCH-11</rule>
   * 	<rule>/S20.G00.05.003/CCH-11</rule>
   * 	<rule>/S21.G00.69.001/CCH-14</rule>
   * 	<rule>/S21.G00.69.003/SIG-11</rule>
   * 	<rule>/S21.G00.48.001/SIG-13</rule>
   * 	<rule>/S21.G00.50.001/CCH-13</rule>
   * 	<rule>/S21.G00.50.001/CCH-15</rule>
   * 	<rule>/S21.G00.54.001/CCH-11</rule>
   * 	<rule>/S21.G00.51.010/CCH-11</rule>
   * @param msgBlockList
   * @throws TreeProcessingException 
   */
  private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    
    
	// There is no S21_G00_30 loop here, so S21.G00.50.001/CCH-14 never runs for this type. The
	// remaining loops keep the monthly order.
	for (final Iterator<IMessageBlock> s21_G00_97Iterator = msgBlockList.get("S21_G00_97").iterator(); s21_G00_97Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_97Iterator.next();

      
		execRule(ruleS21_G00_97_003_CCH_11, "S21.G00.97.003/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_97_005_CCH_12, "S21.G00.97.005/CCH-12", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_31Iterator = msgBlockList.get("S21_G00_31").iterator(); s21_G00_31Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_31Iterator.next();

      
		execRule(ruleS21_G00_31_001_SIG_11, "S21.G00.31.001/SIG-11", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_54Iterator = msgBlockList.get("S21_G00_54").iterator(); s21_G00_54Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_54Iterator.next();

      
		execRule(ruleS21_G00_54_004_SIG_12, "S21.G00.54.004/SIG-12", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_56Iterator = msgBlockList.get("S21_G00_56").iterator(); s21_G00_56Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_56Iterator.next();

      
		execRule(ruleS21_G00_56_001_CCH_11, "S21.G00.56.001/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_11, "S21.G00.56.002/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_12, "S21.G00.56.002/CCH-12", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_13, "S21.G00.56.002/CCH-13", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_14, "S21.G00.56.002/CCH-14", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_17, "S21.G00.56.002/CCH-17", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_22, "S21.G00.56.002/CCH-22", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_26, "S21.G00.56.002/CCH-26", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_78Iterator = msgBlockList.get("S21_G00_78").iterator(); s21_G00_78Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_78Iterator.next();

      
		execRule(ruleS21_G00_78_003_CCH_12, "S21.G00.78.003/CCH-12", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_58Iterator = msgBlockList.get("S21_G00_58").iterator(); s21_G00_58Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_58Iterator.next();

      
		execRule(ruleS21_G00_58_002_CCH_12, "S21.G00.58.002/CCH-12", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_20Iterator = msgBlockList.get("S21_G00_20").iterator(); s21_G00_20Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_20Iterator.next();

      
		execRule(ruleS21_G00_20_007_CCH_13, "S21.G00.20.007/CCH-13", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_22Iterator = msgBlockList.get("S21_G00_22").iterator(); s21_G00_22Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_22Iterator.next();

      
		execRule(ruleS21_G00_22_004_CCH_12, "S21.G00.22.004/CCH-12", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_68Iterator = msgBlockList.get("S21_G00_68").iterator(); s21_G00_68Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_68Iterator.next();

      
		execRule(ruleS21_G00_68_001_SIG_11, "S21.G00.68.001/SIG-11", blockRuleCtxt, theReportLogger );

    }
	// The root loop runs three rules here. S21.G00.30.020/SIG-14 is not called for this type.
	for (final Iterator<IMessageBlock> s20_G00_05Iterator = msgBlockList.get("S20_G00_05").iterator(); s20_G00_05Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s20_G00_05Iterator.next();

      
		execRule(ruleS20_G00_05_002_CCH_11, "S20.G00.05.002/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS20_G00_05_003_CCH_11, "S20.G00.05.003/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS20_G00_05_010_SIG_11, "S20.G00.05.010/SIG-11", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_69Iterator = msgBlockList.get("S21_G00_69").iterator(); s21_G00_69Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_69Iterator.next();

      
		execRule(ruleS21_G00_69_001_CCH_14, "S21.G00.69.001/CCH-14", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_69_003_SIG_11, "S21.G00.69.003/SIG-11", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_48Iterator = msgBlockList.get("S21_G00_48").iterator(); s21_G00_48Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_48Iterator.next();

      
		execRule(ruleS21_G00_48_001_SIG_13, "S21.G00.48.001/SIG-13", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_50Iterator = msgBlockList.get("S21_G00_50").iterator(); s21_G00_50Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_50Iterator.next();

      
		execRule(ruleS21_G00_50_001_CCH_13, "S21.G00.50.001/CCH-13", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_50_001_CCH_15, "S21.G00.50.001/CCH-15", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_54_001_CCH_11, "S21.G00.54.001/CCH-11", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_51Iterator = msgBlockList.get("S21_G00_51").iterator(); s21_G00_51Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_51Iterator.next();

      
		execRule(ruleS21_G00_51_010_CCH_11, "S21.G00.51.010/CCH-11", blockRuleCtxt, theReportLogger );

    }
  }

  /**
   * Executing the following rules :
   * 	<rule>/S21.G00.97.003/CCH-11</rule>
   * 	<rule>/S21.G00.97.005/CCH-12</rule>
   * 	<rule>/S21.G00.31.001/SIG-11</rule>
   * 	<rule>/S21.G00.54.004/SIG-12</rule>
   * 	<rule>/S21.G00.56.001/CCH-11</rule>
   * 	<rule>/S21.G00.56.002/CCH-11</rule>
   * 	<rule>/S21.G00.56.002/CCH-12</rule>
   * 	<rule>/S21.G00.56.002/CCH-13</rule>
   * 	<rule>/S21.G00.56.002/CCH-14</rule>
   * 	<rule>/S21.G00.56.002/CCH-17</rule>
   * 	<rule>/S21.G00.56.002/CCH-22</rule>
   * 	<rule>/S21.G00.56.002/CCH-26</rule>
   * 	<rule>/S21.G00.78.003/CCH-12</rule>
   * 	<rule>/S21.G00.58.002/CCH-12</rule>
   * 	<rule>/S21.G00.20.007/CCH-13</rule>
   * 	<rule>/S21.G00.68.001/SIG-11</rule>
   * 	<rule>/S20.G00.05.002/CCH-11</rule>
   * 	<rule>/S20.G00.05.003/CCH-11</rule>
   * 	<rule>/S20.G00.05.010/SIG-11</rule>
   * 	<rule>/S21.G00.69.001/CCH-14</rule>
   * 	<rule>/S21.G00.69.003/SIG-11</rule>
   * 	<rule>/S21.G00.48.001/SIG-13</rule>
   * 	<rule>/S21.G00.50.001/CCH-13</rule>
   * 	<rule>/S21.G00.50.001/CCH-15</rule>
   * 	<rule>/S21.G00.54.001/CCH-11</rule>
   * 	<rule>/S21.G00.51.010/CCH-11</rule>
   * @param msgBlockList
   * @throws TreeProcessingException 
   */
  private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    
    
	// The sequence matches the sans_individu monthly variant, except that the S21_G00_22 loop and
	// its rule are absent.
	for (final Iterator<IMessageBlock> s21_G00_97Iterator = msgBlockList.get("S21_G00_97").iterator(); s21_G00_97Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_97Iterator.next();

      
		execRule(ruleS21_G00_97_003_CCH_11, "S21.G00.97.003/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_97_005_CCH_12, "S21.G00.97.005/CCH-12", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_31Iterator = msgBlockList.get("S21_G00_31").iterator(); s21_G00_31Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_31Iterator.next();

      
		execRule(ruleS21_G00_31_001_SIG_11, "S21.G00.31.001/SIG-11", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_54Iterator = msgBlockList.get("S21_G00_54").iterator(); s21_G00_54Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_54Iterator.next();

      
		execRule(ruleS21_G00_54_004_SIG_12, "S21.G00.54.004/SIG-12", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_56Iterator = msgBlockList.get("S21_G00_56").iterator(); s21_G00_56Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_56Iterator.next();

      
		execRule(ruleS21_G00_56_001_CCH_11, "S21.G00.56.001/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_11, "S21.G00.56.002/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_12, "S21.G00.56.002/CCH-12", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_13, "S21.G00.56.002/CCH-13", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_14, "S21.G00.56.002/CCH-14", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_17, "S21.G00.56.002/CCH-17", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_22, "S21.G00.56.002/CCH-22", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_56_002_CCH_26, "S21.G00.56.002/CCH-26", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_78Iterator = msgBlockList.get("S21_G00_78").iterator(); s21_G00_78Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_78Iterator.next();

      
		execRule(ruleS21_G00_78_003_CCH_12, "S21.G00.78.003/CCH-12", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_58Iterator = msgBlockList.get("S21_G00_58").iterator(); s21_G00_58Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_58Iterator.next();

      
		execRule(ruleS21_G00_58_002_CCH_12, "S21.G00.58.002/CCH-12", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_20Iterator = msgBlockList.get("S21_G00_20").iterator(); s21_G00_20Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_20Iterator.next();

      
		execRule(ruleS21_G00_20_007_CCH_13, "S21.G00.20.007/CCH-13", blockRuleCtxt, theReportLogger );

    }
	// Because the S21_G00_22 loop is absent, the S21_G00_68 loop comes directly after the
	// S21_G00_20 loop here.
	for (final Iterator<IMessageBlock> s21_G00_68Iterator = msgBlockList.get("S21_G00_68").iterator(); s21_G00_68Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_68Iterator.next();

      
		execRule(ruleS21_G00_68_001_SIG_11, "S21.G00.68.001/SIG-11", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s20_G00_05Iterator = msgBlockList.get("S20_G00_05").iterator(); s20_G00_05Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s20_G00_05Iterator.next();

      
		execRule(ruleS20_G00_05_002_CCH_11, "S20.G00.05.002/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS20_G00_05_003_CCH_11, "S20.G00.05.003/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS20_G00_05_010_SIG_11, "S20.G00.05.010/SIG-11", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_69Iterator = msgBlockList.get("S21_G00_69").iterator(); s21_G00_69Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_69Iterator.next();

      
		execRule(ruleS21_G00_69_001_CCH_14, "S21.G00.69.001/CCH-14", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_69_003_SIG_11, "S21.G00.69.003/SIG-11", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_48Iterator = msgBlockList.get("S21_G00_48").iterator(); s21_G00_48Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_48Iterator.next();

      
		execRule(ruleS21_G00_48_001_SIG_13, "S21.G00.48.001/SIG-13", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_50Iterator = msgBlockList.get("S21_G00_50").iterator(); s21_G00_50Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_50Iterator.next();

      
		execRule(ruleS21_G00_50_001_CCH_13, "S21.G00.50.001/CCH-13", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_50_001_CCH_15, "S21.G00.50.001/CCH-15", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_54_001_CCH_11, "S21.G00.54.001/CCH-11", blockRuleCtxt, theReportLogger );

    }
	for (final Iterator<IMessageBlock> s21_G00_51Iterator = msgBlockList.get("S21_G00_51").iterator(); s21_G00_51Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_51Iterator.next();

      
		execRule(ruleS21_G00_51_010_CCH_11, "S21.G00.51.010/CCH-11", blockRuleCtxt, theReportLogger );

    }
  }

  /**
   * Executing the following rules :
   * 	<rule>/S20.G00.05.002/CCH-11</rule>
   * 	<rule>/S20.G00.05.003/CCH-11</rule>
   * 	<rule>/S21.G00.30.020/SIG-14</rule>
   * @param msgBlockList
   * @throws TreeProcessingException 
   */
  private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
    
    
	// Only the root loop runs, so at most three rule calls happen, and no descendant list is read
	// even though runRules built them all.
	for (final Iterator<IMessageBlock> s20_G00_05Iterator = msgBlockList.get("S20_G00_05").iterator(); s20_G00_05Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s20_G00_05Iterator.next();

      
		execRule(ruleS20_G00_05_002_CCH_11, "S20.G00.05.002/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS20_G00_05_003_CCH_11, "S20.G00.05.003/CCH-11", blockRuleCtxt, theReportLogger );

      
		execRule(ruleS21_G00_30_020_SIG_14, "S21.G00.30.020/SIG-14", blockRuleCtxt, theReportLogger );

    }
  }

  /**
   * Execute all rules.
   * 
   * @param msgBlockList
   * @throws TreeProcessingException
   */
  private void executeAllRules(final IReportLogger theReportLogger, final Map<String, Iterable<IMessageBlock>> msgBlockList)
      throws TreeProcessingException {
    // This method runs the same 29 rules in the same loop order as the monthly variant. The extra
    // braces around each call hold no declarations and do not change behaviour.
    for (final Iterator<IMessageBlock> s21_G00_30Iterator = msgBlockList.get("S21_G00_30").iterator(); s21_G00_30Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_30Iterator.next();
       {
        /** S21.G00.50.001/CCH-14 */
        execRule(ruleS21_G00_50_001_CCH_14, "S21.G00.50.001/CCH-14", blockRuleCtxt, theReportLogger );
       }
    }
    for (final Iterator<IMessageBlock> s21_G00_97Iterator = msgBlockList.get("S21_G00_97").iterator(); s21_G00_97Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_97Iterator.next();
       {
        /** S21.G00.97.003/CCH-11 */
        execRule(ruleS21_G00_97_003_CCH_11, "S21.G00.97.003/CCH-11", blockRuleCtxt, theReportLogger );
       }
       {
        /** S21.G00.97.005/CCH-12 */
        execRule(ruleS21_G00_97_005_CCH_12, "S21.G00.97.005/CCH-12", blockRuleCtxt, theReportLogger );
       }
    }
    for (final Iterator<IMessageBlock> s21_G00_31Iterator = msgBlockList.get("S21_G00_31").iterator(); s21_G00_31Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_31Iterator.next();
       {
        /** S21.G00.31.001/SIG-11 */
        execRule(ruleS21_G00_31_001_SIG_11, "S21.G00.31.001/SIG-11", blockRuleCtxt, theReportLogger );
       }
    }
    for (final Iterator<IMessageBlock> s21_G00_54Iterator = msgBlockList.get("S21_G00_54").iterator(); s21_G00_54Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_54Iterator.next();
       {
        /** S21.G00.54.004/SIG-12 */
        execRule(ruleS21_G00_54_004_SIG_12, "S21.G00.54.004/SIG-12", blockRuleCtxt, theReportLogger );
       }
    }
    // As in the typed variants, all eight S21_G00_56 rules run on a block before moving to the
    // next block.
    for (final Iterator<IMessageBlock> s21_G00_56Iterator = msgBlockList.get("S21_G00_56").iterator(); s21_G00_56Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_56Iterator.next();
       {
        /** S21.G00.56.001/CCH-11 */
        execRule(ruleS21_G00_56_001_CCH_11, "S21.G00.56.001/CCH-11", blockRuleCtxt, theReportLogger );
       }
       {
        /** S21.G00.56.002/CCH-11 */
        execRule(ruleS21_G00_56_002_CCH_11, "S21.G00.56.002/CCH-11", blockRuleCtxt, theReportLogger );
       }
       {
        /** S21.G00.56.002/CCH-12 */
        execRule(ruleS21_G00_56_002_CCH_12, "S21.G00.56.002/CCH-12", blockRuleCtxt, theReportLogger );
       }
       {
        /** S21.G00.56.002/CCH-13 */
        execRule(ruleS21_G00_56_002_CCH_13, "S21.G00.56.002/CCH-13", blockRuleCtxt, theReportLogger );
       }
       {
        /** S21.G00.56.002/CCH-14 */
        execRule(ruleS21_G00_56_002_CCH_14, "S21.G00.56.002/CCH-14", blockRuleCtxt, theReportLogger );
       }
       {
        /** S21.G00.56.002/CCH-17 */
        execRule(ruleS21_G00_56_002_CCH_17, "S21.G00.56.002/CCH-17", blockRuleCtxt, theReportLogger );
       }
       {
        /** S21.G00.56.002/CCH-22 */
        execRule(ruleS21_G00_56_002_CCH_22, "S21.G00.56.002/CCH-22", blockRuleCtxt, theReportLogger );
       }
       {
        /** S21.G00.56.002/CCH-26 */
        execRule(ruleS21_G00_56_002_CCH_26, "S21.G00.56.002/CCH-26", blockRuleCtxt, theReportLogger );
       }
    }
    for (final Iterator<IMessageBlock> s21_G00_78Iterator = msgBlockList.get("S21_G00_78").iterator(); s21_G00_78Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_78Iterator.next();
       {
        /** S21.G00.78.003/CCH-12 */
        execRule(ruleS21_G00_78_003_CCH_12, "S21.G00.78.003/CCH-12", blockRuleCtxt, theReportLogger );
       }
    }
    for (final Iterator<IMessageBlock> s21_G00_58Iterator = msgBlockList.get("S21_G00_58").iterator(); s21_G00_58Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_58Iterator.next();
       {
        /** S21.G00.58.002/CCH-12 */
        execRule(ruleS21_G00_58_002_CCH_12, "S21.G00.58.002/CCH-12", blockRuleCtxt, theReportLogger );
       }
    }
    for (final Iterator<IMessageBlock> s21_G00_20Iterator = msgBlockList.get("S21_G00_20").iterator(); s21_G00_20Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_20Iterator.next();
       {
        /** S21.G00.20.007/CCH-13 */
        execRule(ruleS21_G00_20_007_CCH_13, "S21.G00.20.007/CCH-13", blockRuleCtxt, theReportLogger );
       }
    }
    for (final Iterator<IMessageBlock> s21_G00_22Iterator = msgBlockList.get("S21_G00_22").iterator(); s21_G00_22Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_22Iterator.next();
       {
        /** S21.G00.22.004/CCH-12 */
        execRule(ruleS21_G00_22_004_CCH_12, "S21.G00.22.004/CCH-12", blockRuleCtxt, theReportLogger );
       }
    }
    for (final Iterator<IMessageBlock> s21_G00_68Iterator = msgBlockList.get("S21_G00_68").iterator(); s21_G00_68Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_68Iterator.next();
       {
        /** S21.G00.68.001/SIG-11 */
        execRule(ruleS21_G00_68_001_SIG_11, "S21.G00.68.001/SIG-11", blockRuleCtxt, theReportLogger );
       }
    }
    // The root loop runs four rules, with S21.G00.30.020/SIG-14 given the root block as context.
    for (final Iterator<IMessageBlock> s20_G00_05Iterator = msgBlockList.get("S20_G00_05").iterator(); s20_G00_05Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s20_G00_05Iterator.next();
       {
        /** S20.G00.05.002/CCH-11 */
        execRule(ruleS20_G00_05_002_CCH_11, "S20.G00.05.002/CCH-11", blockRuleCtxt, theReportLogger );
       }
       {
        /** S20.G00.05.003/CCH-11 */
        execRule(ruleS20_G00_05_003_CCH_11, "S20.G00.05.003/CCH-11", blockRuleCtxt, theReportLogger );
       }
       {
        /** S20.G00.05.010/SIG-11 */
        execRule(ruleS20_G00_05_010_SIG_11, "S20.G00.05.010/SIG-11", blockRuleCtxt, theReportLogger );
       }
       {
        /** S21.G00.30.020/SIG-14 */
        execRule(ruleS21_G00_30_020_SIG_14, "S21.G00.30.020/SIG-14", blockRuleCtxt, theReportLogger );
       }
    }
    for (final Iterator<IMessageBlock> s21_G00_69Iterator = msgBlockList.get("S21_G00_69").iterator(); s21_G00_69Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_69Iterator.next();
       {
        /** S21.G00.69.001/CCH-14 */
        execRule(ruleS21_G00_69_001_CCH_14, "S21.G00.69.001/CCH-14", blockRuleCtxt, theReportLogger );
       }
       {
        /** S21.G00.69.003/SIG-11 */
        execRule(ruleS21_G00_69_003_SIG_11, "S21.G00.69.003/SIG-11", blockRuleCtxt, theReportLogger );
       }
    }
    for (final Iterator<IMessageBlock> s21_G00_48Iterator = msgBlockList.get("S21_G00_48").iterator(); s21_G00_48Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_48Iterator.next();
       {
        /** S21.G00.48.001/SIG-13 */
        execRule(ruleS21_G00_48_001_SIG_13, "S21.G00.48.001/SIG-13", blockRuleCtxt, theReportLogger );
       }
    }
    // S21.G00.54.001/CCH-11 again receives S21_G00_50 blocks as context here.
    for (final Iterator<IMessageBlock> s21_G00_50Iterator = msgBlockList.get("S21_G00_50").iterator(); s21_G00_50Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_50Iterator.next();
       {
        /** S21.G00.50.001/CCH-13 */
        execRule(ruleS21_G00_50_001_CCH_13, "S21.G00.50.001/CCH-13", blockRuleCtxt, theReportLogger );
       }
       {
        /** S21.G00.50.001/CCH-15 */
        execRule(ruleS21_G00_50_001_CCH_15, "S21.G00.50.001/CCH-15", blockRuleCtxt, theReportLogger );
       }
       {
        /** S21.G00.54.001/CCH-11 */
        execRule(ruleS21_G00_54_001_CCH_11, "S21.G00.54.001/CCH-11", blockRuleCtxt, theReportLogger );
       }
    }
    for (final Iterator<IMessageBlock> s21_G00_51Iterator = msgBlockList.get("S21_G00_51").iterator(); s21_G00_51Iterator.hasNext();) {
      final IMessageBlock blockRuleCtxt = s21_G00_51Iterator.next();
       {
        /** S21.G00.51.010/CCH-11 */
        execRule(ruleS21_G00_51_010_CCH_11, "S21.G00.51.010/CCH-11", blockRuleCtxt, theReportLogger );
       }
    }
  }
  
  /**
   * Execute une regle et reporte son resultat.
   * @param rule rule
   * @param messageBlock messageBlock
   * @param reportLogger reportLogger
   * @throws TreeProcessingException
   */
  private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException {
    // The result stays null when run throws, which makes reportResult do nothing. A rule that
    // fails with an exception therefore adds no anomaly to the report.
    IRuleResult result = null;

    try {
      // Any Exception, checked or unchecked, is caught here and processing goes on with the next
      // rule. Errors are not caught.
      result = rule.run(messageBlock);
    } catch (Exception e) {
      LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
      // The cause is logged on its own line only when it is present and differs from the exception
      // itself.
      if (e.getCause() != null && e.getCause() != e) {
        LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
      }
      // This warning passes the exception object, so SLF4J prints its stack trace. The two error
      // lines above give only class names and messages.
      LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
    }

    // This call sits outside the try block. A TreeProcessingException raised while reporting is
    // therefore not caught here and propagates to the caller.
    reportResult(result, reportLogger);
  }

  /**
   * Reporter les rapports.
   * @param result result
   * @param reportLogger reportLogger
   * @throws TreeProcessingException
   */
  private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
    // A null result, which comes from a rule that threw, is ignored.
    if (result != null) {
      // The result value is read as a Boolean. True means the check passed, and nothing is logged
      // for it.
      Boolean resultSuccess = (Boolean) result.getResult();
      if (resultSuccess.booleanValue() == false) {
        try {
          // Only failed checks reach the report logger.
          reportLogger.logResult(result);
        } catch (TooManyAnomaliesException e) {
          // Wrapping into TreeProcessingException is what halts the whole run. It escapes
          // checkRule, execRule, the execute method and runRules, so no later rule or erasing step
          // is reached.
          throw new TreeProcessingException(e);
        }
      }
    }
  }
  
  /**
   * Gestion des inhibitions controls.
   * @param rule rule 
   * @param ruleFullId ruleFullId 
   * @param blockRuleCtxt blockRuleCtxt 
   * @param theReportLogger theReportLogger 
   * @throws TreeProcessingException
   */
  private void execRule( final IRule rule, final String ruleFullId, final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger ) throws TreeProcessingException {
    // A rule is skipped only if the properties exist, hold an entry for ruleFullId, and that
    // entry's text equals the INACTIVE literal ignoring case. Any other value, including another
    // criticity, leaves the rule active. For example, an entry for S21.G00.31.001/SIG-11 set to
    // that literal in upper case skips the rule for every S21_G00_31 block.
    if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
      checkRule(rule, blockRuleCtxt, theReportLogger);
    }
  }

  /**
   * Efface un champ de chaque bloc.
   * @param blockIt blocks
   * @param fieldToClean fieldtoClean
   */
  private void removeField(final Iterable<IMessageBlock> blockIt, int fieldToClean) {
    // The same field index is erased on every block of the list, and an empty list does nothing.
    // Callers pass only keys already put into msgBlockList, because a null list would fail on
    // iterator().
    for (final Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
        final IMessageBlock blockParent = iterator.next();  
        blockParent.eraseField(fieldToClean);
      }
  }
}
