// Stand-in for Minecraft's DensityFunction: a scalar field over block positions.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;

public interface DensityFunction {
    /** Only plain numbers (constant functions) are read and written here; registry references are not. */
    Codec<DensityFunction> DIRECT_CODEC = Codec.DOUBLE.flatXmap(
            value -> com.mojang.serialization.DataResult.success(DensityFunctions.constant(value)),
            function -> function instanceof DensityFunctions.Constant constant
                    ? com.mojang.serialization.DataResult.success(constant.value())
                    : com.mojang.serialization.DataResult.error(() -> "Only constant density functions are encoded"));
    Codec<Holder<DensityFunction>> CODEC = DIRECT_CODEC.xmap(Holder::direct, Holder::value);
    Codec<DensityFunction> HOLDER_HELPER_CODEC = CODEC.xmap(DensityFunctions.HolderHolder::new, function ->
            function instanceof DensityFunctions.HolderHolder holder ? holder.function() : Holder.direct(function));

    double compute(FunctionContext context);

    void fillArray(double[] values, ContextProvider provider);

    DensityFunction mapAll(Visitor visitor);

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }

    interface ContextProvider {
        FunctionContext forIndex(int index);

        void fillAllDirectly(double[] values, DensityFunction function);
    }

    interface Visitor {
        DensityFunction apply(DensityFunction function);
    }

    /** A function that only needs compute; arrays are filled point by point. */
    interface SimpleFunction extends DensityFunction {
        @Override
        default void fillArray(double[] values, ContextProvider provider) {
            provider.fillAllDirectly(values, this);
        }

        @Override
        default DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }
    }
}
