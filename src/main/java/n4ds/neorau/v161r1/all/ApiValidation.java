/*
 * Validates a text message stream against the knowledge base from KBDescriptorWithCleaner, then
 * returns or serializes the anomaly report. The constructor creates the descriptor and takes its
 * option map. The one-argument run builds a ValidationFunctions on first use and reuses it on
 * later calls, while each call gets a new report logger. The two-argument run adds report writing
 * on top and reuses that validator.
 */
package n4ds.neorau.v161r1.all;

import fr.brisalor.saturne.options.Key;
import fr.brisalor.saturne.options.OptionMap;
import fr.brisalor.saturne.validator.ControlMessages;
import fr.brisalor.saturne.validator.functions.ValidationFunctionException;
import fr.brisalor.saturne.validator.functions.ValidationFunctions;
import fr.brisalor.saturne.validator.impl.FormatType;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.IReportSerializer;
import fr.brisalor.saturne.validator.report.TooManyAnomaliesException;
import fr.brisalor.saturne.validator.report.impl.GenericReportLogger;
import fr.brisalor.saturne.validator.report.impl.GenericXMLReportSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

public class ApiValidation {
    private ValidationFunctions validationFunction;
    private OptionMap optionsMap;
    /**
     * Initialized before the constructor body runs, so the constructor can already read its
     * options.
     */
    private KBDescriptorWithCleaner KBDescriptor = new KBDescriptorWithCleaner();

    public ApiValidation() throws IOException, URISyntaxException {
        optionsMap = KBDescriptor.getOptions();
    }

    /**
     * Builds a new logger on each call, so separate runs do not write into the same logger object.
     */
    public IReportLogger initReportLogger() {
        return new GenericReportLogger(
                KBDescriptor.getModelAccessor().getStandard(),
                true,
                optionsMap);
    }

    public KBDescriptorWithCleaner getKBDescriptor() {
        return KBDescriptor;
    }

    public OptionMap getOptionsMap() {
        return optionsMap;
    }

    public IReportLogger run(InputStream msgInputStream) throws TooManyAnomaliesException, ValidationFunctionException {
        // Created on first use and cached in the field, so later runs reuse the same validator and
        // message bundle.
        if (validationFunction == null) {
            validationFunction = new ValidationFunctions(new ControlMessages(KBDescriptor.getResourceBundle()), optionsMap, KBDescriptor);
        }

        IReportLogger reportlogger = initReportLogger();
        // Each check defaults to on, and an option present in the map overrides it; for example,
        // enable.semantic.validation=false runs only syntax checks, and a non-Boolean value fails
        // the cast.
        Boolean validateSyntactic = true;
        Boolean validateSyntacticInOptionMap = (Boolean) optionsMap.getOption(new Key("enable.syntactic.validation"));
        if (validateSyntacticInOptionMap != null){
            validateSyntactic = validateSyntacticInOptionMap;
        }
        Boolean validateSemantic = true;
        Boolean validateSemanticInOptionMap = (Boolean) optionsMap.getOption(new Key("enable.semantic.validation"));
        if (validateSemanticInOptionMap != null){
            validateSemantic = validateSemanticInOptionMap;
        }
        validationFunction.validateOnePassFromText(msgInputStream, reportlogger, validateSyntactic, validateSemantic, FormatType.TXT);

        return reportlogger;
    }

    public void run(InputStream msgInputStream, OutputStream reportOutput) throws TooManyAnomaliesException, ValidationFunctionException, IOException {
        IReportLogger reportlogger = run(msgInputStream);
        // Reads from a fresh getOptions call rather than optionsMap. KBDescriptorWithCleaner
        // stores a NeorauReportSerializer under this key, and the XML serializer is used only when
        // the key is absent.
        IReportSerializer reportSerializer = (IReportSerializer) KBDescriptor.getOptions()
                .getOption(new Key("fr.brisalor.saturne.validator.validationSerializer"));
        if (reportSerializer == null) {
            reportSerializer = new GenericXMLReportSerializer();
        }
        // validationFunction is non-null here because the run call above created it.
        validationFunction.writeReport(reportOutput, reportlogger, reportSerializer);
    }
}
