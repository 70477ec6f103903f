/*
 * Rejects an S21.G00.48 block in which the date field at index 0 is the only one filled among the
 * fields read at indexes 0 to 5. run extracts six fields from the same block, each with the type
 * its slot is expected to hold: dates at 0, 3, 4 and 5 and alphanumerics at 1 and 2. It then
 * requires that, whenever the first field is present, at least one of the other five is present
 * too. A block without the index 0 field passes whatever the others hold. Failures are blocking
 * and point at the index 0 field or at a placeholder for it.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_48_001_CCH_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identifier returned by getUniqueId, separate from the code string returned by
     * getCode.
     */
    public static final int ID = 73;

    /**
     * Text attached to every failure this rule reports.
     */
    public static final String MESSAGE = "Vous n\'avez déclaré que la rubrique \"Date de la modification - S21.G00.48.001\" au sein du bloc \"Changements Droit (prestation ou revenu autre) - S21.G00.48\". Ceci n\'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_48_001_CCH_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.48");

        this.subject = modelAccessor.getFieldDescription("S21.G00.48.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // The deepest ancestor is the context block itself, since all six fields are read from
        // that one block.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.48");

        // Fixed at BLOCKING here and returned unchanged by getCriticity.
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
     * Reads the field at index 0 as a date. It returns null when the block is null, the slot is
     * empty or the field is not a date, and that null selects the placeholder branch in run.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageBlock block = context;
        IMessageFieldDate s21_G00_48_001 = null;
        // We first declare the source s21_G00_48_001
        Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
        {{
                Stream<IMessageFieldDate> s21_G00_48_001Stream = blockStream.map(b -> b.getField(0))
                        .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                        .filter(Objects::nonNull);
                s21_G00_48_001 = s21_G00_48_001Stream.findFirst().orElse(null);
            }}
        return s21_G00_48_001;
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
        // We first declare the source s21_G00_48_001
        IMessageFieldDate s21_G00_48_001 = null;
        // Each field gets its own single-element stream because a Java stream can be consumed only
        // once; reusing blockStream for the next extraction would throw IllegalStateException.
        Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
        {{
                Stream<IMessageFieldDate> s21_G00_48_001Stream = blockStream.map(b -> b.getField(0))
                        .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                        .filter(Objects::nonNull);
                s21_G00_48_001 = s21_G00_48_001Stream.findFirst().orElse(null);
            }}
        // We first declare the source s21_G00_48_003
        IMessageFieldAlphanum s21_G00_48_003 = null;
        Stream<IMessageBlock> blockStream003 = (block == null ? Stream.empty() : Stream.of(block));
        {{
                // The variable names follow the field identifiers, while getField takes the
                // position in the block, so index 1 is read into s21_G00_48_003 and so on up to
                // index 5.
                Stream<IMessageFieldAlphanum> s21_G00_48_003Stream = blockStream003.map(b -> b.getField(1))
                        .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                        .filter(Objects::nonNull);
                s21_G00_48_003 = s21_G00_48_003Stream.findFirst().orElse(null);
            }}
        // We first declare the source s21_G00_48_004
        IMessageFieldAlphanum s21_G00_48_004 = null;
        Stream<IMessageBlock> blockStream004 = (block == null ? Stream.empty() : Stream.of(block));
        {{
                Stream<IMessageFieldAlphanum> s21_G00_48_004Stream = blockStream004.map(b -> b.getField(2))
                        .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                        .filter(Objects::nonNull);
                s21_G00_48_004 = s21_G00_48_004Stream.findFirst().orElse(null);
            }}
        // We first declare the source s21_G00_48_005
        IMessageFieldDate s21_G00_48_005 = null;
        Stream<IMessageBlock> blockStream005 = (block == null ? Stream.empty() : Stream.of(block));
        {{
                // Indexes 3, 4 and 5 are filtered as dates. A field of another type in one of
                // those slots is discarded, and its variable stays null as if the slot were empty.
                Stream<IMessageFieldDate> s21_G00_48_005Stream = blockStream005.map(b -> b.getField(3))
                        .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                        .filter(Objects::nonNull);
                s21_G00_48_005 = s21_G00_48_005Stream.findFirst().orElse(null);
            }}
        // We first declare the source s21_G00_48_006
        IMessageFieldDate s21_G00_48_006 = null;
        Stream<IMessageBlock> blockStream006 = (block == null ? Stream.empty() : Stream.of(block));
        {{
                Stream<IMessageFieldDate> s21_G00_48_006Stream = blockStream006.map(b -> b.getField(4))
                        .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                        .filter(Objects::nonNull);
                s21_G00_48_006 = s21_G00_48_006Stream.findFirst().orElse(null);
            }}
        // We first declare the source s21_G00_48_007
        IMessageFieldDate s21_G00_48_007 = null;
        Stream<IMessageBlock> blockStream007 = (block == null ? Stream.empty() : Stream.of(block));
        {{
                Stream<IMessageFieldDate> s21_G00_48_007Stream = blockStream007.map(b -> b.getField(5))
                        .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                        .filter(Objects::nonNull);
                s21_G00_48_007 = s21_G00_48_007Stream.findFirst().orElse(null);
            }}

        IRuleResult ruleResult = null;
        Boolean result = false;

        // This works as an implication. If 001 is absent, the result is true without checking the
        // rest; if 001 is present, any one of the five others is enough. Example: a block holding
        // only 001 makes all five later checks false, so result is false and a failure is raised;
        // adding just 005 makes result true.
        result = BuiltinFunctions.isPresent(s21_G00_48_001)
                ? BuiltinFunctions.isPresent(s21_G00_48_003)
                || BuiltinFunctions.isPresent(s21_G00_48_004)
                || BuiltinFunctions.isPresent(s21_G00_48_005)
                || BuiltinFunctions.isPresent(s21_G00_48_006)
                || BuiltinFunctions.isPresent(s21_G00_48_007) : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When the index 0 field cannot be read, a placeholder field with a null value is
            // created on the block's first line, so the failure still names S21.G00.48.001 and a
            // position.
            if (this.getSubject(context) == null) {
                IMessageField<?> subject = ((IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),
                        null, new SequentialLocalizer(this.getSubjectBestLineNumber(context))));
                ruleResult = new RuleFailure(this, subject, context,
                        MESSAGE);
            } else {
                // Otherwise the failure points at the real index 0 field. That field is read a
                // second time here rather than reusing the value extracted at the top of run.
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
        // Code string returned by getCode; it is independent of the numeric ID.
        return "S21.G00.48.001/CCH-11";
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
