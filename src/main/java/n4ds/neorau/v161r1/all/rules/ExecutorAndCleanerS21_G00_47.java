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
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used by the validator framework to execute the normatives CTRL rules and
 * if needed to clean the data
 *
 */
public class ExecutorAndCleanerS21_G00_47 implements IExecutorAndCleaner, StructureConstants {

  private final Logger LOGGER = LoggerFactory.getLogger(ExecutorAndCleanerS21_G00_47.class);

  private final StandardAccessor modelAccessor;
  private final IRuleRegistry syntacticRuleRegistry;

  private final Properties ruleInhibitionProperties;

  /** instance of the rule **/
  final RuleS21_G00_47_007_CRE_11 ruleS21_G00_47_007_CRE_11;
  
  /**
   * Constructor
   * 
   * @param modelAccessor le data model accessor
   * @param syntacticRuleRegistry the syntactic rule registry
   * @param ruleInhibitionProperties the properties of rule inhibition
   * 
   */
  public ExecutorAndCleanerS21_G00_47(final StandardAccessor modelAccessor, final IRuleRegistry syntacticRuleRegistry, final Properties ruleInhibitionProperties) {
    this.modelAccessor=modelAccessor;
    this.syntacticRuleRegistry=syntacticRuleRegistry;
    this.ruleInhibitionProperties = ruleInhibitionProperties;

	  // Initialization of instance of all rules
    this.ruleS21_G00_47_007_CRE_11 = new RuleS21_G00_47_007_CRE_11(modelAccessor);
  }

