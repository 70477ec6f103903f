/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne;

/** Access to a loaded standard. */
public interface ModelAccessor {
    Standard getStandard();
}
