/*
 * Checks one address block for an implication: when field005 (index 4) is present, field006 (index
 * 5, the rule's subject) must be present too, and without field005 any state of field006 passes.
 * run reads both fields through one-element streams that keep only alphanumeric fields and
 * evaluates the implication with BuiltinFunctions. On failure it builds a blocking RuleFailure
 * whose subject is field006 or, when the block lacks it, a placeholder made by the message factory
 * at the block's first line. The constructor resolves every description once from the model
 * accessor.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS10_G00_01_006_CCH_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 4;
    public static final String MESSAGE = "Vous avez renseigné un code postal pour cette adresse sans renseigner la localité correspondante. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Descriptions are resolved once here; run only goes back to the subject description for its
     * full qualified id when building a placeholder.
     */
    public RuleS10_G00_01_006_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S10.G00.01");
        this.subject = modelAccessor.getFieldDescription("S10.G00.01.006");
        this.messageElementFactory = new fr.brisalor.saturne.validator.message.MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S10.G00.01");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns field006 from the block, or null for a null block, a missing index 5 field or a
     * non-alphanumeric one. run calls it again on failure to choose between a placeholder and the
     * real field.
     */
    private fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum getSubject(IMessageBlock context) {
        final fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
        fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum field = null;
        Stream<IMessageBlock> blockStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> field006Stream = blockStream
                .map(b -> b.getField(0x5)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
                .map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        field = field006Stream.findFirst().orElse(null);
        return field;
    }

    /**
     * Dereferences the block, so it needs a non-null block; the placeholder is placed at the
     * block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        final fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
        final fr.brisalor.saturne.validator.message.api.IMessageBlock root = ctxt;
        // Each field gets its own stream because a stream can be consumed only once; a
        // non-alphanumeric field becomes null here, like a missing one.
        Stream<IMessageBlock> blockStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> field005Stream = blockStream
                .map(b -> b.getField(0x4)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
                .map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum field005 = field005Stream.findFirst().orElse(null);

        Stream<IMessageBlock> blockStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> field006Stream = blockStream1
                .map(b -> b.getField(0x5)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
                .map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum field006 = field006Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        // Worked cases: field005 and field006 both present gives isPresent(field006) = true, so
        // success. field005 present without field006 gives false, so failure. field005 not present
        // short-circuits to true whatever field006 holds, so success.
        result = (BuiltinFunctions.isPresent(field005) ? BuiltinFunctions.isPresent(field006) : true);
        // A failure means field006 was not reported present, so the subject lookup in the next
        // condition decides whether a placeholder is needed.
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (this.getSubject(context) == null) {
            // subject field missing: report a placeholder field at the block's first line
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),
                    null, new fr.brisalor.saturne.validator.SequentialLocalizer(this.getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, "Vous avez renseigné un code postal pour cette adresse sans renseigner la localité correspondante. Ceci n'est pas admis.");
        } else {
            // Reached only when field006 exists as an alphanumeric field yet isPresent did not
            // count it, so the failure points at that real field.
            ruleResult = new RuleFailure(this, getSubject(context), context, 
                    "Vous avez renseigné un code postal pour cette adresse sans renseigner la localité correspondante. Ceci n'est pas admis.");
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // The code pairs the subject field id with the check label.
        return "S10.G00.01.006/CCH-11";
    }

    /**
     * Always throws, so callers cannot learn from it which fields run reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Returns the description resolved from the id S10.G00.01 in the constructor.
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
