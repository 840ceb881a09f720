// Stand-in for Minecraft's OptionInstance: one client option with caption, value set and change callback.
package net.minecraft.client;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public final class OptionInstance<T> {
    private final String captionKey;
    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.captionKey = captionKey;
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component message) {
        return value -> message;
    }

    public T get() {
        return value;
    }

    public void set(T next) {
        T valid = values.validate(next);
        // An invalid value is ignored and the current one kept. Minecraft logs it and resets the
        // option to its initial value.
        if (valid == null || valid.equals(value)) return;
        value = valid;
        onValueUpdate.accept(valid);
    }

    public Component caption() {
        return toString.toString(Component.translatable(captionKey), value);
    }

    public Component tooltip() {
        return tooltip.apply(value);
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Component apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {
        T validate(T value);
    }

    public enum UnitDouble implements ValueSet<Double> {
        INSTANCE;

        @Override
        public Double validate(Double value) {
            return value != null && value >= 0.0 && value <= 1.0 ? value : null;
        }
    }

    /** Integer values within an inclusive range. */
    public record IntRange(int min, int max) implements ValueSet<Integer> {
        @Override
        public Integer validate(Integer value) {
            return value != null && value >= min && value <= max ? value : null;
        }
    }
}
