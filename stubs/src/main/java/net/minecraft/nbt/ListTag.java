// Stand-in for Minecraft's ListTag: an ordered list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {}

    /** The id of the element type (TAG_END while empty). */
    public int getElementType() { return list.isEmpty() ? TAG_END : type; }

    private void accept(Tag tag) {
        if (tag.getId() == TAG_END) throw new UnsupportedOperationException("End tags do not go in lists");
        if (list.isEmpty()) type = tag.getId();
        else if (type != tag.getId()) {
            throw new UnsupportedOperationException("Tag type " + tag.getId() + " does not fit a list of " + type);
        }
    }

    @Override
    public boolean add(Tag tag) {
        accept(tag);
        return list.add(tag);
    }

    @Override
    public void add(int index, Tag tag) {
        accept(tag);
        list.add(index, tag);
    }

    @Override
    public Tag set(int index, Tag tag) {
        // With a single element, a tag of another type replaces it and changes the list's type,
        // and an end tag is never rejected. Minecraft's ListTag.set throws
        // UnsupportedOperationException in both cases.
        if (list.size() > 1 && type != tag.getId()) throw new UnsupportedOperationException("Mismatched list tag type");
        type = tag.getId();
        return list.set(index, tag);
    }

    @Override public Tag remove(int index) { return list.remove(index); }
    @Override public Tag get(int index) { return list.get(index); }
    @Override public int size() { return list.size(); }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.copy());
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() { return list.toString(); }
}
