/*
 * Checks the field at index 7 of an S21.G00.06 block: when it is present, its value must be found
 * in the external reference named by the string given to BuiltinFunctions.isInExternalRef. That
 * lookup uses the model accessor kept from construction. run reads the field through a
 * zero-or-one-element stream, evaluates the condition, and returns success or a blocking failure
 * with the fixed MESSAGE. The failure is attached to the field itself when it exists and is
 * alphanumeric; otherwise it goes to a field created at the block's first line with the subject's
 * id.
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

public class RuleS21_G00_06_010_CRE_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity ;

	private final BlockDescription context  ;

	private final FieldDescription subject ;

	private final MessageElementFactory messageElementFactory ;
	/**
	 * Numeric identifier returned by getUniqueId, separate from the text code of getCode.
	 */
	public static final int ID = 13 ;

	/**
	 * Fixed text for every failure. The check itself only consults the external reference, so this
	 * text does not drive the result.
	 */
	public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table Iso 3166-1-A2, ou est égale à l'un des codes suivants : 'FR' ,'GP', 'BL', 'MF', 'MQ', 'GF', 'RE', 'PM', 'YT', 'WF', 'PF', 'NC', 'MC'. Ceci n'est pas admis." ;

	private final MessageElementDescription deepestAncestor ;

	/**
	 * Kept after construction because run passes it to isInExternalRef.
	 */
	private final StandardAccessor modelAccessor ;

	public RuleS21_G00_06_010_CRE_11(StandardAccessor modelAccessor)  {

		// Descriptions are resolved once per instance and reused by every run.
		context = modelAccessor.getBlockDescription("S21.G00.06") ;
		subject = modelAccessor.getFieldDescription("S21.G00.06.010");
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
	 * Returns the index-7 field only when it is an IMessageFieldAlphanum; a null block, a missing
	 * field or another field type give null.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
	
		IMessageBlock  ctxt = context;
	
		IMessageFieldAlphanum s21_G00_06_010 = null ;
	
	
	
		Stream<IMessageBlock> ctxtStream =  ctxt == null ? Stream.empty() : Stream.of(ctxt);
	
		Stream<IMessageFieldAlphanum> s21_G00_06_010Stream = ctxtStream.map(b -> b.getField(7))
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(IMessageFieldAlphanum.class::cast)
		.filter(Objects::nonNull);
	
		s21_G00_06_010 = s21_G00_06_010Stream.findFirst().orElse(null);
	
		return s21_G00_06_010;
	}
	
	/**
	 * Line for a field created for a failure report; needs a non-null block.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}

	

	@Override
	public IRuleResult run(IMessageBlock context) {

		
		IMessageBlock ctxt = context;
		IMessageBlock root =  ctxt;


		// The zero-or-one-element stream lets a null block or a missing or non-alphanumeric field
		// come out as null instead of throwing.
		Stream<IMessageBlock> ctxtStream =  ctxt == null ? Stream.empty() : Stream.of(ctxt);


        Stream<IMessageFieldAlphanum> s21_G00_06_010Stream = ctxtStream.map(b -> b.getField(7))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_06_010 = s21_G00_06_010Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;

		Boolean result = false ;

		// a country code, when present, must be found in the external reference table
		result = BuiltinFunctions.isPresent(s21_G00_06_010)? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEORAU27-PAY-P27V01#1", s21_G00_06_010 == null ? null : s21_G00_06_010) : true;

		// Trace: an absent field gives true and success. A present value found in the reference
		// gives true. A present value not found gives false and a failure.
		if( result )
			ruleResult = IRule.SUCCESS ;
		else if( getSubject(context) == null ){
			// Creates a field with the subject's full qualified id, a null value and the block's
			// first line, so the failure names the expected field and a position.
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
		return "S21.G00.06.010/CRE-11";
	}

	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException, so no caller may use it on this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
