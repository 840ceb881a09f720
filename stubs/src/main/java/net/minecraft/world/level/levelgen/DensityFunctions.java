// Stand-in for Minecraft's DensityFunctions: holder wrapper, beardifier marker, constants and gradients.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;

public final class DensityFunctions {
    private DensityFunctions() {
    }

    public static DensityFunction constant(double value) {
        return new Constant(value);
    }

    /** Linear from fromValue at fromY to toValue at toY, clamped outside. */
    public static DensityFunction yClampedGradient(int fromY, int toY, double fromValue, double toValue) {
        return new YClampedGradient(fromY, toY, fromValue, toValue);
    }

    public record Constant(double value) implements DensityFunction.SimpleFunction {
        /**
         * MapCodec.unit ignores the data, so every decoded Constant is 0; Minecraft reads its
         * "argument" field.
         */
        static final KeyDispatchDataCodec<Constant> CODEC = KeyDispatchDataCodec.of(MapCodec.unit(() -> new Constant(0.0D)));

        @Override public double compute(FunctionContext context) { return value; }
        @Override public double minValue() { return value; }
        @Override public double maxValue() { return value; }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return CODEC; }
    }

    public record YClampedGradient(int fromY, int toY, double fromValue, double toValue)
            implements DensityFunction.SimpleFunction {
        /**
         * Also a unit codec: decoding always gives 0 to 1 with both values 0, unlike Minecraft,
         * which reads the four fields.
         */
        static final KeyDispatchDataCodec<YClampedGradient> CODEC =
                KeyDispatchDataCodec.of(MapCodec.unit(() -> new YClampedGradient(0, 1, 0.0D, 0.0D)));

        @Override
        public double compute(FunctionContext context) {
            double t = (context.blockY() - fromY) / (double) (toY - fromY);
            t = Math.max(0.0D, Math.min(1.0D, t));
            return fromValue + (toValue - fromValue) * t;
        }

        @Override public double minValue() { return Math.min(fromValue, toValue); }
        @Override public double maxValue() { return Math.max(fromValue, toValue); }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return CODEC; }
    }

    /** A function held by reference, as when read from data. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override public double compute(FunctionContext context) { return function.value().compute(context); }
        @Override public void fillArray(double[] values, ContextProvider provider) { function.value().fillArray(values, provider); }
        @Override public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new HolderHolder(Holder.direct(function.value().mapAll(visitor)))); }
        @Override public double minValue() { return function.value().minValue(); }
        @Override public double maxValue() { return function.value().maxValue(); }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { throw new UnsupportedOperationException("Holder holders are not serialized"); }
    }

    /** The structure terrain-adjustment term added to final density. */
    public interface BeardifierOrMarker extends DensityFunction.SimpleFunction {
        /**
         * Decodes to a constant 0 rather than a marker instance, unlike Minecraft.
         */
        KeyDispatchDataCodec<DensityFunction> CODEC = KeyDispatchDataCodec.of(MapCodec.unit(() -> constant(0.0D)));
    }
}
