/*
 * Starts the folder-based validation service with this package's knowledge base. run packs its
 * arguments into the string array that main expects, and main publishes a new descriptor as a
 * JVM-wide system property before handing over to ValidationServiceJava.
 */
package n4ds.neorau.v161r1.all;

import fr.brisalor.saturne.app.service.ValidationServiceJava;

import java.io.IOException;
import java.net.URISyntaxException;

public class ApiValidationThreadService {
    public static void run(String inputFolderPath, String outputFolderPath, int threadNumber) throws IOException, InterruptedException, URISyntaxException {
        String[] args = {
                inputFolderPath,
                outputFolderPath,
                String.valueOf(threadNumber)
        };

        main(args);
    }

    public static void main(String[] args) throws IOException, InterruptedException, URISyntaxException {
        KBDescriptorWithCleaner KBDescriptor = new KBDescriptorWithCleaner();

        // Set before delegating, so the property is in place when the service starts; each call
        // replaces the previous descriptor.
        System.getProperties().put("fr.brisalor.norme.descriptor.instance", KBDescriptor);
        ValidationServiceJava.main(args);
    }
}
