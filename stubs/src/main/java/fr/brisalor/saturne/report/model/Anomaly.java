/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.report.model;

import fr.brisalor.saturne.validator.IFieldLocalizer;

/** An anomaly of a report: a failed rule or an engine check, on the field it blames. */
public class Anomaly {

    private final String code;
    private final boolean blocking;
    private final String message;
    private final IFieldLocalizer fieldLocalizer;
    private final String fieldId;
    private final String fieldLabel;
    private final String fieldValue;

    public Anomaly(String code, boolean blocking, String message, IFieldLocalizer fieldLocalizer, String fieldId,
            String fieldLabel, String fieldValue) {
        this.code = code;
        this.blocking = blocking;
        this.message = message;
        this.fieldLocalizer = fieldLocalizer;
        this.fieldId = fieldId;
        this.fieldLabel = fieldLabel;
        this.fieldValue = fieldValue;
    }

    /** How many occurrences this anomaly stands for. */
    public int getNumber() {
        return 1;
    }

    public String getCode() {
        return code;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public String getMessage() {
        return message;
    }

    public IFieldLocalizer getFieldLocalizer() {
        return fieldLocalizer;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public String getFieldValue() {
        return fieldValue;
    }
}
