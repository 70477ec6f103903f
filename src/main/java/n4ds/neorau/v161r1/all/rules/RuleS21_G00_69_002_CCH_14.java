/*
 * Checks one S21.G00.69 block: when both the date at field index 1 and the date at field index 0
 * of the parent block are present, Operators.ge must hold between them. Otherwise the rule passes.
 * run gathers the two dates and evaluates the condition. It returns IRule.SUCCESS or a blocking
 * RuleFailure that the private getSubject lookup ties to the subject field. The descriptions and
 * the MessageElementFactory are built once in the constructor and shared by every run call.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_69_002_CCH_14 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public final static int ID = 122;
    public final static String MESSAGE = "La « Date de profondeur de recalcul - S21.G00.69.002\u00a0» doit obligatoirement être supérieure ou égale à la «\u00a0Date de première affiliation de l'individu à la caisse - S21.G00.68.001\u00a0».";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_69_002_CCH_14(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.69");
        this.subject = modelAccessor.getFieldDescription("S21.G00.69.002");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // Holds the description for the S21.G00.68 level, the parent that run reads its comparison
        // date from.
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.68");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() { return ID; }
    public BlockDescription getContext() { return context; }
    public FieldDescription getSubject() { return subject; }

    /**
     * Same lookup run performs for field index 1, kept separate so the failure branches can fetch
     * the field again. It returns null for a null block or a non-date field.
     */
    private IMessageFieldDate getSubject(IMessageBlock context)
    {
        IMessageBlock ctxt = context;

        IMessageFieldDate S21_G00_69_002 = null;
        // Wrapping a possibly null block in a stream turns a missing block into an empty result
        // rather than an exception.
        Stream<IMessageBlock> A_S21_G00_69_002_Source = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> A_S21_G00_69_002_Stream = A_S21_G00_69_002_Source.map(x -> x.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        S21_G00_69_002 = A_S21_G00_69_002_Stream.findFirst().orElse(null);

        return S21_G00_69_002;
    }

    private int getSubjectBestLineNumber(IMessageBlock context)
    {
        return context.getFirstLine();
    }


    @Override
    public IRuleResult run(IMessageBlock context)
    {
        IMessageBlock ctxt = context;
        IMessageBlock ROOT = ctxt;

        Stream<IMessageBlock> A_S21_G00_69_002_Source = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldDate> A_S21_G00_69_002_Stream = A_S21_G00_69_002_Source.map(x -> x.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate S21_G00_69_002 = A_S21_G00_69_002_Stream.findFirst().orElse(null);

        Stream<IMessageBlock> A_S21_G00_68_001_Source = ctxt == null ? Stream.empty() : Stream.of(ctxt); 
        // getParent moves one level up; a null parent is filtered out and leaves the comparison
        // date null.
        Stream<IMessageBlock> _S21_G00_68_Stream = A_S21_G00_68_001_Source.map(x -> x.getParent()).filter(Objects::nonNull);
        Stream<IMessageFieldDate> S21_G00_68_001_Stream = _S21_G00_68_Stream.map(x -> x.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        IMessageFieldDate S21_G00_68_001= S21_G00_68_001_Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        // The comparison runs only when both dates are present. Example: subject present but
        // parent field 0 missing or not a date makes the condition false, so result is true and
        // the rule succeeds without comparing.
        result = (BuiltinFunctions.isPresent(S21_G00_69_002)&&BuiltinFunctions.isPresent(S21_G00_68_001))? Operators.ge((IMessageField) S21_G00_69_002, (IMessageField) S21_G00_68_001): true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, "La « Date de profondeur de recalcul - S21.G00.69.002\u00a0» doit obligatoirement être supérieure ou égale à la «\u00a0Date de première affiliation de l'individu à la caisse - S21.G00.68.001\u00a0».");
        } else { 
            ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, "La « Date de profondeur de recalcul - S21.G00.69.002\u00a0» doit obligatoirement être supérieure ou égale à la «\u00a0Date de première affiliation de l'individu à la caisse - S21.G00.68.001\u00a0»."); }
        return ruleResult;
    }

    public RuleCriticity getCriticity() { return ruleCriticity; }
    @Override public String getCode() { return "S21.G00.69.002/CCH-14"; }
    /**
     * Every call throws UnsupportedOperationException, so the engine must not depend on this list.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() { return deepestAncestor; }
}
