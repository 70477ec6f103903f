/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.api.model.access;

import fr.brisalor.saturne.Standard;

/** The accessor of a standard read from a KB's bundle, with the KB's referential folder. */
public class DefaultStandardAccessor implements StandardAccessor {

    private final Standard standard;
    private final String datasourcePath;

    public DefaultStandardAccessor(Standard standard, String datasourcePath) {
        this.standard = standard;
        this.datasourcePath = datasourcePath;
    }

    @Override
    public Standard getStandard() {
        return standard;
    }

    @Override
    public BlockDescription getBlockDescription(String id) {
        return standard.getBlock(id);
    }

    @Override
    public FieldDescription getFieldDescription(String id) {
        return standard.getField(id);
    }

    @Override
    public String getDatasourcePath() {
        return datasourcePath;
    }
}
