/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.api;

import fr.brisalor.saturne.Standard;
import fr.brisalor.saturne.api.model.access.DefaultStandardAccessor;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.options.Key;
import fr.brisalor.saturne.options.OptionMap;
import fr.brisalor.saturne.validator.ControlMessages;
import fr.brisalor.saturne.validator.engine.SyntacticRuleRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ResourceBundle;

import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * A knowledge base: loads its standard from getStandardPath(), puts the syntactic rule registry into its options,
 * then lets the KB initialize itself through initKBDescriptor(options). The stand-in reads the standard from the
 * bundle's text, so a given EMF resource set is not used.
 */
public abstract class AbstractKBDescriptor {

    public static final String SYNTACTIC_RULE_REGISTRY = "fr.brisalor.saturne.validator.syntacticRuleRegistry";

    protected OptionMap options;
    private final StandardAccessor standardAccessor;

    protected AbstractKBDescriptor() throws IOException, URISyntaxException {
        this(null, null);
    }

    protected AbstractKBDescriptor(OptionMap options) throws IOException, URISyntaxException {
        this(null, options);
    }

    protected AbstractKBDescriptor(ResourceSet resourceSet) throws IOException, URISyntaxException {
        this(resourceSet, null);
    }

    protected AbstractKBDescriptor(ResourceSet resourceSet, OptionMap options) throws IOException, URISyntaxException {
        this.options = options == null ? new OptionMap() : options;
        Standard standard;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(getStandardPath())) {
            standard = Standard.read(in);
        }
        standardAccessor = new DefaultStandardAccessor(standard, getDatasourcePath());
        this.options.setOption(new Key(SYNTACTIC_RULE_REGISTRY),
                new SyntacticRuleRegistry(standard, new ControlMessages(getResourceBundle())));
        initKBDescriptor(this.options);
    }

    /** Takes the given options into the KB's own. */
    public void initKBDescriptor(OptionMap option) {
        if (option != options) {
            options.setOptions(option);
        }
    }

    public abstract String getStandardPath();

    public abstract String getDatasourcePath();

    /** The KB's messages, the engine's anomaly messages among them. */
    public abstract ResourceBundle getResourceBundle();

    public StandardAccessor getStandardAccessor() {
        return standardAccessor;
    }

    public StandardAccessor getModelAccessor() {
        return standardAccessor;
    }

    public OptionMap getOptions() {
        return options;
    }
}
