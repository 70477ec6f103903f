/*
 * Validates an S21.G00.81 block: its alphanumeric field at index 0, when present, must appear in
 * the external reference table CCERP. run reads the field, asks BuiltinFunctions.isInExternalRef
 * to look it up through the stored StandardAccessor, and returns IRule.SUCCESS or a blocking
 * RuleFailure carrying MESSAGE. On failure, the private getSubject overload re-reads the same
 * field for reporting, and a placeholder at the block's first line is built when it returns null.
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

/**
 * Contrôle de la rubrique S21.G00.81.001 : la valeur doit être présente dans la table CCERP
 * (dans la trame message  <code>S21.G00.81.001/CRE-11</code>)
 *
 */
public class RuleS21_G00_81_001_CRE_11 implements IRuleWithId, StructureConstants {
    /**
     * Set to BLOCKING in the constructor and returned unchanged by getCriticity.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identity returned by getUniqueId, separate from the textual code returned by
     * getCode.
     */
    public static final int ID = 131;

    public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table \"CCERP\". Ceci n'est pas admis." ;
    private final MessageElementDescription deepestAncestor;

    /**
     * Kept beyond construction because run passes it to isInExternalRef for the table lookup.
     */
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_81_001_CRE_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.81");
        this.subject = modelAccessor.getFieldDescription("S21.G00.81.001");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.81");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }
    
    /**
     * Wraps the possibly null block in a stream of zero or one element and keeps field index 0
     * only if it is alphanumeric, so every missing or mistyped case ends as null.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageBlock _context = context;
        IMessageFieldAlphanum S21_G00_81_001 = null;
        Stream<IMessageBlock> _blockStream = (_context == null) ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(_context);
        Stream<IMessageFieldAlphanum> _S21_G00_81_001Stream = _blockStream.<IMessageField<?>>map((IMessageBlock b) -> {return b.<IMessageField<?>>getField(0);}).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        S21_G00_81_001 = _S21_G00_81_001Stream.findFirst().orElse(null);
        return S21_G00_81_001;
    }
    
    /**
     * Gives the line for the placeholder subject; it dereferences context, so the block must be
     * non-null.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock _context = context;
        IMessageBlock root = _context;
        Stream<IMessageBlock> _blockStream = (_context == null) ? Stream.<IMessageBlock>empty() : Stream.<IMessageBlock>of(_context);
        // Index 0 of S21.G00.81 is the value checked against the table; a non-alphanumeric field
        // is filtered out and becomes null.
        Stream<IMessageFieldAlphanum> _S21_G00_81_001Stream = _blockStream.<IMessageField<?>>map((IMessageBlock b) -> {return b.<IMessageField<?>>getField(0);}).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum S21_G00_81_001 = _S21_G00_81_001Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        result = ((BuiltinFunctions.isPresent(S21_G00_81_001)?BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEORAU27-CCERP-P27V01#1", S21_G00_81_001):true));

        if (result)
            ruleResult = IRule.SUCCESS;
        else
        {
            // When the subject cannot be re-read, a null-valued placeholder under the subject's
            // full qualified id is positioned at the block's first line, so the failure still
            // points somewhere.
            if (getSubject(context) == null) {
                IMessageField subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else
                ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject(context), context, MESSAGE);
        }

        return ruleResult;
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.81.001/CRE-11";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException, so callers cannot get the list of data this
        // rule reads.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
