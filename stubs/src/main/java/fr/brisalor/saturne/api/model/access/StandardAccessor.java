/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.api.model.access;

import fr.brisalor.saturne.ModelAccessor;

/** Looks up the descriptions of a standard by their dotted ids; knows where the KB's referentials lie. */
public interface StandardAccessor extends ModelAccessor {
    /** The block "S21.G00.30", or null when the standard has no such block. */
    BlockDescription getBlockDescription(String id);

    /** The field "S21.G00.30.001", or null when the standard has no such field (a block id gives null too). */
    FieldDescription getFieldDescription(String id);

    /** Class path folder of the referential CSV files. */
    String getDatasourcePath();
}
