/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.functions;

import fr.brisalor.saturne.Standard;
import fr.brisalor.saturne.api.model.access.DeclarationDescription;
import fr.brisalor.saturne.options.Key;
import fr.brisalor.saturne.options.OptionMap;
import fr.brisalor.saturne.report.model.Anomaly;
import fr.brisalor.saturne.validator.ControlMessages;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.TreeProcessingException;
import fr.brisalor.saturne.validator.api.AbstractKBDescriptor;
import fr.brisalor.saturne.validator.engine.IExecutorAndCleanerRunner;
import fr.brisalor.saturne.validator.impl.FormatType;
import fr.brisalor.saturne.validator.message.MessageBlock;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.IReportSerializer;
import fr.brisalor.saturne.validator.report.SerializationException;
import fr.brisalor.saturne.validator.report.TooManyAnomaliesException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates a text message with a KB: parses its lines {@code S21.G00.30.001,'value'} into the tree of block
 * occurrences that the standard describes, reports the lines it can't place, then hands every block to the KB's
 * runner, children before parents, with the declaration of its S20.G00.05.
 */
public class ValidationFunctions {

    public static final String LINE_CODE = "ERR-LIGNE";
    public static final String UNKNOWN_FIELD_CODE = "ERR-RUBRIQUE";
    public static final String MISPLACED_FIELD_CODE = "ERR-STRUCTURE";
    /** The fields whose values select the declaration of an S20.G00.05 block. */
    public static final String DECLARATION_NATURE = "S20.G00.05.001";
    public static final String DECLARATION_TYPE = "S20.G00.05.002";

    private static final Pattern LINE = Pattern.compile("(S\\d{2}\\.G\\d{2}\\.\\d{2}\\.\\d{3}),'(.*)'");

    private final ControlMessages messages;
    private final OptionMap options;
    private final AbstractKBDescriptor kbDescriptor;
    private final Standard.Field declarationNature;
    private final Standard.Field declarationType;

    public ValidationFunctions(ControlMessages messages, OptionMap options, AbstractKBDescriptor kbDescriptor) {
        this.messages = messages;
        this.options = options;
        this.kbDescriptor = kbDescriptor;
        Standard standard = kbDescriptor.getStandardAccessor().getStandard();
        this.declarationNature = standard.getField(DECLARATION_NATURE);
        this.declarationType = standard.getField(DECLARATION_TYPE);
    }

    /**
     * Validates a message into the logger. Past the logger's limit of anomalies the validation stops, and the report
     * holds the limit's anomaly.
     */
    public void validateOnePassFromText(InputStream in, IReportLogger reportLogger, boolean validateSyntactic,
            boolean validateSemantic, FormatType format) throws TooManyAnomaliesException, ValidationFunctionException {
        IExecutorAndCleanerRunner runner = (IExecutorAndCleanerRunner) options
                .getOption(new Key("fr.brisalor.saturne.validator.executorAndCleanerRunner"));
        if (runner == null) {
            throw new ValidationFunctionException("The KB registered no executor and cleaner runner", null);
        }
        Standard standard = kbDescriptor.getStandardAccessor().getStandard();
        MessageBlock root = new MessageBlock(standard);
        Map<Anomaly, IMessageBlock> anomalies = new LinkedHashMap<>();
        try {
            parse(in, standard, root, anomalies);
        } catch (IOException e) {
            throw new ValidationFunctionException("The message could not be read", e);
        }
        reportLogger.registerContexts(root);
        try {
            for (Map.Entry<Anomaly, IMessageBlock> anomaly : anomalies.entrySet()) {
                reportLogger.logAnomaly(anomaly.getKey(), anomaly.getValue());
            }
            runBlocks(root, null, standard, runner, reportLogger, validateSyntactic, validateSemantic);
        } catch (TooManyAnomaliesException e) {
            // the logger put the limit's anomaly on the report: the validation stops here
        } catch (TreeProcessingException e) {
            if (!(e.getCause() instanceof TooManyAnomaliesException)) {
                throw new ValidationFunctionException("The rules could not be run", e);
            }
        }
    }

