/*
 * Edits the Properties handed to the Sandstone_Ignite_Trap constructor inside a ModBlocks static
 * lambda, so light depends on block state. A lit trap gives level 13 and an unlit one gives 0.
 * require = 1 makes the mixin fail if that constructor call is not found.
 */
package com.elneren.megacataclysm.mixin;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(
        targets = "com.github.L_Ender.cataclysm.init.ModBlocks",
        remap = false
)
public abstract class SandstoneIgniteTrapLightMixin {
    private static final int IGNITE_TRAP_LIGHT_LEVEL = 13;

    /**
     * Index 0 is the constructor's only argument, the Properties object. The returned object
     * replaces it.
     */
    @ModifyArg(
            method = "lambda$static$42",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/github/L_Ender/cataclysm/blocks/Sandstone_Ignite_Trap;<init>(Lnet/minecraft/world/level/block/state/BlockBehaviour$Properties;)V"
            ),
            index = 0,
            remap = false,
            require = 1
    )
    private static BlockBehaviour.Properties megacataclysm$addActiveTrapLight(BlockBehaviour.Properties properties) {
        // The trap emits light only while it is lit.
        return properties.lightLevel(state -> state.getValue(BlockStateProperties.LIT)
                ? IGNITE_TRAP_LIGHT_LEVEL
                : 0);
    }
}
