/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.report.impl;

import fr.brisalor.saturne.Standard;
import fr.brisalor.saturne.options.OptionMap;

/** The report logger of the DSN-family serializers; it logs as the generic one does. */
public class DsnReportLogger extends GenericReportLogger {

    public DsnReportLogger(Standard standard, boolean calculateContextsDuringParsing, OptionMap options) {
        super(standard, calculateContextsDuringParsing, options);
    }
}
