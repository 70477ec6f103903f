/*
 * Checks an S21.G00.50 block. When its alphanumeric field at index 11 is present and equals "900",
 * every child block in its first child-block list (getBlock(0)) must have its field at index 6
 * either absent or equal to "900". When index 11 is absent or holds any other value, the block
 * passes without looking at the children. run builds this test from nested Operators.every
 * predicates and returns IRule.SUCCESS or a blocking RuleFailure that carries MESSAGE. The failure
 * is attached to the parent's index-11 field, or to a field without a value placed at the block's
 * first line when that field is missing.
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
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The rule has code S21.G00.50.014/CCH-11 and id 147; it runs on a parent block but also reads
 * that block's children.
 */
public class RuleS21_G00_50_014_CCH_11
	implements IRuleWithId, StructureConstants {

    // IRuleWithId implementation

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    /**
     * The reported subject is the parent's index-11 field, even when the value that breaks the
     * rule is in a child block.
     */
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 147;
    /**
     * French text attached to every failure, whichever branch builds it.
     */
    public static final String MESSAGE = "Vous avez déclaré une valeur différente de « 900 » en rubrique « Classe de revenu - S21.G00.51.018 » alors que vous avez déclaré la valeur « 900 » en rubrique « Classe de revenu - S21.G00.50.014 ». Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Constructeur.
     */
    public RuleS21_G00_50_014_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.50");
        this.subject = modelAccessor.getFieldDescription("S21.G00.50.014");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Assign the deepest ancestor
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.50");
        // The criticity is fixed, so getCriticity reports every failure from this rule as
        // blocking.
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUniqueId() {
        return ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BlockDescription getContext() {
        return this.context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Returns the index-11 field of the block, or null for a null block, an empty slot or a value
     * that is not alphanumeric; run uses it only to decide where a failure goes.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_50_014 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_50_014Stream = ctxtStream
                .map(b -> b.getField(11))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_50_014 = s21_G00_50_014Stream.findFirst().orElse(null);
        return s21_G00_50_014;
    }

    /**
     * Gives the line used to place a failure when the subject field is missing; context must be
     * non-null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Performs the same lookup as getSubject(IMessageBlock); the outer predicate calls it for the
     * block under test.
     */
    private IMessageFieldAlphanum s21_G00_50_014From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_50_014 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_50_014Stream = ctxtStream
                .map(b -> b.getField(11))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_50_014 = s21_G00_50_014Stream.findFirst().orElse(null);
        return s21_G00_50_014;
    }

    /**
     * Reads index 6 of one child block with the same null-safe stream pattern; the inner predicate
     * calls it for each child.
     */
    private IMessageFieldAlphanum s21_G00_51_018From(IMessageBlock ctxt) {
        IMessageFieldAlphanum s21_G00_51_018 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_51_018Stream = ctxtStream
                .map(b -> b.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        s21_G00_51_018 = s21_G00_51_018Stream.findFirst().orElse(null);
        return s21_G00_51_018;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        IMessageBlock s21_G00_50 = ctxt;

        // A new stream is built for each lookup, because a Java stream can be consumed only once.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_50_014Stream = ctxtStream
                .map(b -> b.getField(11))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_50_014 = s21_G00_50_014Stream.findFirst().orElse(null);

        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // getBlock(0) returns a collection of child blocks, which is flattened into one stream
        // with null entries dropped; a null context gives an empty list.
        Stream<IMessageBlock> s21_G00_51Stream = ctxtStream1 == null ? Stream.empty() : ctxtStream1
        		.map(b -> b.getBlock(0))
        		.flatMap(Collection::stream)
        		.filter(Objects::nonNull);
        // The children are collected into a list so that the inner Operators.every can walk them
        // each time a parent is tested.
        Iterable<IMessageBlock> s21_G00_51 = s21_G00_51Stream.collect(Collectors.toList());

        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // The children are read again on a separate stream, to gather their index-6 values into
        // s21_G00_51_018.
        Stream<IMessageBlock> _s21_G00_51Stream = ctxtStream2 == null ? Stream.empty() : ctxtStream2
        		.map(b -> b.getBlock(0))
        		.flatMap(Collection::stream)
        		.filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_51_018Stream = _s21_G00_51Stream
                .map(b -> b.getField(6))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        Iterable<IMessageFieldAlphanum> s21_G00_51_018 = s21_G00_51_018Stream.collect(Collectors.toList());

        IRuleResult ruleResult = null;
        
        Boolean result = false;
        // The outer predicate is evaluated for the context block s21_G00_50 through
        // Operators.every.
        result = Operators.every(s21_G00_50, new Predicate<IMessageBlock>() {
        	@Override
        	public boolean test(IMessageBlock block) {
        		        	// The ternary gates the child check: a parent whose index-11 value is
        		        	// absent or not "900" gives true at once, and only a "900" parent
        		        	// needs every child to pass.
        		        	boolean result = BuiltinFunctions.isPresent(s21_G00_50_014From(block))
                 		        		&& Operators.eq(s21_G00_50_014From(block), "900") ?
                 		        				Operators.every(s21_G00_51, new Predicate<IMessageBlock>() {
                 		        					@Override
                 		        		        	public boolean test(IMessageBlock childBlock) {
                 		        		        		// A child passes when its index-6 field is absent,
                 		        		        		// or present and equal to "900". Example: a "900"
                 		        		        		// parent with children holding "900", nothing and
                 		        		        		// "100" fails on the third child, while a "100"
                 		        		        		// parent passes with any children.
                 		        		        		boolean result = BuiltinFunctions.isAbsent(s21_G00_51_018From(childBlock))
                 		        		                 		|| BuiltinFunctions.isPresent(s21_G00_51_018From(childBlock))
                 		        		                 		&& Operators.eq(s21_G00_51_018From(childBlock), "900");
                 		        		        		return result;
                 		        		        	}
                 		        				})
                 		        		        : true;
        		return result;
        	}
        });
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            // The block has no index-11 field, so a field with a null value is created under the
            // subject's qualified id and placed at the block's first line, to carry the failure.
            IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, MESSAGE);
        } else {
            // Attaches the failure to the parent's index-11 field, not to the child whose value
            // broke the rule.
            ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCode() {
        return "S21.G00.50.014/CCH-11";
    }

    /**
     * {@inheritDoc}
     */
   @Override
    public List<FieldDescription> getUsedData() {
        // Always throws, so this rule's input fields can't be listed through this method.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MessageElementDescription getDeepestAncestor() {
        // Set in the constructor from the S21.G00.50 description obtained through
        // getFieldDescription.
        return this.deepestAncestor;
    }

}
