/*
 * Runs validation rules over one message block and its nested child blocks, reports failing
 * results, and can then erase selected fields from the block and its children. runRules is the
 * only entry point. It puts the block in a one-element list keyed by context name, runs the
 * registry's syntactic rules, then runs the semantic rules chosen by declaration type, and finally
 * walks the children by index to erase fields. Every rule goes through checkRule, which turns rule
 * exceptions into log entries and hands failures to reportResult. Semantic rules first pass
 * through execRule, which can skip them via the inhibition properties. Fields are erased only
 * after the rules that read them have run, so moving an erasure earlier would change what those
 * rules see.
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
 * One instance holds one object per semantic rule. All are built once in the constructor and
 * reused on every call to runRules, so the same rule objects check every block this executor sees.
 */
public class ExecutorAndCleanerS21_G00_11 implements IExecutorAndCleaner, StructureConstants {
	
	/**
	 * Receives the error and warning entries written when a rule throws instead of returning a
	 * result.
	 */
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_11.class);

	/**
	 * Handed to every rule constructor and not used anywhere else in this class.
	 */
	private final StandardAccessor modelAccessor;

	/**
	 * Supplies the syntactic rules for a block description and declaration. Their results go
	 * straight to checkRule, so the inhibition properties never disable them.
	 */
	private final IRuleRegistry syntacticRuleRegistry;

	/**
	 * Maps a rule identifier such as S21.G00.11.004/CCH-11 to a criticity literal. It may be null,
	 * in which case every semantic rule runs.
	 */
	private final Properties ruleInhibitionProperties;

	// Rules for each context as final attributes

	// context S21_G00_11
	final RuleS21_G00_11_001_CME_11 ruleS21_G00_11_001_CME_11;
	final RuleS21_G00_11_002_CRE_11 ruleS21_G00_11_002_CRE_11;
	final RuleS21_G00_11_003_CSL_11 ruleS21_G00_11_003_CSL_11;
	final RuleS21_G00_11_004_CCH_11 ruleS21_G00_11_004_CCH_11;
	final RuleS21_G00_11_004_CSL_11 ruleS21_G00_11_004_CSL_11;
	final RuleS21_G00_11_005_CCH_11 ruleS21_G00_11_005_CCH_11;
	final RuleS21_G00_11_005_CSL_11 ruleS21_G00_11_005_CSL_11;
	final RuleS21_G00_11_006_CSL_11 ruleS21_G00_11_006_CSL_11;
	final RuleS21_G00_11_007_CSL_11 ruleS21_G00_11_007_CSL_11;
	final RuleS21_G00_11_015_CRE_11 ruleS21_G00_11_015_CRE_11;
	final RuleS21_G00_11_904_CCH_11 ruleS21_G00_11_904_CCH_11;
	final RuleS21_G00_11_905_CCH_11 ruleS21_G00_11_905_CCH_11;

	// context S21_G00_23
	final RuleS21_G00_23_004_CCH_11 ruleS21_G00_23_004_CCH_11;
	/**
	 * The two rules in this group check each nested S21_G00_23 block. They run only for
	 * declaration types whose method has a second loop, or when no type is given.
	 */
	final RuleS21_G00_23_005_CCH_11 ruleS21_G00_23_005_CCH_11;


	/**
	 * Stores the collaborators and creates every rule eagerly with the shared accessor. A rule
	 * that cannot be constructed therefore fails the executor at construction time, not partway
	 * through a validation.
	 */
	public ExecutorAndCleanerS21_G00_11(final StandardAccessor modelAccessor,
			final IRuleRegistry syntacticRuleRegistry,
			final Properties ruleInhibitionProperties ) {

		this.modelAccessor = modelAccessor;
		this.syntacticRuleRegistry = syntacticRuleRegistry;
		this.ruleInhibitionProperties = ruleInhibitionProperties;

		// Instantiate rules for each context
		// context S21_G00_11
		this.ruleS21_G00_11_001_CME_11 = new RuleS21_G00_11_001_CME_11(modelAccessor);
		this.ruleS21_G00_11_002_CRE_11 = new RuleS21_G00_11_002_CRE_11(modelAccessor);
		this.ruleS21_G00_11_003_CSL_11 = new RuleS21_G00_11_003_CSL_11(modelAccessor);
		this.ruleS21_G00_11_004_CCH_11 = new RuleS21_G00_11_004_CCH_11(modelAccessor);
		this.ruleS21_G00_11_004_CSL_11 = new RuleS21_G00_11_004_CSL_11(modelAccessor);
		this.ruleS21_G00_11_005_CCH_11 = new RuleS21_G00_11_005_CCH_11(modelAccessor);
		this.ruleS21_G00_11_005_CSL_11 = new RuleS21_G00_11_005_CSL_11(modelAccessor);
		this.ruleS21_G00_11_006_CSL_11 = new RuleS21_G00_11_006_CSL_11(modelAccessor);
		this.ruleS21_G00_11_007_CSL_11 = new RuleS21_G00_11_007_CSL_11(modelAccessor);
		this.ruleS21_G00_11_015_CRE_11 = new RuleS21_G00_11_015_CRE_11(modelAccessor);
		this.ruleS21_G00_11_904_CCH_11 = new RuleS21_G00_11_904_CCH_11(modelAccessor);
		this.ruleS21_G00_11_905_CCH_11 = new RuleS21_G00_11_905_CCH_11(modelAccessor);

		// context S21_G00_23
		this.ruleS21_G00_23_004_CCH_11 = new RuleS21_G00_23_004_CCH_11(modelAccessor);
		this.ruleS21_G00_23_005_CCH_11 = new RuleS21_G00_23_005_CCH_11(modelAccessor);

	}


	/**
	 * The phases always run in this order: syntactic rules, semantic rules, then erasure of the
	 * fields. A TreeProcessingException from a report stops the method
	 * where it occurs, so later rules do not run and later fields keep their values. A null
	 * declType selects every rule of both contexts.
	 */
	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger,
			boolean validateSyntactic, boolean validateSemantic,
			boolean unloadingActivated) throws TreeProcessingException {
		// Contour and control part
		final Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<String, Iterable<IMessageBlock>>();
		// The block becomes a one-element list so it can be handled like the nested contexts,
		// which are lists of any length. This same list is the root for every child lookup below.
		final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S21_G00_11", ctxt);

		if ( validateSyntactic ) {

			// The rule set depends on both the block's description and the declaration. An empty
			// set simply skips the loop.
			final Set<? extends IRule> ruleSet = this.syntacticRuleRegistry
					.getRulesForContext(block.getStandardBlockDescription(), declaration);
			final Iterator<? extends IRule> iterator = ruleSet.iterator();
			while ( iterator.hasNext() ) {
				final IRule rule = iterator.next();
				this.checkRule(rule, block, theReportLogger);
			}

		}
		if ( validateSemantic ) {

			/*
			 * Contour imbriqué : contextes vides, non modifiables
			 */
			msgBlockList.put("S21_G00_23", this.getMessageBlockS21_G00_23(ctxt));
			/*
			 * Fin de l'imbrication
			 */
			/*
			 * Exécution des règles
			 */
			if ( declType != null )
			{
				// Each listed type runs its own fixed rule list. Any other enum value throws
				// IllegalArgumentException with no message, after the syntactic rules have
				// already taken effect.
				switch ( declType )
				{
				case Message_mensuel_des_revenus_autres:
					executeRulesForDeclMessage_mensuel_des_revenus_autres(theReportLogger, msgBlockList);
					break;
				case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO:
					executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(theReportLogger, msgBlockList);
					break;
				// This type skips S21.G00.11.004/CCH-11 and S21.G00.11.015/CRE-11. Unlike the
				// first two cases, it also runs the S21_G00_23 rules on the nested blocks.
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
					throw new IllegalArgumentException();
				}
			}
			else {
				// With no declaration type every rule of both contexts runs, which is the widest
				// set any branch uses.
				executeAllRules(theReportLogger, msgBlockList);
			}

			/*
			 * Déchargement
			 */
			if ( unloadingActivated ) {
				/*
				 * Contour imbriqué : contextes filtrés après exécution des règles
				 */
				msgBlockList.put("S21_G00_20", this.getMessageBlockS21_G00_20(ctxt));
				// These child lists are built only after the rules have run, from the block's
				// current children at indices 0, 1 and 2 and from index 2 of each index-2 child.
				msgBlockList.put("S21_G00_22", this.getMessageBlockS21_G00_22(ctxt));
				msgBlockList.put("S21_G00_30", this.getMessageBlockS21_G00_30(ctxt));
				msgBlockList.put("S21_G00_50", this.getMessageBlockS21_G00_50(ctxt));
				/*
				 * Fin de l'imbrication
				 */
				this.removeField(msgBlockList.get("S21_G00_11"), 1);
				// This branch erases fields 1, 2 and 4 to 11 from the block. Of indices 0 to 11,
				// only 0 and 3 stay in place.
				this.removeField(msgBlockList.get("S21_G00_11"), 2);
				this.removeField(msgBlockList.get("S21_G00_11"), 4);
				this.removeField(msgBlockList.get("S21_G00_11"), 5);
				this.removeField(msgBlockList.get("S21_G00_11"), 6);
				this.removeField(msgBlockList.get("S21_G00_11"), 7);
				this.removeField(msgBlockList.get("S21_G00_11"), 8);
				this.removeField(msgBlockList.get("S21_G00_11"), 9);
				this.removeField(msgBlockList.get("S21_G00_11"), 10);
				this.removeField(msgBlockList.get("S21_G00_11"), 11);
				// The S21_G00_23 list was built before the rules ran, so these erasures reach the
				// same nested blocks the S21_G00_23 rules checked.
				this.removeField(msgBlockList.get("S21_G00_23"), 3);
				this.removeField(msgBlockList.get("S21_G00_23"), 4);
				// Only field 0 is erased on the index-1 and index-2 children of the block.
				this.removeField(msgBlockList.get("S21_G00_22"), 0);
				this.removeField(msgBlockList.get("S21_G00_30"), 0);
			}
		} else if ( unloadingActivated ) {
			/*
			 * Contour imbriqué : contextes filtrés après exécution des règles
			 */
			msgBlockList.put("S21_G00_20", this.getMessageBlockS21_G00_20(ctxt));
			// Without semantic rules the block keeps every field except 9, and field 0 is erased
			// from each child at indices 0, 1 and 2.
			msgBlockList.put("S21_G00_22", this.getMessageBlockS21_G00_22(ctxt));
			msgBlockList.put("S21_G00_30", this.getMessageBlockS21_G00_30(ctxt));
			/*
			 * Fin de l'imbrication
			 */
			this.removeField(msgBlockList.get("S21_G00_20"), 0);
			this.removeField(msgBlockList.get("S21_G00_22"), 0);
			this.removeField(msgBlockList.get("S21_G00_30"), 0);
		}

	}
	
	/**
	 * Getter for S21_G00_23
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_23(final Iterable<IMessageBlock> ctxt) {
		// A null source gives an empty result instead of an exception.
		final Stream<IMessageBlock> ctxtStream =  ( ctxt == null ) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		// First level: the index-1 children of every source block, flattened into one stream in
		// source order. Null entries inside each child collection are dropped.
		final Stream<IMessageBlock> _s21_G00_22Stream = ctxtStream.map( b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		// Second level, worked through: if the index-1 children are A and B, A's index-0 children
		// are [x] and B's are [y, null], the result is [x, y].
		final Stream<IMessageBlock> s21_G00_23Stream = _s21_G00_22Stream.map( b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		// Collecting into a list makes the result reusable. It is iterated by the rules and again
		// when fields are erased, which a single Stream would not allow.
		final Iterable<IMessageBlock> s21_G00_23 = s21_G00_23Stream.collect(Collectors.toList());
		return s21_G00_23;
	}
	
	/**
	 * Getter for S21_G00_20
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_20(final Iterable<IMessageBlock> ctxt) {
		// Same null handling as the other lookups: a null source gives an empty list.
		final Stream<IMessageBlock> ctxtStream =  ( ctxt == null ) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		// One level deep: the index-0 children of each source block, nulls removed, in source
		// order.
		final Stream<IMessageBlock> s21_G00_20Stream = ctxtStream.map( b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_20 = s21_G00_20Stream.collect(Collectors.toList());
		return s21_G00_20;
	}
	
	/**
	 * Getter for S21_G00_22
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_22(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream =  ( ctxt == null ) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		// Index 1 is also where the S21_G00_23 lookup starts, so the S21_G00_23 blocks are the
		// index-0 children of the blocks returned here.
		final Stream<IMessageBlock> s21_G00_22Stream = ctxtStream.map( b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_22 = s21_G00_22Stream.collect(Collectors.toList());
		return s21_G00_22;
	}
	
	/**
	 * Getter for S21_G00_30
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_30(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream =  ( ctxt == null ) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		// The index-2 children of each source block, nulls removed, in source order.
		final Stream<IMessageBlock> s21_G00_30Stream = ctxtStream.map( b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_30 = s21_G00_30Stream.collect(Collectors.toList());
		return s21_G00_30;
	}
	
	/**
	 * Getter for S21_G00_50
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_50(final Iterable<IMessageBlock> ctxt) {
		final Stream<IMessageBlock> ctxtStream =  ( ctxt == null ) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		// Both levels go through index 2. With one source block whose index-2 children are P and
		// Q, the result is P's index-2 children followed by Q's.
		final Stream<IMessageBlock> _s21_G00_30Stream = ctxtStream.map( b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Stream<IMessageBlock> s21_G00_50Stream = _s21_G00_30Stream.map( b -> b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
		final Iterable<IMessageBlock> s21_G00_50 = s21_G00_50Stream.collect(Collectors.toList());
		return s21_G00_50;
	}

	/**
	 * Runs the twelve S21_G00_11 rules on each block and checks nothing in the S21_G00_23 context.
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// Rules run in the listed order for each block. Any call can throw, so a report that
		// exceeds the anomaly limit leaves every later rule in this method unrun.
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_11").iterator(); iterator.hasNext(); )
		{
			final IMessageBlock blockRuleCtxt = iterator.next();
			// The string is the key looked up in the inhibition properties. It must match the key
			// stored there exactly, dots, slash and case included.
			execRule(this.ruleS21_G00_11_001_CME_11, "S21.G00.11.001/CME-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_002_CRE_11, "S21.G00.11.002/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_003_CSL_11, "S21.G00.11.003/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_004_CCH_11, "S21.G00.11.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_004_CSL_11, "S21.G00.11.004/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_005_CCH_11, "S21.G00.11.005/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_005_CSL_11, "S21.G00.11.005/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_006_CSL_11, "S21.G00.11.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_007_CSL_11, "S21.G00.11.007/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_015_CRE_11, "S21.G00.11.015/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_904_CCH_11, "S21.G00.11.904/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_905_CCH_11, "S21.G00.11.905/CCH-11", blockRuleCtxt, theReportLogger);

		}
	}


	/**
	 * The same twelve rules in the same order as the previous method. The S21_G00_23 context is
	 * not checked for this type.
	 */
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_11").iterator(); iterator.hasNext(); )
		{
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_11_001_CME_11, "S21.G00.11.001/CME-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_002_CRE_11, "S21.G00.11.002/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_003_CSL_11, "S21.G00.11.003/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_004_CCH_11, "S21.G00.11.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_004_CSL_11, "S21.G00.11.004/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_005_CCH_11, "S21.G00.11.005/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_005_CSL_11, "S21.G00.11.005/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_006_CSL_11, "S21.G00.11.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_007_CSL_11, "S21.G00.11.007/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_015_CRE_11, "S21.G00.11.015/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_904_CCH_11, "S21.G00.11.904/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_905_CCH_11, "S21.G00.11.905/CCH-11", blockRuleCtxt, theReportLogger);

		}
	}


	/**
	 * Runs ten S21_G00_11 rules, then both S21_G00_23 rules on each nested block. The second loop
	 * runs zero times when the block has no S21_G00_23 children.
	 */
	private void executeRulesForDeclSignalement_amorçage_des_données_variables(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_11").iterator(); iterator.hasNext(); )
		{
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_11_001_CME_11, "S21.G00.11.001/CME-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_002_CRE_11, "S21.G00.11.002/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_003_CSL_11, "S21.G00.11.003/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_004_CSL_11, "S21.G00.11.004/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_005_CCH_11, "S21.G00.11.005/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_005_CSL_11, "S21.G00.11.005/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_006_CSL_11, "S21.G00.11.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_007_CSL_11, "S21.G00.11.007/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_904_CCH_11, "S21.G00.11.904/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_905_CCH_11, "S21.G00.11.905/CCH-11", blockRuleCtxt, theReportLogger);

		}
		// Starts only after every rule on the S21_G00_11 blocks has finished. Each nested block
		// gets both rules before the next one is visited.
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_23").iterator(); iterator.hasNext(); )
		{
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_23_004_CCH_11, "S21.G00.23.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_23_005_CCH_11, "S21.G00.23.005/CCH-11", blockRuleCtxt, theReportLogger);

		}
	}


	/**
	 * The same S21_G00_11 rules as the first case. The S21_G00_23 context is left unchecked.
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_11").iterator(); iterator.hasNext(); )
		{
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_11_001_CME_11, "S21.G00.11.001/CME-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_002_CRE_11, "S21.G00.11.002/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_003_CSL_11, "S21.G00.11.003/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_004_CCH_11, "S21.G00.11.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_004_CSL_11, "S21.G00.11.004/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_005_CCH_11, "S21.G00.11.005/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_005_CSL_11, "S21.G00.11.005/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_006_CSL_11, "S21.G00.11.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_007_CSL_11, "S21.G00.11.007/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_015_CRE_11, "S21.G00.11.015/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_904_CCH_11, "S21.G00.11.904/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_905_CCH_11, "S21.G00.11.905/CCH-11", blockRuleCtxt, theReportLogger);

		}
	}


	/**
	 * The full S21_G00_11 set plus both S21_G00_23 rules, the same rules in the same order as
	 * executeAllRules.
	 */
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_11").iterator(); iterator.hasNext(); )
		{
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_11_001_CME_11, "S21.G00.11.001/CME-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_002_CRE_11, "S21.G00.11.002/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_003_CSL_11, "S21.G00.11.003/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_004_CCH_11, "S21.G00.11.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_004_CSL_11, "S21.G00.11.004/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_005_CCH_11, "S21.G00.11.005/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_005_CSL_11, "S21.G00.11.005/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_006_CSL_11, "S21.G00.11.006/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_007_CSL_11, "S21.G00.11.007/CSL-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_015_CRE_11, "S21.G00.11.015/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_904_CCH_11, "S21.G00.11.904/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_905_CCH_11, "S21.G00.11.905/CCH-11", blockRuleCtxt, theReportLogger);

		}
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_23").iterator(); iterator.hasNext(); )
		{
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_23_004_CCH_11, "S21.G00.23.004/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_23_005_CCH_11, "S21.G00.23.005/CCH-11", blockRuleCtxt, theReportLogger);

		}
	}

	/**
	 * Runs every rule field this class holds. Each declaration type in the switch gets either this
	 * set or a subset of it.
	 */
	private void executeAllRules(final IReportLogger theReportLogger,
			final Map<String, Iterable<IMessageBlock>> msgBlockList)
			throws TreeProcessingException {
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_11")
				.iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_11_001_CME_11, "S21.G00.11.001/CME-11",
					blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_002_CRE_11, "S21.G00.11.002/CRE-11",
					blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_003_CSL_11, "S21.G00.11.003/CSL-11",
					blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_004_CCH_11, "S21.G00.11.004/CCH-11",
					blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_004_CSL_11, "S21.G00.11.004/CSL-11",
					blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_005_CCH_11, "S21.G00.11.005/CCH-11",
					blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_005_CSL_11, "S21.G00.11.005/CSL-11",
					blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_006_CSL_11, "S21.G00.11.006/CSL-11",
					blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_007_CSL_11, "S21.G00.11.007/CSL-11",
					blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_015_CRE_11, "S21.G00.11.015/CRE-11",
					blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_904_CCH_11, "S21.G00.11.904/CCH-11",
					blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_11_905_CCH_11, "S21.G00.11.905/CCH-11",
					blockRuleCtxt, theReportLogger);

		}
		// Relies on the S21_G00_23 entry put into the map before the switch. The entry is always
		// present, though possibly empty, so get never returns null here.
		for (final Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_23")
				.iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_23_004_CCH_11, "S21.G00.23.004/CCH-11",
					blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_23_005_CCH_11, "S21.G00.23.005/CCH-11",
					blockRuleCtxt, theReportLogger);

		}
	}


	/**
	 * Runs the rule on the given block, logs any exception it throws and
	 * reports its result.
	 * 
	 * @param rule the rule to run
	 * @param messageBlock the block to check
	 * @param reportLogger the reportLogger to use
	 * @throws TreeProcessingException when too many anomalies were reported
	 */
	private void checkRule( final IRule rule,
			final IMessageBlock messageBlock,
			final IReportLogger reportLogger ) throws TreeProcessingException {

		// Stays null when the rule throws, and reportResult then reports nothing for that rule.
		IRuleResult result = null;
		try {
			// Any Exception thrown here is absorbed so the calling loop goes on to the next rule.
			// Errors are not caught and propagate.
			result = rule.run(messageBlock);
		}
		catch (final Exception e) {
			// The first entry names the rule class, the exception class and its message.
			this.LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
			// The cause gets its own entry only when it exists and is not the exception itself.
			if ( e.getCause() != null && e.getCause() != e ) {
				this.LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
			}
			// The warning carries the rule code and the exception, so the logger can record the
			// full stack trace.
			this.LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ").append( e.getMessage() ).toString(), e);
		}
		// Called after the try block, so the result of a run that did not throw is always passed
		// on.
		this.reportResult(result, reportLogger);
	}


	/**
	 * Reports result to given reportLogger when the result is different from
	 * {@link Boolean#TRUE}
	 * 
	 * @param result result of rule
	 * @param reportLogger reportLogger
	 * @throws TreeProcessingException when too many anomalies were reported
	 */
	private void reportResult(final IRuleResult result, final IReportLogger reportLogger)
			throws TreeProcessingException {
		// Null means the rule threw, so no anomaly is recorded for it.
		if ( result != null ) {
			// The rule result is read as a Boolean. TRUE means the block passed and nothing is
			// logged.
			final Boolean resultSuccess = (Boolean) result.getResult();
			if ( !resultSuccess.booleanValue() ) {
				try {
					// Only failing results reach the report logger. Its anomaly limit is the only
					// thing that can interrupt rule execution from here.
					reportLogger.logResult(result);
				}
				catch (final TooManyAnomaliesException e) {
					// Wrapping as TreeProcessingException lets the limit escape runRules, which
					// stops every remaining rule and erasure for this call.
					throw new TreeProcessingException(e);
				}
			}
		}
	}


	/**
	 * Permet d'exécuter une règle si son niveau n'est pas INACTIVE
	 * @param rule L'instance de la règle
	 * @param ruleFullId La référence de la règle
	 * @param blockRuleCtxt Le contexte de la règle
	 * @param theReportLogger Le reportLogger à utiliser
	 * @throws TreeProcessingException 
	 */
	private void execRule(IRule rule,
			String ruleFullId,
			IMessageBlock blockRuleCtxt,
			IReportLogger theReportLogger) throws TreeProcessingException {
		// The rule runs unless the properties hold its ruleFullId with a value equal, ignoring
		// case, to the INACTIVE literal. If that literal is INACTIVE, a stored value of inactive
		// skips the rule. A missing key, a null properties object or any other value runs it.
		// Properties.get reads only the table itself, so default properties are not consulted.
		if ((this.ruleInhibitionProperties == null) || 
				(this.ruleInhibitionProperties.get(ruleFullId) == null) ||
				(!RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(this.ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase()))) {
			this.checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}


	/**
	 * Erases one field index on every block of the list, in iteration order. An empty list does
	 * nothing.
	 */
	private void removeField(final Iterable<IMessageBlock> blockIt, final int fieldToClean) {
		for (final Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext(); )
		{
			final IMessageBlock blockParent = iterator.next();
			// Works in place on each block the lookup returned, so the change shows wherever that
			// block is referenced.
			blockParent.eraseField(fieldToClean);
		}
	}

}
