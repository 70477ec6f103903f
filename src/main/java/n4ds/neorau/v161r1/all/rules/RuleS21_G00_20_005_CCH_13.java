/*
 * Checks one S21.G00.20 block at a time. run reads the identifier at field index 0 and the amount
 * at field index 4. The amount is compared with 999999999 only when the identifier is present and
 * matches "DGFIP" or "DGFiP"; every other case returns IRule.SUCCESS. A failure becomes a
 * RuleFailure carrying MESSAGE, attached to the amount field or, when that field is missing, to a
 * placeholder field placed at the block's first line. The constructor resolves all model
 * descriptions once, and run keeps no state between calls, so one instance can check many blocks.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_20_005_CCH_13 implements IRuleWithId,StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Returned by getUniqueId. The other two rules use 29 and 30, so each id stays distinct.
	 */
	public static final int ID = 28;
	public static final String MESSAGE="Si la rubrique « Identifiant organisme – S21.G00.20.001 » est renseignée à « DGFIP » ou « DGFiP », le montant véhiculé en rubrique « Montant du versement – S21.G00.20.005 » doit être inférieur ou égal à 999999999.00.";
	/**
	 * Resolved from the block identifier "S21.G00.20" through getFieldDescription and handed back
	 * unchanged by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;


	/**
	 * Descriptions are looked up by identifier once, here. The criticity is fixed to BLOCKING, so
	 * getCriticity reports every failure of this rule as blocking.
	 */
	public RuleS21_G00_20_005_CCH_13(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.20");
		this.subject = modelAccessor.getFieldDescription("S21.G00.20.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor=modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.20");
		this.ruleCriticity=RuleCriticity.BLOCKING;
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
	 * Fetches the amount field again for failure reporting. It returns null when the block is null
	 * or when index 4 is empty or not numeric, because isInstance rejects both null and wrongly
	 * typed values.
	 */
	private IMessageFieldNum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldNum s21_G00_20_005 = null;

		final Stream<IMessageBlock> ctxtStream = ctxt==null? Stream.empty():Stream.of(ctxt);
		final Stream<IMessageFieldNum> s21_G00_20_005Stream = ctxtStream.map( b->b.getField(4) ).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		s21_G00_20_005 = s21_G00_20_005Stream.findFirst().orElse(null);


		return s21_G00_20_005;
	}

	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	@Override
	public IRuleResult run(IMessageBlock context){
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;

		// Each field gets its own one-element stream because a stream can be consumed only once,
		// and findFirst below is terminal.
		final Stream<IMessageBlock> ctxtStream = ctxt==null? Stream.empty():Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = ctxtStream.map( b->b.getField(0) ).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_20_001 = s21_G00_20_001Stream.findFirst().orElse(null);

		final Stream<IMessageBlock> ctxtStream1 = ctxt==null? Stream.empty():Stream.of(ctxt);
		final Stream<IMessageFieldNum> s21_G00_20_005Stream = ctxtStream1.map( b->b.getField(4) ).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		IMessageFieldNum s21_G00_20_005 = s21_G00_20_005Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		Boolean result = false;
		// The ternary short-circuits. If isPresent is false, Operators.in is never called and the
		// result is true. An identifier outside the two-element list also gives true whatever the
		// amount. Only a listed identifier hands the decision to Operators.le on the amount, so a
		// failure can only come from that branch.
		result = ( BuiltinFunctions.isPresent(s21_G00_20_001) && Operators.in(s21_G00_20_001, Arrays.asList("DGFIP", "DGFiP")) )? Operators.le(s21_G00_20_005, BigDecimal.valueOf(999999999.00)) : true;

		if(result){
			ruleResult = IRule.SUCCESS;
		}		else if(getSubject(context)==null){
			IMessageField subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null,new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context,MESSAGE);
		}else{
			ruleResult = new RuleFailure(this, getSubject(context), context,MESSAGE);
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity(){
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Concatenation yields "S21.G00.20.005/CCH-13".
		return	"S21.G00.20.005"+"/CCH-"+"13";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so any caller asking this rule for its used data fails. The rule's inputs
		// are read directly inside run instead.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
