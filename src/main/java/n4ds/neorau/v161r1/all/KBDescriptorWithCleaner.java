/*
 * Configures the knowledge base for this variant: fixed getters give the package, variant,
 * standard and datasource paths, the accepted extensions and the message bundle. Each constructor
 * passes its arguments to AbstractKBDescriptor, then records the accepted extensions and the TXT
 * input format in the inherited options. initKBDescriptor adds a rule runner built from the
 * syntactic rule registry and registers the report serializer that ApiValidation reads later.
 */
package n4ds.neorau.v161r1.all;

import fr.brisalor.saturne.options.Key;
import fr.brisalor.saturne.options.OptionMap;
import fr.brisalor.saturne.validator.Utf8ControlSaturne;
import fr.brisalor.saturne.validator.api.AbstractKBDescriptor;
import fr.brisalor.saturne.validator.engine.IRuleRegistry;
import fr.brisalor.saturne.validator.impl.FormatType;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import n4ds.neorau.serializer.NeorauReportSerializer;
import n4ds.neorau.v161r1.all.rules.ExecutorAndCleanerRunner;

import org.eclipse.emf.ecore.resource.ResourceSet;

public class KBDescriptorWithCleaner extends AbstractKBDescriptor {

    public KBDescriptorWithCleaner() throws IOException, URISyntaxException {
        super();
        initConfModel();
    }

    public KBDescriptorWithCleaner(final OptionMap optionMap) throws IOException, URISyntaxException {
        super(optionMap);
        initConfModel();
    }

    public KBDescriptorWithCleaner(final ResourceSet rs) throws IOException, URISyntaxException {
        super(rs);
        initConfModel();
    }

    public KBDescriptorWithCleaner(final ResourceSet rs, final OptionMap optionMap) throws IOException, URISyntaxException {
        super(rs, optionMap);
        initConfModel();
    }

    @Override
    public void initKBDescriptor(final OptionMap option) {
        // Settings are read from the option argument but stored in the inherited options field.
        super.initKBDescriptor(option);
        IRuleRegistry syntacticRuleRegistry = (IRuleRegistry) option.getOption(new Key("fr.brisalor.saturne.validator.syntacticRuleRegistry"));
        // A missing registry fails here with InvalidParameterException, before the runner or
        // serializer is registered.
        if (syntacticRuleRegistry == null) {
            throw new InvalidParameterException(String.format("The option %s could not be empty", "fr.brisalor.saturne.validator.syntacticRuleRegistry"));
        }

        // Null when the option is absent; the cast accepts null, and the value is passed to the
        // runner as is.
        Properties ruleInhibitionProperties = (Properties) option.getOption(new Key("fr.brisalor.saturne.validator.ruleInhibitionProperties"));
        ExecutorAndCleanerRunner executorAndCleanerRunner = new ExecutorAndCleanerRunner(getStandardAccessor(), syntacticRuleRegistry, ruleInhibitionProperties);
        options.setOption(new Key("fr.brisalor.saturne.validator.executorAndCleanerRunner"), executorAndCleanerRunner);

        // Uses the key that ApiValidation's two-argument run looks up, so reports are written by
        // NeorauReportSerializer instead of its XML fallback.
        options.setOption(new Key("fr.brisalor.saturne.validator.validationSerializer"), new NeorauReportSerializer());
    }

    public String getKBBasePackage() {
        return "neorau";
    }

    public String getKBVariantName() {
        return "all";
    }

    public String getStandardPath() {
        return "n4ds/neorau/v161r1/all/NEORAU_bundle.saturne";
    }

    public String getDatasourcePath() {
        return "n4ds/neorau/v161r1/all/datasources";
    }

    /**
     * Arrays.asList returns a fixed-size list, so callers cannot add extensions to it; each call
     * makes a new list.
     */
    public List<String> getInputExtensions() {
        return Arrays.asList("pasrau", "txt", "psr");
    }

    public ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("n4ds/neorau/v161r1/all/neorauMessages", new Utf8ControlSaturne());
    }

    /**
     * Runs after the superclass constructor in every constructor, so these two options are set
     * whichever constructor is used.
     */
    private void initConfModel() {
        options.setOption(new Key("fr.brisalor.saturne.validator.inputExtensionValidation"), getInputExtensions());
        options.setOption(new Key("fr.brisalor.saturne.validator.inputFormatValidation"), FormatType.TXT);
    }
}
