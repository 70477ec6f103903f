/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.report.impl;

import fr.brisalor.saturne.report.model.Anomaly;

import java.util.Comparator;

/** Orders anomalies by line, then by code. */
public class DsnAnomalyComparator implements Comparator<Anomaly> {

    @Override
    public int compare(Anomaly first, Anomaly second) {
        int byLine = Integer.compare(first.getFieldLocalizer().getLineNumber(), second.getFieldLocalizer().getLineNumber());
        return byLine != 0 ? byLine : first.getCode().compareTo(second.getCode());
    }
}
