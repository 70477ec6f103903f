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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.neorau.v161r1.common.ExternalFunctions;

public class RuleS21_G00_69_001_CCH_11 implements IRuleWithId, StructureConstants {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
    * This rule is applied when:
    * block S21.G00.69 is present
    * Field S21.G00.69.001 is present
    * At least one field of the same parent block is not present
    * (N.B. while considering Fields)
    * 
    * And the rule fails when:
    * This rule fails when the field S21.G00.69.001 is present, but every other field is absent in the same parent block (including comments)
    */

     public static final int ID = 115;

     public static final String MESSAGE = "Dans le bloc \u00ab\u00a0Changements des \u00e9l\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.69\u00a0\u00bb, seule la rubrique \u00ab\u00a0Date de la modification - S21.G00.69.001\u00a0\u00bb a \u00e9t\u00e9 renseign\u00e9e. Ceci n'est pas admis.";

    public int getUniqueId() {
        return ID;
    }

    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_69_001_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.69");
this.subject = modelAccessor.getFieldDescription("S21.G00.69.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
deepestAncestor = modelAccessor.getFieldDescription("S21.G00.69");
this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    private IMessageFieldDate getSubject(IMessageBlock context) {

        final IMessageBlock ctxt = context;

        IMessageFieldDate s21_G00_69_001 = null;
        
            final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageFieldDate> s21_G00_69_001Stream = ctxtStream.
                    map(b -> b.getField(0)).
                    filter(IMessageFieldDate.class::isInstance).
                    map(IMessageFieldDate.class::cast).
                    filter(Objects::nonNull);
            s21_G00_69_001 = s21_G00_69_001Stream.findFirst().orElse(null);

        return s21_G00_69_001;
    
    }

    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * This rule is applied when:
     * block S21.G00.69 is present
     * Field S21.G00.69.001 is present
     * At least one field of the same parent block is not present
     * (N.B. while considering Fields)
     * 
     * And the rule fails when:
     * This rule fails when the field S21.G00.69.001 is present, but every other field is absent in the same parent block (including comments)
     *
     * @param context l'élément à évaluer
     * @return un IRuleResult : soit SUCCESS, soit FAILURE
     */
    @Override
    public IRuleResult run(IMessageBlock context) {

        final IMessageBlock ctxt = context;
        final IMessageBlock root = ctxt;


            final Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
            final Stream<IMessageFieldDate> s21_G00_69_001Stream = ctxtStream.
                 map(b -> b.getField(0)).
                 filter(IMessageFieldDate.class::isInstance).
                 map(IMessageFieldDate.class::cast).
                 filter(Objects::nonNull);
            final IMessageFieldDate s21_G00_69_001 = s21_G00_69_001Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;


        // when
        result = BuiltinFunctions.isPresent(s21_G00_69_001)
             ? ExternalFunctions.haveManyRub(root)
             : true;

        // conclusion
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
         if (getSubject(context) == null) {
          // subject field missing: report on a field built from its description at the block's first line
          final IMessageField subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
          ruleResult = new RuleFailure(this, subject, context, "Dans le bloc \u00ab\u00a0Changements des \u00e9l\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.69\u00a0\u00bb, seule la rubrique \u00ab\u00a0Date de la modification - S21.G00.69.001\u00a0\u00bb a \u00e9t\u00e9 renseign\u00e9e. Ceci n'est pas admis.");
         } else {
          // report the failure on the subject field itself
          ruleResult = new RuleFailure(this, getSubject(context), context, "Dans le bloc \u00ab\u00a0Changements des \u00e9l\u00e9ments relatifs \u00e0 l'attribution des droits retraite - S21.G00.69\u00a0\u00bb, seule la rubrique \u00ab\u00a0Date de la modification - S21.G00.69.001\u00a0\u00bb a \u00e9t\u00e9 renseign\u00e9e. Ceci n'est pas admis.");
         }
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.69.001/CCH-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }

}
