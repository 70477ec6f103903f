/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.report;

import fr.brisalor.saturne.report.model.Anomaly;
import fr.brisalor.saturne.report.model.IReportContextDescriptor;
import fr.brisalor.saturne.report.model.Report;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;

/** Collects the anomalies of a validation into a report. */
public interface IReportLogger {

    /** Custom attribute of the report that holds the validated file's name. */
    String VALIDATION_ID_ATTRIBUTE_KEY = "fr.brisalor.saturne.validator.report.validationIdAttributeKey";

    /** Logs a failed rule (a RuleFailure) on the context of its block. */
    void logResult(IRuleResult result) throws TooManyAnomaliesException;

    /** Logs an engine anomaly on the context of that block (the root context for null). */
    void logAnomaly(Anomaly anomaly, IMessageBlock block) throws TooManyAnomaliesException;

    /** Opens the contexts of a parsed message and copies into them the fields that have a report name. */
    void registerContexts(IMessageBlock messageRoot);

    Report getReport();

    IReportContextDescriptor geReportContextDescriptor();

    String getCustomAttributeValue(String key);

    void setCustomAttributeValue(String key, String value);
}
