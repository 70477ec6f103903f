/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.report.model;

import fr.brisalor.saturne.Standard;

import java.util.ArrayList;
import java.util.List;

/** A part of a report (envoi, declaration, salarie…): the block occurrence it stands for, its fields, its anomalies. */
public class Context {

    private final String name;
    private final Standard.Block block;
    private final int rank;
    private final List<Context> contextChildren = new ArrayList<>();
    private final List<ContextField> contextFields = new ArrayList<>();
    private final List<Anomaly> anomalies = new ArrayList<>();

    public Context(String name, Standard.Block block, int rank) {
        this.name = name;
        this.block = block;
        this.rank = rank;
    }

    public String getName() {
        return name;
    }

    public Standard.Block getBlock() {
        return block;
    }

    public String getblockQualifiedId() {
        return block.getId();
    }

    /** Rank of this context among its parent's children of the same name, from 1. */
    public int getRank() {
        return rank;
    }

    public List<Context> getContextChildren() {
        return contextChildren;
    }

    public List<ContextField> getContextFields() {
        return contextFields;
    }

    public List<Anomaly> getAnomalies() {
        return anomalies;
    }

    /** Valid while no blocking anomaly lies on this context itself. */
    public boolean isValid() {
        return anomalies.stream().noneMatch(Anomaly::isBlocking);
    }
}
