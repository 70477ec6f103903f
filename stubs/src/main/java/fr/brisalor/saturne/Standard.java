/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne;

import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.DeclarationDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A standard read from a KB's bundle: a UTF-8 text file, one element a line, ';'-separated, '#' comments:
 * <pre>
 * standard;description
 * block;id;parent id (empty for a root);report context name (or empty)
 * field;id;A|N|D;label;report serialization name (or empty)       (a field of the last block above)
 * declaration;name;S20.G00.05.001 codes (comma-separated);S20.G00.05.002 codes
 * </pre>
 * A block's field index is the order of its field lines, a child slot the order of the block lines under that parent.
 */
public class Standard {

    private String description;
    private final List<Block> roots = new ArrayList<>();
    private final Map<String, Block> blocks = new HashMap<>();
    private final Map<String, Field> fields = new HashMap<>();
    private final List<Declaration> declarations = new ArrayList<>();

    public static Standard read(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("Standard bundle not found");
        }
        Standard standard = new Standard();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            Block current = null;
            String line;
            int number = 0;
            while ((line = reader.readLine()) != null) {
                number++;
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split(";", -1);
                switch (parts[0]) {
                    case "standard":
                        standard.description = parts[1];
                        break;
                    case "block":
                        Block parent = parts[2].isEmpty() ? null : standard.blocks.get(parts[2]);
                        if (!parts[2].isEmpty() && parent == null) {
                            throw new IOException("Line " + number + ": unknown parent block " + parts[2]);
                        }
                        current = new Block(parts[1], parent, emptyToNull(parts[3]));
                        (parent == null ? standard.roots : parent.children).add(current);
                        current.slot = (parent == null ? standard.roots : parent.children).size() - 1;
                        standard.blocks.put(current.id, current);
                        break;
                    case "field":
                        if (current == null || !parts[1].startsWith(current.id + ".")) {
                            throw new IOException("Line " + number + ": field " + parts[1] + " outside its block");
                        }
                        Field field = new Field(parts[1], current, current.fields.size(), parts[2].charAt(0), parts[3],
                                emptyToNull(parts[4]));
                        current.fields.add(field);
                        standard.fields.put(field.id, field);
                        break;
                    case "declaration":
                        standard.declarations.add(new Declaration(parts[1], Arrays.asList(parts[2].split(",")),
                                Arrays.asList(parts[3].split(","))));
                        break;
                    default:
                        throw new IOException("Line " + number + ": unknown element " + parts[0]);
                }
            }
        }
        return standard;
    }

    private static String emptyToNull(String value) {
        return value.isEmpty() ? null : value;
    }

    public String getDescription() {
        return description;
    }

    /** The root blocks (S10.G00.00, S90.G00.90), children of a virtual root that is no block. */
    public List<Block> getRoots() {
        return roots;
    }

    public Block getBlock(String id) {
        return blocks.get(id);
    }

    public Field getField(String id) {
        return fields.get(id);
    }

    /** The declaration that a nature (S20.G00.05.001) and a type (S20.G00.05.002) select, or null. */
    public Declaration findDeclaration(String nature, String type) {
        for (Declaration declaration : declarations) {
            if (declaration.natures.contains(nature) && declaration.types.contains(type)) {
                return declaration;
            }
        }
        return null;
    }

    /** A block of the standard. */
    public static final class Block implements BlockDescription {
        private final String id;
        private final Block parent;
        private final String reportContextName;
        private final List<Field> fields = new ArrayList<>();
        private final List<Block> children = new ArrayList<>();
        private int slot;

        Block(String id, Block parent, String reportContextName) {
            this.id = id;
            this.parent = parent;
            this.reportContextName = reportContextName;
        }

        @Override
        public String getFullQualifiedId() {
            return id;
        }

        @Override
        public String getId() {
            return id;
        }

        public Block getParent() {
            return parent;
        }

        public List<Field> getFields() {
            return fields;
        }

        public List<Block> getChildren() {
            return children;
        }

        public int getSlot() {
            return slot;
        }

        /** The report context that an occurrence of this block opens, or null. */
        public String getReportContextName() {
            return reportContextName;
        }
    }

    /** A field of the standard. */
    public static final class Field implements FieldDescription {
        private final String id;
        private final Block block;
        private final int index;
        private final char type;
        private final String label;
        private final String reportSerializationName;

        Field(String id, Block block, int index, char type, String label, String reportSerializationName) {
            this.id = id;
            this.block = block;
            this.index = index;
            this.type = type;
            this.label = label;
            this.reportSerializationName = reportSerializationName;
        }

        @Override
        public String getFullQualifiedId() {
            return id;
        }

        @Override
        public String getId() {
            return id;
        }

        public Block getBlock() {
            return block;
        }

        public int getIndex() {
            return index;
        }

        /** 'A' alphanumeric, 'N' numeric, 'D' date (DDMMYYYY). */
        public char getType() {
            return type;
        }

        public String getLabel() {
            return label;
        }

        public String getReportSerializationName() {
            return reportSerializationName;
        }
    }

    /** A declaration type, selected by the nature and the type of S20.G00.05. */
    public static final class Declaration implements DeclarationDescription {
        private final String name;
        private final List<String> natures;
        private final List<String> types;

        Declaration(String name, List<String> natures, List<String> types) {
            this.name = name;
            this.natures = natures;
            this.types = types;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