    private void parse(InputStream in, Standard standard, MessageBlock root, Map<Anomaly, IMessageBlock> anomalies)
            throws IOException {
        MessageElementFactory factory = new MessageElementFactory(kbDescriptor.getStandardAccessor());
        List<MessageBlock> openBlocks = new ArrayList<>();
        openBlocks.add(root);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        int lineNumber = 0;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            MessageBlock innermost = openBlocks.get(openBlocks.size() - 1);
            Matcher matcher = LINE.matcher(line);
            if (!matcher.matches()) {
                anomalies.put(anomaly(LINE_CODE, lineNumber, null, line), innermost);
                continue;
            }
            Standard.Field field = standard.getField(matcher.group(1));
            if (field == null) {
                anomalies.put(anomaly(UNKNOWN_FIELD_CODE, lineNumber, matcher.group(1), matcher.group(2)), innermost);
                continue;
            }
            int open = lastIndexOf(openBlocks, field.getBlock());
            if (open < 0 || field.getIndex() <= openBlocks.get(open).getLastFieldIndex()) {
                // a new occurrence of the block, under the innermost open occurrence of its parent
                int parent = lastIndexOf(openBlocks, field.getBlock().getParent());
                if (parent < 0) {
                    anomalies.put(anomaly(MISPLACED_FIELD_CODE, lineNumber, field.getId(), matcher.group(2)), innermost);
                    continue;
                }
                openBlocks.subList(parent + 1, openBlocks.size()).clear();
                openBlocks.add(new MessageBlock(field.getBlock(), openBlocks.get(parent), lineNumber));
            } else {
                openBlocks.subList(open + 1, openBlocks.size()).clear();
            }
            openBlocks.get(openBlocks.size() - 1).setField(field.getIndex(),
                    factory.createMessageField(field.getId(), matcher.group(2), new SequentialLocalizer(lineNumber)),
                    lineNumber);
        }
    }

    private static int lastIndexOf(List<MessageBlock> openBlocks, Standard.Block description) {
        for (int i = openBlocks.size() - 1; i >= 0; i--) {
            if (openBlocks.get(i).getStandardBlockDescription() == description) {
                return i;
            }
        }
        return -1;
    }

    private Anomaly anomaly(String code, int lineNumber, String fieldId, String value) {
        Standard.Field field = fieldId == null ? null : kbDescriptor.getStandardAccessor().getStandard().getField(fieldId);
        return new Anomaly(code, true, messages.getMessage(code, String.valueOf(lineNumber), fieldId, value),
                new SequentialLocalizer(lineNumber), fieldId, field == null ? null : field.getLabel(), value);
    }

    private void runBlocks(IMessageBlock block, DeclarationDescription declaration, Standard standard,
            IExecutorAndCleanerRunner runner, IReportLogger reportLogger, boolean validateSyntactic,
            boolean validateSemantic) throws TreeProcessingException {
        if (block.getStandardBlockDescription() == declarationNature.getBlock()) {
            declaration = standard.findDeclaration(text(block.getField(declarationNature.getIndex())),
                    text(block.getField(declarationType.getIndex())));
        }
        for (List<IMessageBlock> group : block.getChildren()) {
            for (IMessageBlock child : group) {
                runBlocks(child, declaration, standard, runner, reportLogger, validateSyntactic, validateSemantic);
            }
        }
        if (block.getStandardBlockDescription() != null) {
            runner.runRules(block, declaration, reportLogger, validateSyntactic, validateSemantic, true);
        }
    }

    private static String text(IMessageField<?> field) {
        return field == null ? null : field.getValueAsString();
    }

    /** Writes the report of a validation with a serializer. */
    public void writeReport(OutputStream outputStream, IReportLogger reportLogger, IReportSerializer serializer)
            throws IOException {
        try {
            serializer.serialize(outputStream, reportLogger, null, null, kbDescriptor.getStandardAccessor());
        } catch (SerializationException e) {
            throw new IOException(e);
        }
    }
}
