// Stand-in for Minecraft's SynchedEntityData: an entity's synced fields, kept in a per-entity map.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Object owner;
    private final Map<Integer, Object> values;
    private boolean dirty;

    private SynchedEntityData(Object owner, Map<Integer, Object> values) {
        this.owner = owner;
        this.values = values;
    }

    /** Every accessor gets an id unique across all entity classes. */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) {
            throw new IllegalArgumentException("Data value id " + accessor.id() + " is not defined for " + owner.getClass().getName());
        }
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        T old = get(accessor);
        if (force || !Objects.equals(old, value)) {
            values.put(accessor.id(), value);
            dirty = true;
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /** The values changed since the last pack (all of them when everything is asked for), as a client receives them; null when none. */
    public Map<Integer, Object> pack(boolean everything) {
        if (!everything && !dirty) return null;
        dirty = false;
        Map<Integer, Object> out = new HashMap<>();
        values.forEach((id, value) -> out.put(id, value instanceof net.minecraft.world.item.ItemStack stack ? stack.copy() : value));
        return out;
    }

    /** The client takes the values the server sent. */
    public void assignValues(Map<Integer, Object> sent) {
        sent.forEach((id, value) -> { if (values.containsKey(id)) values.put(id, value); });
    }

    public static class Builder {
        private final Object owner;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Object owner) {
            this.owner = owner;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            values.put(accessor.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(owner, values);
        }
    }
}
