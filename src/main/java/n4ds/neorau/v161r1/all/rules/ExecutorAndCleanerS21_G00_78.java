/*
 * Validates one message block and its child blocks, then optionally erases fields from them.
 * runRules wraps the incoming block in a one-element list under "S21_G00_78", runs
 * registry-supplied syntactic rules on it, and on the semantic path adds the child blocks at index
 * 0 under "S21_G00_79" and picks a rule set by declaration type, or all rules when the type is
 * null. Each semantic rule passes through execRule, which skips rules marked INACTIVE in the
 * inhibition properties, then checkRule, which runs the rule and absorbs its exceptions, then
 * reportResult, which logs failed results. Fields 3 and 4 of the main block are erased after
 * syntactic checks but before semantic rules, while the remaining erasures come after the semantic
 * rules.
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
 * ExecutorAndCleaner of S21.G00.78
 */
public class ExecutorAndCleanerS21_G00_78 implements IExecutorAndCleaner, StructureConstants{
	 
	// Logger
	private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_78.class);

	// Model Accessor
	private final StandardAccessor modelAccessor;
	
	// Syntactic rule registry
	private final IRuleRegistry syntacticRuleRegistry;

	// Rule inhibition properties
	private final Properties ruleInhibitionProperties;

	// Rule S21.G00.78.001
	final RuleS21_G00_78_001_CRE_11 ruleS21_G00_78_001_CRE_11;

	// Rule S21.G00.78.003
	final RuleS21_G00_78_003_CCH_11 ruleS21_G00_78_003_CCH_11;

	// Rule S21.G00.78.003
	final RuleS21_G00_78_003_CCH_13 ruleS21_G00_78_003_CCH_13;

	// Rule S21.G00.79.001
	final RuleS21_G00_79_001_CCH_11 ruleS21_G00_79_001_CCH_11;

	

	/**
	 * Stores the collaborators and builds the four rule objects once, all sharing modelAccessor,
	 * so every runRules call reuses the same instances; a null ruleInhibitionProperties makes
	 * execRule run every rule.
	 */
	public ExecutorAndCleanerS21_G00_78(StandardAccessor modelAccessor, IRuleRegistry syntacticRuleRegistry,
			Properties ruleInhibitionProperties) {

		this.modelAccessor =  modelAccessor;

		this.syntacticRuleRegistry = syntacticRuleRegistry;

		this.ruleInhibitionProperties = ruleInhibitionProperties;

		// Initialize the rules
		this.ruleS21_G00_78_001_CRE_11 = new RuleS21_G00_78_001_CRE_11(modelAccessor);
		this.ruleS21_G00_78_003_CCH_11 = new RuleS21_G00_78_003_CCH_11(modelAccessor);
		this.ruleS21_G00_78_003_CCH_13 = new RuleS21_G00_78_003_CCH_13(modelAccessor);
		this.ruleS21_G00_79_001_CCH_11 = new RuleS21_G00_79_001_CCH_11(modelAccessor);
	}

	/**
	 * The three flags act independently: for example, with validateSyntactic=false,
	 * validateSemantic=false and unloadingActivated=true, fields 3 and 4 of the block and field 0
	 * of the children at indexes 0 and 1 are erased, but field 1 of the main block is kept, since
	 * only the semantic branch clears it.
	 */
	@Override
	public void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, IReportLogger theReportLogger, boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException {
		Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<String, Iterable<IMessageBlock>>();
		// A one-element list lets the main block be walked by the same per-block loops and
		// removeField helper as the child-block lists.
		Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
		msgBlockList.put("S21_G00_78", ctxt);
		
		if (validateSyntactic) {
			// Trigger syntactic rules
			Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext((BlockDescription)block.getStandardBlockDescription(), declaration);
			// Every rule the registry returns for this block description and declaration goes
			// straight to checkRule, so the inhibition properties never apply to syntactic rules.
			for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
				IRule rule = iterator.next();
				checkRule(rule, block, theReportLogger);
			}
		}

		// Erase the fields at position 3 and 4
		if (unloadingActivated) {
			// This runs before the semantic branch, so semantic rules read the block with fields 3
			// and 4 already erased.
			block.eraseField(3);
			block.eraseField(4);
		}

		// The index-0 child list is stored before dispatch because every rule-set method reads the
		// "S21_G00_79" key; without it the map lookup returns null and the loop cannot start.
		if (validateSemantic) {
			// Add S21.G00.79 bloc in the bloclist
			msgBlockList.put("S21_G00_79", getMessageBlockS21_G00_79(ctxt));

			// A null declaration type is taken as "no context" and falls back to executeAllRules.
			if (declType != null) {
				//context available
				switch (declType) {
					case Message_mensuel_des_revenus_autres:
						executeRulesForDeclMessage_mensuel_des_revenus_autres (theReportLogger, msgBlockList);
						break;
					case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO:
						executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO (theReportLogger, msgBlockList);
						break;
					case Signalement_amorçage_des_données_variables:
						executeRulesForDeclSignalement_amorçage_des_données_variables (theReportLogger, msgBlockList);
						break;
					case Message_mensuel_des_revenus_autres___sans_individu:
						executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu (theReportLogger, msgBlockList);
						break;
					case Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu:
						executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu (theReportLogger, msgBlockList);
						break;
					case Message_technique_Association_Française_de_la_Gestion_d_Actifs:
						executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs (theReportLogger, msgBlockList);
						break;
					default:
						// Any enum constant not listed throws with no message, after syntactic
						// rules have run and fields 3 and 4 may already be erased.
						throw new IllegalArgumentException();
				}
				
			} else {
				// use all semantic rules
				executeAllRules(theReportLogger, msgBlockList);
			}

			// Erase the used fields of the S21.G00.78 bloc and its sub-blocs
			if (unloadingActivated) {
				// The index-1 child list is built only when unloading, because no semantic rule
				// reads it; clearing happens after the rules so they still see these fields.
				msgBlockList.put("S21_G00_81", getMessageBlockS21_G00_81(ctxt));
				this.removeField(msgBlockList.get("S21_G00_78"), 1);
				this.removeField(msgBlockList.get("S21_G00_79"), 0);
				this.removeField(msgBlockList.get("S21_G00_81"), 0);				
			}
		} else if (unloadingActivated) {
			// Without semantic validation the child lists are built only so their field 0 can be
			// cleared.
			msgBlockList.put("S21_G00_79", getMessageBlockS21_G00_79(ctxt));
			msgBlockList.put("S21_G00_81", getMessageBlockS21_G00_81(ctxt));
			this.removeField(msgBlockList.get("S21_G00_79"), 0);
			this.removeField(msgBlockList.get("S21_G00_81"), 0);
		}

	}
	
	/**
	 * Streams each context block, takes its child collection at index 0, flattens the collections
	 * and drops null entries; a null context yields an empty list. For example, one block whose
	 * index-0 children are [a, null, b] gives [a, b].
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_79(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		// Collect the sub-blocs at index 0 of each context bloc
		Stream<IMessageBlock> s21_G00_79Stream = ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_79 = s21_G00_79Stream.collect(Collectors.toList());
		return s21_G00_79;
	}
	
	/**
	 * Same collection steps as getMessageBlockS21_G00_79, but on the child collection at index 1.
	 */
	private Iterable<IMessageBlock> getMessageBlockS21_G00_81(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		// Collect the sub-blocs at index 1 of each context bloc
		Stream<IMessageBlock> s21_G00_81Stream = ctxtStream.map(b -> b.getBlock(1)).flatMap(Collection::stream).filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_81 = s21_G00_81Stream.collect(Collectors.toList());
		return s21_G00_81;
	}
	
	/**
	 * Runs the three S21.G00.78 rules on each main block, then S21.G00.79.001/CCH-11 on each
	 * index-0 child; the id strings passed along are the keys looked up in the inhibition
	 * properties.
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres (IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// S21.G00.78 bloc
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_78").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_78_001_CRE_11,"S21.G00.78.001/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_CCH_11,"S21.G00.78.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_CCH_13,"S21.G00.78.003/CCH-13", blockRuleCtxt, theReportLogger);
		
		}

		// S21.G00.79 bloc
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_79").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_79_001_CCH_11,"S21.G00.79.001/CCH-11", blockRuleCtxt, theReportLogger);
		
		}

	}

	/**
	 * For this declaration type only the child-block rule runs; none of the three rules on the
	 * main block are applied.
	 */
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO (IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// S21.G00.79 bloc
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_79").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_79_001_CCH_11,"S21.G00.79.001/CCH-11", blockRuleCtxt, theReportLogger);
		
		}

	}

	/**
	 * Applies the same four rules in the same order as executeAllRules.
	 */
	private void executeRulesForDeclSignalement_amorçage_des_données_variables (IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// S21.G00.78 bloc
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_78").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_78_001_CRE_11,"S21.G00.78.001/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_CCH_11,"S21.G00.78.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_CCH_13,"S21.G00.78.003/CCH-13", blockRuleCtxt, theReportLogger);
		
		}

		// S21.G00.79 bloc
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_79").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_79_001_CCH_11,"S21.G00.79.001/CCH-11", blockRuleCtxt, theReportLogger);
		
		}

	}

	/**
	 * Applies the same four rules in the same order as executeAllRules.
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu (IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// S21.G00.78 bloc
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_78").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_78_001_CRE_11,"S21.G00.78.001/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_CCH_11,"S21.G00.78.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_CCH_13,"S21.G00.78.003/CCH-13", blockRuleCtxt, theReportLogger);
		
		}

		// S21.G00.79 bloc
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_79").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_79_001_CCH_11,"S21.G00.79.001/CCH-11", blockRuleCtxt, theReportLogger);
		
		}

	}

	/**
	 * Applies the same four rules in the same order as executeAllRules.
	 */
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu (IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// S21.G00.78 bloc
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_78").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_78_001_CRE_11,"S21.G00.78.001/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_CCH_11,"S21.G00.78.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_CCH_13,"S21.G00.78.003/CCH-13", blockRuleCtxt, theReportLogger);
		
		}

		// S21.G00.79 bloc
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_79").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_79_001_CCH_11,"S21.G00.79.001/CCH-11", blockRuleCtxt, theReportLogger);
		
		}

	}

	/**
	 * Like the other transitional set, only the child-block rule runs for this declaration type.
	 */
	private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs (IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		// S21.G00.79 bloc
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_79").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_79_001_CCH_11,"S21.G00.79.001/CCH-11", blockRuleCtxt, theReportLogger);
		
		}

	}

	/**
	 * Used when no declaration type is known; main-block rules run before child-block rules.
	 */
	private void executeAllRules(IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

		// S21.G00.78 bloc
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_78").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_78_001_CRE_11,"S21.G00.78.001/CRE-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_CCH_11,"S21.G00.78.003/CCH-11", blockRuleCtxt, theReportLogger);
			execRule(this.ruleS21_G00_78_003_CCH_13,"S21.G00.78.003/CCH-13", blockRuleCtxt, theReportLogger);
		
		}

		// S21.G00.79 bloc
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_79").iterator(); iterator.hasNext();) {
			IMessageBlock blockRuleCtxt = iterator.next();
			execRule(this.ruleS21_G00_79_001_CCH_11,"S21.G00.79.001/CCH-11", blockRuleCtxt, theReportLogger);
		
		}

	}
	
	/**
	 * Any exception from the rule is logged and swallowed, leaving result null so reportResult
	 * records nothing; the caller never learns that the rule failed.
	 */
	private void checkRule(IRule rule, IMessageBlock messageBlock, IReportLogger reportLogger) throws TreeProcessingException {
		// Result
		IRuleResult result = null;
		
		// Exception
		try {
			result = rule.run(messageBlock);
		} catch (Exception e) {
			LOGGER.error(new StringBuilder("Problem with the executed rule ")
					.append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName())
					.append(", message = ").append(e.getMessage()).toString());
			// The identity check avoids printing an exception again when it reports itself as its
			// own cause.
			if (e.getCause() != null && e.getCause() != e) {
				LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ")
						.append(e.getCause().getMessage()).toString());
			}
			// The doubled single quotes are appended as-is, since StringBuilder applies no
			// formatting; the exception is passed so the logger can print its stack trace.
			LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode())
					.append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
		}
		
		// Report the result if available
		reportResult(result, reportLogger);
	}
	
	/**
	 * Only results whose getResult is Boolean false are logged; a true result or a null result
	 * object is ignored.
	 */
	private void reportResult(IRuleResult result, IReportLogger reportLogger) throws TreeProcessingException {
		// Report if the result is available
		if (result != null) {
			Boolean resultSuccess = (Boolean) result.getResult();
			if (!resultSuccess) {
				try {
					reportLogger.logResult(result);
				} catch (TooManyAnomaliesException e) {
					// Wrapping the overflow signal in TreeProcessingException lets it escape
					// runRules, stopping the remaining rules and any later erasures for this
					// block.
					throw new TreeProcessingException(e);
				}
			}
		}
	}

	/**
	 * Skips the rule only when its id has a property whose value, converted to a string and
	 * lower-cased, equals the lower-cased INACTIVE literal; an absent key, any other value, or a
	 * null properties object lets the rule run.
	 */
	private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException{
		// Check if the rule belongs to the inhibition list. If so, don't execute it.
		if (ruleInhibitionProperties != null
				&& ruleInhibitionProperties.get(ruleFullId) != null
				&& RuleCriticity.INACTIVE.getLiteral().toLowerCase()
							.equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
            ;// Nothing to do, because don't execute the rule.
        } else { // Execute the rule.
			//The rule is not in the inhibition list. Execute it and send report to the given report logger
			this.checkRule(rule, blockRuleCtxt, theReportLogger);
		}
	}

	/**
	 * Erases the same field index on each block in the iterable; an empty iterable changes
	 * nothing.
	 */
	private void removeField(Iterable<IMessageBlock> blockIt,int fieldToClean) {
		for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
			IMessageBlock  blockParent = iterator.next();
			blockParent.eraseField (fieldToClean);
		}
	}

}
