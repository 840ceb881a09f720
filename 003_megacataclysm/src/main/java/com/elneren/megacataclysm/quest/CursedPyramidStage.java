/*
 * Declares the Cursed Pyramid stage: quest ids, the Cataclysm structure, boss and item ids, the
 * ordered route checkpoints with their marker heights, and the dungeon spec handed to a shared
 * instance runtime. A static check validates the route lists before the dimension key and runtime
 * are built. The runtime receives verifyRemnantPhase as its boss check. The remaining helpers read
 * the boss's necklace and sleep flags through public methods looked up by name at runtime, and a
 * failed lookup is logged and treated as false.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacore.quest.QuestMarkerText;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Cursed Pyramid stage: a strict seven-checkpoint Sand Rift route, then the Ancient Remnant.
 *
 * <p>Route checkpoints and the seal are local offsets within Cataclysm's placed
 * {@code cataclysm:cursed_pyramid} structure, run as one instance per player.
 */
final class CursedPyramidStage {
    static final ResourceLocation AUTHORED_LOCATION = CataclysmAuthoredLocationDefinitions.SAND_RIFT.id();
    static final ResourceLocation LOCATION_QUEST = CursedPyramidStage.id("act2_06_find_sand_rift");
    static final ResourceLocation ENTRY_QUEST = CursedPyramidStage.id("act2_06_enter_cursed_pyramid_rift");
    static final ResourceLocation NECKLACE_QUEST = CursedPyramidStage.id("act2_06_obtain_desert_necklace");
    static final ResourceLocation AWAKEN_QUEST = CursedPyramidStage.id("act2_06_awaken_ancient_remnant");
    static final ResourceLocation BOSS_QUEST = CursedPyramidStage.id("act2_06_ancient_remnant");
    static final ResourceLocation ANCIENT_REMNANT_AWAKENED_TRIGGER =
            CursedPyramidStage.id("ancient_remnant_awakened");
    /**
     * Lists the necklace quest before the awaken quest.
     */
    static final List<ResourceLocation> RITUAL_QUESTS = List.of(NECKLACE_QUEST, AWAKEN_QUEST);
    static final ResourceLocation PREVIOUS_BOSS_QUEST = SunkenCityStage.BOSS_QUEST;
    static final ResourceLocation NATIVE_STRUCTURE = ResourceLocation.parse("cataclysm:cursed_pyramid");
    static final ResourceLocation BOSS_ENTITY = ResourceLocation.parse("cataclysm:ancient_remnant");
    static final ResourceLocation ACTIVATION_ITEM =
            ResourceLocation.parse("cataclysm:necklace_of_the_desert");
    /**
     * Local offset within the placed structure, like the route checkpoints.
     */
    static final BlockPos SEAL_LOCAL = new BlockPos(39, -30, 82);
    /** Ordered route checkpoints, as local offsets within the generated structure. */
    static final List<BlockPos> ROUTE_CHECKPOINTS_LOCAL = List.of(
            new BlockPos(45, 1, 72),
            new BlockPos(74, 1, 72),
            new BlockPos(67, 1, 58),
            new BlockPos(57, 15, 70),
            new BlockPos(38, 15, 30),
            new BlockPos(44, 25, 35),
            new BlockPos(44, -33, 58)
    );
    /**
     * One height per checkpoint in the same order, giving how many blocks
     * removeLoadedAuthoringMarkers checks from the checkpoint upward; for example, the sixth
     * checkpoint (44,25,35) checks five blocks.
     */
    static final List<Integer> ROUTE_AUTHORING_MARKER_HEIGHTS =
            List.of(1, 2, 3, 4, 3, 5, 6);