  /**
   * Launch syntactic/semantic rules and if needed unloading structure
   * @param block in input block
   * @param declaration the declaration description, used for syntactic rules lookup
   * @param declType as a declaration Type, used for rules filtering when using semantic rules
   * @param theReportLogger in output list of anomaly
   * @param validateSyntactic is true if we must launch syntactic rules
   * @param validateSemantic is true if we must launch semantic rules
   * @param unloadingActivated is true if we must launch unloading structure
   * @throws TreeProcessingException problem with rule processing
   */
  @Override
  public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final RuleRegistryHelper.NormDeclarationType declType, final IReportLogger theReportLogger, final boolean validateSyntactic, final boolean validateSemantic, final boolean unloadingActivated) throws TreeProcessingException {
    // message blocks by block name
    final Map<String, Iterable<IMessageBlock>> msgBlockList= new HashMap<>();
    // the current block is the only context of the rules
    final Iterable<IMessageBlock> ctxt = Stream.of(block).collect(Collectors.toList());
    msgBlockList.put("S21_G00_47", ctxt);

    // execute local syntactic rules
    if (validateSyntactic) {
      final Set<? extends IRule> ruleSet = syntacticRuleRegistry.getRulesForContext(block.getStandardBlockDescription(), declaration);
      for (Iterator<? extends IRule> iterator = ruleSet.iterator(); iterator.hasNext();) {
        final IRule rule = iterator.next();
        checkRule(rule, block, theReportLogger);
      }
    }
    // INFO Clean data erased
    if (unloadingActivated) {
      block.eraseField(2);
      block.eraseField(3);
      block.eraseField(4);
      block.eraseField(5);
    }


    // execute semantic rules following declaration type
    if (validateSemantic) {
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
	        default:
	          throw new IllegalArgumentException();
	      }
	    }
	    else {
	    	executeAllRules(theReportLogger,  msgBlockList);
	
	    }
	    // INFO Clean data erased in next block
	    if (unloadingActivated) {
        // extract next block message and remove empty message blocks
        msgBlockList.put("S21_G00_48", getMessageBlockS21_G00_48(ctxt));
        removeField(msgBlockList.get("S21_G00_47"), 6);
	    }
    } 
    // clean next block which must not already contain data
	  else if ( unloadingActivated) {
      // extract next block message and clean data
      msgBlockList.put("S21_G00_48", getMessageBlockS21_G00_48(ctxt));
      removeField(msgBlockList.get("S21_G00_48"), 0);
	  }
  }

  
	private Iterable<IMessageBlock> getMessageBlockS21_G00_48(Iterable<IMessageBlock> ctxt) {
		Stream<IMessageBlock> ctxtStream = ctxt==null ? Stream.empty() : StreamSupport.stream(ctxt.spliterator(), false);
		Stream<IMessageBlock> s21_G00_48Stream = ctxtStream
            .map(b -> b.getBlock(0)) // get next block.
            .flatMap(s21_G00_48List -> s21_G00_48List.stream())
            .filter(Objects::nonNull);
		Iterable<IMessageBlock> s21_G00_48 = s21_G00_48Stream.collect(Collectors.toList());
		return s21_G00_48;
	}

	
	/**
	 * Apply rules for declMessage_mensuel_des_revenus_autres
	 * @param theReportLogger in output list of anomaly
	 * @throws TreeProcessingException problem with rule processing
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres(
			final IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_47").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_47_007_CRE_11, "S21.G00.47.007/CRE-11", blockRuleCtxt, theReportLogger); 
		}

	}

	/**
	 * Apply rules for declMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO
	 * @param theReportLogger in output list of anomaly
	 * @throws TreeProcessingException problem with rule processing
	 */
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(
			final IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}

	/**
	 * Apply rules for declSignalement_amorçage_des_données_variables
	 * @param theReportLogger in output list of anomaly
	 * @throws TreeProcessingException problem with rule processing
	 */
	private void executeRulesForDeclSignalement_amorçage_des_données_variables(
			final IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}

	/**
	 * Apply rules for declMessage_mensuel_des_revenus_autres___sans_individu
	 * @param theReportLogger in output list of anomaly
	 * @throws TreeProcessingException problem with rule processing
	 */
	private void executeRulesForDeclMessage_mensuel_des_revenus_autres___sans_individu(
			final IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_47").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_47_007_CRE_11, "S21.G00.47.007/CRE-11", blockRuleCtxt, theReportLogger); 
		}


	}

	/**
	 * Apply rules for declMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu
	 * @param theReportLogger in output list of anomaly
	 * @throws TreeProcessingException problem with rule processing
	 */
	private void executeRulesForDeclMessage_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(
			final IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_47").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_47_007_CRE_11, "S21.G00.47.007/CRE-11", blockRuleCtxt, theReportLogger); 
		}

	}

	/**
	 * Apply rules for declMessage_technique_Association_Française_de_la_Gestion_d_Actifs
	 * @param theReportLogger in output list of anomaly
	 * @throws TreeProcessingException problem with rule processing
	 */
	private void executeRulesForDeclMessage_technique_Association_Française_de_la_Gestion_d_Actifs(
			final IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {

	}


  /**
   * Apply rules to ALL elements
   * @param theReportLogger in output list of anomaly
   * @throws TreeProcessingException problem with rule processing
   */
  private void executeAllRules(final IReportLogger theReportLogger, Map<String, Iterable<IMessageBlock>> msgBlockList) throws TreeProcessingException {
		for (Iterator<IMessageBlock> iterator = msgBlockList.get("S21_G00_47").iterator(); iterator.hasNext();) {
			final IMessageBlock blockRuleCtxt = iterator.next();
			execRule(ruleS21_G00_47_007_CRE_11, "S21.G00.47.007/CRE-11", blockRuleCtxt, theReportLogger); 
		}

  }

  /**
   * Execute a rule and report its result
   * @param rule rule to exec
   * @param messageBlock the Message block as a context
   * @param reportLogger in output list of anomaly
   * @throws TreeProcessingException
   */
  private void checkRule(final IRule rule, final IMessageBlock messageBlock, final IReportLogger reportLogger) throws TreeProcessingException {
    IRuleResult result=null;
    try {
      result = rule.run(messageBlock);
    } catch (final Exception e) {
      LOGGER.error(new StringBuilder("Problem with the executed rule ").append(rule.getClass().getSimpleName()).append(" - ").append(e.getClass().getName()).append(", message = ").append(e.getMessage()).toString());
      if (e.getCause() != null && e.getCause()!=e) {
        LOGGER.error(new StringBuilder(e.getCause().getClass().getName()).append(", message = ").append(e.getCause().getMessage()).toString());
      }
      LOGGER.warn(new StringBuilder("EXC-3 : The rule ''").append(rule.getCode()).append("'' cause an unexpected exception : ").append(e.getMessage()).toString(), e);
    }
    reportResult(result, reportLogger);
  }

  /**
   * Report result of rule execution
   * @param result the result to report. Nothing if null
   */
  private void reportResult(final IRuleResult result, final IReportLogger reportLogger) throws TreeProcessingException {
    if ( result!=null) {
      final Boolean resultSuccess = (Boolean) result.getResult();

      if (resultSuccess == false) {
        try {
          reportLogger.logResult(result);
        } catch (final TooManyAnomaliesException e) {
          throw new TreeProcessingException(e);
        }
      }
    }
  }
  
  /**
   * Execute a rule if not inhibited and if needed report result
   * @param rule
   * @param ruleFullId
   * @param blockRuleCtxt
   * @param theReportLogger
   * @throws TreeProcessingException
   */
  private void execRule(final IRule rule, final String ruleFullId, final IMessageBlock blockRuleCtxt, final IReportLogger theReportLogger) throws TreeProcessingException {
    if ((ruleInhibitionProperties == null) || (ruleInhibitionProperties.get(ruleFullId) == null) || !RuleCriticity.INACTIVE.getLiteral().toLowerCase().equals(ruleInhibitionProperties.get(ruleFullId).toString().toLowerCase())) {
      checkRule(rule, blockRuleCtxt, theReportLogger);
    }
  }
   
	/**
	 * Erase the given field from each block
	 * @param blockIt
	 */
  private void removeField(Iterable<IMessageBlock> blockIt, int fieldToClean) {
    for (Iterator<IMessageBlock> iterator = blockIt.iterator(); iterator.hasNext();) {
      IMessageBlock blockParent = (IMessageBlock) iterator.next();
      blockParent.eraseField(fieldToClean);
    }
   }

}
