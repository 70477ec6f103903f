/*
 * Checks that, among the S21.G00.47 blocks sharing one parent block, no other block carries the
 * same value as the validated block in the field read at index 1. run climbs from the validated
 * block to its parent and lists that parent's children through s21_G00_47From. It then compares
 * each child's field, read through s21_G00_47_002From, with the validated block's own value. The
 * constructor resolves the block and field descriptions once from the StandardAccessor, and the
 * other members only read them. A failed check becomes a blocking RuleFailure carrying MESSAGE.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_47_002_CCH_12 implements IRuleWithId, StructureConstants {
    /**
     * Set to BLOCKING in the constructor and returned by getCriticity; nothing else assigns it.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identifier returned by getUniqueId, separate from the textual code returned by
     * getCode.
     */
    public static final int ID = 72;

    /**
     * Text attached to every RuleFailure built by run, whichever failure branch produces it.
     */
    public static final String MESSAGE = "Pour une déclaration donnée, l’identifiant du droit doit être unique pour un établissement et un individu. Cela suppose que si au moins deux prestations existent pour un même individu et pour un même établissement déclaré dans une déclaration donnée, elles ne peuvent pas être renseignées avec la même valeur. Ce contrôle vise à permettre la traçabilité et l\'identification du droit.";

    /**
     * Looked up with the identifier S21.G00.30, the same identifier as the parent block that run
     * climbs to, and exposed through getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Resolves every description eagerly, so a constructed rule needs only the message block
     * passed to run.
     */
    public RuleS21_G00_47_002_CCH_12(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.47");

        this.subject = modelAccessor.getFieldDescription("S21.G00.47.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");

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
     * Reads the field at index 1 of the validated block, the same field run compares. It yields
     * null when the block is null, the slot is empty or the field is not alphanumeric, and that
     * null selects the placeholder branch in run.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock block = context;
        IMessageFieldAlphanum s21_G00_47_002 = null;
        // We first declare the source s21_G00_47_002
        Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
        {{
                Stream<IMessageFieldAlphanum> s21_G00_47_002Stream = blockStream.map(b -> b.getField(1))
                        .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                        .filter(Objects::nonNull);
                s21_G00_47_002 = s21_G00_47_002Stream.findFirst().orElse(null);
            }}
        return s21_G00_47_002;
    }

    /**
     * Used only on the failure path, to place a placeholder field on the block's first line; it
     * calls context directly, with no null guard.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Collects the children the given block returns from getBlock(1) into a list, skipping null
     * entries; a null block gives an empty list. run passes the parent here, so the list also
     * holds the validated block itself, which the predicate then skips.
     */
    private Iterable<IMessageBlock> s21_G00_47From(IMessageBlock block) {
        // We first declare the source s21_G00_47
        Iterable<IMessageBlock> s21_G00_47 = null;
        Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(
                block));
        {
            Stream<IMessageBlock> s21_G00_47Stream = (blockStream == null ? Stream.empty() :
                    blockStream.map(b -> b.getBlock(1))
                            .flatMap(Collection::stream).filter(Objects::nonNull));
            // Collected into a list so Operators.every receives an Iterable rather than a stream
            // that can be consumed only once.
            s21_G00_47 = (s21_G00_47Stream.collect(Collectors.toList()));
        }
        return s21_G00_47;
    }

    /**
     * Same extraction as getSubject, applied to each sibling candidate instead of the validated
     * block.
     */
    private IMessageFieldAlphanum s21_G00_47_002From(IMessageBlock block) {
        IMessageFieldAlphanum s21_G00_47_002 = null;
        // We first declare the source s21_G00_47_002
        Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
        {{
                Stream<IMessageFieldAlphanum> s21_G00_47_002Stream = blockStream.map(b -> b.getField(1))
                        .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                        .filter(Objects::nonNull);
                s21_G00_47_002 = s21_G00_47_002Stream.findFirst().orElse(null);
            }}
        return s21_G00_47_002;
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {
        IMessageBlock block = context;
        IMessageBlock root = block;
        // We first declare the source s21_G00_30
        IMessageBlock s21_G00_30 = null;
        Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
        {            {
                // The parent of the validated block scopes the uniqueness check, so only blocks
                // under this same parent are compared; the variable stays null when the block or
                // its parent is null.
                Stream<IMessageBlock> s21_G00_30Stream = blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
                s21_G00_30 = s21_G00_30Stream.findFirst().orElse(null);
            }}
        // We first declare the source s21_G00_47
        IMessageBlock s21_G00_47 = block;
        // We first declare the source s21_G00_47_002
        Stream<IMessageBlock> blockStream2 = (block == null ? Stream.empty() : Stream.of(block));
        // The reference value is extracted once here, before the loop, instead of once per
        // candidate.
        Stream<IMessageFieldAlphanum> s21_G00_47_002Stream = blockStream2.map(b -> b.getField(1))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_47_002 = s21_G00_47_002Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;

        // let hands the parent to the function as ancestor, and every then requires the predicate
        // to hold for each child block listed under it.
        result = Operators.let((s21_G00_30), new Function<IMessageBlock, Boolean>() {
            @Override
            public Boolean apply(IMessageBlock ancestor) {
                return Operators.every(RuleS21_G00_47_002_CCH_12.this.s21_G00_47From(ancestor),
                        new Predicate<IMessageBlock>() {
                            @Override
                            public boolean test(IMessageBlock candidate) {
                                // The test compares by reference, so only the validated block
                                // instance itself is skipped and every other sibling must hold a
                                // different value. Example: with siblings holding A, B and A,
                                // validating the first, the second passes and the third gives neq
                                // false, so every yields false and the rule fails.
                                boolean result = candidate != s21_G00_47 ? Operators.neq(RuleS21_G00_47_002_CCH_12.this.s21_G00_47_002From(candidate), (s21_G00_47_002)) : true;
                                return result;
                            }
                        });
            }
        });
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When the field is absent, a placeholder field with a null value is built on the
            // block's first line, so the failure still points at the S21.G00.47.002 description
            // and at a location.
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
        return "S21.G00.47.002/CCH-12";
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
