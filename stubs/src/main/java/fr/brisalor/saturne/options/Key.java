/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.options;

import java.util.Objects;

/** The name of an option; two keys of the same name are equal. */
public final class Key {

    private final String name;

    public Key(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Key && Objects.equals(name, ((Key) other).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
