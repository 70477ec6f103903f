/*
 * Checks that a code in field index 6 of a block appears in an external reference table, and fails
 * with a blocking result when it does not. The membership check is made only when the field is
 * present; an absent field passes. On failure, the RuleFailure is attached to that field, or to a
 * null-valued placeholder field located at the block's first line when the field cannot be read as
 * alphanumeric.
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

public class RuleS21_G00_51_018_CRE_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 87;

    /**
     * Sole message text placed in every RuleFailure this rule returns.
     */
    public final static String MESSAGE = "Vous avez renseigné une valeur non présente dans la table CLREV. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Context, subject and ancestor descriptions are fetched once by dotted identifier; the
     * criticity is fixed to BLOCKING.
     */
    public RuleS21_G00_51_018_CRE_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.51");
        this.subject = modelAccessor.getFieldDescription("S21.G00.51.018");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor =  modelAccessor.getFieldDescription("S21.G00.51");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return this.context;
    }

    @Override
    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Reads field index 6 as an alphanumeric field, giving null for an empty slot or another field
     * type; run calls this only after the check fails.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context){
                IMessageBlock block = context;

        IMessageFieldAlphanum s21_G00_51_018 = null;

        Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);

        Stream<IMessageFieldAlphanum> s21_G00_51_018Stream = blockStream
            .map(b -> b.getField(6))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        s21_G00_51_018 = s21_G00_51_018Stream.findFirst().orElse(null);

        return s21_G00_51_018;
    }

    /**
     * The first line of the block is where the placeholder subject is located.
     */
    private int getSubjectBestLineNumber(IMessageBlock context){

        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock block) {

        IMessageBlock root = block;

        // A null block yields an empty stream, so the field read below becomes null instead of
        // throwing.
        Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);

        Stream<IMessageFieldAlphanum> s21_G00_51_018Stream = blockStream
            .map(b -> b.getField(6))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        IMessageFieldAlphanum s21_G00_51_018 = s21_G00_51_018Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;

        Boolean result = false;

        // The model accessor and the reference string are passed to isInExternalRef together with
        // the field, and its boolean result decides the rule. An absent field short-circuits to
        // true, so the lookup never runs for it.
        result = BuiltinFunctions.isPresent(s21_G00_51_018) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEORAU27-CLREV-P27V01#1", s21_G00_51_018) : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            if (getSubject(block) == null) {
                IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
                    new SequentialLocalizer(getSubjectBestLineNumber(block)));
                ruleResult = new RuleFailure(this, subject, block, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(block), block, MESSAGE);
            }
        }

        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        // Textual code of the rule, separate from the numeric ID 87.
        return "S21.G00.51.018/CRE-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

}
