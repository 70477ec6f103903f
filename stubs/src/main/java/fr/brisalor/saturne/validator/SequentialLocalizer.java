/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator;

/** Localizes a field by its line number in a text message. */
public class SequentialLocalizer implements IFieldLocalizer {

    private final int lineNumber;

    public SequentialLocalizer(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }
}
