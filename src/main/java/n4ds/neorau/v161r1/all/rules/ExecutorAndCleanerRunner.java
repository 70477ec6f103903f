/*
 * Sends each message block to the rule executor registered for that block's identifier. The
 * constructor builds the whole block-id-to-executor table once, and every executor in it is given
 * the same model accessor, syntactic rule registry and rule inhibition properties. runRules then
 * works out the declaration type from the declaration name and passes it, along with the block,
 * the report logger and the three validation and unloading flags, to the chosen executor. The
 * table cannot be changed after construction, so all calls share one fixed set of executors.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.api.model.access.DeclarationDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.engine.IExecutorAndCleanerRunner;
import fr.brisalor.saturne.validator.engine.IRuleRegistry;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The Class ExecutorAndCleanerRunner.
 */
public class ExecutorAndCleanerRunner implements IExecutorAndCleanerRunner {

    /** The block IExecutor map. */
    final Map<String, IExecutorAndCleaner> blockIExecutorMap;

    /**
     * Instantiates a new executor and cleaner runner.
     *
     * @param modelAccessor the model accessor
     * @param syntacticRuleRegistry the syntactic rule registry
     * @param ruleInhibitionProperties the rule inhibition properties
     */
    public ExecutorAndCleanerRunner(final StandardAccessor modelAccessor, 
                                    final IRuleRegistry syntacticRuleRegistry, final Properties ruleInhibitionProperties) {

        // The double-brace block fills an anonymous HashMap subclass, which reads the constructor
        // parameters; this is why they are declared final. The unmodifiable wrapper makes any
        // later put or remove on blockIExecutorMap throw UnsupportedOperationException. All 28
        // executors are therefore created eagerly, here, and reused on every runRules call.
        this.blockIExecutorMap = Collections
            .unmodifiableMap(new HashMap<String, IExecutorAndCleaner>() {
                    {

                        // Keys must equal the id returned by
                        // block.getStandardBlockDescription().getId() exactly. Only ids put here
                        // have an executor; a block whose id is missing gets null from the map
                        // lookup in runRules.
                        put("S10.G00.00",new ExecutorAndCleanerS10_G00_00(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S10.G00.01",new ExecutorAndCleanerS10_G00_01(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S10.G00.02",new ExecutorAndCleanerS10_G00_02(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));

                        // Each key appears once. Putting the same key twice would silently replace
                        // the earlier executor, because HashMap keeps only the last value for a
                        // key.
                        put("S20.G00.05",new ExecutorAndCleanerS20_G00_05(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S20.G00.07",new ExecutorAndCleanerS20_G00_07(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S20.G00.96",new ExecutorAndCleanerS20_G00_96(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));

                        // The order of these puts does not matter. A HashMap keeps no insertion
                        // order, so S21.G00.57 coming before S21.G00.54 has no effect on lookup or
                        // execution.
                        put("S21.G00.06",new ExecutorAndCleanerS21_G00_06(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.11",new ExecutorAndCleanerS21_G00_11(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.20",new ExecutorAndCleanerS21_G00_20(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.22",new ExecutorAndCleanerS21_G00_22(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.23",new ExecutorAndCleanerS21_G00_23(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.30",new ExecutorAndCleanerS21_G00_30(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.31",new ExecutorAndCleanerS21_G00_31(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.47",new ExecutorAndCleanerS21_G00_47(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.48",new ExecutorAndCleanerS21_G00_48(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.50",new ExecutorAndCleanerS21_G00_50(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.51",new ExecutorAndCleanerS21_G00_51(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.57",new ExecutorAndCleanerS21_G00_57(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.54",new ExecutorAndCleanerS21_G00_54(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.56",new ExecutorAndCleanerS21_G00_56(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.58",new ExecutorAndCleanerS21_G00_58(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.68",new ExecutorAndCleanerS21_G00_68(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.69",new ExecutorAndCleanerS21_G00_69(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.78",new ExecutorAndCleanerS21_G00_78(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.79",new ExecutorAndCleanerS21_G00_79(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.81",new ExecutorAndCleanerS21_G00_81(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                        put("S21.G00.97",new ExecutorAndCleanerS21_G00_97(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));

                        // This is the last of the 28 entries: 3 in S10, 3 in S20, 21 in S21 and 1
                        // in S90. A new block type needs an entry here to be validated.
                        put("S90.G00.90",new ExecutorAndCleanerS90_G00_90(modelAccessor, syntacticRuleRegistry,ruleInhibitionProperties));
                    }
                });
    }

    /* (non-Javadoc)
     * @see fr.brisalor.saturne.validator.engine.IExecutorAndCleanerRunner#runRules(fr.brisalor.saturne.validator.message.api.IMessageBlock, fr.brisalor.saturne.api.model.access.DeclarationDescription, fr.brisalor.saturne.validator.report.IReportLogger, boolean, boolean, boolean)
     */
    @Override
    public void runRules(final IMessageBlock block, final DeclarationDescription declaration, final IReportLogger reportLogger, final boolean validateSyntactic, final boolean validateSemantic, final boolean unloadingActivated) throws TreeProcessingException {

        // declType stays null when no declaration is given. Executors must therefore accept a null
        // declaration type as well as a null declaration.
        RuleRegistryHelper.NormDeclarationType declType = null;
        // This guard is needed because declaration.getName() would throw a NullPointerException on
        // a null declaration.
        if( declaration != null ) {
        	
        	// The lookup is keyed by the declaration's name, taken as is. The type is resolved
        	// once here rather than separately by each executor.
        	declType = RuleRegistryHelper.DECLARATION_TYPES.get(declaration.getName());
        }
        
        //Delegates to the executor registered for the block id
        this.blockIExecutorMap.get(block.getStandardBlockDescription().getId())
        .runRules(block, declaration, declType, reportLogger, validateSyntactic, validateSemantic, unloadingActivated);
    }


}
