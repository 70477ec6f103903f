/*
 * Checks one S21.G00.50 block against its S20.G00.05 ancestor: the payment date in field
 * S21.G00.50.001 must not fall after the last day of the month following the main date
 * S20.G00.05.005. run climbs four parent links from the context block to reach S20.G00.05 and
 * reads both dates. It then returns IRule.SUCCESS, or a blocking RuleFailure carrying MESSAGE. The
 * rule passes whenever either date is absent. The constructor resolves every model description
 * once from the accessor, so run only reads final fields.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Une date de versement renseignée est supérieure au dernier jour du mois suivant le mois principal déclaré. Ceci
 * n'est pas admis.
 *  - Check: when S20.G00.05.005 and S21.G00.50.001 are both present,
 * 				( 
 * 					S21.G00.50.001 &lt;= 
 * 						lastDayOfMonth(addMonths(S20.G00.05.005, 1))
 * 				)
 *  - The current block is S21.G00.50.
 * 		
 */
public class RuleS21_G00_50_001_CCH_13 implements IRuleWithId, StructureConstants {
	/**
	 * The rule criticity
	 */
	private final RuleCriticity ruleCriticity;
	
	/**
	 * The context that defines the rule breadth
	 */
	private final BlockDescription context;

	/**
	 * The subject of the rule contains the associated field.
	 */
	private final FieldDescription subject;

	/**
	 * Builds a value-less message field when a failure has to be reported on a field that does not
	 * exist in the message.
	 */
	private final MessageElementFactory messageElementFactory;

	/**
	 * Rule /CCH-13
	 */
	public static final int ID = 76;
	/**
	 * Rule message
	 */
	public static final String MESSAGE = "Une date de versement renseignée est supérieure au dernier jour du mois suivant le mois principal déclaré. Ceci n'est pas admis.";
	
	/**
	 * The deepest ancestor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Ctor, initialize fields by loading needed descriptions from accessor.
	 * @param modelAccessor the accessor 
	 */
	public RuleS21_G00_50_001_CCH_13(StandardAccessor modelAccessor) {
		// Context and subject ids must match the block the engine passes to run, because the
		// parent climb in run assumes the context is S21.G00.50.
		this.context = modelAccessor.getBlockDescription("S21.G00.50");
		this.subject = modelAccessor.getFieldDescription("S21.G00.50.001");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
	
		// Records S20.G00.05, the farthest ancestor run climbs to, which getDeepestAncestor
		// exposes.
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	/**
	 * {@inheritDoc}
	 * <p>The unique identifier across all rules.</p>
	 */
	@Override
	public int getUniqueId() {
		return ID;
	}


	/**
	 * {@inheritDoc}
	 * <p>The rule is contextualized with the current processed block.</p>
	 */
	@Override
	public BlockDescription getContext() {
		return context;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * @param ctxt The rule context
	 * @return The subject matching the xpath from the current context.
	 * This could return null.
	 */
	@SuppressWarnings("all")
	private IMessageFieldDate getSubject(IMessageBlock ctxt) {
		// A null context gives an empty stream, so the result is null rather than an exception.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		// Field index 0 of the block is read as the subject S21.G00.50.001; a field that is not a
		// date is filtered out, which gives null.
		IMessageFieldDate result = ctxtStream.map(f -> f.getField(0))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull)
				.findFirst().orElse(null);
		
		
		return result;
	}
	
	

	/**
	 * @param ctxt The rule context
	 * @return The first line of the context block.
	 */
	@SuppressWarnings("all")
	private int getSubjectBestLineNumber(IMessageBlock ctxt) {
		// Failures that have no subject field are located at this first line of the context block.
		int result = ctxt.getFirstLine();

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("all")
	@Override
	public IRuleResult run(IMessageBlock ctxt) {
		//WHEN
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		//S21.G00.30
		Stream<IMessageBlock> s21_G00_30Stream = ctxtStream.map(f -> f.getParent())
				.filter(Objects::nonNull);
		
		//S21.G00.11
		Stream<IMessageBlock> s21_G00_11Stream = s21_G00_30Stream.map(f -> f.getParent())
				.filter(Objects::nonNull);
		
		//S21.G00.06
		Stream<IMessageBlock> s21_G00_06Stream = s21_G00_11Stream.map(f -> f.getParent())
				.filter(Objects::nonNull);
		
		//S20.G00.05
		Stream<IMessageBlock> s20_G00_05Stream = s21_G00_06Stream.map(f -> f.getParent())
				.filter(Objects::nonNull);
		
		// Four getParent steps lead from S21.G00.50 to S21.G00.30, S21.G00.11, S21.G00.06 and
		// S20.G00.05, and any missing parent empties the stream; field index 4 of S20.G00.05 is
		// read as S20.G00.05.005, which is null when it is missing or not a date.
		final IMessageFieldDate s20_G00_05_005 = s20_G00_05Stream.map(f -> f.getField(4))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull)
				.findFirst().orElse(null);
		
		
		//THEN
		IRuleResult result = null;
		// Passes by default when either date is absent; otherwise the limit comes from the main
		// date. Example: a main date in month 3 goes through addMonths to month 4, and
		// lastDayOfMonth gives the last day of month 4, so a payment in month 4 passes and one in
		// month 5 fails.
		final Boolean resRubAno = BuiltinFunctions.isPresent(s20_G00_05_005) && BuiltinFunctions.isPresent(getSubject(ctxt)) ? Operators.le(getSubject(ctxt), BuiltinFunctions.lastDayOfMonth(BuiltinFunctions.addMonths(s20_G00_05_005, BigDecimal.valueOf(1L)))) : true;

		if (resRubAno) {
			result = IRule.SUCCESS;
		} else {
			// Without a subject field, a value-less field with the subject's qualified id is
			// created at the block's first line, so the failure still has a position.
			if (getSubject(ctxt) == null) {
				IMessageField<?> createMessageField = (IMessageField<?>) this.messageElementFactory.createMessageField(
						this.getSubject().getFullQualifiedId(),
						null, 
						new SequentialLocalizer(getSubjectBestLineNumber(ctxt))
						);
				result = new RuleFailure(this, createMessageField, ctxt, MESSAGE);
			} else {
				// Otherwise the failure points at the actual payment date field.
				result = new RuleFailure(this, getSubject(ctxt), ctxt, MESSAGE);
			}
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCode() {
		return "S21.G00.50.001/CCH-13";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	

	/**
	 * @return the deepest ancestor
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
