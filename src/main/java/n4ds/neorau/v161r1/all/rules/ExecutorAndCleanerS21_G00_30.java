/*
 * Runs validation rules over one block and its child blocks, then optionally erases fields from
 * them. runRules is the single entry point, and it works in a fixed order. First, if enabled, the
 * registry's syntactic rules run on the block. Next, eight fields are erased when unloading is on.
 * Then the semantic rules picked by the declaration type run, and finally the wider field erasure
 * is applied. Child blocks are collected into a map keyed by section name, and the private
 * executor methods read that map. Every rule goes through checkRule, so a throwing rule is logged
 * and skipped, while a too-many-anomalies signal aborts the whole call.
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
 * La classe ExecutorAndCleaner est une classe factorisant l'ensemble des règles d'un
 * ensemble de blocs ainsi que le nettoyage des données en sortie après application.
 */
public class ExecutorAndCleanerS21_G00_30 implements IExecutorAndCleaner, StructureConstants {

    /**
     * Instance logger that checkRule writes to when a rule throws; it is not used for rule
     * failures, which go to the report logger.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_30.class);

    /**
     * Reference kept from the constructor; the shown code uses the accessor only to build the rule
     * instances below.
     */
    private final StandardAccessor modelAccessor;

    /**
     * Source of the syntactic rules, looked up on each runRules call from the block's description
     * and the declaration.
     */
    private final IRuleRegistry syntacticRuleRegistry;

    /**
     * Inhibition table read by execRule on every semantic rule call. The reference is stored as
     * given, so later changes to the same Properties object affect later runs, and a null table
     * disables no rule.
     */
    private final Properties ruleInhibitionProperties;

    /**
     * Semantic rule instances, built once per executor and reused for every block and every
     * runRules call. Each is invoked through execRule with an id string that must match its
     * inhibition key.
     */
    final RuleS21_G00_30_001_CCH_11 ruleS21_G00_30_001_CCH_11;

    final RuleS21_G00_30_001_CCH_13 ruleS21_G00_30_001_CCH_13;

    final RuleS21_G00_30_001_CCH_16 ruleS21_G00_30_001_CCH_16;

    final RuleS21_G00_30_002_CSL_11 ruleS21_G00_30_002_CSL_11;

    final RuleS21_G00_30_003_CSL_11 ruleS21_G00_30_003_CSL_11;

    final RuleS21_G00_30_004_CSL_11 ruleS21_G00_30_004_CSL_11;

    final RuleS21_G00_30_006_CCH_11 ruleS21_G00_30_006_CCH_11;

    final RuleS21_G00_30_006_CCH_12 ruleS21_G00_30_006_CCH_12;

    final RuleS21_G00_30_006_CSL_11 ruleS21_G00_30_006_CSL_11;

    final RuleS21_G00_30_007_CCH_11 ruleS21_G00_30_007_CCH_11;

    final RuleS21_G00_30_007_CSL_11 ruleS21_G00_30_007_CSL_11;

    final RuleS21_G00_30_008_CSL_11 ruleS21_G00_30_008_CSL_11;

    final RuleS21_G00_30_009_CCH_12 ruleS21_G00_30_009_CCH_12;

    final RuleS21_G00_30_009_CSL_11 ruleS21_G00_30_009_CSL_11;

    final RuleS21_G00_30_010_CCH_11 ruleS21_G00_30_010_CCH_11;

    final RuleS21_G00_30_010_CSL_11 ruleS21_G00_30_010_CSL_11;

    final RuleS21_G00_30_011_CRE_11 ruleS21_G00_30_011_CRE_11;

    final RuleS21_G00_30_012_CSL_11 ruleS21_G00_30_012_CSL_11;

    final RuleS21_G00_30_014_CCH_11 ruleS21_G00_30_014_CCH_11;

    final RuleS21_G00_30_015_CRE_11 ruleS21_G00_30_015_CRE_11;

    final RuleS21_G00_30_016_CSL_11 ruleS21_G00_30_016_CSL_11;

    final RuleS21_G00_30_017_CSL_11 ruleS21_G00_30_017_CSL_11;

    final RuleS21_G00_30_018_CSL_11 ruleS21_G00_30_018_CSL_11;

    final RuleS21_G00_30_020_CCH_12 ruleS21_G00_30_020_CCH_12;

    final RuleS21_G00_30_020_CSL_11 ruleS21_G00_30_020_CSL_11;

    final RuleS21_G00_30_020_CSL_12 ruleS21_G00_30_020_CSL_12;

