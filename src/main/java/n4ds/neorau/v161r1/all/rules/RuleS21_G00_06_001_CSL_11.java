/*
 * Checks that the first field of an S21.G00.06 block passes ExternalFunctions.isSiren; the failure
 * message says the SIREN key is not respected. The value is read through a stream lookup that
 * tolerates a null block. The boolean from isSiren then decides between IRule.SUCCESS and a
 * BLOCKING RuleFailure carrying MESSAGE. When the field is missing, the failure points at an empty
 * field created with the subject's qualified id at the block's first line.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

import n4ds.neorau.v161r1.common.ExternalFunctions;

public class RuleS21_G00_06_001_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;

	private final MessageElementFactory messageElementFactory;
	
	public final static int ID = 9;
	public final static String MESSAGE = "Le SIREN de l'entreprise ne respecte pas la clé SIREN.";
	
	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	

	public RuleS21_G00_06_001_CSL_11(StandardAccessor modelAccessor) {
		super();
		
		this.context = modelAccessor.getBlockDescription("S21.G00.06");
		this.subject = modelAccessor.getFieldDescription("S21.G00.06.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		
		this.modelAccessor = modelAccessor;
		
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
		
		// A failure of this rule is reported as BLOCKING.
		this.ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Returns the field at index 0 cast to alphanumeric. It returns null when the block is null,
	 * the field is missing, or the field has another type. run uses this to choose where a failure
	 * is attached.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context){
				
		IMessageFieldAlphanum s21_G00_06_001 = null;
		
		{
			Stream<IMessageBlock> ctxtStream = context==null ? Stream.empty() : Stream.of(context); 
			Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = ctxtStream.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_06_001 = s21_G00_06_001Stream.findFirst().orElse(null);
		}
		
		return s21_G00_06_001;
	}

	/**
	 * The block must be non-null, because getFirstLine is called on it directly.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();		
	}
	
	@Override
	public IRuleResult run(IMessageBlock context){
		IRuleResult ruleResult = null;		
		
		IMessageBlock rootBlock = context;
		Boolean result = false;
		
		
		IMessageFieldAlphanum s21_G00_06_001 = null;
		
		{
			// The block is wrapped in a zero- or one-element stream, so a null block leaves the
			// field null instead of throwing here.
			Stream<IMessageBlock> ctxtStream = context==null ? Stream.empty() : Stream.of(context); 
							
			Stream<IMessageFieldAlphanum> s21_G00_06_001Stream = ctxtStream.map(b->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_06_001 = s21_G00_06_001Stream.findFirst().orElse(null);
			
							
		}
		
		// The field object, possibly null, is handed to isSiren as is. Whatever isSiren returns
		// for a missing field decides whether the block passes.
		result = ExternalFunctions.isSiren(s21_G00_06_001 == null ? null : s21_G00_06_001);
		    	
		if(result){
		ruleResult = IRule.SUCCESS;
		} else if(getSubject(context)==null){
		// When the field is absent, a null-valued field with the subject's qualified id is created
		// at the block's first line. This gives RuleFailure a field to report against.
		IMessageField<?> subject = (IMessageField)messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
		ruleResult = new RuleFailure((IRule)this,(IMessageField)subject , context, MESSAGE);
		} else {
		// Otherwise the failure points at the real field, read again through getSubject(context).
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
		return "S21.G00.06.001/CSL-11";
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
