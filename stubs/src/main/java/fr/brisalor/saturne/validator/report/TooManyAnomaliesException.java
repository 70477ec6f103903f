/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.report;

/** The report holds as many anomalies as it may: the validation stops. */
public class TooManyAnomaliesException extends Exception {

    private static final long serialVersionUID = 1L;

    public TooManyAnomaliesException(String message) {
        super(message);
    }
}
