/*
 * Mirrors the S21.G00.97.006 rule from the other side: it checks one S21.G00.97 block and fails,
 * blocking, when neither the field at index 6 (S21.G00.97.007) nor the field at index 5
 * (S21.G00.97.006) is present. Descriptions are resolved once in the constructor, so run keeps no
 * state between calls. Run reads both fields from the given block and evaluates the condition
 * starting from 007. On failure it attaches the same message as the sibling rule to the field at
 * index 6 returned by the private getSubject, or to a field built by the MessageElementFactory
 * when that field is missing.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_97_007_CCH_11
    implements IRuleWithId, StructureConstants
{
    // fields of the IRule
    private final RuleCriticity ruleCriticity;
    /**
     * Description of the S21.G00.97 block this rule is evaluated in, handed out by getContext.
     */
    private final BlockDescription context;
    /**
     * Description of S21.G00.97.007; its fully qualified id is what run uses to create a field
     * when index 6 is empty.
     */
    private final FieldDescription subject;
    /**
     * Builds the null-valued field a failure needs when S21.G00.97.007 is not in the message.
     */
    private final MessageElementFactory messageElementFactory;
    // fields of the IRuleWithId
    public static final int ID = 139;
    public static final String MESSAGE = "Vous n’avez déclaré aucune des deux rubriques « Montant de la part imposable - S21.G00.97.006 » ou « Montant de la part non imposable - S21.G00.97.007 ». Ceci n\'est pas admis.";
    /**
     * Resolved from the S21.G00.97 identifier and only returned by getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_97_007_CCH_11 (final StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription( "S21.G00.97" );
        this.subject = modelAccessor.getFieldDescription( "S21.G00.97.007" );
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.97");
        
        // Fixed to BLOCKING for every instance.
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    // IRule method
    
    /**
     * Retourne la criticité associée à la règle.
     */
    public RuleCriticity getCriticity () {
        return this.ruleCriticity;
    }
    
    /**
     * Code standard formé du code de la rubrique concernée,
     * du symbole "/" et du code de la règle.
     *
     * @return code de la règle
     */
    public String getCode () {
        // Same rule code CCH-11 as the check on S21.G00.97.006; only the subject field part
        // differs, so the two codes stay distinct.
        return "S21.G00.97.007/CCH-11";
    }

    public BlockDescription getContext () {
        return this.context;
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
        IMessageFieldNum s21_G00_97_007 = null;
        
        // Zero or one block in the stream: a null context gives a null field rather than an
        // exception.
        final Stream<IMessageBlock> ctxtStream = (blockCopy == null) ? Stream.empty() : Stream.of(blockCopy);
        final Stream<IMessageFieldNum> s21_G00_97_007Stream = ctxtStream
                 .map(b -> b.getField(6))
                 .filter(IMessageFieldNum.class::isInstance)
                 .map(IMessageFieldNum.class::cast)
                 .filter(Objects::nonNull);
        
        // Null when index 6 is empty or holds something other than an IMessageFieldNum.
        s21_G00_97_007 = s21_G00_97_007Stream.findFirst().orElse(null);
        return s21_G00_97_007;
    }
    
    /**
     * Retourne la meilleure ligne correspondant à la recherche faite dans la méthode getSubject.
     * Ici, c'est la première ligne du contexte
     * @return le numéro de la ligne correspondante
     */
    private int getSubjectBestLineNumber(final IMessageBlock context)
    {
        // Needs a non-null context; the block's first line is the only position available when the
        // subject field does not exist.
        return context.getFirstLine();
    }
    
    /**
     * Action d'évaluation de la règle.
     * Retourne le résultat de l'évaluation de la règle. Le résultat de l'évaluation
     * est SUCCESS ou FAILURE
     *
     * @param context bloc de contexte de la règle
     * @return success ou failure, si éxécution
     */
    @Override
    public IRuleResult run(final IMessageBlock context) {
          IMessageBlock blockCopy = context;
          IMessageBlock rootBlock = blockCopy;
        final Stream<IMessageBlock> ctxtStream = (blockCopy == null) ? Stream.empty() : Stream.of(blockCopy);
        final Stream<IMessageFieldNum> s21_G00_97_007Stream = ctxtStream
                 .map(b -> b.getField(6))
                 .filter(IMessageFieldNum.class::isInstance)
                 .map(IMessageFieldNum.class::cast)
                 .filter(Objects::nonNull);
        final IMessageFieldNum s21_G00_97_007 = s21_G00_97_007Stream.findFirst().orElse(null);
        // The first stream is spent after findFirst, and a Java stream cannot be reused, so a new
        // one is built to read index 5, S21.G00.97.006.
        final Stream<IMessageBlock> ctxtStream1 = (blockCopy == null) ? Stream.empty() : Stream.of(blockCopy);
        final Stream<IMessageFieldNum> s21_G00_97_006Stream = ctxtStream1
                 .map(b -> b.getField(5))
                 .filter(IMessageFieldNum.class::isInstance)
                 .map(IMessageFieldNum.class::cast)
                 .filter(Objects::nonNull);
        final IMessageFieldNum s21_G00_97_006 = s21_G00_97_006Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // True unless both are absent: a present 007 passes at once, and an absent 007 passes only
        // if 006 is present. A block carrying just 006 passes; a block with neither fails.
        result= (BuiltinFunctions.isAbsent(s21_G00_97_007) ? BuiltinFunctions.isPresent(s21_G00_97_006) : true);
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            if (getSubject(context) == null) {
                        // No field at index 6, so one is created from the subject description with
                        // a null value, positioned by a SequentialLocalizer on the block's first
                        // line.
                        final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                        ruleResult = new RuleFailure(this, subject, context, "Vous n’avez déclaré aucune des deux rubriques « Montant de la part imposable - S21.G00.97.006 » ou « Montant de la part non imposable - S21.G00.97.007 ». Ceci n\'est pas admis.");
            } else {
        
                // Here an IMessageFieldNum exists at index 6, so the failure points at that field
                // and its own line.
                ruleResult = new RuleFailure (this, getSubject(context), context,"Vous n’avez déclaré aucune des deux rubriques « Montant de la part imposable - S21.G00.97.006 » ou « Montant de la part non imposable - S21.G00.97.007 ». Ceci n\'est pas admis.");
            }
        }
        return ruleResult;
    }

    // IRuleWithId method
    /**
     * L'identifiant de la règle.
     */
    public int getUniqueId () {
        return ID;
    }

    /**
     * Non utilisé : lève toujours une UnsupportedOperationException.
     */
    public List<FieldDescription> getUsedData () {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Le champ le plus profond dans les contextes d'exécution de la règle.
     *
     * @return ascendant le plus profond
     */
    public MessageElementDescription getDeepestAncestor () {
        return deepestAncestor;
    }
}
