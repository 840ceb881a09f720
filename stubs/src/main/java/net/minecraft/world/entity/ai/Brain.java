// Stand-in for Minecraft's Brain: the memories of a brain-driven mob.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

/**
 * Any set or erase registers the type here, unlike the game; getting an unregistered type gives
 * empty, where the game throws.
 */
public class Brain<E> {
    /** Registered memory types to their value (absent when erased). */
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        memories.put(type, Optional.ofNullable(value));
    }

    public void eraseMemory(MemoryModuleType<?> type) {
        memories.put(type, Optional.empty());
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Optional<?> value = memories.get(type);
        return value == null ? Optional.empty() : (Optional<U>) value;
    }

    /** Null when the type was never registered, else the (possibly empty) value. */
    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemoryInternal(MemoryModuleType<U> type) {
        return (Optional<U>) memories.get(type);
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        Optional<?> value = memories.get(type);
        return value != null && value.isPresent();
    }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<?> value = memories.get(type);
        return switch (status) {
            case REGISTERED -> value != null;
            case VALUE_PRESENT -> value != null && value.isPresent();
            case VALUE_ABSENT -> value != null && value.isEmpty();
        };
    }
}
