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
* Rule with id 132
* <ul>
* <li>Code :  S21.G00.81.002/CRE-11 </li>
* </ul>
* <p>
* <ul>
* <li>Message d'erreur :
* <pre>
* La valeur renseignée n'est pas présente dans la table "ICIP". Ceci n'est pas admis.
* </pre>
* </li>
* <li><b>Description de l'action à réaliser : </b>
* Si la rubrique S21.G00.81.002 est présente, sa valeur doit figurer dans la table ICIP.
* </li>
* <li><b>Primitive utilisée : </b>
* fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.isInExternalRef
*
* </li>
* <li><b>Chemin(s) vers l'erreur : </b>
* <ul>
*      * <li>S21.G00.81.002</li>
*      *
* </ul></li>
* </ul>
*/

public class RuleS21_G00_81_002_CRE_11 implements IRuleWithId, StructureConstants {


	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 132;
	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table \"ICIP\". Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_81_002_CRE_11(final StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.81");
		subject = modelAccessor.getFieldDescription("S21.G00.81.002");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.81");
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	/**
	* Returns the rule context. The rule should be
	* runned against all the blocks of the returned type.
	*/
	@Override
	public BlockDescription getContext() {
		return context;
	}

	/**
	* Returns the rule subject (the field on which
	* the result should be reported by default).
	*/
	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	* Returns the subject field found in the given block,
	* or null if there is none.
	*/
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		final IMessageBlock rootBlock = context;
		IMessageFieldAlphanum S21_G00_81_002 = null;

		Stream<IMessageBlock> blockStream = rootBlock == null ? Stream.empty() : Stream.of(rootBlock);
		Stream<IMessageFieldAlphanum> S21_G00_81_002Stream = blockStream
			.map(block -> block.getField(1))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		S21_G00_81_002 = S21_G00_81_002Stream.findFirst().orElse(null);

		return S21_G00_81_002;
	}

	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	* Implements the rule.
	* @param context The rule context
	* @return IRule.SUCCESS if everything is ok, otherwise a RuleFailure
	*/
	@Override
	public IRuleResult run(final IMessageBlock context) {

		final IMessageBlock rootBlock = context;
		Stream<IMessageBlock> blockStream = rootBlock == null ? Stream.empty() : Stream.of(rootBlock);
		Stream<IMessageFieldAlphanum> S21_G00_81_002Stream = blockStream
			.map(block -> block.getField(1))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum S21_G00_81_002 = S21_G00_81_002Stream.findFirst().orElse(null);	
		IRuleResult ruleResult = null;

		Boolean result = false;


		result = BuiltinFunctions.isPresent(S21_G00_81_002) ?
			BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEORAU27-ICIP-P27V01#1", S21_G00_81_002 == null ? null : S21_G00_81_002)
			: true;
		 
		
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
				getSubject().getFullQualifiedId(),
				null,
				new SequentialLocalizer(getSubjectBestLineNumber(context))
			);
			ruleResult = new RuleFailure(
				this,
				subject,
				context,
				MESSAGE
			);
		} else {
			ruleResult = new RuleFailure(
				this,
				getSubject(context),
				context,
				MESSAGE
			);
		}

		return ruleResult;	
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.81.002/CRE-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
