/*
 * Adjusts the radius argument that findGenerationPoint passes to the mod's assembleJigsawStructure
 * call, using a value chosen by FrostedPrisonJigsawRadiusPolicy. The start pool is identified by
 * its registry key, or otherwise by the id of its single root template, and both ids go to the
 * policy together with the configured value. Changed values are logged, and unchanged ones pass
 * through silently.
 */
package com.elneren.megacataclysm.mixin;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacataclysm.worldgen.FrostedPrisonJigsawRadiusPolicy;
import com.mojang.datafixers.util.Either;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(targets = "com.github.L_Ender.cataclysm.structures.jisaw.CataclysmJigsawStructure", remap = false)
public abstract class FrostedPrisonJigsawRadiusMixin {
    /**
     * This is the target's start pool holder, read on every generation attempt of any structure
     * that uses this class.
     */
    @Shadow
    @Final
    public Holder<StructureTemplatePool> startPool;

    /**
     * Index 7 is the second int parameter in the descriptor, the one after the boolean and the
     * Optional; require = 1 makes mixin application fail if the call is not found.
     */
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
            index = 7,
            require = 1,
            remap = false)
    private int megacataclysm$expandFrostedPrisonRadius(int configuredRadius) {
        // The key is empty for a direct holder that has no registry key, and in that case the id
        // is null.
        ResourceLocation registeredPool = startPool.unwrapKey()
                .map(ResourceKey::location)
                .orElse(null);
        String registeredPoolId = registeredPool == null ? null : registeredPool.toString();
        // For the registered frosted prison start pool, the root template is not looked up and
        // null is passed in its place.
        if ("cataclysm:frosted_prison/start_pool".equals(registeredPoolId)) {
            int effectiveRadius = FrostedPrisonJigsawRadiusPolicy.effectiveRadius(
                    registeredPoolId, null, configuredRadius);
            megacataclysm$logExpansion(registeredPoolId, null, configuredRadius, effectiveRadius);
            return effectiveRadius;
        }
        ResourceLocation rootTemplate = megacataclysm$singleRootTemplate(startPool.value());
        String rootTemplateId = rootTemplate == null ? null : rootTemplate.toString();
        int effectiveRadius = FrostedPrisonJigsawRadiusPolicy.effectiveRadius(
                registeredPoolId, rootTemplateId, configuredRadius);
        megacataclysm$logExpansion(registeredPoolId, rootTemplateId, configuredRadius, effectiveRadius);
        return effectiveRadius;
    }

    /**
     * Returns the id of the pool's only template, or null when the pool does not have exactly one
     * entry, the entry is not a SinglePoolElement, or the template is held inline rather than by
     * id.
     */
    private static ResourceLocation megacataclysm$singleRootTemplate(StructureTemplatePool pool) {
        if (pool.size() != 1) {
            return null;
        }
        // The fixed seed keeps the call deterministic, and with a single entry the shuffle order
        // does not matter.
        List<StructurePoolElement> roots = pool.getShuffledTemplates(RandomSource.create(0));
        if (roots.size() != 1 || !(roots.getFirst() instanceof SinglePoolElement single)) {
            return null;
        }
        Either<ResourceLocation, StructureTemplate> template =
                ((SinglePoolElementAccessor) single).megacataclysm$template();
        // The left side of the Either holds a template id; an inline StructureTemplate on the
        // right side yields null.
        return template.left().orElse(null);
    }

    private static void megacataclysm$logExpansion(
            String registeredPool,
            String rootTemplate,
            int configuredRadius,
            int effectiveRadius) {
        // Logs only when the policy changed the value.
        if (effectiveRadius != configuredRadius) {
            MegaCataclysm.LOGGER.info(
                    "Expanded Frosted Prison jigsaw radius {} -> {} (pool={}, root={})",
                    configuredRadius, effectiveRadius, registeredPool, rootTemplate);
        }
    }
}
