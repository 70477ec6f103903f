/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.engine;

import fr.brisalor.saturne.api.model.access.DeclarationDescription;
import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.report.IReportLogger;

/** The KB's entry point: checks one block occurrence, after its whole subtree, and unloads what it no longer needs. */
public interface IExecutorAndCleanerRunner {
    void runRules(IMessageBlock block, DeclarationDescription declaration, IReportLogger reportLogger,
            boolean validateSyntactic, boolean validateSemantic, boolean unloadingActivated) throws TreeProcessingException;
}
