/*
 * Validates the postal code field of one S21.G00.30 block by handing its text to a CodePostalUtil
 * and turning that controller's verdict into a blocking result. run reads the field at index 8
 * directly, with no alphanumeric type filter. The failure text comes from the controller's own
 * messages, not from MESSAGE.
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

public class RuleS21_G00_30_009_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity ;
	private final BlockDescription context ;
	private final FieldDescription subject ;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 5 ;
	public static final String MESSAGE = "Error" ;
	private MessageElementDescription deepestAncestor ;
	/**
	 * Names the single field code this rule reads; getUsedData throws instead of returning it.
	 */
	public static final String[] USED_DATA = {
		"S21.G00.30.009"
		} ;
	private final StandardAccessor modelAccessor;

    public RuleS21_G00_30_009_CSL_11(StandardAccessor modelAccessor) {

		context = modelAccessor.getBlockDescription("S21.G00.30");
		subject = modelAccessor.getFieldDescription("S21.G00.30.009");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		ruleCriticity = RuleCriticity.BLOCKING;
    }

	@Override
	public int getUniqueId() {
		return ID ;
	}

	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor ;
	}

	public BlockDescription getContext() {
		return context ;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity ;
	}

	public String getCode() {
		// Concatenation onto a String yields S21.G00.30.009/CSL-11.
		return "S21.G00.30.009" + '/' + "CSL-11";
	}

	public FieldDescription getSubject() {
		return subject ;
	}

	private IMessageFieldAlphanum getSubject(IMessageBlock ctxt) {
		IMessageFieldAlphanum s21_G00_30_009 = null ;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt) ;
		Stream<IMessageFieldAlphanum> s21_G00_30_009Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull) ;
		s21_G00_30_009 = (IMessageFieldAlphanum) s21_G00_30_009Stream.findFirst().orElse(null) ;
		return s21_G00_30_009 ;		
	}

	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine() ;
	}

	public IRuleResult run(IMessageBlock block) {
		IMessageField<?> rubriqueTraitee = block.getField(8);
		// A fresh controller is made on every call, so a verdict from one block never carries into
		// the next. controleCodePostal must run before getResultatRetourControle is read.
		CodePostalUtil controleur = new CodePostalUtil();
		// A missing field or a field with no string value passes here, because presence is checked
		// by rules such as CCH-12 rather than by this format check.
		if (rubriqueTraitee != null && rubriqueTraitee.getValueAsString() != null) {
			controleur.controleCodePostal(rubriqueTraitee.getValueAsString());

			if (controleur.getResultatRetourControle() == false) {
				// The failure names the checked field and its block and joins the controller's
				// messages as its text.
				return new RuleFailure(this, rubriqueTraitee, block, controleur.messagesRetourControleToString());
			} else {
				return IRule.SUCCESS;
			}
		} else {
			return IRule.SUCCESS;
		}
	}
}
