/*
 * Declares the mod's blocks through one DeferredRegister: eight rift blocks and the cursed pyramid
 * seal. Each field is a DeferredBlock holder that stays empty until NeoForge fires block
 * registration on the mod bus, which register(modEventBus) hooks up; calling get() on a holder
 * before then fails. All nine blocks share bedrock-like durability and drop nothing. The rifts
 * differ only in block class, map colour, sound and fixed light level.
 */
package com.elneren.megacataclysm.content;

import com.elneren.megacataclysm.quest.CursedPyramidSealBlock;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MegaCataclysmContent {
    /**
     * Same text as MegaCataclysm.MOD_ID, so every block id here becomes megacataclysm:<name>.
     */
    public static final String MOD_NAMESPACE = "megacataclysm";
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_NAMESPACE);

    /**
     * Hardness -1 makes the block unbreakable by mining, and 3,600,000 blast resistance matches
     * bedrock; noCollission lets entities pass into the rift, and noLootTable means removing it
     * drops nothing.
     */
    public static final DeferredBlock<MoltenRiftBlock> MOLTEN_RIFT = BLOCKS.registerBlock("molten_rift",
            MoltenRiftBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.FIRE)
                    .noCollission()
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.GLASS)
                    .lightLevel(ignored -> 13)
                    .noLootTable());

    public static final DeferredBlock<VoidRiftBlock> VOID_RIFT = BLOCKS.registerBlock("void_rift",
            VoidRiftBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .noCollission()
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.GLASS)
                    .lightLevel(ignored -> 11)
                    .noLootTable());

    public static final DeferredBlock<AshenRiftBlock> ASHEN_RIFT = BLOCKS.registerBlock("ashen_rift",
            AshenRiftBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE)
                    .noCollission()
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.GLASS)
                    .lightLevel(ignored -> 13)
                    .noLootTable());

    public static final DeferredBlock<MechanicalRiftBlock> MECHANICAL_RIFT = BLOCKS.registerBlock("mechanical_rift",
            MechanicalRiftBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .noCollission()
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.METAL)
                    .lightLevel(ignored -> 12)
                    .noLootTable());

    /**
     * The abyssal and storm rifts both use COLOR_CYAN, so they look alike on maps.
     */
    public static final DeferredBlock<AbyssalRiftBlock> ABYSSAL_RIFT = BLOCKS.registerBlock("abyssal_rift",
            AbyssalRiftBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN)
                    .noCollission()
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.GLASS)
                    .lightLevel(ignored -> 11)
                    .noLootTable());

    public static final DeferredBlock<SandRiftBlock> SAND_RIFT = BLOCKS.registerBlock("sand_rift",
            SandRiftBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SAND)
                    .noCollission()
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.SAND)
                    .lightLevel(ignored -> 12)
                    .noLootTable());

    public static final DeferredBlock<FrostRiftBlock> FROST_RIFT = BLOCKS.registerBlock("frost_rift",
            FrostRiftBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.ICE)
                    .noCollission()
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.GLASS)
                    .lightLevel(ignored -> 12)
                    .noLootTable());

    public static final DeferredBlock<StormRiftBlock> STORM_RIFT = BLOCKS.registerBlock("storm_rift",
            StormRiftBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN)
                    .noCollission()
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.GLASS)
                    .lightLevel(ignored -> 13)
                    .noLootTable());

    /**
     * Unlike the rifts, the seal keeps collision, so it acts as a solid barrier.
     */
    public static final DeferredBlock<CursedPyramidSealBlock> CURSED_PYRAMID_SEAL = BLOCKS.registerBlock("cursed_pyramid_seal",
            CursedPyramidSealBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.GOLD)
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(CursedPyramidSealBlock.LIT) ? 15 : 2)
                    .noOcclusion()
                    .noLootTable());

    private MegaCataclysmContent() {}

    /**
     * Must run with the mod bus during construction; if it is skipped, the holders above are never
     * resolved.
     */
    public static void register(IEventBus modEventBus) { BLOCKS.register(modEventBus); }
}
