/*
 * Checks one S21.G00.20 block. The identifier at index 0, extended with "AAR" through
 * BuiltinFunctions.concat, is looked up with ExternalFunctions.isInExternalRefConcat against two
 * references into one CSV source. When it matches, the years of the start and end dates at indexes
 * 5 and 6 must compare equal under Operators.eq; no match means success. A failure becomes a
 * blocking RuleFailure with MESSAGE, attached to the start-date field or to a placeholder at the
 * block's first line. Unlike the same-month rule on these dates, no presence check on the dates
 * comes before the comparison.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.neorau.v161r1.common.ExternalFunctions;

public class RuleS21_G00_20_006_CCH_12 implements IRuleWithId,StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Returned by getUniqueId. It follows 28 and 29 used by the other two rules.
	 */
	public static final int ID = 30;
	public static final String MESSAGE="Les dates de début (S21.G00.20.006) et de fin de période de rattachement (S21.G00.20.007) que vous avez renseignées ne font pas partie du même exercice civil. Ceci n\'est pas permis pour les versements aux organismes de retraite complémentaire AGIRC-ARRCO.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;


	/**
	 * Descriptions are resolved once per instance. The criticity is fixed to BLOCKING and never
	 * changes afterwards.
	 */
	public RuleS21_G00_20_006_CCH_12(StandardAccessor modelAccessor) {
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
	 * Gives the start-date field a failure is attached to. It is null for a null block or when
	 * index 5 holds no date field.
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

		// Fresh one-element streams are needed for each field because findFirst consumes a stream.
		final Stream<IMessageBlock> ctxtStream = ctxt==null? Stream.empty():Stream.of(ctxt);
		final Stream<IMessageFieldAlphanum> s21_G00_20_001Stream = ctxtStream.map( b->b.getField(0) ).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_20_001 = s21_G00_20_001Stream.findFirst().orElse(null);

		final Stream<IMessageBlock> ctxtStream1 = ctxt==null? Stream.empty():Stream.of(ctxt);
		final Stream<IMessageFieldDate> s21_G00_20_006Stream = ctxtStream1.map( b->b.getField(5) ).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_20_006 = s21_G00_20_006Stream.findFirst().orElse(null);

		final Stream<IMessageBlock> ctxtStream2 = ctxt==null? Stream.empty():Stream.of(ctxt);
		final Stream<IMessageFieldDate> s21_G00_20_007Stream = ctxtStream2.map( b->b.getField(6) ).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_20_007 = s21_G00_20_007Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;

		Boolean result = false;
		// The lookup always runs first, even when the identifier is absent, in which case concat
		// receives null. The two references passed differ only in the part after "#". Only a match
		// leads to yearFromDate on both dates, and Operators.eq on the two years then decides.
		// Without a match the result is true. Absent dates reach yearFromDate as null.
		result = ExternalFunctions.isInExternalRefConcat("csv://NEORAU27-IVOP-P27V01#1", "csv://NEORAU27-IVOP-P27V01#3", BuiltinFunctions.concat(s21_G00_20_001==null? null : s21_G00_20_001, "AAR")) ? Operators.eq(BuiltinFunctions.yearFromDate(s21_G00_20_006==null? null : s21_G00_20_006), BuiltinFunctions.yearFromDate(s21_G00_20_007==null? null : s21_G00_20_007)) : true;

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
		// Concatenation yields "S21.G00.20.006/CCH-12".
		return	"S21.G00.20.006"+"/CCH-"+"12";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so callers must not depend on this rule listing the fields it reads.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
