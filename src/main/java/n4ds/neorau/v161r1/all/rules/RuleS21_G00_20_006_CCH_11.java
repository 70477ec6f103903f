/*
 * Checks one S21.G00.20 block by reading the identifier at field index 0 and the period dates at
 * indexes 5 and 6. When both dates are present and the identifier is found in the external CSV
 * reference, the two dates must satisfy BuiltinFunctions.sameMonth; all other cases succeed. run
 * reads the three fields, evaluates a nested condition and returns either IRule.SUCCESS or a
 * blocking RuleFailure with MESSAGE. The failure is attached to the start-date field, or to a
 * placeholder at the block's first line when that field is missing.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_20_006_CCH_11 implements IRuleWithId,StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Returned by getUniqueId. It sits between the ids 28 and 30 used by the neighbouring rules.
	 */
	public static final int ID = 29;
	public static final String MESSAGE="Vous avez renseigné la rubrique \"Identifiant Organisme - S21.G00.20.001\" avec le SIRET d'une caisse Urssaf, sans inclure dans le même mois civil la \"Date de début de période de rattachement - S21.G00.20.006\" et la \"Date de fin de période de rattachement - S21.G00.20.007\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	/**
	 * Needed by run, which passes it to isInExternalRef so the identifier lookup goes through the
	 * same model accessor.
	 */
	private final StandardAccessor modelAccessor;


	/**
	 * All descriptions are resolved once here. The subject is the start date, S21.G00.20.006,
	 * which is the field a failure points to.
	 */
	public RuleS21_G00_20_006_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.20");
		this.subject = modelAccessor.getFieldDescription("S21.G00.20.006");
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
	 * Returns the start-date field used as the failure's subject. It is null when the block is
	 * null or index 5 holds no date field, since isInstance rejects both.
	 */
	private IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_20_006 = null;

		final Stream<IMessageBlock> ctxtStream = ctxt==null? Stream.empty():Stream.of(ctxt);
		final Stream<IMessageFieldDate> s21_G00_20_006Stream = ctxtStream.map( b->b.getField(5) ).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		s21_G00_20_006 = s21_G00_20_006Stream.findFirst().orElse(null);


		return s21_G00_20_006;
	}

	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	@Override
	public IRuleResult run(IMessageBlock context){
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;

		// Three separate one-element streams are built because each is consumed by its own
		// findFirst and cannot be reused.
		final Stream<IMessageBlock> ctxtStream = ctxt==null? Stream.empty():Stream.of(ctxt);
		final Stream<IMessageFieldDate> s21_G00_20_006Stream = ctxtStream.map( b->b.getField(5) ).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_20_006 = s21_G00_20_006Stream.findFirst().orElse(null);

		final Stream<IMessageBlock> ctxtStream1 = ctxt==null? Stream.empty():Stream.of(ctxt);
		final Stream<IMessageFieldDate> s21_G00_20_007Stream = ctxtStream1.map( b->b.getField(6) ).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_20_007 = s21_G00_20_007Stream.findFirst().orElse(null);

		final Stream<IMessageBlock> ctxtStream2 = ctxt==null? Stream.empty():Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = ctxtStream2.map( b->b.getField(0) ).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_20_001 = s21_G00_20_001Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		Boolean result = false;
		// The condition reads as: both dates present ? (identifier found in the reference ?
		// sameMonth(start, end) : true) : true. A start present with the end absent gives true
		// without touching the CSV. Both present with an identifier not in the reference also
		// gives true. Only both present and found lets sameMonth decide. The "==null? null :"
		// wrappers pass each value through unchanged.
		result = ( BuiltinFunctions.isPresent(s21_G00_20_006) && BuiltinFunctions.isPresent(s21_G00_20_007) )? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEORAU27-URSSAF-P27V01.csv#1", (s21_G00_20_001==null? null : s21_G00_20_001)) ?  BuiltinFunctions.sameMonth((s21_G00_20_006==null? null :s21_G00_20_006), (s21_G00_20_007==null? null : s21_G00_20_007)) : true : true;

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
		// Concatenation yields "S21.G00.20.006/CCH-11".
		return	"S21.G00.20.006"+"/CCH-"+"11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws. This rule's inputs are gathered inside run, not reported through this
		// method.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
