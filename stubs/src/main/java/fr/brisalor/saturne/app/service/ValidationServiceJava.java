/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.app.service;

import fr.brisalor.saturne.options.Key;
import fr.brisalor.saturne.options.OptionMap;
import fr.brisalor.saturne.validator.ControlMessages;
import fr.brisalor.saturne.validator.api.AbstractKBDescriptor;
import fr.brisalor.saturne.validator.functions.ValidationFunctions;
import fr.brisalor.saturne.validator.impl.FormatType;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.IReportSerializer;
import fr.brisalor.saturne.validator.report.impl.GenericXMLReportSerializer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The batch host: validates every file of an input folder whose extension the KB lists, on a pool of threads, and
 * writes one report "file name.xml" per file into the output folder, with the KB's serializer. The KB descriptor is
 * the object under the system property fr.brisalor.norme.descriptor.instance.
 */
public class ValidationServiceJava {

    public static final String DESCRIPTOR_PROPERTY = "fr.brisalor.norme.descriptor.instance";

    /** Arguments: input folder, output folder (created when missing), number of threads. */
    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length != 3) {
            throw new IllegalArgumentException("Arguments: INPUT_FOLDER OUTPUT_FOLDER THREADS");
        }
        Path inputFolder = Paths.get(args[0]);
        Path outputFolder = Paths.get(args[1]);
        int threads;
        try {
            threads = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The number of threads is not a number: " + args[2], e);
        }
        if (threads < 1) {
            throw new IllegalArgumentException("The number of threads must be at least 1: " + threads);
        }
        if (!Files.isDirectory(inputFolder)) {
            throw new FileNotFoundException("Input folder not found: " + inputFolder);
        }
        Object descriptor = System.getProperties().get(DESCRIPTOR_PROPERTY);
        if (!(descriptor instanceof AbstractKBDescriptor)) {
            throw new IllegalStateException("No KB descriptor under the system property " + DESCRIPTOR_PROPERTY);
        }
        AbstractKBDescriptor kbDescriptor = (AbstractKBDescriptor) descriptor;
        OptionMap options = kbDescriptor.getOptions();
        @SuppressWarnings("unchecked")
        List<String> extensions = (List<String>) options.getOption(new Key("fr.brisalor.saturne.validator.inputExtensionValidation"));
        List<Path> files;
        try (Stream<Path> list = Files.list(inputFolder)) {
            files = list.filter(Files::isRegularFile).filter(file -> extensions.contains(extension(file))).sorted()
                    .collect(Collectors.toList());
        }
        Files.createDirectories(outputFolder);

        IReportSerializer serializer = (IReportSerializer) options.getOption(new Key("fr.brisalor.saturne.validator.validationSerializer"));
        IReportSerializer reportSerializer = serializer == null ? new GenericXMLReportSerializer() : serializer;
        ValidationFunctions validation = new ValidationFunctions(new ControlMessages(kbDescriptor.getResourceBundle()),
                options, kbDescriptor);
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        List<Future<Path>> reports = new ArrayList<>();
        for (Path file : files) {
            reports.add(pool.submit(() -> validate(file, outputFolder, kbDescriptor, validation, reportSerializer)));
        }
        pool.shutdown();
        try {
            for (Future<Path> report : reports) {
                System.out.println(report.get());
            }
        } catch (ExecutionException e) {
            throw new IOException("A validation failed: " + e.getCause(), e.getCause());
        } finally {
            pool.shutdownNow();
        }
    }

    private static String extension(Path file) {
        String name = file.getFileName().toString();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static Path validate(Path file, Path outputFolder, AbstractKBDescriptor kbDescriptor,
            ValidationFunctions validation, IReportSerializer serializer) throws Exception {
        OptionMap options = kbDescriptor.getOptions();
        IReportLogger reportLogger = serializer.getReportLogger(kbDescriptor.getModelAccessor().getStandard(), true, options);
        reportLogger.setCustomAttributeValue(IReportLogger.VALIDATION_ID_ATTRIBUTE_KEY, file.getFileName().toString());
        try (InputStream in = Files.newInputStream(file)) {
            validation.validateOnePassFromText(in, reportLogger, isEnabled(options, "enable.syntactic.validation"),
                    isEnabled(options, "enable.semantic.validation"),
                    (FormatType) options.getOption(new Key("fr.brisalor.saturne.validator.inputFormatValidation")));
        }
        Path report = outputFolder.resolve(file.getFileName() + ".xml");
        try (OutputStream out = Files.newOutputStream(report)) {
            validation.writeReport(out, reportLogger, serializer);
        }
        return report;
    }

    private static boolean isEnabled(OptionMap options, String key) {
        return !Boolean.FALSE.equals(options.getOption(new Key(key)));
    }
}