    final RuleS21_G00_30_029_CCH_11 ruleS21_G00_30_029_CCH_11;

    /**
     * Although these rule names point at other sections, the executors run this one and the two
     * S21_G00_50 rules below against the S21_G00_30 block, not against the child blocks.
     */
    final RuleS21_G00_47_002_CCH_11 ruleS21_G00_47_002_CCH_11;

    /**
     * This one is the only rule run against the child blocks collected under the S21_G00_47 key.
     */
    final RuleS21_G00_47_002_CCH_12 ruleS21_G00_47_002_CCH_12;

    final RuleS21_G00_50_003_CCH_11 ruleS21_G00_50_003_CCH_11;

    final RuleS21_G00_50_003_CCH_12 ruleS21_G00_50_003_CCH_12;

    /**
     * Le constructeur permet le passage des differentes références vers le
     * modèle, les régles syntaxiques et les propriétés d'inhibition des règles.
     * @param modelAccessor
     * @param syntacticRuleRegistry
     * @param ruleInhibitionProperties
     */
    public ExecutorAndCleanerS21_G00_30(final StandardAccessor modelAccessor,
                                            final IRuleRegistry syntacticRuleRegistry,
                                            final Properties ruleInhibitionProperties) {
        // The three references are stored before any rule is created; the rules themselves only
        // receive the accessor.
        this.modelAccessor = modelAccessor;
        this.syntacticRuleRegistry = syntacticRuleRegistry;
        this.ruleInhibitionProperties = ruleInhibitionProperties;
        // Every rule gets the same accessor instance, so they all read the same model.
        this.ruleS21_G00_30_001_CCH_11 = new RuleS21_G00_30_001_CCH_11(modelAccessor);
        this.ruleS21_G00_30_001_CCH_13 = new RuleS21_G00_30_001_CCH_13(modelAccessor);
        this.ruleS21_G00_30_001_CCH_16 = new RuleS21_G00_30_001_CCH_16(modelAccessor);
        this.ruleS21_G00_30_002_CSL_11 = new RuleS21_G00_30_002_CSL_11(modelAccessor);
        this.ruleS21_G00_30_003_CSL_11 = new RuleS21_G00_30_003_CSL_11(modelAccessor);
        this.ruleS21_G00_30_004_CSL_11 = new RuleS21_G00_30_004_CSL_11(modelAccessor);
        this.ruleS21_G00_30_006_CCH_11 = new RuleS21_G00_30_006_CCH_11(modelAccessor);
        this.ruleS21_G00_30_006_CCH_12 = new RuleS21_G00_30_006_CCH_12(modelAccessor);
        this.ruleS21_G00_30_006_CSL_11 = new RuleS21_G00_30_006_CSL_11(modelAccessor);
        this.ruleS21_G00_30_007_CCH_11 = new RuleS21_G00_30_007_CCH_11(modelAccessor);
        this.ruleS21_G00_30_007_CSL_11 = new RuleS21_G00_30_007_CSL_11(modelAccessor);
        this.ruleS21_G00_30_008_CSL_11 = new RuleS21_G00_30_008_CSL_11(modelAccessor);
        this.ruleS21_G00_30_009_CCH_12 = new RuleS21_G00_30_009_CCH_12(modelAccessor);
        this.ruleS21_G00_30_009_CSL_11 = new RuleS21_G00_30_009_CSL_11(modelAccessor);
        this.ruleS21_G00_30_010_CCH_11 = new RuleS21_G00_30_010_CCH_11(modelAccessor);
        this.ruleS21_G00_30_010_CSL_11 = new RuleS21_G00_30_010_CSL_11(modelAccessor);
        this.ruleS21_G00_30_011_CRE_11 = new RuleS21_G00_30_011_CRE_11(modelAccessor);
        this.ruleS21_G00_30_012_CSL_11 = new RuleS21_G00_30_012_CSL_11(modelAccessor);
        this.ruleS21_G00_30_014_CCH_11 = new RuleS21_G00_30_014_CCH_11(modelAccessor);
        this.ruleS21_G00_30_015_CRE_11 = new RuleS21_G00_30_015_CRE_11(modelAccessor);
        this.ruleS21_G00_30_016_CSL_11 = new RuleS21_G00_30_016_CSL_11(modelAccessor);
        this.ruleS21_G00_30_017_CSL_11 = new RuleS21_G00_30_017_CSL_11(modelAccessor);
        this.ruleS21_G00_30_018_CSL_11 = new RuleS21_G00_30_018_CSL_11(modelAccessor);
        this.ruleS21_G00_30_020_CCH_12 = new RuleS21_G00_30_020_CCH_12(modelAccessor);
        this.ruleS21_G00_30_020_CSL_11 = new RuleS21_G00_30_020_CSL_11(modelAccessor);
        this.ruleS21_G00_30_020_CSL_12 = new RuleS21_G00_30_020_CSL_12(modelAccessor);
        this.ruleS21_G00_30_029_CCH_11 = new RuleS21_G00_30_029_CCH_11(modelAccessor);
        this.ruleS21_G00_47_002_CCH_11 = new RuleS21_G00_47_002_CCH_11(modelAccessor);
        this.ruleS21_G00_47_002_CCH_12 = new RuleS21_G00_47_002_CCH_12(modelAccessor);
        this.ruleS21_G00_50_003_CCH_11 = new RuleS21_G00_50_003_CCH_11(modelAccessor);
        this.ruleS21_G00_50_003_CCH_12 = new RuleS21_G00_50_003_CCH_12(modelAccessor);
    }

