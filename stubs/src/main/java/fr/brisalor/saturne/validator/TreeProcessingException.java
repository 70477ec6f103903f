/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator;

/** Stops the processing of the message tree. */
public class TreeProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public TreeProcessingException(Throwable cause) {
        super(cause);
    }
}
