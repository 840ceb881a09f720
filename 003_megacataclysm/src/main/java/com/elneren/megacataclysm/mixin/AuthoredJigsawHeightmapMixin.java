package com.elneren.megacataclysm.mixin;

import com.elneren.megacataclysm.worldgen.AuthoredJigsawGenerationScope;

import java.util.Optional;

import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Inside an authored generation scope (a chapter instance built at a requested height), the
 * Cataclysm jigsaw start is not projected onto a heightmap; elsewhere the configured projection is
 * kept.
 */
@Mixin(targets = "com.github.L_Ender.cataclysm.structures.jisaw.CataclysmJigsawStructure", remap = false)
public abstract class AuthoredJigsawHeightmapMixin {
    /** Index 6 is the second Optional of the call: the start's heightmap projection. */
    @ModifyArg(
            method = "findGenerationPoint",
            at = @At(value = "INVOKE",
                    target = "Lcom/github/L_Ender/cataclysm/structures/jisaw/CataclysmJigsawManager;assembleJigsawStructure"
                            + "(Lnet/minecraft/world/level/levelgen/structure/Structure$GenerationContext;"
                            + "Lnet/minecraft/core/Holder;Ljava/util/Optional;ILnet/minecraft/core/BlockPos;"
                            + "ZLjava/util/Optional;ILjava/util/Optional;Ljava/util/Optional;"
                            + "Lnet/minecraft/world/level/levelgen/structure/pools/DimensionPadding;"
                            + "Lnet/minecraft/world/level/levelgen/structure/templatesystem/LiquidSettings;)"
                            + "Ljava/util/Optional;"),
            index = 6,
            require = 1,
            remap = false)
    private Optional<Heightmap.Types> megacataclysm$authoredHeightmapProjection(Optional<Heightmap.Types> configured) {
        return AuthoredJigsawGenerationScope.effectiveHeightmapProjection(configured);
    }
}
