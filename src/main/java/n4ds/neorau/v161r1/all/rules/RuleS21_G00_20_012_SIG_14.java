/*
 * Checks one S21.G00.20 block: when the field read as S21.G00.20.010 holds "06", the field read as
 * S21.G00.20.012 must be present and must differ from the value built from field 0 of the
 * grandparent block and field 0 of the parent block. The constructor resolves the block and field
 * descriptions once from the accessor. run then reads each field through a null-guarded
 * single-element stream and evaluates the condition. It returns either the shared success result
 * or a NOT_BLOCKING failure carrying MESSAGE, always attached to the 012 field and synthesized
 * when the block lacks it.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Every field is final and set in the constructor, and run writes none of them, so one instance
 * can be run against many blocks in turn.
 */
public class RuleS21_G00_20_012_SIG_14 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identifier returned by getUniqueId; the textual rule code comes separately from
     * getCode.
     */
    public static final int ID = 43;
    public static final String MESSAGE = "Le « Mode de paiement - S21.G00.20.010 » est renseigné avec la valeur « 06 – versement réalisé par un autre établissement », mais vous n'avez pas déclaré la rubrique « SIRET payeur – S21.G00.20.012 » " +
"avec une valeur différente de celle de l'établissement d'affectation (S21.G00.06.001+S21.G00.11.001). Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_20_012_SIG_14(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.20");
        this.subject = modelAccessor.getFieldDescription("S21.G00.20.012");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
     * Returns the field at position 9 when it is an alphanumeric field, otherwise null. A null
     * block also gives null because the stream is then empty, not because of an exception. run
     * calls it only to decide whether a failure can point at an existing field.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_20_012 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_20_012Stream = ctxtStream.map(b -> b.getField(9)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_20_012 = s21_G00_20_012Stream.findFirst().orElse(null);
        return s21_G00_20_012;
    }

    /**
     * Dereferences the block, so it must be non-null; the synthesized subject field is located at
     * the block's first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        IMessageFieldAlphanum s21_G00_20_010 = null;
        IMessageFieldAlphanum s21_G00_20_012 = null;
        
        IMessageFieldAlphanum s21_G00_06_001 = null;
        IMessageFieldAlphanum s21_G00_11_001 = null;
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Each lookup rebuilds ctxtStream because a Java stream can be consumed only once; reusing
        // it after findFirst would throw IllegalStateException.
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_20_010Stream = ctxtStream.map(b -> b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_20_010 = s21_G00_20_010Stream.findFirst().orElse(null);
        ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_20_012Stream = ctxtStream.map(b -> b.getField(9)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_20_012 = s21_G00_20_012Stream.findFirst().orElse(null);
        ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Climbs two levels: first to the parent, then to the parent's parent. Nulls are filtered
        // at each step, so a block without enough ancestors yields a null field instead of
        // failing.
        Stream<IMessageBlock> _s21_G00_11Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = _s21_G00_06Stream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_06_001 = s21_G00_06_001Stream.findFirst().orElse(null);
        ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Unlike the previous lookup, this one climbs a single level and reads field 0 of the
        // direct parent.
        Stream<IMessageBlock> _s21_G00_11Stream1 = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
        Stream<IMessageFieldAlphanum> s21_G00_11_001Stream = _s21_G00_11Stream1.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_11_001 = s21_G00_11_001Stream.findFirst().orElse(null);
        // Blocks whose 010 field is absent or holds anything other than "06" take the else branch
        // and pass unconditionally. With 010 = "06", a missing 012 fails, and a 012 equal to the
        // combined parent values also fails. Only a present 012 that differs from them passes. The
        // null checks around the concat arguments pass nulls through unchanged.
        result = BuiltinFunctions.isPresent(s21_G00_20_010) && Operators.eq(s21_G00_20_010, "06") ? 
                BuiltinFunctions.isPresent(s21_G00_20_012) && 
                
                Operators.neq(s21_G00_20_012, BuiltinFunctions.concat(s21_G00_06_001 == null ? null : s21_G00_06_001, 
                    s21_G00_11_001 == null ? null : s21_G00_11_001)) 
                :  true ;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When the block has no 012 field, a field with a null value is built from the subject
            // description and located at the block's first line, so RuleFailure still receives a
            // field.
            if (getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField<?>) messageElementFactory
                        .createMessageField(getSubject().getFullQualifiedId(), null,
                                new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                // getSubject is evaluated a second time here; it reads the same position of the
                // same block as the check above.
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }
    
    @Override
    public String getCode() {
        return "S21.G00.20.012/SIG-14";
    }
    
    /**
     * Always throws, so callers cannot use it to discover which data the rule reads.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }
    
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
