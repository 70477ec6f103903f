/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.message.api;

import fr.brisalor.saturne.api.model.access.BlockDescription;

import java.util.List;

/** An occurrence of a block in a message, or the virtual root of the message. */
public interface IMessageBlock {
    /** Field of that index, or null when absent, erased or out of range. */
    IMessageField<?> getField(int index);

    /** Child blocks of that slot, in message order; never null. */
    List<IMessageBlock> getBlock(int slot);

    IMessageBlock getParent();

    int getFirstLine();

    int getLastLine();

    /** Unloads a field: afterwards getField gives null. */
    void eraseField(int index);

    /** Description of the block; null for the virtual root. */
    BlockDescription getStandardBlockDescription();

    /** Present fields only. */
    List<IMessageField<?>> getFields();

    /** Child groups: group i is getBlock(i). */
    List<List<IMessageBlock>> getChildren();
}
