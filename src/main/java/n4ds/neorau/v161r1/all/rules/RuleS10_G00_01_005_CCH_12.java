/*
 * Checks one address block for a consistent mix of three optional fields: field005 (index 4, the
 * rule's subject) must be present exactly when field007 and field008 (indexes 6 and 7) are both
 * absent, and field007 and field008 must be present or absent together. The constructor resolves
 * the block and field descriptions once from the model accessor. run then reads each field from
 * the block and evaluates the combination through BuiltinFunctions. It returns either the shared
 * success value or a blocking RuleFailure naming the subject field, and the private helpers supply
 * that field or the line for a placeholder when it is missing.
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

public class RuleS10_G00_01_005_CCH_12 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 3;
    public static final String MESSAGE = "Pour une adresse donnée, le code postal, le code pays et le code de distribution à l'étranger ne peuvent pas être renseignés simultanément. Si vous avez renseigné un code postal, vous ne devez renseigner ni le code pays, ni le code de distribution à l'étranger. Si vous avez renseigné un code pays et un code de distribution à l'étranger, vous ne pouvez pas renseigner un code postal.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * All descriptions are looked up once here. After that, run only goes back to the subject
     * description to get its full qualified id when it has to build a placeholder.
     */
    public RuleS10_G00_01_005_CCH_12(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S10.G00.01");
        this.subject = modelAccessor.getFieldDescription("S10.G00.01.005");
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
     * Returns field005 from the block, or null when the block is null, has no field at index 4, or
     * holds a non-alphanumeric field there. run calls it only after a failed check, to choose
     * between a placeholder and the real field.
     */
    private fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum getSubject(IMessageBlock context) {
        final fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
        fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum field = null;
        Stream<IMessageBlock> blockStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
        Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> field005Stream = blockStream
                .map(b -> b.getField(0x4)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
                .map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        field = field005Stream.findFirst().orElse(null);
        return field;
    }

    /**
     * Dereferences the block, so the caller must pass a non-null block; the placeholder subject is
     * placed at that block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        final fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
        final fr.brisalor.saturne.validator.message.api.IMessageBlock root = ctxt;
        // Each field gets its own one-element stream because a stream can be consumed only once. A
        // null block yields an empty stream here, and a field that exists but is not alphanumeric
        // ends up null, the same as a missing one.
        Stream<IMessageBlock> blockStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> field005Stream = blockStream
                .map(b -> b.getField(0x4)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
                .map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum field005 = field005Stream.findFirst().orElse(null);

        Stream<IMessageBlock> blockStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> field007Stream = blockStream1
                .map(b -> b.getField(0x6)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
                .map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum field007 = field007Stream.findFirst().orElse(null);

        Stream<IMessageBlock> blockStream2 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
        Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> field008Stream = blockStream2
                .map(b -> b.getField(0x7)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance)
                .map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum field008 = field008Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        // Since == binds tighter than &&, the test reads (present005 == (absent007 && absent008))
        // && (present007 == present008). Only 005 present gives true == true and false == false,
        // so success; only 007 and 008 present gives false == false and true == true, so success.
        // All three absent gives false == true, so failure; only 007 present fails the second
        // half.
        Boolean result = false;
        // postal code present exactly when both foreign codes are absent; the two foreign codes go together
        result = (BuiltinFunctions.isPresent(field005) == (BuiltinFunctions.isAbsent(field007)
                && BuiltinFunctions.isAbsent(field008))
                && BuiltinFunctions.isPresent(field007) == BuiltinFunctions.isPresent(field008));
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (this.getSubject(context) == null) {
            // subject field missing: report a placeholder field at the block's first line
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),
                    null, new fr.brisalor.saturne.validator.SequentialLocalizer(this.getSubjectBestLineNumber(context)));
            // The placeholder carries a null value but the subject's full qualified id, so the
            // report still names field005 although the block has none.
            ruleResult = new RuleFailure(this, subject, context,
                    "Pour une adresse donnée, le code postal, le code pays et le code de distribution à l'étranger ne peuvent pas être renseignés simultanément. Si vous avez renseigné un code postal, vous ne devez renseigner ni le code pays, ni le code de distribution à l'étranger. Si vous avez renseigné un code pays et un code de distribution à l'étranger, vous ne pouvez pas renseigner un code postal.");
        } else {
            // Reached when field005 exists as an alphanumeric field, for example alongside
            // field007, so the failure points at that field and its own position.
            ruleResult = new RuleFailure(this, getSubject(context), context, 
                    "Pour une adresse donnée, le code postal, le code pays et le code de distribution à l'étranger ne peuvent pas être renseignés simultanément. Si vous avez renseigné un code postal, vous ne devez renseigner ni le code pays, ni le code de distribution à l'étranger. Si vous avez renseigné un code pays et un code de distribution à l'étranger, vous ne pouvez pas renseigner un code postal.");
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // The code pairs the subject field id with the check label.
        return "S10.G00.01.005/CCH-12";
    }

    /**
     * Always throws, so callers cannot use it to learn which fields run reads.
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
