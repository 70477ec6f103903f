/*
 * Validates one S21_G00_22 message block and can strip fields from it and from its first-level
 * child blocks. runRules first runs the registry's syntactic rules on the block. It then runs the
 * semantic rules chosen by declaration type, each going through execRule (inhibition check),
 * checkRule (run, catch exceptions) and reportResult (log failures). The erasures follow a fixed
 * order: fields 1 and 4 go after the syntactic checks but before the semantic rules. Parent field
 * 2 and field 0 of the child blocks go only after the semantic rules.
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

public class ExecutorAndCleanerS21_G00_22 implements IExecutorAndCleaner,StructureConstants  {

		private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_22.class);

		private final StandardAccessor modelAccessor;
		
		private final IRuleRegistry syntacticRuleRegistry;
		/**
		 * Keys are full rule ids such as "S21.G00.22.001/CRE-11"; a value equal, ignoring case, to
		 * the INACTIVE criticity literal switches that semantic rule off. A null Properties lets
		 * every rule run.
		 */
		private final Properties ruleInhibitionProperties;
		
		/**
		 * Built once in the constructor on the shared modelAccessor and reused for every block
		 * passed to runRules.
		 */
		final RuleS21_G00_22_001_CRE_11 ruleS21_G00_22_001_CRE_11;
		final RuleS21_G00_22_003_CCH_11 ruleS21_G00_22_003_CCH_11;
		final RuleS21_G00_22_004_CCH_11 ruleS21_G00_22_004_CCH_11;

		
		public ExecutorAndCleanerS21_G00_22 ( final StandardAccessor modelAccessor,
				final IRuleRegistry syntacticRuleRegistry, final Properties ruleInhibitionProperties ) {
			this.modelAccessor = modelAccessor;
			this.syntacticRuleRegistry = syntacticRuleRegistry;
			this.ruleInhibitionProperties = ruleInhibitionProperties;
			
			ruleS21_G00_22_001_CRE_11 = new RuleS21_G00_22_001_CRE_11( modelAccessor );
			ruleS21_G00_22_003_CCH_11 = new RuleS21_G00_22_003_CCH_11( modelAccessor );
			ruleS21_G00_22_004_CCH_11 = new RuleS21_G00_22_004_CCH_11( modelAccessor );
			
			
		}

		@Override
		public void runRules(final IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger, final boolean validateSyntactic, final boolean validateSemantic, final boolean unloadingActivated) throws TreeProcessingException {
			
			// Get Context
			Map<String, Iterable<IMessageBlock>> msgBlockList = new HashMap<String, Iterable<IMessageBlock>>();
			
			// A one-element list, so the semantic methods iterate the same way they would over
			// several blocks; it is also the source for the child-block extraction.
			Iterable<IMessageBlock> ctxt = Stream.of( block ).collect( Collectors.toList() );
			msgBlockList.put("S21_G00_22", ctxt );
			
			// Syntactic
			if ( validateSyntactic ) {
				final BlockDescription blockDesc = (BlockDescription) block.getStandardBlockDescription();
				// Syntactic rules go straight to checkRule, so the inhibition properties never
				// disable them.
				final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(blockDesc, declaration);
				final Iterator<? extends IRule> iterator = ruleSet.iterator();
				while ( iterator.hasNext() ) {
					final IRule rule = iterator.next();
					checkRule( rule, block, theReportLogger );
				}
			}
			
			// Unloading
			if (unloadingActivated) {
				// Erased here so the syntactic rules still saw these fields while the semantic
				// rules below do not.
				block.eraseField(1);
				block.eraseField(4);
			}
			
			// Semantic
			if ( validateSemantic ) {
				// A null declaration type runs every semantic rule; a type not listed in the
				// switch throws IllegalArgumentException.
				if ( declType != null) {
					switch (declType) {
					case Message_mensuel_des_revenus_autres:
						executeRulesForDeclMessage_mensuel_des_revenus_autres(theReportLogger, msgBlockList);
						break;
					// This type, and the other types whose methods have empty bodies, runs no
					// semantic rule on the block.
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
						throw new IllegalArgumentException();
					}
				} else {
					executeAllRules(theReportLogger, msgBlockList);					
				}	
				
				//UnloadingS21.G00.23 
				if (unloadingActivated) {
					// The child blocks are gathered only after the semantic rules ran, so those
					// rules saw field 2 and the children's field 0 intact.
					msgBlockList.put("S21_G00_23", getMessageBlockS21_G00_23(ctxt));
					removeField(msgBlockList.get("S21_G00_22"), 2);
					removeField(msgBlockList.get("S21_G00_23"), 0);				
				}
			} else {
				// Without semantic validation, only the children's field 0 is erased; parent field
				// 2 is kept.
				if ( unloadingActivated ) {
					msgBlockList.put("S21_G00_23", getMessageBlockS21_G00_23(ctxt));
					removeField(msgBlockList.get("S21_G00_23"), 0);		 	
				}
			}
			
	
			
		}
		
		private Iterable<IMessageBlock> getMessageBlockS21_G00_23(Iterable<IMessageBlock> ctxt) {
			// A null context yields an empty stream rather than failing, so the result is an empty
			// list.
			Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
			// getBlock(0) returns a collection per parent; the collections are flattened and null
			// entries dropped, so a parent holding two children at index 0 and another holding
			// none gives a list of two blocks.
			Stream<IMessageBlock> s21_G00_23Stream = ctxtStream.map(b -> b.getBlock(0)).flatMap(Collection::stream).filter(Objects::nonNull);
			Iterable<IMessageBlock>  s21_G00_23 = s21_G00_23Stream.collect( Collectors.toList() );
			return s21_G00_23;
		}
		// Message_mensuel_des_revenus_autres / 
		private void executeRulesForDeclMessage_mensuel_des_revenus_autres(final IReportLogger theReportLogger,
				Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {			
			// The three rules run in this fixed order on each block; a report error thrown by one
			// stops the ones after it.
			Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_22").iterator();
			while (iterator.hasNext()) {
				final IMessageBlock blockRuleCtxt = iterator.next();
				execRule(ruleS21_G00_22_001_CRE_11, "S21.G00.22.001/CRE-11", blockRuleCtxt, theReportLogger);
				execRule(ruleS21_G00_22_003_CCH_11, "S21.G00.22.003/CCH-11", blockRuleCtxt, theReportLogger);
				execRule(ruleS21_G00_22_004_CCH_11, "S21.G00.22.004/CCH-11", blockRuleCtxt, theReportLogger);
			}

		}
		
		// Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO / 
		private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(final IReportLogger theReportLogger,
				Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {			
		}
		
		// Signalement_amorçage_des_données_variables / 
		private void executeRulesForDeclSignalement_amorçage_des_données_variables(final IReportLogger theReportLogger,
				Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {			

		}
		
		// Message_mensuel_des_revenus_autres___sans_individu / 
		private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(final IReportLogger theReportLogger,
				Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {			
			// Same rule set and order as the monthly message with individuals.
			Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_22").iterator();
			while (iterator.hasNext()) {
				final IMessageBlock blockRuleCtxt = iterator.next();
				execRule(ruleS21_G00_22_001_CRE_11, "S21.G00.22.001/CRE-11", blockRuleCtxt, theReportLogger);
				execRule(ruleS21_G00_22_003_CCH_11, "S21.G00.22.003/CCH-11", blockRuleCtxt, theReportLogger);
				execRule(ruleS21_G00_22_004_CCH_11, "S21.G00.22.004/CCH-11", blockRuleCtxt, theReportLogger);
			}

		}
		// Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu / 
		private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(final IReportLogger theReportLogger,
				Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {			
		}
		
		// Message_technique_Association_Française_de_la_Gestion_d_Actifs / 
		private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(final IReportLogger theReportLogger,
				Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {			
		}

		
		private void executeAllRules(final IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
			// Used when no declaration type is known; it runs the same three rules as the two
			// monthly message types.
			Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_22").iterator();
			while (iterator.hasNext()) {
				final IMessageBlock blockRuleCtxt = iterator.next();
				execRule(ruleS21_G00_22_001_CRE_11, "S21.G00.22.001/CRE-11", blockRuleCtxt, theReportLogger);
				execRule(ruleS21_G00_22_003_CCH_11, "S21.G00.22.003/CCH-11", blockRuleCtxt, theReportLogger);
				execRule(ruleS21_G00_22_004_CCH_11, "S21.G00.22.004/CCH-11", blockRuleCtxt, theReportLogger);
			}

		}
		
		
		/**
		 * Runs one rule and hands its result to reportResult; any exception from the rule is
		 * logged and swallowed, so the remaining rules still run.
		 */
		private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger ) throws TreeProcessingException {
			IRuleResult result = null;
			try {
				// If run throws, result stays null and reportResult reports nothing for this rule.
				result = rule.run(messageBlock);
			}
			catch (Exception e) {
				LOGGER.error("Problem with the executed rule " + rule.getClass().getSimpleName()
								+ " - " + e.getClass().getName() + ", message = " + e.getMessage());
				// The cause is logged separately only when present and distinct from the exception
				// itself, avoiding a duplicate line.
				if (e.getCause() != null && e.getCause() != e) {
					LOGGER.error(e.getCause().getClass().getName() + ", message = " + e.getCause().getMessage());
				}
				// The full exception, with stack trace, is logged at warn level under the rule's
				// code.
				LOGGER.warn("EXC-3 : The rule \'\'" + rule.getCode() + "\'\' cause an unexpected exception : " + e.getMessage(), e);
			}
	
			// Called outside the try, so a TreeProcessingException from reporting is not caught by
			// the handler above.
			reportResult( result, reportLogger );
		}

		private void reportResult( final IRuleResult result, final IReportLogger reportLogger ) throws TreeProcessingException {
			if ( result != null ) {
				// getResult is expected to return a Boolean; only a false value is logged, and
				// true means the rule passed.
				final Boolean resultSuccess = (Boolean)result.getResult();
				if ( resultSuccess.booleanValue() == false ) {
					try {
						reportLogger.logResult( result );
					} catch (final TooManyAnomaliesException e) {
						// Wrapping the anomaly limit in TreeProcessingException lets it propagate
						// out of runRules and halt further checks.
						throw new TreeProcessingException( e );
					}
				}
			}
		}	
		
		private void execRule(IRule rule, String ruleFullId, IMessageBlock blockRuleCtxt, IReportLogger theReportLogger) throws TreeProcessingException {
			// Both sides are lower-cased before comparing, so any casing of the inactive literal
			// in the properties disables the rule; a missing key or null Properties runs it.
			if (ruleInhibitionProperties == null || ruleInhibitionProperties.get(ruleFullId) == null
					|| !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
				checkRule(rule, blockRuleCtxt, theReportLogger);
			}
		}
		
		/**
		 * Erases the given field index on every block of the iterable; an empty iterable changes
		 * nothing.
		 */
		private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
			Iterator<IMessageBlock> iterator = blockIt.iterator();
			while (iterator.hasNext()) {
				IMessageBlock blockParent = iterator.next();
				blockParent.eraseField(fieldToClean);
			}
		}

}
