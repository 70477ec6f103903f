/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.report.model;

import java.util.Set;

/** Tells which contexts a context holds. */
public interface IReportContextDescriptor {
    Set<String> getDirectSubContextSerializationNames(Context context);
}
