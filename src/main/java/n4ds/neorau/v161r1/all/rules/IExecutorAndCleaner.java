package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.api.model.access.DeclarationDescription;
import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;

public interface IExecutorAndCleaner {
	
	/** runRules : permet d executer les regles sur une déclaration complete
	* 
	* @param block
	*            le message
	* @param declaration
	*            la déclaration
	* @param declType
	*            le type déclaration
	* @param reportLogger
	*            le logger de résultat
	* @param validateSyntactic
	*            send to true to validate the structure (ie. codes Err)
	* @param validateSemantic
	*            send to true to validate the semantics ie. controls on the field
	*            values (ie. codes Anom)
	* @param unloadingActivated
	*            to activate or not the unloading
	* @throws TreeProcessingException
	*/
	void runRules(IMessageBlock block, DeclarationDescription declaration, RuleRegistryHelper.NormDeclarationType declType, IReportLogger reportLogger, boolean validateSyntactic, boolean validateSemantic,
			boolean unloadingActivated) throws TreeProcessingException;

}
