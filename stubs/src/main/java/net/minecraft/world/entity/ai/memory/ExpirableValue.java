// Stand-in for Minecraft's ExpirableValue: a remembered value with its remaining lifetime.
package net.minecraft.world.entity.ai.memory;

public class ExpirableValue<T> {
    private final T value;
    private long timeToLive;

    public ExpirableValue(T value, long timeToLive) {
        this.value = value;
        this.timeToLive = timeToLive;
    }

    public T getValue() {
        return value;
    }
}
