// Stand-in for Minecraft's DensityFunction: a scalar field over block positions.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;

public interface DensityFunction {
    /**
     * A plain number is a constant function; a map is read by the codec registered (in
     * DENSITY_FUNCTION_TYPE) under its "type". Registry references by name are not read here.
     */
    Codec<DensityFunction> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<DensityFunction, T>> decode(
                com.mojang.serialization.DynamicOps<T> ops, T input) {
            var number = ops.getNumberValue(input);
            if (number.result().isPresent()) {
                return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(
                        DensityFunctions.constant(number.result().get().doubleValue()), input));
            }
            return ops.getMap(input).flatMap(map -> {
                T type = map.get("type");
                String id = type == null ? null : ops.getStringValue(type).result().orElse(null);
                com.mojang.serialization.MapCodec<? extends DensityFunction> codec = id == null ? null
                        : net.minecraft.core.registries.BuiltInRegistries.DENSITY_FUNCTION_TYPE.get(
                                net.minecraft.resources.ResourceLocation.parse(id));
                if (codec == null) {
                    return com.mojang.serialization.DataResult.error(() -> "Unknown density function type " + id);
                }
                return codec.decode(ops, map).map(function -> com.mojang.datafixers.util.Pair.of((DensityFunction) function, input));
            });
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> com.mojang.serialization.DataResult<T> encode(DensityFunction input,
                com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            if (input instanceof DensityFunctions.Constant constant) return com.mojang.serialization.DataResult.success(ops.createDouble(constant.value()));
            com.mojang.serialization.MapCodec<DensityFunction> codec = (com.mojang.serialization.MapCodec<DensityFunction>) input.codec().codec();
            var id = net.minecraft.core.registries.BuiltInRegistries.DENSITY_FUNCTION_TYPE.getKey(codec);
            if (id == null) return com.mojang.serialization.DataResult.error(() -> "Unregistered density function " + input);
            return codec.encode(input, ops, new com.mojang.serialization.RecordBuilder<>(ops)
                    .add("type", ops.createString(id.toString()))).build(prefix);
        }
    };
    /**
     * Encoding calls Holder::value, so a reference holder is written out in full rather than by
     * its id, as Minecraft would write it.
     */
    Codec<Holder<DensityFunction>> CODEC = DIRECT_CODEC.xmap(Holder::direct, Holder::value);
    Codec<DensityFunction> HOLDER_HELPER_CODEC = CODEC.xmap(DensityFunctions.HolderHolder::new, function ->
            function instanceof DensityFunctions.HolderHolder holder ? holder.function() : Holder.direct(function));

    double compute(FunctionContext context);

    void fillArray(double[] values, ContextProvider provider);

    DensityFunction mapAll(Visitor visitor);

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    /**
     * Minecraft's FunctionContext also gives getBlender(); this stub has only block coordinates.
     */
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

    /**
     * Minecraft's Visitor also has visitNoise, and its DensityFunction has default helpers such as
     * clamp and abs that are absent here.
     */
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
