/*
 * Checks the S90.G00.90 block by comparing the value of its field at index 1 (S90.G00.90.002) with
 * a count of blocks taken from the message tree above it. Run first walks up to the block's
 * parent, takes the first block of the parent's first child group and counts the entries of that
 * block's child group at index 2. It then returns success whenever the field at index 1 cannot
 * supply a line number. Otherwise it returns a blocking failure carrying MESSAGE2, attached to
 * that field, when the declared value and the count differ. The constructor resolves descriptions
 * once, so run keeps no state.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS90_G00_90_002_CST_11
    implements IRuleWithId, StructureConstants
{
    // fields of the IRule
    private final RuleCriticity ruleCriticity;
    /**
     * Description of the S90.G00.90 block, returned by getContext.
     */
    private final BlockDescription context;
    /**
     * Description of S90.G00.90.002, the declared number this rule checks, returned by
     * getSubject().
     */
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    // fields of the IRuleWithId
    public static final int ID = 19;
    public static final String MESSAGE = "Error";
    private MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    // message and usedData constants


    public static final String MESSAGE2 = "Votre envoi contient un nombre de déclaration (structure S20) différent du nombre déclaré. Ceci n\'est pas admis.";
    public static final String[] USED_DATA =
            new String[] {"S90.G00.90.002"};

    
    public RuleS90_G00_90_002_CST_11 (final StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription( "S90.G00.90" );
        this.subject = modelAccessor.getFieldDescription( "S90.G00.90.002" );
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        
        // Every instance reports BLOCKING.
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }


    public int getUniqueId () {
        return ID;
    }

    public List<FieldDescription> getUsedData () {
        throw new UnsupportedOperationException("shouldn't be used");
    }
    
    public MessageElementDescription getDeepestAncestor () {
        return  this.deepestAncestor;
    }

    public BlockDescription getContext () {
        return this.context;
    }

    public RuleCriticity getCriticity () {
        return this.ruleCriticity;
    }

    public String getCode () {
        // Subject field code, a slash, then the rule code CST-11.
        return "S90.G00.90.002/CST-11";
    }
    
    
    public FieldDescription getSubject () {
        return this.subject;
    }

    /**
     * Le sujet porteur de la règle. Charge à l'implémentation de retourner l'élément concerné
     * par la règle, à partir du contexte.
     *
     * @param context bloc de contexte de la règle
     * @return premier fils MessageField retrouvé. Retourne NULL si non trouvé
     */
    private IMessageFieldNum getSubject(final IMessageBlock context) {
        IMessageBlock blockCopy = context;
        IMessageFieldNum s90_G00_90_002 = null;
        
        final Stream<IMessageBlock> ctxtStream = (blockCopy == null) ? Stream.empty() : Stream.of(blockCopy);
        final Stream<IMessageFieldNum> s90_G00_90_002Stream = ctxtStream
                 .map(b -> b.getField(1))
                 .filter(IMessageFieldNum.class::isInstance)
                 .map(IMessageFieldNum.class::cast)
                 .filter(Objects::nonNull);
        
        s90_G00_90_002 = s90_G00_90_002Stream.findFirst().orElse(null);
        return s90_G00_90_002;
    }
    
    /**
     * Retourne la meilleure ligne correspondant à la recherche faite dans la méthode getSubject.
     * Ici, c'est la première ligne du contexte
     * @return le numéro de la ligne correspondante
     */
    private int getSubjectBestLineNumber(final IMessageBlock context)
    {
        return context.getFirstLine();
    }
    
    // IRule
    public IRuleResult run(final IMessageBlock block) {
        // The cast assumes a numeric field; another type throws ClassCastException here, outside
        // the try below.
        final IMessageFieldNum nbDsn = (IMessageFieldNum) block.getField(1);
        // number of S20 declarations found in the first child block of the parent
        final IMessageBlock globalParent = block.getParent();
        final List<?> children = globalParent.getChildren();
        // Preconditions: the block has a parent, and that parent's first child entry is itself a
        // list holding at least one block; otherwise these reads throw, since they sit before the
        // try.
        final List<?> s10 = (List<?>) children.get(0);
        final IMessageBlock s10DeclNum = (IMessageBlock) s10.iterator().next();
        // The size of the group at index 2 is the count compared below; with three blocks there it
        // is 3.
        final int parentNbDeclr = s10DeclNum.getBlock(2).size();
        final int nbDeclr = parentNbDeclr;
        // Probe: any exception while reading the line number of the field at index 1, including
        // the NullPointerException a missing field raises, ends the check with success.
        try
        {
            IMessageFieldNum nbDsnReel = (IMessageFieldNum) block.getField(1);
            nbDsnReel.getFieldLocalizer().getLineNumber();
        }
        catch(Exception e){
            return IRule.SUCCESS;
        }
 
        if(nbDsn == null)
        {
            final SequentialLocalizer fieldLocalizer = new SequentialLocalizer(block.getFirstLine());
            final IMessageField<?> triggerField = (IMessageField<?>) messageElementFactory.createMessageField(
                    this.getSubject().getFullQualifiedId(),
                    null, fieldLocalizer);
            return new RuleFailure(this,
                    triggerField,
                    block,
                    MESSAGE2);
        }
 
        // Example: a counted 3 and a declared 3 pass. A declared 2 fails, and the failure is
        // attached to the S90.G00.90.002 field itself, so its own line is reported.
        if (nbDsn.neq(BigDecimal.valueOf(nbDeclr)))
        {
            return new RuleFailure(this,
                    nbDsn,
                    block,
                    MESSAGE2);
        }
 
        return IRule.SUCCESS;
    }


}
