/*
 * Checks, for a block whose five-level ancestor has field 0 equal to "14", that the identifier in
 * field 2 of the block matches field 1 of at least one block in a sibling collection. That
 * collection is found two levels up. For any other ancestor value, the rule passes. run walks
 * parent links to reach both the ancestor and the collection, then evaluates nested every/some
 * predicates. On a mismatch it returns a blocking RuleFailure on the identifier field, or on a
 * placeholder field located at the block's first line when that field is missing.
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
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RuleS21_G00_51_010_CCH_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    public static final int ID = 86;

    /**
     * Sole message text carried by every RuleFailure this rule returns.
     */
    public final static String MESSAGE = "Pour la nature de message \"14 - Message mensuel des revenus autres\", vous n'avez pas renseigné l'identifiant unique du droit dans au moins une rubrique « Identifiant du droit dans le mois principal déclaré – S21.G00.47.002 » présent pour cet individu dans cette déclaration. Ceci n'est pas admis.";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Identifiers are resolved once through the accessor; the criticity is always BLOCKING.
     */
    public RuleS21_G00_51_010_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.51");
        this.subject = modelAccessor.getFieldDescription("S21.G00.51.010");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor =  modelAccessor.getFieldDescription("S20.G00.05");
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
     * Reads field index 2 of the block as an alphanumeric field, returning null when the slot is
     * empty or holds another type; run uses this to choose the failure subject.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context){
                IMessageBlock block = context;

        IMessageFieldAlphanum s21_G00_51_010 = null;

        Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);

        Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = blockStream
            .map(b -> b.getField(2))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);

        return s21_G00_51_010;
    }

    private int getSubjectBestLineNumber(IMessageBlock context){

        return context.getFirstLine();
    }

    /**
     * Extracts field index 1 of one candidate block, or null when it is not alphanumeric. It is
     * called once per candidate inside the inner predicate of run.
     */
    private IMessageFieldAlphanum s21_G00_47_002From( IMessageBlock block) {
        

                IMessageFieldAlphanum s21_G00_47_002 = null;

        Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);

        Stream<IMessageFieldAlphanum> s21_G00_47_002Stream = blockStream
            .map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        s21_G00_47_002 = s21_G00_47_002Stream.findFirst().orElse(null);

        return s21_G00_47_002;
    }

    @Override
    public IRuleResult run(IMessageBlock block) {

        IMessageBlock root = block;

        // Each stream below is consumed once, so the chain from the block is rebuilt for every
        // value that run needs.
        Stream<IMessageBlock> blockStream = (block == null) ? Stream.empty() : Stream.of(block);

        // Five parent steps lead from the block to the ancestor whose field 0 is tested; each
        // filter drops a missing parent, so a chain shorter than five ends in an empty stream.
        Stream<IMessageBlock> ancestor50Stream = blockStream.map(b -> b.getParent()).filter(Objects::nonNull);

Stream<IMessageBlock> ancestor30Stream = ancestor50Stream.map(b -> b.getParent()).filter(Objects::nonNull);

Stream<IMessageBlock> ancestor11Stream = ancestor30Stream.map(b -> b.getParent()).filter(Objects::nonNull);

Stream<IMessageBlock> ancestor06Stream = ancestor11Stream.map(b -> b.getParent()).filter(Objects::nonNull);

Stream<IMessageBlock> ancestor05Stream = ancestor06Stream.map(b -> b.getParent()).filter(Objects::nonNull);

        Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = ancestor05Stream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        // Null when the ancestor is unreachable or its field 0 is not alphanumeric.
        IMessageFieldAlphanum s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);

        Stream<IMessageBlock> blockStream1 = (block == null) ? Stream.empty() : Stream.of(block);

        Stream<IMessageFieldAlphanum> s21_G00_51_010Stream = blockStream1
            .map(b -> b.getField(2))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        IMessageFieldAlphanum s21_G00_51_010 = s21_G00_51_010Stream.findFirst().orElse(null);

        Stream<IMessageBlock> blockStream2 = (block == null) ? Stream.empty() : Stream.of(block);

        // Two parent steps reach the block whose child collection, at index 1, holds the candidate
        // blocks.
        Stream<IMessageBlock> ancestor50Stream1 = blockStream2.map(b -> b.getParent()).filter(Objects::nonNull);

Stream<IMessageBlock> ancestor30Stream1 = ancestor50Stream1.map(b -> b.getParent()).filter(Objects::nonNull);

        // getBlock returns a collection per parent, so flatMap merges it into a single stream of
        // candidate blocks, skipping null entries.
        Stream<IMessageBlock> s21_G00_47Stream = (ancestor30Stream1 == null) ? Stream.empty() : ancestor30Stream1
            .map(b -> b.getBlock(1))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);

        // Collected into a list because the inner predicate walks the candidates once for each
        // identifier value tested.
        Iterable<IMessageBlock> s21_G00_47 = s21_G00_47Stream.collect(Collectors.toList());

        Stream<IMessageBlock> blockStream3 = (block == null) ? Stream.empty() : Stream.of(block);

        Stream<IMessageBlock> ancestor50Stream2 = blockStream3.map(b -> b.getParent()).filter(Objects::nonNull);

Stream<IMessageBlock> ancestor30Stream2 = ancestor50Stream2.map(b -> b.getParent()).filter(Objects::nonNull);

        Stream<IMessageBlock> s21_G00_47BlockStream = (ancestor30Stream2 == null) ? Stream.empty() : ancestor30Stream2
            .map(b -> b.getBlock(1))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull);

        // A separate walk of the same candidates, this time reducing each one to its field index
        // 1.
        Stream<IMessageFieldAlphanum> s21_G00_47_002Stream = s21_G00_47BlockStream
            .map(b -> b.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        Iterable<IMessageFieldAlphanum> s21_G00_47_002 = s21_G00_47_002Stream.collect(Collectors.toList());

        IRuleResult ruleResult = null;

        Boolean result = false;

        // Example: with ancestor field "14" and identifier "ABC", candidates holding "XYZ" and
        // "ABC" pass, because the second matches. With candidates "XYZ" and "DEF", the rule fails.
        // With any value other than "14", the rule passes without looking at the candidates.
        result = Operators.eq(s20_G00_05_001, "14") ? Operators.every(s21_G00_51_010, new Predicate<IMessageFieldAlphanum>() {
      @Override
      public boolean test(IMessageFieldAlphanum value) {
        boolean result;

                // Passes for a value as soon as one candidate's field index 1 equals it, using
                // Operators.eq.
                result = Operators.some(s21_G00_47, new Predicate<IMessageBlock>() {
      @Override
      public boolean test(IMessageBlock candidate) {
        boolean result;

                result = Operators.eq(value, s21_G00_47_002From(candidate));
        return result;
      }

    });
        return result;
      }

    }) : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When the identifier field is missing, a null-valued field is created under the
            // subject's qualified id so that the failure keeps a location.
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
        return "S21.G00.51.010/CCH-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

}
