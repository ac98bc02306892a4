// Stand-in for Minecraft's IdMapper: a plain value <-> int id table (e.g. Block.BLOCK_STATE_REGISTRY).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements Iterable<T> {
    public static final int DEFAULT = -1;
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public IdMapper() {}

    public void addMapping(T value, int id) {
        toId.put(value, id);
        while (byId.size() <= id) byId.add(null);
        byId.set(id, value);
    }

    /**
     * A value that is already mapped is skipped here, whereas Minecraft's IdMapper.add maps it
     * again under the next id.
     */
    public void add(T value) {
        if (!toId.containsKey(value)) addMapping(value, byId.size());
    }

    public int getId(T value) {
        Integer id = toId.get(value);
        return id == null ? DEFAULT : id;
    }

    public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }

    @Override
    public Iterator<T> iterator() { return byId.stream().filter(v -> v != null).iterator(); }
}
