// Stand-in for Malum's block registrations: the runewood log and totem pole, the totem bases, the soulbinding brazier, the spirit altar and crucible the course reads, with their block entity types.
package com.sammy.malum.registry.common.block;

import java.util.Set;

import com.sammy.malum.common.block.curiosities.soul_brazier.SoulBrazierBlock;
import com.sammy.malum.common.block.curiosities.soul_brazier.SoulBrazierBlockEntity;
import com.sammy.malum.common.block.curiosities.spirit_altar.SpiritAltarBlock;
import com.sammy.malum.common.block.curiosities.spirit_altar.SpiritAltarBlockEntity;
import com.sammy.malum.common.block.curiosities.spirit_crucible.SpiritCrucibleCoreBlock;
import com.sammy.malum.common.block.curiosities.spirit_crucible.SpiritCrucibleCoreBlockEntity;
import com.sammy.malum.common.block.curiosities.totem.TotemBaseBlock;
import com.sammy.malum.common.block.curiosities.totem.TotemBaseBlockEntity;
import com.sammy.malum.common.block.curiosities.totem.TotemPoleBlock;
import com.sammy.malum.common.block.curiosities.totem.TotemPoleBlockEntity;
import com.sammy.malum.common.block.MalumLogBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class MalumBlocks {
    public static final TotemPoleBlock RUNEWOOD_TOTEM_POLE = block("runewood_totem_pole", new TotemPoleBlock(props()));
    public static final MalumLogBlock RUNEWOOD_LOG = block("runewood_log", new MalumLogBlock(RUNEWOOD_TOTEM_POLE, props()));
    public static final TotemBaseBlock RUNEWOOD_TOTEM_BASE = block("runewood_totem_base", new TotemBaseBlock(false, props()));
    public static final TotemBaseBlock SOULWOOD_TOTEM_BASE = block("soulwood_totem_base", new TotemBaseBlock(true, props()));
    public static final SoulBrazierBlock SOULBINDING_BRAZIER = block("soulbinding_brazier", new SoulBrazierBlock(props()));
    public static final SpiritAltarBlock SPIRIT_ALTAR = block("spirit_altar", new SpiritAltarBlock(props()));
    public static final SpiritCrucibleCoreBlock SPIRIT_CRUCIBLE = block("spirit_crucible", new SpiritCrucibleCoreBlock(props()));

    public static final BlockEntityType<TotemPoleBlockEntity> TOTEM_POLE = entity("totem_pole",
            new BlockEntityType<>((pos, state) -> new TotemPoleBlockEntity(MalumBlocks.TOTEM_POLE, pos, state), Set.of(RUNEWOOD_TOTEM_POLE)));
    public static final BlockEntityType<TotemBaseBlockEntity> TOTEM_BASE = entity("totem_base",
            new BlockEntityType<>((pos, state) -> new TotemBaseBlockEntity(MalumBlocks.TOTEM_BASE, pos, state), Set.of(RUNEWOOD_TOTEM_BASE, SOULWOOD_TOTEM_BASE)));
    public static final BlockEntityType<SoulBrazierBlockEntity> SOUL_BRAZIER = entity("soulbinding_brazier",
            new BlockEntityType<>((pos, state) -> new SoulBrazierBlockEntity(MalumBlocks.SOUL_BRAZIER, pos, state), Set.of(SOULBINDING_BRAZIER)));
    public static final BlockEntityType<SpiritAltarBlockEntity> SPIRIT_ALTAR_ENTITY = entity("spirit_altar",
            new BlockEntityType<>((pos, state) -> new SpiritAltarBlockEntity(MalumBlocks.SPIRIT_ALTAR_ENTITY, pos, state), Set.of(SPIRIT_ALTAR)));
    public static final BlockEntityType<SpiritCrucibleCoreBlockEntity> SPIRIT_CRUCIBLE_ENTITY = entity("spirit_crucible",
            new BlockEntityType<>((pos, state) -> new SpiritCrucibleCoreBlockEntity(MalumBlocks.SPIRIT_CRUCIBLE_ENTITY, pos, state), Set.of(SPIRIT_CRUCIBLE)));

    private MalumBlocks() {
    }

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of().strength(2.0F, 2.0F);
    }

    /**
     * Registers straight into the built-in registry when the class loads, unlike Malum, which
     * registers its blocks through NeoForge deferred registers during the registry events.
     */
    private static <B extends Block> B block(String path, B block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("malum", path), block);
    }

    private static <T extends BlockEntityType<?>> T entity(String path, T type) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("malum", path), type);
    }
}