    static {
        // Static initialisers run in textual order, so this check runs before INSTANCE_DIMENSION
        // and RUNTIME are built. Class loading fails unless there are exactly seven distinct
        // checkpoints, one height for each, and every height is at least 1.
        if (ROUTE_CHECKPOINTS_LOCAL.size() != 7
                || ROUTE_AUTHORING_MARKER_HEIGHTS.size() != ROUTE_CHECKPOINTS_LOCAL.size()
                || Set.copyOf(ROUTE_CHECKPOINTS_LOCAL).size() != ROUTE_CHECKPOINTS_LOCAL.size()
                || ROUTE_AUTHORING_MARKER_HEIGHTS.stream().anyMatch(height -> height < 1)) {
            throw new IllegalStateException(
                    "Cursed Pyramid route declaration must contain seven valid checkpoints");
        }
    }

    /**
     * The route service compares the player's current dimension against this key to decide whether
     * the player is inside.
     */
    static final ResourceKey<Level> INSTANCE_DIMENSION = ResourceKey.create(
            Registries.DIMENSION, CursedPyramidStage.id("cursed_pyramid_instance"));
    private static final int LAYOUT_VERSION = 3;
    /**
     * The entrance signature lists seven smooth sandstone blocks at lateral offsets -3 to 3, one
     * block below and at inward offset 0, relative to the entrance at (44,1,106) facing south.
     */
    private static final NativeDungeonSpec DUNGEON = new NativeDungeonSpec(
            NATIVE_STRUCTURE,
            new NativeDungeonSpec.NativeStructureBounds(89, 88, 107, -38),
            BOSS_ENTITY,
            NativeDungeonSpec.BossActivation.TEMPLATE_OWNED_PLAYER_ITEM,
            null,
            ACTIVATION_ITEM,
            new BlockPos(7, 0, 7),
            new NativeDungeonSpec.NativeEntranceSpec(new BlockPos(44, 1, 106), Direction.SOUTH, 3, 3,
                    List.of(
                            CursedPyramidStage.signature(-3, -1, 0, "minecraft:smooth_sandstone"),
                            CursedPyramidStage.signature(-2, -1, 0, "minecraft:smooth_sandstone"),
                            CursedPyramidStage.signature(-1, -1, 0, "minecraft:smooth_sandstone"),
                            CursedPyramidStage.signature(0, -1, 0, "minecraft:smooth_sandstone"),
                            CursedPyramidStage.signature(1, -1, 0, "minecraft:smooth_sandstone"),
                            CursedPyramidStage.signature(2, -1, 0, "minecraft:smooth_sandstone"),
                            CursedPyramidStage.signature(3, -1, 0, "minecraft:smooth_sandstone")
                    )),
            new NativeDungeonSpec.NativeReturnPortalSpec(
                    new BlockPos(43, 1, 126), Direction.NORTH,
                    NativeDungeonSpec.ReturnPortalPlacement.ENTRY_PLATFORM),
            new BlockPos(44, -30, 80),
            new BlockPos(44, 1, 81)
    );
    /**
     * The shared runtime receives the instance dimension, this dungeon spec, the boss quest and
     * the phase check. The entity set and the count map name the same four ids, with the boss
     * counted once. The ready message embeds routeSpan.
     */
    static final NativeTemplateBossInstanceRuntime RUNTIME =
            new NativeTemplateBossInstanceRuntime(new NativeTemplateBossInstanceRuntime.Spec(
                    INSTANCE_DIMENSION, "megacataclysm_cursed_pyramid_instances", LAYOUT_VERSION,
                    512, 64, 192, 16, 300_000, 10,
                    new NativeStructurePlacement.GenerationEnvelope(-64, 64),
                    DUNGEON, BOSS_QUEST, 1.0D, CursedPyramidStage::verifyRemnantPhase,
                    () -> MegaCataclysmContent.SAND_RIFT.get(),
                    new NativeDungeonEntryService.EntryTheme(
                            Blocks.SMOOTH_SANDSTONE.defaultBlockState(),
                            Blocks.CUT_SANDSTONE.defaultBlockState(),
                            Blocks.CHISELED_SANDSTONE.defaultBlockState(),
                            Blocks.SANDSTONE_WALL.defaultBlockState(),
                            Blocks.OBSIDIAN.defaultBlockState()),
                    new BlockPos(50, -30, 80), null,
                    Set.of(ResourceLocation.parse("cataclysm:koboleton"),
                            ResourceLocation.parse("cataclysm:kobolediator"),
                            ResourceLocation.parse("cataclysm:wadjet"),
                            CursedPyramidStage.BOSS_ENTITY),
                    Map.of(ResourceLocation.parse("cataclysm:koboleton"), 41,
                            ResourceLocation.parse("cataclysm:kobolediator"), 3,
                            ResourceLocation.parse("cataclysm:wadjet"), 3,
                            CursedPyramidStage.BOSS_ENTITY, 1),
                    List.of(), NativeTemplateBossInstanceRuntime.EntranceMode.DRY,
                    "Cursed Pyramid",
                    "@megacore.translate:dungeon.megacataclysm.cursed_pyramid",
                    "@megacore.translate:dungeon.megacataclysm.cursed_pyramid",
                    "@megacore.translate:entity.cataclysm.ancient_remnant",
                    QuestMarkerText.compose("message.megacataclysm.pyramid.ready",
                            new String[] {CursedPyramidStage.routeSpan()})));

