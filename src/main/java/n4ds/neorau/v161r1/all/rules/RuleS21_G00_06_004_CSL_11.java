/*
 * Validates the text of the field at index 2 of a S21.G00.06 block with a LigneVoieUtil
 * controller, and turns a rejected value into a blocking failure carrying the controller's own
 * messages. The constructor fixes the block and field descriptions and the criticity. run is
 * self-contained and builds a new controller per call, so no check state carries over from one
 * block to the next. A missing field, or a field with no value, passes.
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

/**
 * S21.G00.06.004/CSL-11 :  Error
 * 
 */

public class RuleS21_G00_06_004_CSL_11 implements IRuleWithId,StructureConstants {
    	    
	    /**
		 * Criticité.
		 */
		private final RuleCriticity ruleCriticity;
		/**
		 * Champ contexte.
		 */
		private final BlockDescription context;
		/**
		 * Champ sujet.
		 */
		private final FieldDescription subject;
		/**
		 * Element factory
		 */
		private final MessageElementFactory messageElementFactory;
		/**
		 * Identifiant d'instanciation permettant une unicité d'execution de la règle.
		 */
		public static final int ID= 31;
		
		/**
		 * Message de la règle.
		 */
		public static final String MESSAGE = "Error";
		/**
		 * Le fils le plus profond de la règle.
		 */
		private  MessageElementDescription deepestAncestor;
		
		/**
		 * Model accesseur.
		 */
		private final StandardAccessor modelAccessor;
		/**
		 * Le jeu de données de la règle.
		 */
		public static final String[] USED_DATA=new String[] {"S21.G00.06.004"};
		/**
		 * Contructeur.
		 * @param modelAccessor accès au model 
		 */
		public RuleS21_G00_06_004_CSL_11(StandardAccessor modelAccessor) {
			// Resolved once per instance; getContext and getSubject return these same
			// descriptions.
			context=modelAccessor.getBlockDescription("S21.G00.06");
			subject=modelAccessor.getFieldDescription("S21.G00.06.004");
			messageElementFactory = new MessageElementFactory(modelAccessor);
			this.modelAccessor = modelAccessor;
			ruleCriticity = RuleCriticity.BLOCKING;
			
		}

		/**
		 * @see fr.brisalor.saturne.validator.engine.IRuleWithId#getUniqueId()
		 */
		@Override
		public int getUniqueId() {
			return ID;
		}
		
		/**
		 * @see fr.brisalor.saturne.validator.engine.IRule#getUsedData()
		 */
		@Override
		public List<FieldDescription> getUsedData() {
			throw new UnsupportedOperationException("shouldn't be used");
		}
		/**
		 * @see fr.brisalor.saturne.validator.engine.IRuleWithId#getDeepestAncestor()
		 */
		@Override
		public MessageElementDescription getDeepestAncestor() {
			// deepestAncestor is never assigned in this class, so this returns null.
			return deepestAncestor;
		}
		/**
		 * @see fr.brisalor.saturne.validator.engine.IRuleWithId#getContext()
		 */
		@Override
		public BlockDescription getContext() {
			return context;
		}

		/**
		 * @see fr.brisalor.saturne.validator.engine.IRule#getCriticity()
		 */
		@Override
		public RuleCriticity getCriticity() {
			return ruleCriticity;
		}
		/**
		 * @see fr.brisalor.saturne.validator.engine.IRule#getCode()
		 */
		@Override
		public String getCode() {
			return "S21.G00.06.004/CSL-11";
		}
		/**
		 * @see fr.brisalor.saturne.validator.engine.IRuleWithId#getSubject()
		 */
		@Override
		public FieldDescription getSubject() {
			return subject;
		}
		
		/**
		 * Returns the index-2 field only when it is an IMessageFieldAlphanum, otherwise null; a
		 * null block also gives null. run does not go through this lookup and reads the field
		 * directly.
		 */
		private  IMessageFieldAlphanum getSubject(IMessageBlock context){
			IMessageFieldAlphanum s21_G00_06_004= null;
			Stream<IMessageBlock> ctxtStream=(context==null)? Stream.empty(): Stream.of(context);
			var s21_G00_06_004Stream=  ctxtStream.map(b->  b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s21_G00_06_004=s21_G00_06_004Stream.findFirst().orElse(null);
			
			return s21_G00_06_004;
		}
		
		private int getSubjectBestLineNumber(IMessageBlock context){
			return  context.getFirstLine();
		}
		
		/**
		 * @see fr.brisalor.saturne.validator.engine.IRuleWithId#run(fr.brisalor.saturne.validator.message.api.IMessageBlock)
		 */
		@Override
		public IRuleResult run(IMessageBlock block) {
	 
	 
			// The block must be non-null because it is dereferenced here without a check; unlike
			// getSubject, this accepts a field of any type.
			IMessageField<?> rubriqueTraitee = block.getField(2);
			LigneVoieUtil controleur = new LigneVoieUtil() ;
			
			// An absent field, or one whose value is null, is not checked by this rule and passes.
			if(rubriqueTraitee==null || rubriqueTraitee.getValueAsString()==null) {
				return IRule.SUCCESS;
			}
			
			// The controller keeps its verdict as state, so getResultatRetourControle must be read
			// after controleLigneVoie has run on this value.
			controleur.controleLigneVoie(rubriqueTraitee.getValueAsString());
			if(!controleur.getResultatRetourControle()) { 
				// The failure text comes from the controller's messages rather than the MESSAGE
				// constant, and it points at the checked field.
				return new RuleFailure(this, rubriqueTraitee, block,controleur.messagesRetourControleToString());
			}
				
			return IRule.SUCCESS;
			
		}
		

}
