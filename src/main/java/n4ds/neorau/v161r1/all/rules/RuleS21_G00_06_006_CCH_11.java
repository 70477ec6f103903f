/*
 * Checks one S21.G00.06 block: when the field at index 3 is present, the field at index 4 must be
 * present too, and a blocking failure is reported otherwise. The constructor resolves the block
 * and field descriptions once from the model accessor. run reads both fields from the given block,
 * evaluates the condition with BuiltinFunctions.isPresent, and builds the result. A failure is
 * attached to the index-4 field when the block has one; otherwise it goes to a field created at
 * the block's first line, so the report always has a field to point at.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_06_006_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity ;

	private final BlockDescription context  ;

	private final FieldDescription subject ;

	private final MessageElementFactory messageElementFactory ; 
	/**
	 * Numeric identifier returned by getUniqueId, separate from the text code returned by getCode.
	 */
	public static final int ID = 12 ;

	/**
	 * Fixed French text carried by every failure of this rule.
	 */
	public static final String MESSAGE = "Vous avez renseigné le code postal de l'émetteur sans renseigner la localité correspondante." ;

	private final MessageElementDescription deepestAncestor ;

	private final StandardAccessor modelAccessor ;

	public RuleS21_G00_06_006_CCH_11(StandardAccessor modelAccessor)  {

		// Descriptions are resolved once per rule instance and reused by every call to run.
		context = modelAccessor.getBlockDescription("S21.G00.06") ;
		subject = modelAccessor.getFieldDescription("S21.G00.06.006");
		this.messageElementFactory = new MessageElementFactory(modelAccessor) ;
		this.modelAccessor = modelAccessor ;
		
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06") ;
		ruleCriticity = RuleCriticity.BLOCKING;
	}
	

	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
	    return context ;
	}
	public FieldDescription getSubject() {
		return subject ;
	}
	
	/**
	 * Returns the block's field at index 4 only when it is an IMessageFieldAlphanum. A null block,
	 * a missing field or a field of another type all give null, because the one-element stream
	 * ends up empty and orElse supplies null.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
	
		IMessageBlock  ctxt = context;
	
		IMessageFieldAlphanum s21_G00_06_006 = null ;
	
	
	
		Stream<IMessageBlock> ctxtStream =  ctxt == null ? Stream.empty() : Stream.of(ctxt);
	
		Stream<IMessageFieldAlphanum> s21_G00_06_006Stream = ctxtStream.map(b -> b.getField(4))
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);
	
		s21_G00_06_006 = s21_G00_06_006Stream.findFirst().orElse(null);
	
		return s21_G00_06_006;
	}
	
	/**
	 * Line used to place a field created for a failure report; the block must not be null here.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	

	@Override
	public IRuleResult run(IMessageBlock context) {

		
		IMessageBlock ctxt = context;
		IMessageBlock root =  ctxt;


		// Wrapping the possibly null block in a stream of zero or one element makes the lookups
		// below yield null instead of throwing when no block is given.
		Stream<IMessageBlock> ctxtStream =  ctxt == null ? Stream.empty() : Stream.of(ctxt);


        Stream<IMessageFieldAlphanum> s21_G00_06_005Stream = ctxtStream.map(b -> b.getField(3))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_06_005 = s21_G00_06_005Stream.findFirst().orElse(null);

		// A second stream is needed because findFirst consumed the first one, and a Java stream
		// cannot be traversed twice.
		Stream<IMessageBlock> ctxtStream2 =  ctxt == null ? Stream.empty() : Stream.of(ctxt);


		Stream<IMessageFieldAlphanum> s21_G00_06_006Stream = ctxtStream2.map(b -> b.getField(4))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_06_006 = s21_G00_06_006Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;

		Boolean result = false ;

		// the locality (006) is required whenever the postal code (005) is present
		result = BuiltinFunctions.isPresent(s21_G00_06_005)? BuiltinFunctions.isPresent(s21_G00_06_006) : true;

		// Trace: index 3 present and index 4 absent gives false and a failure. Index 3 absent
		// gives true whatever index 4 holds. Both present gives true.
		if( result )
			ruleResult = IRule.SUCCESS ;
		else if( getSubject(context) == null ){
			// Creates a field with the subject's full qualified id, a null value and the block's
			// first line, so the failure still names the expected field and a position.
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId() , null, new SequentialLocalizer(getSubjectBestLineNumber(context)) ) ;
			ruleResult = new RuleFailure(this, subject, context,
					MESSAGE);
		}
		else
			ruleResult = new RuleFailure(this, (IMessageField<?>) getSubject( context ), context, 
				MESSAGE);

		return ruleResult ;
	}




	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Text code of the rule, as opposed to the numeric ID.
		return "S21.G00.06.006/CCH-11";
	}

	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException, so no caller may use it on this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
