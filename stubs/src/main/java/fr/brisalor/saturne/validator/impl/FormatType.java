/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.impl;

/** Format of the messages a KB validates. */
public enum FormatType {
    TXT
}
