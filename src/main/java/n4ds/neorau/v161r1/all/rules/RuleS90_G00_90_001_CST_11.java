/*
 * Checks the S90.G00.90 block by comparing the count declared in its field at index 0
 * (S90.G00.90.001) with the line number at which its field at index 1 (S90.G00.90.002) was read.
 * The constructor resolves the block and subject descriptions once. Run reads both fields and
 * returns success whenever the field at index 0 cannot supply a line number. Otherwise it returns
 * a blocking failure carrying MESSAGE2, attached to the field at index 0, when the field at index
 * 1 is missing or the two numbers differ.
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

public class RuleS90_G00_90_001_CST_11
    implements IRuleWithId, StructureConstants
{
    // fields of the IRule
    private final RuleCriticity ruleCriticity;
    /**
     * Description of the S90.G00.90 block this rule is run against.
     */
    private final BlockDescription context;
    /**
     * Description of S90.G00.90.001, the declared count this rule checks, returned by
     * getSubject().
     */
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    // fields of the IRuleWithId
    public static final int ID = 29;
    public static final String MESSAGE = "Error";
    private MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
    // message and usedData constants


    public static final String MESSAGE2 = "Votre envoi contient un nombre de rubriques différents du nombre déclaré. Ceci n\'est pas admis.";
    public static final String[] USED_DATA =
            new String[] {"S90.G00.90.001", "S90.G00.90.002"};

    
    public RuleS90_G00_90_001_CST_11 (final StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription( "S90.G00.90" );
        this.subject = modelAccessor.getFieldDescription( "S90.G00.90.001" );
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        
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
        return "S90.G00.90.001/CST-11";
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
        IMessageFieldNum s90_G00_90_001 = null;
        
        final Stream<IMessageBlock> ctxtStream = (blockCopy == null) ? Stream.empty() : Stream.of(blockCopy);
        final Stream<IMessageFieldNum> s90_G00_90_001Stream = ctxtStream
                 .map(b -> b.getField(0))
                 .filter(IMessageFieldNum.class::isInstance)
                 .map(IMessageFieldNum.class::cast)
                 .filter(Objects::nonNull);
        
        s90_G00_90_001 = s90_G00_90_001Stream.findFirst().orElse(null);
        return s90_G00_90_001;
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
        // Both casts assume numeric fields; a field of another type throws ClassCastException
        // here, before the try below can catch anything.
        final IMessageFieldNum nbRub = (IMessageFieldNum) block.getField(0);
        final IMessageFieldNum nbDsn = (IMessageFieldNum) block.getField(1);
        // -1 marks a missing S90.G00.90.002 and is kept until the comparison below, where it
        // always fails the rule.
        int rubriqueNbr = -1;
 
        // the line number of S90.G00.90.002 gives the number of lines actually sent
        if(nbDsn != null)
        {
            // Only the position is taken from this field, not its value.
            rubriqueNbr = nbDsn.getFieldLocalizer().getLineNumber();
        }
 
        // Probe: any exception while reading the line number of the field at index 0, including
        // the NullPointerException a missing field raises, ends the check with success.
        try
        {
            IMessageFieldNum nbRubrique = (IMessageFieldNum) block.getField(0);
            nbRubrique.getFieldLocalizer().getLineNumber();
        }
 
        catch(Exception e){
            return IRule.SUCCESS;}
 
        if(nbRub == null)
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
 
        if (rubriqueNbr == -1 || nbRub.neq(BigDecimal.valueOf(rubriqueNbr)))
        {
            // The failure is attached to the declared count, so the reported location is that of
            // S90.G00.90.001.
            return new RuleFailure(this,
                    nbRub,
                    block,
                    MESSAGE2);
        }
 
        return IRule.SUCCESS;
    }


}
