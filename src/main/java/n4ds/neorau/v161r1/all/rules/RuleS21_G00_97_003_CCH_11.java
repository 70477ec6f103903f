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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.neorau.v161r1.common.ExternalFunctions;

/**
* Rule with id 134
* <ul>
* <li>Code :  S21.G00.97.003/CCH-11 </li>
* </ul>
* <p>
* <ul>
* <li>Message d'erreur :
* <pre>
* Vous avez renseigné une date postérieure à celle du dernier jour du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.
* </pre>
* </li>
* <li><b>Description de l'action à réaliser : </b>
* Si S21.G00.97.003 est présente au format MMAAAA et S20.G00.05.005 est présente,
* S21.G00.97.003 ne doit pas être postérieure au mois et à l'année de S20.G00.05.005.
* </li>
* <li><b>Primitive utilisée : </b>
* ExternalFunctions.isDateMMAAAALater
*
* </li>
* <li><b>Chemin(s) vers l'erreur : </b>
* <ul>
*      * <li>S21.G00.97.003</li>
*      *
* </ul></li>
* </ul>
*/

public class RuleS21_G00_97_003_CCH_11 implements IRuleWithId, StructureConstants {


	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	public static final int ID = 134;
	public static final String MESSAGE = "Vous avez renseigné une date postérieure à celle du dernier jour du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;

	public RuleS21_G00_97_003_CCH_11(final StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.97");
		subject = modelAccessor.getFieldDescription("S21.G00.97.003");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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
		IMessageFieldAlphanum S21_G00_97_003 = null;

		Stream<IMessageBlock> blockStream = rootBlock == null ? Stream.empty() : Stream.of(rootBlock);
		Stream<IMessageFieldAlphanum> S21_G00_97_003Stream = blockStream
			.map(block -> block.getField(2))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		S21_G00_97_003 = S21_G00_97_003Stream.findFirst().orElse(null);

		return S21_G00_97_003;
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
		Stream<IMessageFieldAlphanum> S21_G00_97_003Stream = blockStream
			.map(block -> block.getField(2))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum S21_G00_97_003 = S21_G00_97_003Stream.findFirst().orElse(null);
		
		// Walk up four parent levels to reach the S20.G00.05 block
		Stream<IMessageBlock> ns21_G00_30BlockStream = rootBlock == null ? Stream.empty() : Stream.of(rootBlock);
		Stream<IMessageBlock> ns21_G00_30BlockStream2 = ns21_G00_30BlockStream
			.map(block -> block.getParent())
			.filter(Objects::nonNull);
		Stream<IMessageBlock> ns21_G00_11BlockStream = ns21_G00_30BlockStream2
			.map(block -> block.getParent())
			.filter(Objects::nonNull);		
		Stream<IMessageBlock> ns21_G00_06BlockStream = ns21_G00_11BlockStream
			.map(block -> block.getParent())
			.filter(Objects::nonNull);
		Stream<IMessageBlock> s20_G00_05BlockStream = ns21_G00_06BlockStream
			.map(block -> block.getParent())
			.filter(Objects::nonNull);
		Stream<IMessageFieldDate> s20_G00_05_005Stream = s20_G00_05BlockStream
			.map(block -> block.getField(4))
			.filter(IMessageFieldDate.class::isInstance)
			.map(IMessageFieldDate.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;

		Boolean result = false;


		result = (BuiltinFunctions.isPresent(S21_G00_97_003) &&
			ExternalFunctions.isDateMMYYYY(S21_G00_97_003 == null ? null : S21_G00_97_003) &&
			BuiltinFunctions.isPresent(s20_G00_05_005)) ?
			!ExternalFunctions.isDateMMAAAALater(S21_G00_97_003 == null ? null : S21_G00_97_003, BuiltinFunctions.monthAndYear(s20_G00_05_005 == null ? null : s20_G00_05_005))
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
		return "S21.G00.97.003/CCH-11";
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
