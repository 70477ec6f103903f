/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.report;

import fr.brisalor.saturne.Standard;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.options.OptionMap;

import java.io.OutputStream;

/** Writes a report. */
public interface IReportSerializer {
    void serialize(OutputStream outputStream, IReportLogger reportLogger, String namespacePrefix, String namespace,
            StandardAccessor modelAccessor) throws SerializationException;

    /** The logger whose reports this serializer writes. */
    IReportLogger getReportLogger(Standard standard, boolean calculateContextsDuringParsing, OptionMap options);
}
