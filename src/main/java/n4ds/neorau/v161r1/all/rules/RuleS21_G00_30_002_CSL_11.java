/*
 * Checks the family name of an S21.G00.30 block, and its pairing with the first name, by
 * delegating to NomControleurUtil and CoupleNomPrenomControleurUtil. It then turns their verdict
 * into a blocking result. run reads fields 1 and 3 directly and runs the name check. It runs the
 * pair check only when a first name is there, and merges that check's messages into the name
 * controller. The failure text comes from those merged messages rather than from MESSAGE, and the
 * failure is attached to the family-name field.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

public class RuleS21_G00_30_002_CSL_11 implements IRuleWithId, StructureConstants
{
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 36;
	public static final String MESSAGE = "Error";
	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	/**
	 * Lists the family-name and first-name field ids that run reads. getUsedData does not return
	 * this list, since it throws.
	 */
	public static final String[] USED_DATA = {"S21.G00.30.002", "S21.G00.30.004"};

	public RuleS21_G00_30_002_CSL_11(StandardAccessor modelAccessor)
	{
		context = modelAccessor.getBlockDescription("S21.G00.30");
		subject = modelAccessor.getFieldDescription("S21.G00.30.002");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId()
	{
		return ID;
	}

	public List<FieldDescription> getUsedData()
	{
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor()
	{
		return deepestAncestor;
	}

	public BlockDescription getContext()
	{
		return context;
	}

	public RuleCriticity getCriticity()
	{
		return ruleCriticity;
	}

	@Override
	public String getCode()
	{
		return "S21.G00.30.002/CSL-11";
	}

	public FieldDescription getSubject()
	{
		return subject;
	}

	/**
	 * Returns field 1 when it is alphanumeric, else null. A null block gives null.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context)
	{
		final IMessageBlock ctxt = context;
		IMessageFieldAlphanum nom = null;
		Stream<IMessageBlock> ctxtStream;
		ctxtStream = (ctxt == null ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> nomStream;
		nomStream = ctxtStream.map(b -> b.getField(1))
			   .filter(IMessageFieldAlphanum.class::isInstance)
			   .map(IMessageFieldAlphanum.class::cast)
			   .filter(Objects::nonNull);
		nom = nomStream.findFirst().orElse(null);
		return nom;
	}

	private int getSubjectBestLineNumber(final IMessageBlock context)
	{
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(final IMessageBlock context)
	{
		// champ 1 : nom de famille (S21.G00.30.002) ; champ 3 : prénom (S21.G00.30.004)
		IMessageField<?> nomFamilleTraite;
		// These fields are read straight from the block without the stream guard that getSubject
		// uses. So run needs a non-null block, and it uses each field whatever its type.
		nomFamilleTraite = (context.getField(1));
		IMessageField<?> prenomTraite;
		prenomTraite = (context.getField(3));
		NomControleurUtil controleur = new NomControleurUtil();
		CoupleNomPrenomControleurUtil controleur2 = new CoupleNomPrenomControleurUtil();
		// Without a family-name value nothing is checked and the block passes, even when a first
		// name is present.
		if ((nomFamilleTraite != null) && (nomFamilleTraite.getValueAsString() != null))
		{
			String nom = nomFamilleTraite.getValueAsString();
			controleur.controleNom(nom);
			// The pair check runs only when both values exist. A missing first name leaves
			// controleur2 in its freshly constructed state.
			if ((prenomTraite != null) && (prenomTraite.getValueAsString() != null))
			{
				String prenom = prenomTraite.getValueAsString();
				controleur2.controleCoupleNomPrenom(nom, prenom);
				if (!controleur2.getResultatRetourControle())
				{
					// Copies the pair check's negative verdict and its messages into controleur,
					// so that one message string covers both checks.
					controleur.setResultatRetourControle(false);
					for (String msg : controleur2.getMessagesRetourControle())
					{
						controleur.getMessagesRetourControle().add(msg);
					}
				}
			}
			// The test reads both controllers, so controleur2's initial result counts even when no
			// pair check ran. The non-short-circuit | evaluates both sides.
			if (!controleur.getResultatRetourControle() | !controleur2.getResultatRetourControle())
			{
				// The failure names nomFamilleTraite as its field and takes its text from the
				// joined messages of controleur.
				return new RuleFailure(this, nomFamilleTraite, context, controleur.messagesRetourControleToString());
			}
			else
			{
				return IRule.SUCCESS;
			}
		}
		else
		{
			return IRule.SUCCESS;
		}
	}
}
