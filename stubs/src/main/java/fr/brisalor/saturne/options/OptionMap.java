/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.options;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The options of a validation, by key. */
public class OptionMap {

    private final Map<Key, Object> options = new ConcurrentHashMap<>();

    /** The option's value, or null when it isn't set. */
    public Object getOption(Key key) {
        return options.get(key);
    }

    /** Sets an option; a null value removes it. */
    public void setOption(Key key, Object value) {
        if (value == null) {
            options.remove(key);
        } else {
            options.put(key, value);
        }
    }

    /** Sets every option of another map. */
    public void setOptions(OptionMap other) {
        options.putAll(other.options);
    }
}
