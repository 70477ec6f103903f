/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne;

/** Criticity of a rule; INACTIVE is the literal that switches a rule off in the inhibition properties. */
public enum RuleCriticity {
    BLOCKING("blocking"), NOT_BLOCKING("notBlocking"), INACTIVE("inactive");

    private final String literal;

    RuleCriticity(String literal) {
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }
}
