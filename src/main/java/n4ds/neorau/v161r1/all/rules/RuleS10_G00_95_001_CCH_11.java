/*
 * Checks that field S10.G00.95.001 is absent from a S10.G00.95 message block, reading it by
 * position 0. It returns IRule.SUCCESS when BuiltinFunctions.isAbsent says so, and otherwise a
 * RuleFailure with the message "Rubrique interdite". The constructor resolves the block and field
 * definitions once from the model accessor, and each run call reuses them. When a failure has no
 * field instance to point at, a field with a null value is built through the factory and placed on
 * the block's first line.
 */
package n4ds.neorau.v161r1.all.rules;

import com.google.common.collect.Lists;

import fr.brisalor.saturne.Block;
import fr.brisalor.saturne.Field;
import fr.brisalor.saturne.MessageElement;
import fr.brisalor.saturne.ModelAccessorWithNomenclaturesHandling;
import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageBlock;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.MessageField;
import fr.brisalor.saturne.validator.message.MessageFieldAlphanum;

import java.util.Collections;
import java.util.List;

/**
* Règle S10.G00.95.001/CCH-11 : la rubrique S10.G00.95.001 doit être absente.
* 
*/
public class RuleS10_G00_95_001_CCH_11 implements IRuleWithId, StructureConstants {

    // Cached values
    private final RuleCriticity ruleCriticity;
    private final Block context;
    /**
     * Model definition of the checked field; its fully qualified id names the field built for a
     * failure that has no instance.
     */
    private final Field subject;
    /**
     * Created once per rule and reused by every run call that must build such a field.
     */
    private final MessageElementFactory messageElementFactory;

    // Generated values
    public static final int ID = 70;
    public static final String MESSAGE = "Rubrique interdite";

    // Access through getters
    private final MessageElement deepestAncestor;
    /**
     * Wrapped as unmodifiable so callers of getUsedData cannot change the list of fields the rule
     * reads.
     */
    private final List<Field> usedData;

    // unuseds
    private final ModelAccessorWithNomenclaturesHandling modelAccessor;

    public RuleS10_G00_95_001_CCH_11(final ModelAccessorWithNomenclaturesHandling modelAccessor) {
        this.context = modelAccessor.getBlock("S10.G00.95");
        this.subject = modelAccessor.getField("S10.G00.95.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);

        this.modelAccessor = modelAccessor;

        this.usedData = Collections
                .unmodifiableList(Lists.newArrayList(modelAccessor.getField("S10.G00.95.001")));

        this.deepestAncestor = modelAccessor.getField("S10.G00.95");

        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public Block getContext() {
        return this.context;
    }

    public Field getSubject() {
        return this.subject;
    }

    private MessageFieldAlphanum getSubject(final MessageBlock mbeContext) {
        final MessageBlock context = mbeContext;

        MessageFieldAlphanum S10_G00_95_001 = null;
        // Position 0 is the slot for S10.G00.95.001; the cast throws ClassCastException if the
        // element there is not alphanumeric.
        S10_G00_95_001 = (context == null) ? null : (MessageFieldAlphanum) context.getField(0);
        return S10_G00_95_001;
    }

    /**
     * Failures with no field instance are reported on the first line of the block.
     */
    private int getSubjectBestLineNumber(final MessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final MessageBlock mbeContext) {
        final MessageBlock context = mbeContext;

        MessageFieldAlphanum S10_G00_95_001 = (context == null) ? null : (MessageFieldAlphanum) context
                .getField(0);

       IRuleResult ruleResult = null;


        // Déclarer les variables intermédiaires
        Boolean result = false;

        // Evaluer le corps de la fonction
        result = BuiltinFunctions.isAbsent(S10_G00_95_001);
        // Three outcomes: absent gives SUCCESS, present with no readable instance gives a failure
        // on a newly built field, and present with an instance gives a failure on that instance.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(mbeContext) == null) {
            MessageField subject = this.messageElementFactory.createMessageField(//
                    this.getSubject().getFullQualifiedId(), //
                    null, //
                    new SequentialLocalizer(//
                            this.getSubjectBestLineNumber(mbeContext)));
            ruleResult = new RuleFailure(this, subject, mbeContext, MESSAGE);
        } else {
            ruleResult = new RuleFailure(this, this.getSubject(mbeContext), mbeContext, MESSAGE);
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // Same text as the id the executor checks in its inhibition properties, so an INACTIVE
        // entry there skips this rule; checkRule also logs it when run throws.
        return "S10.G00.95.001/CCH-11";
    }

    public List<Field> getUsedData() {
        return this.usedData;
    }

    public MessageElement getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