    private CursedPyramidStage() {
    }

    /**
     * With seven checkpoints this returns "1/7–7/7".
     */
    static String routeSpan() {
        final int total = CursedPyramidStage.ROUTE_CHECKPOINTS_LOCAL.size();
        return "1/" + total + "–" + total + "/" + total;
    }

    /**
     * Checks the registry id first, so other entity types never reach reflection. The boss is
     * accepted when either getNecklace or isSleep returns Boolean.TRUE, and a null or non-Boolean
     * result counts as false.
     */
    private static boolean verifyRemnantPhase(LivingEntity boss) {
        if (!CursedPyramidStage.BOSS_ENTITY.equals(BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()))) {
            return false;
        }
        try {
            final Method getNecklace = boss.getClass().getMethod("getNecklace");
            final Method isSleep = boss.getClass().getMethod("isSleep");
            final boolean activated = Boolean.TRUE.equals(getNecklace.invoke(boss));
            final boolean sleeping = Boolean.TRUE.equals(isSleep.invoke(boss));
            // Either the activated or the sleeping phase is accepted.
            return activated || sleeping;
        } catch (final ReflectiveOperationException | SecurityException exception) {
            MegaCataclysm.LOGGER.error("Cataclysm Ancient Remnant phase API is unavailable", exception);
            return false;
        }
    }

    /**
     * Also true when reading the necklace flag fails, because isActivated then returns false.
     */
    static boolean awaitingNecklace(LivingEntity boss) {
        return CursedPyramidStage.isAncientRemnant(boss) && !CursedPyramidStage.isActivated(boss);
    }

    static boolean isAncientRemnant(LivingEntity entity) {
        return CursedPyramidStage.BOSS_ENTITY.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    /**
     * getMethod finds only public methods, including inherited ones; a missing method or a failed
     * call is logged and reported as not activated.
     */
    static boolean isActivated(LivingEntity boss) {
        if (!isAncientRemnant(boss)) return false;
        try {
            final Method getNecklace = boss.getClass().getMethod("getNecklace");
            return Boolean.TRUE.equals(getNecklace.invoke(boss));
        } catch (final ReflectiveOperationException | SecurityException exception) {
            MegaCataclysm.LOGGER.error("Could not read Ancient Remnant necklace activation state", exception);
            return false;
        }
    }

    /**
     * Every id in this stage is built in the megacataclysm namespace.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megacataclysm", path);
    }

    /**
     * ResourceLocation.parse throws on a malformed id, and since this is called during static
     * initialisation, a bad entry stops the class from loading.
     */
    private static NativeDungeonSpec.NativeBlockSignature signature(
            int lateral, int vertical, int inward, String blockId) {
        return new NativeDungeonSpec.NativeBlockSignature(
                lateral, vertical, inward, ResourceLocation.parse(blockId));
    }

}
