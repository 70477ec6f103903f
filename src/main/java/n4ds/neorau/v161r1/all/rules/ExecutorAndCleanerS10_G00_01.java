/*
 * Validates one S10_G00_01 message block and, when unloading is on, erases its fields afterwards.
 * runRules first runs the syntactic rules that the registry returns for the block and declaration,
 * then erases field 2, then runs the semantic rules chosen by declaration type, or all of them
 * when the type is null. Every rule result passes through checkRule and reportResult, which send
 * only failed results to the report logger. A rule that throws is logged and skipped, but a
 * TooManyAnomaliesException from the report logger becomes a TreeProcessingException that ends the
 * whole run. The order matters: field 2 is removed before the semantic rules run, and fields 1 and
 * 3 to 9 only after them.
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

/**
 * Executes the rules of block S10_G00_01 and cleans its fields
 */
public class ExecutorAndCleanerS10_G00_01 implements IExecutorAndCleaner, StructureConstants {

	/**
	 * Used only by checkRule to record exceptions thrown by rules; it is an instance field, so
	 * each executor holds its own reference.
	 */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS10_G00_01.class);

	/**
	 * Shared with each semantic rule built in the constructor, so all rules read the model through
	 * the same accessor.
	 */
	private final StandardAccessor modelAccessor;
	/**
	 * Supplies the syntactic rules for a given block description and declaration; those rules go
	 * through checkRule directly, so the inhibition properties below never apply to them.
	 */
	private final IRuleRegistry 	syntacticRuleRegistry;
	/**
	 * Maps a full rule id such as "S10.G00.01.001/CSL-11" to a criticity literal; may be null, in
	 * which case no semantic rule is inhibited.
	 */
	private final Properties ruleInhibitionProperties;

  /**
   * Instantiates a new executor and cleaner S10_G00_01
   * @param modelAccessor the modelAccessor
   * @param syntacticRuleRegistry the syntacticRuleRegistry
   * @param ruleInhibitionProperties the ruleInhibitionProperties
   */
	public ExecutorAndCleanerS10_G00_01(final StandardAccessor modelAccessor,
										final IRuleRegistry syntacticRuleRegistry,
										final Properties ruleInhibitionProperties) {
		this.modelAccessor 			= modelAccessor;
		this.syntacticRuleRegistry 	= syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;
		
		// Each semantic rule is built once here and reused for every call to runRules, so the rule
		// objects outlive a single block.
		ruleS10_G00_01_001_CSL_11 = new RuleS10_G00_01_001_CSL_11(modelAccessor);
		ruleS10_G00_01_002_CCH_11 = new RuleS10_G00_01_002_CCH_11(modelAccessor);
		ruleS10_G00_01_004_CSL_11 = new RuleS10_G00_01_004_CSL_11(modelAccessor);
		ruleS10_G00_01_005_CCH_12 = new RuleS10_G00_01_005_CCH_12(modelAccessor);
		ruleS10_G00_01_005_CSL_11 = new RuleS10_G00_01_005_CSL_11(modelAccessor);
		ruleS10_G00_01_006_CCH_11 = new RuleS10_G00_01_006_CCH_11(modelAccessor);
		ruleS10_G00_01_006_CSL_11 = new RuleS10_G00_01_006_CSL_11(modelAccessor);
		ruleS10_G00_01_007_CRE_11 = new RuleS10_G00_01_007_CRE_11(modelAccessor);
		ruleS10_G00_01_008_CSL_11 = new RuleS10_G00_01_008_CSL_11(modelAccessor);
		ruleS10_G00_01_009_CSL_11 = new RuleS10_G00_01_009_CSL_11(modelAccessor);
		ruleS10_G00_01_010_CSL_11 = new RuleS10_G00_01_010_CSL_11(modelAccessor);
		
	}

	// Reference to all rules
	// =============================

	final RuleS10_G00_01_001_CSL_11 ruleS10_G00_01_001_CSL_11;		// CSL-11
	/**
	 * Each trailing tag matches the suffix after the slash in the id string passed to execRule for
	 * that rule, and that id is the key looked up in the inhibition properties.
	 */
	final RuleS10_G00_01_002_CCH_11 ruleS10_G00_01_002_CCH_11;		// CCH-11
	final RuleS10_G00_01_004_CSL_11 ruleS10_G00_01_004_CSL_11;		// CSL-11
	final RuleS10_G00_01_005_CCH_12 ruleS10_G00_01_005_CCH_12;		// CCH-12
	final RuleS10_G00_01_005_CSL_11 ruleS10_G00_01_005_CSL_11;		// CSL-11
	final RuleS10_G00_01_006_CCH_11 ruleS10_G00_01_006_CCH_11;		// CCH-11
	final RuleS10_G00_01_006_CSL_11 ruleS10_G00_01_006_CSL_11;		// CSL-11
	final RuleS10_G00_01_007_CRE_11 ruleS10_G00_01_007_CRE_11;		// CRE-11
	final RuleS10_G00_01_008_CSL_11 ruleS10_G00_01_008_CSL_11;		// CSL-11
	final RuleS10_G00_01_009_CSL_11 ruleS10_G00_01_009_CSL_11;		// CSL-11
	final RuleS10_G00_01_010_CSL_11 ruleS10_G00_01_010_CSL_11;		// CSL-11




	// =============================
	// runRules
	// =============================
	@Override
	public void runRules(final IMessageBlock block,
						DeclarationDescription declaration,
						final RuleRegistryHelper.NormDeclarationType declType,
						IReportLogger theReportLogger,
						final boolean validateSyntactic,
						final boolean validateSemantic,
						final boolean unloadingActivated) throws TreeProcessingException {

		// The map is keyed by the block name with underscores and holds a one-element list, so
		// each per-declaration loop below runs exactly once, for the block given here.
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>(); //we have only one block for this single block object
		// Wrapping the single block in a list lets the same loop shape and removeField serve this
		// single-block object.
		final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S10_G00_01", ctxt);

		if (validateSyntactic) {
			// The double cast through Object compiles whatever the declared type is, but fails at
			// run time with ClassCastException if the description is not a BlockDescription; an
			// empty rule set means no syntactic check runs.
			final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) (Object) block.getStandardBlockDescription(), declaration);
			for (IRule r : ruleSet) {
				// Called directly rather than through execRule, so a syntactic rule cannot be
				// switched off by the inhibition properties.
				checkRule(r, block, theReportLogger);
			}
		}
		// This erasure happens whenever unloading is on, even when validateSemantic is false,
		// unlike the erasure of the other fields further down.
		if (unloadingActivated) block.eraseField(2); //erase field 01.02 after syntactic checks and before semantic checks

		if (validateSemantic) {
			// A null declaration type is not an error here: it selects executeAllRules instead of
			// a per-type method.
			if (declType != null) {
				// Each case calls the same eleven rules in the same order; the methods differ only
				// by name and heading comment, so a per-type change must be made in the matching
				// method.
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
				default:
					// Reached for an enum value that has no case here; the exception has no
					// message, and by then the syntactic checks and the erasure of field 2 have
					// already happened.
					throw new IllegalArgumentException();
				}
			} else {
				executeAllRules(theReportLogger, msgBlockList);
			}
			// Placed after the semantic rules so they can still read these fields; because it sits
			// inside the validateSemantic branch, a run with only syntactic validation removes
			// field 2 alone.
			if (unloadingActivated) {
				// Each call walks the single-block list and erases one field index on that block.
				removeField(msgBlockList.get("S10_G00_01"), 1);
				removeField(msgBlockList.get("S10_G00_01"), 3);
				removeField(msgBlockList.get("S10_G00_01"), 4);
				removeField(msgBlockList.get("S10_G00_01"), 5);
				removeField(msgBlockList.get("S10_G00_01"), 6);
				removeField(msgBlockList.get("S10_G00_01"), 7);
				removeField(msgBlockList.get("S10_G00_01"), 8);
				removeField(msgBlockList.get("S10_G00_01"), 9);
			}
		}
	}


	/**
	 * Runs the eleven semantic rules in fixed order on every block stored under "S10_G00_01"; each
	 * call goes through execRule, so any rule set to inactive is skipped.
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres(
			IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Message mensuel des revenus autre
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_01")) {
			// The id uses dots and a slash, unlike the underscore map key; it must match the key
			// written in the inhibition properties exactly, or the rule cannot be inhibited.
			execRule(ruleS10_G00_01_001_CSL_11, "S10.G00.01.001/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_002_CCH_11, "S10.G00.01.002/CCH-11", blockRuleCtxt, theReportLogger);  // CCH-11
			execRule(ruleS10_G00_01_004_CSL_11, "S10.G00.01.004/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_005_CCH_12, "S10.G00.01.005/CCH-12", blockRuleCtxt, theReportLogger);  // CCH-12
			execRule(ruleS10_G00_01_005_CSL_11, "S10.G00.01.005/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_006_CCH_11, "S10.G00.01.006/CCH-11", blockRuleCtxt, theReportLogger);  // CCH-11
			execRule(ruleS10_G00_01_006_CSL_11, "S10.G00.01.006/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_007_CRE_11, "S10.G00.01.007/CRE-11", blockRuleCtxt, theReportLogger);  // CRE-11
			execRule(ruleS10_G00_01_008_CSL_11, "S10.G00.01.008/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_009_CSL_11, "S10.G00.01.009/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_010_CSL_11, "S10.G00.01.010/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
		}
	}

	/**
	 * Same rule list and order as the other per-type methods, run on each block of the map entry.
	 */
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(
			IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Message transitoire Fonctions Publiques / particuliers employeurs / CESU / Pajemploi / GUSO
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_01")) {
			execRule(ruleS10_G00_01_001_CSL_11, "S10.G00.01.001/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_002_CCH_11, "S10.G00.01.002/CCH-11", blockRuleCtxt, theReportLogger);  // CCH-11
			execRule(ruleS10_G00_01_004_CSL_11, "S10.G00.01.004/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_005_CCH_12, "S10.G00.01.005/CCH-12", blockRuleCtxt, theReportLogger);  // CCH-12
			execRule(ruleS10_G00_01_005_CSL_11, "S10.G00.01.005/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_006_CCH_11, "S10.G00.01.006/CCH-11", blockRuleCtxt, theReportLogger);  // CCH-11
			execRule(ruleS10_G00_01_006_CSL_11, "S10.G00.01.006/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_007_CRE_11, "S10.G00.01.007/CRE-11", blockRuleCtxt, theReportLogger);  // CRE-11
			execRule(ruleS10_G00_01_008_CSL_11, "S10.G00.01.008/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_009_CSL_11, "S10.G00.01.009/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_010_CSL_11, "S10.G00.01.010/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
		}
	}

	/**
	 * Same rule list and order as the other per-type methods; an inhibited rule id is skipped here
	 * as everywhere else.
	 */
	private void executeRulesForDeclSignalement_amorçage_des_données_variables(
			IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Signalement amorçage des données variables
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_01")) {
			execRule(ruleS10_G00_01_001_CSL_11, "S10.G00.01.001/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_002_CCH_11, "S10.G00.01.002/CCH-11", blockRuleCtxt, theReportLogger);  // CCH-11
			execRule(ruleS10_G00_01_004_CSL_11, "S10.G00.01.004/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_005_CCH_12, "S10.G00.01.005/CCH-12", blockRuleCtxt, theReportLogger);  // CCH-12
			execRule(ruleS10_G00_01_005_CSL_11, "S10.G00.01.005/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_006_CCH_11, "S10.G00.01.006/CCH-11", blockRuleCtxt, theReportLogger);  // CCH-11
			execRule(ruleS10_G00_01_006_CSL_11, "S10.G00.01.006/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_007_CRE_11, "S10.G00.01.007/CRE-11", blockRuleCtxt, theReportLogger);  // CRE-11
			execRule(ruleS10_G00_01_008_CSL_11, "S10.G00.01.008/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_009_CSL_11, "S10.G00.01.009/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_010_CSL_11, "S10.G00.01.010/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
		}
	}

	/**
	 * Same rule list and order as the other per-type methods, run on each block of the map entry.
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(
			IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Message mensuel des revenus autre / sans individu
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_01")) {
			execRule(ruleS10_G00_01_001_CSL_11, "S10.G00.01.001/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_002_CCH_11, "S10.G00.01.002/CCH-11", blockRuleCtxt, theReportLogger);  // CCH-11
			execRule(ruleS10_G00_01_004_CSL_11, "S10.G00.01.004/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_005_CCH_12, "S10.G00.01.005/CCH-12", blockRuleCtxt, theReportLogger);  // CCH-12
			execRule(ruleS10_G00_01_005_CSL_11, "S10.G00.01.005/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_006_CCH_11, "S10.G00.01.006/CCH-11", blockRuleCtxt, theReportLogger);  // CCH-11
			execRule(ruleS10_G00_01_006_CSL_11, "S10.G00.01.006/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_007_CRE_11, "S10.G00.01.007/CRE-11", blockRuleCtxt, theReportLogger);  // CRE-11
			execRule(ruleS10_G00_01_008_CSL_11, "S10.G00.01.008/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_009_CSL_11, "S10.G00.01.009/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_010_CSL_11, "S10.G00.01.010/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
		}
	}

	/**
	 * Same rule list and order as the other per-type methods, run on each block of the map entry.
	 */
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(
			IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Message transitoire Fonctions Publiques / particuliers employeurs / CESU / Pajemploi / GUSO / sans individu
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_01")) {
			execRule(ruleS10_G00_01_001_CSL_11, "S10.G00.01.001/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_002_CCH_11, "S10.G00.01.002/CCH-11", blockRuleCtxt, theReportLogger);  // CCH-11
			execRule(ruleS10_G00_01_004_CSL_11, "S10.G00.01.004/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_005_CCH_12, "S10.G00.01.005/CCH-12", blockRuleCtxt, theReportLogger);  // CCH-12
			execRule(ruleS10_G00_01_005_CSL_11, "S10.G00.01.005/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_006_CCH_11, "S10.G00.01.006/CCH-11", blockRuleCtxt, theReportLogger);  // CCH-11
			execRule(ruleS10_G00_01_006_CSL_11, "S10.G00.01.006/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_007_CRE_11, "S10.G00.01.007/CRE-11", blockRuleCtxt, theReportLogger);  // CRE-11
			execRule(ruleS10_G00_01_008_CSL_11, "S10.G00.01.008/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_009_CSL_11, "S10.G00.01.009/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_010_CSL_11, "S10.G00.01.010/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
		}
	}

	/**
	 * Same rule list and order as the other per-type methods, run on each block of the map entry.
	 */
	private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(
			IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Message technique Association Française de la Gestion d'Actifs
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_01")) {
			execRule(ruleS10_G00_01_001_CSL_11, "S10.G00.01.001/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_002_CCH_11, "S10.G00.01.002/CCH-11", blockRuleCtxt, theReportLogger);  // CCH-11
			execRule(ruleS10_G00_01_004_CSL_11, "S10.G00.01.004/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_005_CCH_12, "S10.G00.01.005/CCH-12", blockRuleCtxt, theReportLogger);  // CCH-12
			execRule(ruleS10_G00_01_005_CSL_11, "S10.G00.01.005/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_006_CCH_11, "S10.G00.01.006/CCH-11", blockRuleCtxt, theReportLogger);  // CCH-11
			execRule(ruleS10_G00_01_006_CSL_11, "S10.G00.01.006/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_007_CRE_11, "S10.G00.01.007/CRE-11", blockRuleCtxt, theReportLogger);  // CRE-11
			execRule(ruleS10_G00_01_008_CSL_11, "S10.G00.01.008/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_009_CSL_11, "S10.G00.01.009/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_010_CSL_11, "S10.G00.01.010/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
		}
	}

	/**
	 * Used when no declaration type is given; it runs every rule field of this class, in
	 * declaration order, through execRule, so inhibition still applies.
	 */
	private void executeAllRules(
			IReportLogger theReportLogger,
			Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for (final IMessageBlock blockRuleCtxt : msgBlockList.get("S10_G00_01")) {
			execRule(ruleS10_G00_01_001_CSL_11, "S10.G00.01.001/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_002_CCH_11, "S10.G00.01.002/CCH-11", blockRuleCtxt, theReportLogger);  // CCH-11
			execRule(ruleS10_G00_01_004_CSL_11, "S10.G00.01.004/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_005_CCH_12, "S10.G00.01.005/CCH-12", blockRuleCtxt, theReportLogger);  // CCH-12
			execRule(ruleS10_G00_01_005_CSL_11, "S10.G00.01.005/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_006_CCH_11, "S10.G00.01.006/CCH-11", blockRuleCtxt, theReportLogger);  // CCH-11
			execRule(ruleS10_G00_01_006_CSL_11, "S10.G00.01.006/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_007_CRE_11, "S10.G00.01.007/CRE-11", blockRuleCtxt, theReportLogger);  // CRE-11
			execRule(ruleS10_G00_01_008_CSL_11, "S10.G00.01.008/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_009_CSL_11, "S10.G00.01.009/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
			execRule(ruleS10_G00_01_010_CSL_11, "S10.G00.01.010/CSL-11", blockRuleCtxt, theReportLogger);  // CSL-11
		}
	}

	/**
	 * Méthode appliquant une règle sur un bloc contexte
	 *
	 * @param rule la règle à appliquer
	 * @param messageBlock bloc contexte
	 * @param reportLogger logger
	 */
	private void checkRule(final IRule rule,
						   final IMessageBlock messageBlock,
						   final IReportLogger reportLogger) throws TreeProcessingException {

		// Stays null when the rule throws, and reportResult ignores null, so a failing rule adds
		// nothing to the report.
		IRuleResult result = null;
		try {
			// Any Exception from the rule, including a TreeProcessingException, is caught and
			// logged rather than passed on; Errors are not caught.
			result = rule.run(messageBlock);
		} catch (Exception e) {
			LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - " + e.getClass().getName() + ", message = " + e.getMessage());
			// The cause is logged only when it exists and differs from the exception itself, so a
			// self-referencing cause does not repeat the same line.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
			}
			// Passing e as the last argument makes SLF4J log the full stack trace at warn level,
			// after the two error lines above.
			LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
		}
		// Outside the try block, so a TooManyAnomaliesException turned into a
		// TreeProcessingException by reportResult reaches the caller instead of being swallowed.
		reportResult(result, reportLogger);
	}

	/**
	 * A . Code métier : factorisation du reporting de chaque résultat de règle
	 * permettant de factoriser les codes de boucle for dans un seul endroit
	 *
	 * @param result
	 * @param reportLogger
	 */
	private void reportResult(final IRuleResult result,
							  final IReportLogger reportLogger)
			throws TreeProcessingException{

		// A null result, which is what a thrown rule exception leaves behind, is silently ignored.
		if (result != null) {

			// getResult must hold a non-null Boolean: another type fails here with
			// ClassCastException, and a null fails with NullPointerException when unboxed on the
			// next line.
			final Boolean resultSuccess = (Boolean) result.getResult();
			// Only a false result reaches the report logger; a rule that passes produces no report
			// entry.
			if ( ! resultSuccess ) {
				try {
					reportLogger.logResult(result);
				} catch ( TooManyAnomaliesException e ) {
					// Raised by the report logger once its anomaly limit is hit; the wrapped
					// exception leaves runRules, so the remaining rules and the field erasure
					// after them do not run.
					throw new TreeProcessingException(e);
				}
			}
		}

	}

	/**
	 * Exécute le controle de la rule fournie en parametre uniquement si celui-ci n est pas inhibé
	 * @param rule								le controle semantique a executer
	 * @param ruleFullId						l identifiant complet du controle (ns/criticite
	 * @param blockRuleCtxt						le bloc fournie en parametre au controle
	 * @param theReportLogger					le logger a notifier
	 * @throws TreeProcessingException
	 */
	private void execRule(
			final IRule rule, final String ruleFullId,
			final IMessageBlock blockRuleCtxt,
			IReportLogger theReportLogger)
			throws TreeProcessingException
	{
		// The rule runs unless the property for its id equals the INACTIVE literal, compared
		// case-insensitively. For example, if "S10.G00.01.007/CRE-11" is set to that literal in
		// any letter case, rule 007 is skipped; if it is absent or set to any other value, the
		// rule runs. Both sides are lowercased with the default locale.
		if (ruleInhibitionProperties == null
				|| ruleInhibitionProperties.get(ruleFullId) == null
				|| !(RuleCriticity.INACTIVE.getLiteral().toLowerCase()).equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))
		{
			// Inhibited rules are skipped before checkRule, so they are neither run nor logged.
			checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Erases the same field index on every block in the iterable; an empty iterable makes this a
	 * no-op.
	 */
	private void removeField(
			final Iterable<IMessageBlock> blockIt, int fieldToClean){
		final Iterator<IMessageBlock> theIt = blockIt.iterator();
		while (theIt.hasNext()) {

			// Each block is visited once, so a field is erased at most once per call.
			final IMessageBlock blockParent = theIt.next();

			//erase field
			blockParent.eraseField(fieldToClean);
		}
	}

}
