/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.report;

/** A report that could not be written. */
public class SerializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public SerializationException(Throwable cause) {
        super(cause);
    }
}
