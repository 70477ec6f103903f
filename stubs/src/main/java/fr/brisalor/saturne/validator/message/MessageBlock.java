/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.message;

import fr.brisalor.saturne.Standard;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/** An occurrence of a block in a message (or, with no description, the message's virtual root). */
public class MessageBlock implements IMessageBlock {

    private final Standard.Block description;
    private final MessageBlock parent;
    private final IMessageField<?>[] fields;
    private final List<List<IMessageBlock>> children = new ArrayList<>();
    private final int firstLine;
    private int lastLine;
    private int lastFieldIndex = -1;

    /** The virtual root of a message of that standard. */
    public MessageBlock(Standard standard) {
        this(null, null, 0, standard.getRoots().size());
    }

    /** A new occurrence of that block, added to its parent's children. */
    public MessageBlock(Standard.Block description, MessageBlock parent, int firstLine) {
        this(description, parent, firstLine, description.getChildren().size());
        parent.children.get(description.getSlot()).add(this);
    }

    private MessageBlock(Standard.Block description, MessageBlock parent, int firstLine, int slots) {
        this.description = description;
        this.parent = parent;
        this.fields = new IMessageField<?>[description == null ? 0 : description.getFields().size()];
        this.firstLine = firstLine;
        this.lastLine = firstLine;
        for (int slot = 0; slot < slots; slot++) {
            children.add(new ArrayList<>());
        }
    }

    /** Sets a field read on a line; the fields of a block come in increasing index order. */
    public void setField(int index, IMessageField<?> field, int line) {
        fields[index] = field;
        lastFieldIndex = index;
        lastLine = line;
    }

    /** Index of the last field read into this block, -1 before the first. */
    public int getLastFieldIndex() {
        return lastFieldIndex;
    }

    @Override
    public IMessageField<?> getField(int index) {
        return index >= 0 && index < fields.length ? fields[index] : null;
    }

    @Override
    public List<IMessageBlock> getBlock(int slot) {
        return slot >= 0 && slot < children.size() ? children.get(slot) : Collections.emptyList();
    }

    @Override
    public MessageBlock getParent() {
        return parent;
    }

    @Override
    public int getFirstLine() {
        return firstLine;
    }

    @Override
    public int getLastLine() {
        return lastLine;
    }

    @Override
    public void eraseField(int index) {
        if (index >= 0 && index < fields.length) {
            fields[index] = null;
        }
    }

    @Override
    public Standard.Block getStandardBlockDescription() {
        return description;
    }

    @Override
    public List<IMessageField<?>> getFields() {
        return Arrays.stream(fields).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public List<List<IMessageBlock>> getChildren() {
        return children;
    }
}
