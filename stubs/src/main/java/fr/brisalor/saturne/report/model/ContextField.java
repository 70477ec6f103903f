/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.report.model;

/** A field of a message copied into a report context, under its report name. */
public class ContextField {

    private final String reportSerializationName;
    private final String value;

    public ContextField(String reportSerializationName, String value) {
        this.reportSerializationName = reportSerializationName;
        this.value = value;
    }

    public String getReportSerializationName() {
        return reportSerializationName;
    }

    public String getValue() {
        return value;
    }
}
