/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.functions;

/** A validation that could not be carried out. */
public class ValidationFunctionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationFunctionException(String message, Throwable cause) {
        super(message, cause);
    }
}
