/*
 * Checks that the field at index 6 of an S21.G00.47 block, when present, is found in an external
 * reference table named by a csv identifier, and raises a blocking failure when it is not. run
 * extracts the field and asks BuiltinFunctions first for its presence and then for table
 * membership. On failure it builds a RuleFailure pointing at the field or, when the field is
 * missing, at a placeholder on the block's first line. All descriptions come from the
 * StandardAccessor at construction.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_47_007_CRE_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identifier returned by getUniqueId, separate from the code string returned by
     * getCode.
     */
    public static final int ID = 141;

    /**
     * Text attached to every failure this rule reports.
     */
    public static final String MESSAGE = "La valeur renseignée n\'est pas présente dans la table \"REG\". Ceci n\'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    /**
     * Kept because run passes it to isInExternalRef to resolve the reference table.
     */
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_47_007_CRE_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.47");

        this.subject = modelAccessor.getFieldDescription("S21.G00.47.007");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // The deepest ancestor is the context level itself, because the check reads nothing
        // outside the block.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.47");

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
     * Reads the field at index 6 as an alphanumeric field. It returns null when the block is null,
     * the slot is empty or the field has another type, and that null selects the placeholder
     * branch in run.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock block = context;
        IMessageFieldAlphanum s21_G00_47_007 = null;
        // We first declare the source s21_G00_47_007
        Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
        {{
                Stream<IMessageFieldAlphanum> s21_G00_47_007Stream = blockStream.map(b -> b.getField(6))
                        .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                        .filter(Objects::nonNull);
                s21_G00_47_007 = s21_G00_47_007Stream.findFirst().orElse(null);
            }}
        return s21_G00_47_007;
    }

    /**
     * Gives the location used for the placeholder field on the failure path.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock block = context;
        IMessageBlock root = block;
        // We first declare the source s21_G00_47_007
        IMessageFieldAlphanum s21_G00_47_007 = null;
        Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
        {            {
                // A field at index 6 that is not alphanumeric is dropped by the type filter, so
                // the variable stays null.
                Stream<IMessageFieldAlphanum> s21_G00_47_007Stream = blockStream.map(b -> b.getField(6))
                        .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                        .filter(Objects::nonNull);
                s21_G00_47_007 = s21_G00_47_007Stream.findFirst().orElse(null);
            }}

        IRuleResult ruleResult = null;
        Boolean result = false;

        // An absent value passes. The table lookup runs only when the field is present, and the
        // rule fails only when that value is not found in the referenced table.
        result = BuiltinFunctions.isPresent(s21_G00_47_007) ? BuiltinFunctions.isInExternalRef(modelAccessor,
                "csv://NEORAU27-REG-P27V01#1",
                (s21_G00_47_007)) : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // If the field cannot be read, a placeholder field with a null value is created on the
            // block's first line, so the failure still has a subject and a position.
            if (this.getSubject(context) == null) {
                IMessageField<?> subject = ((IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),
                        null, new SequentialLocalizer(this.getSubjectBestLineNumber(context))));
                ruleResult = new RuleFailure(this, subject, context,
                        MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(context), context,
                        MESSAGE);
            }
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.47.007/CRE-11";
    }

    /**
     * Always throws, so callers cannot use it to list the fields this rule reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn\'t be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
