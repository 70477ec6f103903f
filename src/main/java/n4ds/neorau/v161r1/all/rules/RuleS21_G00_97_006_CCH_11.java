/*
 * Checks one S21.G00.97 block and reports a blocking failure when neither its field at index 5
 * (S21.G00.97.006) nor its field at index 6 (S21.G00.97.007) is present. The constructor resolves
 * the block and field descriptions once from the StandardAccessor and keeps them in final fields,
 * so run holds no state between calls. Run reads both fields from the block it is given and
 * evaluates the either-or condition. On failure it attaches the shared message to the field at
 * index 5 found by the private getSubject, or to a field the MessageElementFactory creates when
 * that field is missing.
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

public class RuleS21_G00_97_006_CCH_11
    implements IRuleWithId, StructureConstants
{
    // fields of the IRule
    private final RuleCriticity ruleCriticity;
    /**
     * Description of the S21.G00.97 block the rule runs against, handed out by getContext.
     */
    private final BlockDescription context;
    /**
     * Description of S21.G00.97.006; run takes its fully qualified id to create a field when the
     * block has none at index 5.
     */
    private final FieldDescription subject;
    /**
     * Creates the null-valued field that a failure is attached to when the subject is missing from
     * the message.
     */
    private final MessageElementFactory messageElementFactory;
    // fields of the IRuleWithId
    public static final int ID = 138;
    public static final String MESSAGE = "Vous n’avez déclaré aucune des deux rubriques « Montant de la part imposable - S21.G00.97.006 » ou « Montant de la part non imposable - S21.G00.97.007 ». Ceci n\'est pas admis.";
    /**
     * Resolved from the S21.G00.97 identifier and only returned by getDeepestAncestor.
     */
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_97_006_CCH_11 (final StandardAccessor modelAccessor)
    {
        this.context = modelAccessor.getBlockDescription( "S21.G00.97" );
        this.subject = modelAccessor.getFieldDescription( "S21.G00.97.006" );
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.97");
        
        // Every instance reports BLOCKING; no constructor argument changes it.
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
        return "S21.G00.97.006/CCH-11";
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
        IMessageFieldNum s21_G00_97_006 = null;
        
        // A stream of zero or one block lets a null context yield a null field instead of
        // throwing.
        final Stream<IMessageBlock> ctxtStream = (blockCopy == null) ? Stream.empty() : Stream.of(blockCopy);
        final Stream<IMessageFieldNum> s21_G00_97_006Stream = ctxtStream
                 .map(b -> b.getField(5))
                 .filter(IMessageFieldNum.class::isInstance)
                 .map(IMessageFieldNum.class::cast)
                 .filter(Objects::nonNull);
        
        // Null when index 5 holds no field, or holds one that is not an IMessageFieldNum.
        s21_G00_97_006 = s21_G00_97_006Stream.findFirst().orElse(null);
        return s21_G00_97_006;
    }
    
    /**
     * Retourne la meilleure ligne correspondant à la recherche faite dans la méthode getSubject.
     * Ici, c'est la première ligne du contexte
     * @return le numéro de la ligne correspondante
     */
    private int getSubjectBestLineNumber(final IMessageBlock context)
    {
        // Requires a non-null context; the first line of the block is used because the subject may
        // have no line of its own.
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
        final Stream<IMessageFieldNum> s21_G00_97_006Stream = ctxtStream
                 .map(b -> b.getField(5))
                 .filter(IMessageFieldNum.class::isInstance)
                 .map(IMessageFieldNum.class::cast)
                 .filter(Objects::nonNull);
        final IMessageFieldNum s21_G00_97_006 = s21_G00_97_006Stream.findFirst().orElse(null);
        // A second stream is built because findFirst consumed the first and a Java stream cannot
        // be traversed twice; this one reads index 6, S21.G00.97.007.
        final Stream<IMessageBlock> ctxtStream1 = (blockCopy == null) ? Stream.empty() : Stream.of(blockCopy);
        final Stream<IMessageFieldNum> s21_G00_97_007Stream = ctxtStream1
                 .map(b -> b.getField(6))
                 .filter(IMessageFieldNum.class::isInstance)
                 .map(IMessageFieldNum.class::cast)
                 .filter(Objects::nonNull);
        final IMessageFieldNum s21_G00_97_007 = s21_G00_97_007Stream.findFirst().orElse(null);
        IRuleResult ruleResult = null;
        Boolean result = false;
        // Fails only when both are absent: a present 006 gives true without looking at 007, and an
        // absent 006 defers to whether 007 is present. A block with only 007 passes; a block with
        // neither fails.
        result= (BuiltinFunctions.isAbsent(s21_G00_97_006) ? BuiltinFunctions.isPresent(s21_G00_97_007) : true);
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            if (getSubject(context) == null) {
                        // With no field at index 5, one is created from the subject description,
                        // with a null value and a SequentialLocalizer on the block's first line,
                        // so the error still has a field and a position.
                        final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                        ruleResult = new RuleFailure(this, subject, context, "Vous n’avez déclaré aucune des deux rubriques « Montant de la part imposable - S21.G00.97.006 » ou « Montant de la part non imposable - S21.G00.97.007 ». Ceci n\'est pas admis.");
            } else {
        
                // An IMessageFieldNum exists at index 5 here, so the failure is attached to that
                // field and its own location.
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