	/* (non-Javadoc)
	 * @see n4ds.neorau.v161r1.all.rules.IExecutorAndCleaner#runRules(IMessageBlock, DeclarationDescription, NormDeclarationType, IReportLogger, boolean, boolean, boolean)
	 */
    @Override
    public void runRules(IMessageBlock block,
                         final DeclarationDescription declaration,
                         final RuleRegistryHelper.NormDeclarationType declType,
                         final IReportLogger theReportLogger,
                         final boolean validateSyntactic,
                         final boolean validateSemantic,
                         final boolean unloadingActivated) throws TreeProcessingException {
        // Maps a section name to the blocks the rules of that section run on. The executors and
        // the cleaning code look blocks up by these exact key strings, so a key added here must
        // match the string used there.
        final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<>();
        // Wraps the single input block in a one-element list, so the executor loops over the
        // S21_G00_30 key run exactly once and the child-collection helpers can treat it like any
        // other block list.
        final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
        msgBlockList.put("S21_G00_30", ctxt);
        // Syntactic checks run before any erasure, so they see the block exactly as it was
        // received.
        if (validateSyntactic) {
            /*
             * Syntactic validations
             */
            final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription) block.getStandardBlockDescription(), declaration);
            // Rules run in the iteration order of the returned set. They bypass execRule, so the
            // inhibition properties never suppress a syntactic rule. The cast of the block
            // description above throws ClassCastException if it is not a BlockDescription.
            for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
                final IRule rule = iterator.next();
                checkRule(rule, block, theReportLogger);
            }
        }
        // This erasure runs before the semantic rules, so those rules see the block without fields
        // 4, 17, 19, 20, 21, 23, 24 and 25. It also runs when semantic validation is off.
        if (unloadingActivated) {
            /*
             * Removing the fields from S21_G00_30 if they exist
             */
            block.eraseField(4);
            block.eraseField(17);
            block.eraseField(19);
            block.eraseField(20);
            block.eraseField(21);
            block.eraseField(23);
            block.eraseField(24);
            block.eraseField(25);
        }
        // The semantic branch fills the S21_G00_47 key first because several executors iterate
        // over it, and they would fail on a missing key.
        if (validateSemantic) {
	        /*
	         * Semantics validations
	         */
	        msgBlockList.put("S21_G00_47", getMessageBlockS21_G00_47(ctxt));
	        // The S21_G00_47 entry was added just above this test. A null declaration type falls
	        // through to executeAllRules rather than being rejected.
	        if (declType != null) {
	            // Each case selects a different subset of the rules; the two "sans individu" cases
	            // run only the rule on the S21_G00_47 children and never touch the S21_G00_30
	            // block.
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
	            // Any enum constant without its own case here ends validation with an
	            // IllegalArgumentException before any cleaning, so adding a declaration type
	            // requires adding a branch.
	            default:
	                throw new IllegalArgumentException();
	            }
	        } else {
	            // With no declaration type, every semantic rule runs. This is the same set and
	            // order as the monthly "revenus autres" executor, including the pass over the
	            // S21_G00_47 children.
	            executeAllRules(theReportLogger, msgBlockList);
	        }
	        // Cleaning comes after the semantic rules so that they still see these fields. If a
	        // rule signals too many anomalies, the exception leaves runRules before this point and
	        // nothing here is erased.
	        if (unloadingActivated) {
	            /*
	             * Clean data in S21_G00_30 and its fils.
	             */
	            msgBlockList.put("S21_G00_31", getMessageBlockS21_G00_31(ctxt));
	            // The child lists are collected only now, after the rules ran, so they reflect the
	            // tree as it stands after validation.
	            msgBlockList.put("S21_G00_50", getMessageBlockS21_G00_50(ctxt));
	            msgBlockList.put("S21_G00_51", getMessageBlockS21_G00_51(ctxt));
	            msgBlockList.put("S21_G00_97", getMessageBlockS21_G00_97(ctxt));
	            // Together with the first erasure pass, the S21_G00_30 block loses fields 1 to 17
	            // and 19 to 25. Each call goes through removeField even though the list holds the
	            // single input block.
	            removeField(msgBlockList.get("S21_G00_30"), 1);
	            removeField(msgBlockList.get("S21_G00_30"), 2);
	            removeField(msgBlockList.get("S21_G00_30"), 3);
	            removeField(msgBlockList.get("S21_G00_30"), 5);
	            removeField(msgBlockList.get("S21_G00_30"), 6);
	            removeField(msgBlockList.get("S21_G00_30"), 7);
	            removeField(msgBlockList.get("S21_G00_30"), 8);
	            removeField(msgBlockList.get("S21_G00_30"), 9);
	            removeField(msgBlockList.get("S21_G00_30"), 10);
	            removeField(msgBlockList.get("S21_G00_30"), 11);
	            removeField(msgBlockList.get("S21_G00_30"), 12);
	            removeField(msgBlockList.get("S21_G00_30"), 13);
	            removeField(msgBlockList.get("S21_G00_30"), 14);
	            removeField(msgBlockList.get("S21_G00_30"), 15);
	            removeField(msgBlockList.get("S21_G00_30"), 16);
	            removeField(msgBlockList.get("S21_G00_30"), 22);
	            // Field 2 is erased on every block at child index 2 of the input block.
	            removeField(msgBlockList.get("S21_G00_50"), 2);
	            // Field 0 is erased on each block at child index 1 and at child index 3. An empty
	            // child list makes these calls do nothing.
	            removeField(msgBlockList.get("S21_G00_47"), 0);
	            removeField(msgBlockList.get("S21_G00_97"), 0);
	        }
        } else if (unloadingActivated) {
            /*
             * Nettoyage uniquement des transitoire
             */
            msgBlockList.put("S21_G00_31", getMessageBlockS21_G00_31(ctxt));
            // Without semantic validation, only field 0 of the direct children at indices 0 to 3
            // is erased. The input block itself keeps everything except the eight fields erased
            // earlier.
            msgBlockList.put("S21_G00_47", getMessageBlockS21_G00_47(ctxt));
            msgBlockList.put("S21_G00_50", getMessageBlockS21_G00_50(ctxt));
            msgBlockList.put("S21_G00_97", getMessageBlockS21_G00_97(ctxt));
            // Order among these four calls does not matter: each touches a different child list,
            // and none of the lists contains the input block.
            removeField(msgBlockList.get("S21_G00_31"), 0);
            removeField(msgBlockList.get("S21_G00_47"), 0);
            removeField(msgBlockList.get("S21_G00_50"), 0);
            removeField(msgBlockList.get("S21_G00_97"), 0);
        }
    }

	/**
	 * Collects the children at index 1 of each context block; runRules stores them under the
	 * S21_G00_47 key.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_47(Iterable<IMessageBlock> ctxt) {
		// A null context yields an empty list instead of failing, and the loops that consume the
		// result then run zero times.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		Stream<IMessageBlock> s21_G00_47Stream =
		        ctxtStream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		// Collecting into a list matters here. A Stream can be consumed only once, but the result
		// may be iterated by both a rule executor and removeField.
		Iterable<IMessageBlock> s21_G00_47 = s21_G00_47Stream.collect(Collectors.toList());
		return s21_G00_47;
	}
	/**
	 * Same pattern as above, for children at index 0; the result is stored under the S21_G00_31
	 * key.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_31(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		Stream<IMessageBlock> s21_G00_31Stream =
		        ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_31 = s21_G00_31Stream.collect(Collectors.toList());
		return s21_G00_31;
	}
	/**
	 * Children at index 2 of each context block, stored under the S21_G00_50 key; the cleaning
	 * code erases their field 2 or field 0 depending on the branch.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_50(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		Stream<IMessageBlock> s21_G00_50Stream =
		        ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_50 = s21_G00_50Stream.collect(Collectors.toList());
		return s21_G00_50;
	}
	/**
	 * Walks two levels down. It takes the index 2 children of each context block, then the index 0
	 * children of each of those, dropping null entries at both levels. One context block with two
	 * index 2 children that have three index 0 children each yields six blocks.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_51(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		Stream<IMessageBlock> _s21_G00_50Stream =
		        ctxtStream.map(b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> s21_G00_51Stream =
		        _s21_G00_50Stream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());
		return s21_G00_51;
	}
	/**
	 * Children at index 3 of each context block, stored under the S21_G00_97 key, whose field 0 is
	 * erased in both cleaning paths.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_97(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		Stream<IMessageBlock> s21_G00_97Stream =
		        ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_97 = s21_G00_97Stream.collect(Collectors.toList());
		return s21_G00_97;
	}


	/**
	 * Runs the full S21_G00_30 rule list on the input block and then one rule on each S21_G00_47
	 * child. Its set and order match executeAllRules exactly.
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres(final IReportLogger theReportLogger,
            final Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
        Iterable<IMessageBlock> blockRuleCtxtIt;
        IMessageBlock blockRuleCtxt;
        /*
         * Sub-Block section: S21_G00_30
         */
        blockRuleCtxtIt = msgBlockList.get("S21_G00_30");
        // The list under this key always has one element, so the body runs once; rule order
        // follows the calls below and each result is reported as soon as it is produced.
        for (Iterator<IMessageBlock> iterator = blockRuleCtxtIt.iterator(); iterator.hasNext();) {
            blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_30_001_CCH_11, "S21.G00.30.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_001_CCH_13, "S21.G00.30.001/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_001_CCH_16, "S21.G00.30.001/CCH-16", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_002_CSL_11, "S21.G00.30.002/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_003_CSL_11, "S21.G00.30.003/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_004_CSL_11, "S21.G00.30.004/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_006_CCH_11, "S21.G00.30.006/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_006_CCH_12, "S21.G00.30.006/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_006_CSL_11, "S21.G00.30.006/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_007_CCH_11, "S21.G00.30.007/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_007_CSL_11, "S21.G00.30.007/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_008_CSL_11, "S21.G00.30.008/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_009_CCH_12, "S21.G00.30.009/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_009_CSL_11, "S21.G00.30.009/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_010_CCH_11, "S21.G00.30.010/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_010_CSL_11, "S21.G00.30.010/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_011_CRE_11, "S21.G00.30.011/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_012_CSL_11, "S21.G00.30.012/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_014_CCH_11, "S21.G00.30.014/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_015_CRE_11, "S21.G00.30.015/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_016_CSL_11, "S21.G00.30.016/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_017_CSL_11, "S21.G00.30.017/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_018_CSL_11, "S21.G00.30.018/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_020_CCH_12, "S21.G00.30.020/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_020_CSL_11, "S21.G00.30.020/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_020_CSL_12, "S21.G00.30.020/CSL-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_029_CCH_11, "S21.G00.30.029/CCH-11", blockRuleCtxt, theReportLogger);
            // Run with the S21_G00_30 block as context even though the rule id names S21.G00.47;
            // only its inhibition key uses that id.
            execRule(ruleS21_G00_47_002_CCH_11, "S21.G00.47.002/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_50_003_CCH_11, "S21.G00.50.003/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_50_003_CCH_12, "S21.G00.50.003/CCH-12", blockRuleCtxt, theReportLogger);
        }
        /*
         * Sub-Block section: S21_G00_47
         */
        blockRuleCtxtIt = msgBlockList.get("S21_G00_47");
        // One call per collected child. If the input block has no index 1 children, this loop runs
        // zero times and the rule never executes.
        for (Iterator<IMessageBlock> iterator = blockRuleCtxtIt.iterator(); iterator.hasNext();) {
            blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_47_002_CCH_12, "S21.G00.47.002/CCH-12", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Same S21_G00_30 list as the monthly executor, minus the 018/CSL-11 rule and the
     * 47.002/CCH-11 rule. It also has no pass over the S21_G00_47 children.
     */
    private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(final IReportLogger theReportLogger,
            final Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
        Iterable<IMessageBlock> blockRuleCtxtIt;
        IMessageBlock blockRuleCtxt;
        /*
         * Sub-Block section: S21_G00_30
         */
        blockRuleCtxtIt = msgBlockList.get("S21_G00_30");
        // Like the other executors, it reads only the S21_G00_30 key, so the S21_G00_47 entry
        // prepared by runRules goes unread for this type.
        for (Iterator<IMessageBlock> iterator = blockRuleCtxtIt.iterator(); iterator.hasNext();) {
            blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_30_001_CCH_11, "S21.G00.30.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_001_CCH_13, "S21.G00.30.001/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_001_CCH_16, "S21.G00.30.001/CCH-16", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_002_CSL_11, "S21.G00.30.002/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_003_CSL_11, "S21.G00.30.003/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_004_CSL_11, "S21.G00.30.004/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_006_CCH_11, "S21.G00.30.006/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_006_CCH_12, "S21.G00.30.006/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_006_CSL_11, "S21.G00.30.006/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_007_CCH_11, "S21.G00.30.007/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_007_CSL_11, "S21.G00.30.007/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_008_CSL_11, "S21.G00.30.008/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_009_CCH_12, "S21.G00.30.009/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_009_CSL_11, "S21.G00.30.009/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_010_CCH_11, "S21.G00.30.010/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_010_CSL_11, "S21.G00.30.010/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_011_CRE_11, "S21.G00.30.011/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_012_CSL_11, "S21.G00.30.012/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_014_CCH_11, "S21.G00.30.014/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_015_CRE_11, "S21.G00.30.015/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_016_CSL_11, "S21.G00.30.016/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_017_CSL_11, "S21.G00.30.017/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_020_CCH_12, "S21.G00.30.020/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_020_CSL_11, "S21.G00.30.020/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_020_CSL_12, "S21.G00.30.020/CSL-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_029_CCH_11, "S21.G00.30.029/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_50_003_CCH_11, "S21.G00.50.003/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_50_003_CCH_12, "S21.G00.50.003/CCH-12", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Runs the S21_G00_30 rules up to 029/CCH-11 only. None of the rules named after S21.G00.47 or
     * S21.G00.50 run for this declaration type.
     */
    private void executeRulesForDeclSignalement_amorçage_des_données_variables(final IReportLogger theReportLogger,
            final Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
        Iterable<IMessageBlock> blockRuleCtxtIt;
        IMessageBlock blockRuleCtxt;
        /*
         * Sub-Block section: S21_G00_30
         */
        blockRuleCtxtIt = msgBlockList.get("S21_G00_30");
        for (Iterator<IMessageBlock> iterator = blockRuleCtxtIt.iterator(); iterator.hasNext();) {
            blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_30_001_CCH_11, "S21.G00.30.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_001_CCH_13, "S21.G00.30.001/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_001_CCH_16, "S21.G00.30.001/CCH-16", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_002_CSL_11, "S21.G00.30.002/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_003_CSL_11, "S21.G00.30.003/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_004_CSL_11, "S21.G00.30.004/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_006_CCH_11, "S21.G00.30.006/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_006_CCH_12, "S21.G00.30.006/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_006_CSL_11, "S21.G00.30.006/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_007_CCH_11, "S21.G00.30.007/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_007_CSL_11, "S21.G00.30.007/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_008_CSL_11, "S21.G00.30.008/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_009_CCH_12, "S21.G00.30.009/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_009_CSL_11, "S21.G00.30.009/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_010_CCH_11, "S21.G00.30.010/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_010_CSL_11, "S21.G00.30.010/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_011_CRE_11, "S21.G00.30.011/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_012_CSL_11, "S21.G00.30.012/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_014_CCH_11, "S21.G00.30.014/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_015_CRE_11, "S21.G00.30.015/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_016_CSL_11, "S21.G00.30.016/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_017_CSL_11, "S21.G00.30.017/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_018_CSL_11, "S21.G00.30.018/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_020_CCH_12, "S21.G00.30.020/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_020_CSL_11, "S21.G00.30.020/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_020_CSL_12, "S21.G00.30.020/CSL-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_029_CCH_11, "S21.G00.30.029/CCH-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Runs only the 47.002/CCH-12 rule on each child at index 1. The S21_G00_30 block is not
     * checked by any semantic rule for this type.
     */
    private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(final IReportLogger theReportLogger,
            final Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
        Iterable<IMessageBlock> blockRuleCtxtIt;
        IMessageBlock blockRuleCtxt;
        /*
         * Sub-Block section: S21_G00_47
         */
        blockRuleCtxtIt = msgBlockList.get("S21_G00_47");
        // The S21_G00_47 entry is put into the map before the switch in runRules, so this lookup
        // does not return null.
        for (Iterator<IMessageBlock> iterator = blockRuleCtxtIt.iterator(); iterator.hasNext();) {
            blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_47_002_CCH_12, "S21.G00.47.002/CCH-12", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Identical in body to the previous executor: only the 47.002/CCH-12 rule on each S21_G00_47
     * child.
     */
    private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(final IReportLogger theReportLogger,
            final Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
        Iterable<IMessageBlock> blockRuleCtxtIt;
        IMessageBlock blockRuleCtxt;
        /*
         * Sub-Block section: S21_G00_47
         */
        blockRuleCtxtIt = msgBlockList.get("S21_G00_47");
        for (Iterator<IMessageBlock> iterator = blockRuleCtxtIt.iterator(); iterator.hasNext();) {
            blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_47_002_CCH_12, "S21.G00.47.002/CCH-12", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Same rule set and order as the "Signalement" executor: S21_G00_30 rules through 029/CCH-11,
     * with no child-block pass.
     */
    private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(final IReportLogger theReportLogger,
            final Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
        Iterable<IMessageBlock> blockRuleCtxtIt;
        IMessageBlock blockRuleCtxt;
        /*
         * Sub-Block section: S21_G00_30
         */
        blockRuleCtxtIt = msgBlockList.get("S21_G00_30");
        for (Iterator<IMessageBlock> iterator = blockRuleCtxtIt.iterator(); iterator.hasNext();) {
            blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_30_001_CCH_11, "S21.G00.30.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_001_CCH_13, "S21.G00.30.001/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_001_CCH_16, "S21.G00.30.001/CCH-16", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_002_CSL_11, "S21.G00.30.002/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_003_CSL_11, "S21.G00.30.003/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_004_CSL_11, "S21.G00.30.004/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_006_CCH_11, "S21.G00.30.006/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_006_CCH_12, "S21.G00.30.006/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_006_CSL_11, "S21.G00.30.006/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_007_CCH_11, "S21.G00.30.007/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_007_CSL_11, "S21.G00.30.007/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_008_CSL_11, "S21.G00.30.008/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_009_CCH_12, "S21.G00.30.009/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_009_CSL_11, "S21.G00.30.009/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_010_CCH_11, "S21.G00.30.010/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_010_CSL_11, "S21.G00.30.010/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_011_CRE_11, "S21.G00.30.011/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_012_CSL_11, "S21.G00.30.012/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_014_CCH_11, "S21.G00.30.014/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_015_CRE_11, "S21.G00.30.015/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_016_CSL_11, "S21.G00.30.016/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_017_CSL_11, "S21.G00.30.017/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_018_CSL_11, "S21.G00.30.018/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_020_CCH_12, "S21.G00.30.020/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_020_CSL_11, "S21.G00.30.020/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_020_CSL_12, "S21.G00.30.020/CSL-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_029_CCH_11, "S21.G00.30.029/CCH-11", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Fallback when no declaration type is given. It runs every rule instance the class holds,
     * each exactly once per matching block, so a newly added rule field must also be called here.
     */
    private void executeAllRules(final IReportLogger theReportLogger,
            final Map<String, Iterable<IMessageBlock>> msgBlockList)
            throws TreeProcessingException {
        Iterable<IMessageBlock> blockRuleCtxtIt;
        IMessageBlock blockRuleCtxt;
        /*
         * Sub-Block section: S21_G00_30
         */
        blockRuleCtxtIt = msgBlockList.get("S21_G00_30");
        // Runs the 29 rules in field order on the single S21_G00_30 block before any S21_G00_47
        // child is checked.
        for (Iterator<IMessageBlock> iterator = blockRuleCtxtIt.iterator(); iterator.hasNext();) {
            blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_30_001_CCH_11, "S21.G00.30.001/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_001_CCH_13, "S21.G00.30.001/CCH-13", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_001_CCH_16, "S21.G00.30.001/CCH-16", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_002_CSL_11, "S21.G00.30.002/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_003_CSL_11, "S21.G00.30.003/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_004_CSL_11, "S21.G00.30.004/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_006_CCH_11, "S21.G00.30.006/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_006_CCH_12, "S21.G00.30.006/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_006_CSL_11, "S21.G00.30.006/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_007_CCH_11, "S21.G00.30.007/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_007_CSL_11, "S21.G00.30.007/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_008_CSL_11, "S21.G00.30.008/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_009_CCH_12, "S21.G00.30.009/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_009_CSL_11, "S21.G00.30.009/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_010_CCH_11, "S21.G00.30.010/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_010_CSL_11, "S21.G00.30.010/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_011_CRE_11, "S21.G00.30.011/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_012_CSL_11, "S21.G00.30.012/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_014_CCH_11, "S21.G00.30.014/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_015_CRE_11, "S21.G00.30.015/CRE-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_016_CSL_11, "S21.G00.30.016/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_017_CSL_11, "S21.G00.30.017/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_018_CSL_11, "S21.G00.30.018/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_020_CCH_12, "S21.G00.30.020/CCH-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_020_CSL_11, "S21.G00.30.020/CSL-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_020_CSL_12, "S21.G00.30.020/CSL-12", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_30_029_CCH_11, "S21.G00.30.029/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_47_002_CCH_11, "S21.G00.47.002/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_50_003_CCH_11, "S21.G00.50.003/CCH-11", blockRuleCtxt, theReportLogger);
            execRule(ruleS21_G00_50_003_CCH_12, "S21.G00.50.003/CCH-12", blockRuleCtxt, theReportLogger);
        }
        /*
         * Sub-Block section: S21_G00_47
         */
        blockRuleCtxtIt = msgBlockList.get("S21_G00_47");
        // Runs 47.002/CCH-12 once per index 1 child. Three such children give three calls, each
        // reported separately.
        for (Iterator<IMessageBlock> iterator = blockRuleCtxtIt.iterator(); iterator.hasNext();) {
            blockRuleCtxt = iterator.next();
            execRule(ruleS21_G00_47_002_CCH_12, "S21.G00.47.002/CCH-12", blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Runs one rule and reports its outcome. Any Exception from the rule is logged and swallowed,
     * so one broken rule does not stop the ones after it.
     */
    private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException {
        // Stays null when run throws, which makes reportResult a no-op for that rule, so a
        // crashing rule produces no anomaly in the report.
        IRuleResult result = null;
        try {
            result = rule.run(messageBlock);
        } catch (final Exception e) {
            LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName() + " - " + e.getClass().getName()
            + ", message = " + e.getMessage());
            // Logs the cause only when it exists and differs from the exception itself, so a
            // self-referencing cause is not logged twice.
            if (e.getCause() != null && e.getCause() != e) {
                LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
            }
            // The warn call passes the exception object, so its stack trace is logged in addition
            // to the two error lines above.
            LOGGER.warn("EXC-3 : The rule ''" + rule.getCode() + "'' cause an unexpected exception : " + e.getMessage(), e);
        }
        // Reached on both success and failure; the null check inside reportResult separates the
        // two cases.
        reportResult(result, reportLogger);
    }

    /**
     * Forwards only failures: the result's value is read as a Boolean and logged to the report
     * only when false. Null results are ignored.
     */
    private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
        if (result != null) {
            final Boolean resultSuccess = (Boolean) result.getResult();
            if (!resultSuccess) {
                try {
                    // The report logger may refuse further anomalies; that refusal becomes the
                    // only way a rule run stops the whole validation.
                    reportLogger.logResult(result);
                } catch (final TooManyAnomaliesException e) {
                	// Wrapping as TreeProcessingException lets the signal pass through execRule
                	// and the executors to the caller of runRules, skipping the remaining rules
                	// and the cleaning steps.
                	throw new TreeProcessingException(e);
                }
            }
        }
    }

    /**
     * Gate in front of checkRule for semantic rules; the id string is the key looked up in the
     * inhibition properties, so it must be spelled exactly as configured.
     */
    private void execRule(final IRule rule, final String ruleFullId, final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger) throws TreeProcessingException {
        // A rule is skipped only when its id has an entry whose value equals the INACTIVE literal,
        // compared in lower case. For example, an entry "S21.G00.30.001/CCH-11" set to that
        // literal in any case disables it, while a missing entry or any other value runs it.
        // Properties.get reads only the table's own entries, not its defaults.
        if (ruleInhibitionProperties == null
                || ruleInhibitionProperties.get(ruleFullId) == null
                || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
            checkRule(rule, blockRuleCtxt, theReportLogger);
        }
    }

    /**
     * Erases one field index on each block of the list. An empty list changes nothing, and the
     * list must not be null, which holds because every key read by the cleaning code is put first.
     */
    private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
        for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
            IMessageBlock blockParent = iterator.next();
            blockParent.eraseField(fieldToClean);
        }
    }
}
