/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.report.model;

import fr.brisalor.saturne.Standard;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

/** A validation report: a tree of contexts under the root (envoi) context. */
public class Report implements IReportContextDescriptor {

    private final Context rootContext;

    public Report(Context rootContext) {
        this.rootContext = rootContext;
    }

    public Context getRootContext() {
        return rootContext;
    }

    /** The names of the contexts that the blocks nearest below this context's block open, in the standard. */
    @Override
    public Set<String> getDirectSubContextSerializationNames(Context context) {
        Set<String> names = new LinkedHashSet<>();
        Deque<Standard.Block> blocks = new ArrayDeque<>(context.getBlock().getChildren());
        while (!blocks.isEmpty()) {
            Standard.Block block = blocks.pop();
            if (block.getReportContextName() != null) {
                names.add(block.getReportContextName());
            } else {
                blocks.addAll(block.getChildren());
            }
        }
        return names;
    }
}
