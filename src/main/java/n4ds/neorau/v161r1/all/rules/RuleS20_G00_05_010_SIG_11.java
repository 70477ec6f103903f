/*
 * Checks one S20.G00.05 block: when the declaration currency equals "02", the postal code of the
 * first S21.G00.06 child block must begin with "986", "987" or "988". The constructor looks up the
 * block and field descriptions once through the StandardAccessor. run then reads the live values
 * from the block it is given and evaluates the condition. A pass returns IRule.SUCCESS. A failure
 * returns a RuleFailure carrying MESSAGE, attached to the currency field, or to an empty field
 * built for it when that field is absent.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS20_G00_05_010_SIG_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;
	
	public final static int ID = 8;
	public final static String MESSAGE = "Si la rubrique \"Devise de la déclaration - S20.G00.05.010\" est renseignée avec le caractère \"02 - franc Pacifique\", les trois premiers caractères de la rubrique \"Code postal -S21.G00.06.005\" doivent être \"986\" pour Wallis et Futuna, \"987\" pour la Polynésie Française ou \"988\" pour la Nouvelle Calédonie.";
	
	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	

	public RuleS20_G00_05_010_SIG_11(StandardAccessor modelAccessor) {
		super();
		
		this.context = modelAccessor.getBlockDescription("S20.G00.05");
		this.subject = modelAccessor.getFieldDescription("S20.G00.05.010");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		
		this.modelAccessor = modelAccessor;
		
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		
		// Failures of this rule are reported as NOT_BLOCKING, while the CSL rules beside it report
		// BLOCKING.
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}



	public int getUniqueId() {
		return ID;
	}



	public BlockDescription getContext() {
		return context;
	}



	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns the field at index 7 cast to alphanumeric. It returns null when the block is null,
	 * the field is missing, or the field has another type. run calls this to decide which field a
	 * failure is attached to.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
				
		IMessageFieldAlphanum s20_G00_05_010 = null;
		
		{
			Stream<IMessageBlock> ctxtStream = context==null ? Stream.empty() : Stream.of(context); 
			Stream<IMessageFieldAlphanum> s20_G00_05_010Stream = ctxtStream.map(b->b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s20_G00_05_010 = s20_G00_05_010Stream.findFirst().orElse(null);
		}
		
		return s20_G00_05_010;
	}

	/**
	 * Gives the line used to locate the empty failure field. The block must be non-null, because
	 * getFirstLine is called on it directly.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();		
	}
	
	@Override
	public IRuleResult run(IMessageBlock context){
		IRuleResult ruleResult = null;		
		
		IMessageBlock rootBlock = context;
		Boolean result = false;
		
		
		IMessageFieldAlphanum s20_G00_05_010 = null;
		IMessageFieldAlphanum s21_G00_06_005 = null;
		
		{
			// Wrapping the block in a zero- or one-element stream means a null block yields null
			// fields instead of throwing here.
			Stream<IMessageBlock> ctxtStream = context==null ? Stream.empty() : Stream.of(context); 
							
			Stream<IMessageFieldAlphanum> s20_G00_05_010Stream = ctxtStream.map(b->b.getField(7)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s20_G00_05_010 = s20_G00_05_010Stream.findFirst().orElse(null);
			
			// a stream can only be consumed once, so the postal code lookup starts from a fresh one
			Stream<IMessageBlock> ctxtStream1 = context==null ? Stream.empty() : Stream.of(context); 
			// getBlock(2) supplies a collection of child blocks that is flattened. findFirst keeps
			// only the first non-null postal code, so further S21.G00.06 blocks are never checked.
			Stream<IMessageBlock> s21_G00_06BlockStream = ctxtStream1.map(b->b.getBlock(2)).flatMap(Collection::stream).filter(Objects::nonNull);
			Stream<IMessageFieldAlphanum> s21_G00_06_005Stream = s21_G00_06BlockStream.map(b->b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_06_005 = s21_G00_06_005Stream.findFirst().orElse(null);
			
							
		}
		
		// with currency "02" (Pacific franc) the postal code must start with a Pacific territory prefix
		result = Operators.eq((IMessageField)s20_G00_05_010,"02") ?
				Operators.in(BuiltinFunctions.substring(s21_G00_06_005 == null ? null : s21_G00_06_005,BigDecimal.valueOf(1L),BigDecimal.valueOf(3L)),Arrays.asList("986","987","988"))
		    :
				true
		    	;
		    	
		// For example, currency "02" with a postal code whose extracted prefix is "987" passes,
		// while a prefix of "750" fails. Any currency for which Operators.eq with "02" is false
		// passes without the postal code being examined.
		if(result){
		ruleResult = IRule.SUCCESS;
		} else if(getSubject(context)==null){
		// When the currency field is absent, a field with the subject's qualified id and a null
		// value is created at the block's first line. This gives RuleFailure a field to report
		// against.
		IMessageField<?> subject = (IMessageField)messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
		ruleResult = new RuleFailure((IRule)this,(IMessageField)subject , context, MESSAGE);
		} else {
		// Otherwise the failure points at the real currency field, read again through
		// getSubject(context).
		ruleResult = new RuleFailure(this,(IMessageField) getSubject(context), context, MESSAGE);
		}

		

		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		// Pairs the checked field id with the check id. It identifies this rule in results,
		// separately from the numeric ID.
		return "S20.G00.05.010/SIG-11";
	}

	/**
	 * Always throws, so callers must not ask this rule for its used data.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
