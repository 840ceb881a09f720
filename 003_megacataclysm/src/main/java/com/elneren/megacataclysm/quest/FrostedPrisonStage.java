/*
 * Gathers the fixed configuration of the frosted prison stage: the act-two quest and trigger ids,
 * the cataclysm block, item and entity ids, local anchor positions and the key of the instanced
 * dimension. These constants feed one NativeDungeonSpec. That spec in turn feeds the single static
 * NativeTemplateBossInstanceRuntime, which other classes in the package reach through RUNTIME. The
 * class has no instances and no mutable state. Everything is built once when the class
 * initializes, so a malformed id string passed to ResourceLocation.parse makes that initialization
 * fail.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.content.MegaCataclysmContent;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

final class FrostedPrisonStage {
    private FrostedPrisonStage() {}

    private static final int LAYOUT_VERSION = 3;
    static final ResourceLocation AUTHORED_LOCATION = CataclysmAuthoredLocationDefinitions.FROST_RIFT.id();
    static final ResourceLocation LOCATION_QUEST = id("act2_07_find_frost_rift");
    static final ResourceLocation ENTRY_QUEST = id("act2_07_enter_frosted_prison_rift");
    static final ResourceLocation KEY_QUEST = id("act2_07_obtain_strange_key");
    static final ResourceLocation SEAL_QUEST = id("act2_07_open_seal");
    static final ResourceLocation AWAKEN_QUEST = id("act2_07_awaken_maledictus");
    static final ResourceLocation BOSS_QUEST = id("act2_07_maledictus");
    /**
     * Aliases the Cursed Pyramid boss quest id, so the prerequisite of this stage can be read from
     * this class like its other quest ids.
     */
    static final ResourceLocation PREVIOUS_BOSS_QUEST = CursedPyramidStage.BOSS_QUEST;
    static final ResourceLocation SEAL_OPENED_TRIGGER = id("door_of_seal_opened");
    static final ResourceLocation MALEDICTUS_AWAKENED_TRIGGER = id("maledictus_awakened");
    static final ResourceLocation NATIVE_STRUCTURE =
            ResourceLocation.parse("cataclysm:frosted_prison");
    static final ResourceLocation BOSS_ENTITY = ResourceLocation.parse("cataclysm:maledictus");
    static final ResourceLocation STRANGE_KEY = ResourceLocation.parse("cataclysm:strange_key");
    static final ResourceLocation DOOR_OF_SEAL = ResourceLocation.parse("cataclysm:door_of_seal");
    static final ResourceLocation CURSED_TOMBSTONE =
            ResourceLocation.parse("cataclysm:cursed_tombstone");
    /**
     * These are offsets inside the native structure, not world coordinates. The tombstone anchor
     * sits two blocks below the position (71, -9, 23) that DUNGEON and RUNTIME also receive. The
     * seal anchor shares its y and z but sits at x 26.
     */
    static final BlockPos SEAL_ANCHOR_LOCAL = new BlockPos(26, -11, 23);
    static final BlockPos TOMBSTONE_ANCHOR_LOCAL = new BlockPos(71, -11, 23);
    static final ResourceKey<Level> INSTANCE_DIMENSION = ResourceKey.create(
            Registries.DIMENSION, id("frosted_prison_instance"));
    /**
     * Must stay declared above RUNTIME: static fields initialize in textual order, and Java
     * rejects a simple-name forward reference to DUNGEON from the RUNTIME initializer. The
     * entrance signature lists seven blocks along the lateral axis from -3 to 3, all at vertical
     * -1 and inward 0. They are two frosted stone brick stairs, three polished andesite stairs,
     * then two stone brick stairs.
     */
    private static final NativeDungeonSpec DUNGEON = new NativeDungeonSpec(
            NATIVE_STRUCTURE,
            new NativeDungeonSpec.NativeStructureBounds(175, 140, 143, -20),
            BOSS_ENTITY,
            NativeDungeonSpec.BossActivation.NATIVE_BLOCK_PLAYER_RITUAL,
            CURSED_TOMBSTONE,
            null,
            BlockPos.ZERO,
            new NativeDungeonSpec.NativeEntranceSpec(
                    new BlockPos(8, -13, 23), Direction.WEST, 3, 3,
                    List.of(
                            signature(-3, -1, 0, "cataclysm:frosted_stone_brick_stairs"),
                            signature(-2, -1, 0, "cataclysm:frosted_stone_brick_stairs"),
                            signature(-1, -1, 0, "minecraft:polished_andesite_stairs"),
                            signature(0, -1, 0, "minecraft:polished_andesite_stairs"),
                            signature(1, -1, 0, "minecraft:polished_andesite_stairs"),
                            signature(2, -1, 0, "minecraft:stone_brick_stairs"),
                            signature(3, -1, 0, "minecraft:stone_brick_stairs"))),
            new NativeDungeonSpec.NativeReturnPortalSpec(
                    new BlockPos(27, 2, -36), Direction.SOUTH,
                    NativeDungeonSpec.ReturnPortalPlacement.NATIVE_INTERIOR),
            new BlockPos(71, -9, 23),
            new BlockPos(19, -11, 15));
    /**
     * The boss predicate accepts an entity only when its registered type key equals BOSS_ENTITY.
     * The mob set holds four cataclysm types plus the boss, and the count map pairs each of them
     * with a number, with 0 for the boss. The (71, -9, 23) position given to DUNGEON is repeated
     * here next to TOMBSTONE_ANCHOR_LOCAL.
     */
    static final NativeTemplateBossInstanceRuntime RUNTIME = new NativeTemplateBossInstanceRuntime(
            new NativeTemplateBossInstanceRuntime.Spec(
                    INSTANCE_DIMENSION,
                    "megacataclysm_frosted_prison_instances",
                    LAYOUT_VERSION,
                    768,
                    128,
                    256,
                    16,
                    500000,
                    97,
                    new NativeStructurePlacement.GenerationEnvelope(-64, 320),
                    DUNGEON,
                    BOSS_QUEST,
                    1.6D,
                    boss -> BOSS_ENTITY.equals(BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType())),
                    () -> MegaCataclysmContent.FROST_RIFT.get(),
                    new NativeDungeonEntryService.EntryTheme(
                            Blocks.PACKED_ICE.defaultBlockState(),
                            Blocks.STONE_BRICKS.defaultBlockState(),
                            Blocks.CHISELED_STONE_BRICKS.defaultBlockState(),
                            Blocks.COBBLESTONE_WALL.defaultBlockState(),
                            Blocks.CRYING_OBSIDIAN.defaultBlockState()),
                    new BlockPos(71, -9, 23),
                    TOMBSTONE_ANCHOR_LOCAL,
                    Set.of(ResourceLocation.parse("cataclysm:aptrgangr"),
                            ResourceLocation.parse("cataclysm:draugr"),
                            ResourceLocation.parse("cataclysm:elite_draugr"),
                            ResourceLocation.parse("cataclysm:royal_draugr"),
                            BOSS_ENTITY),
                    Map.of(ResourceLocation.parse("cataclysm:aptrgangr"), 6,
                            ResourceLocation.parse("cataclysm:draugr"), 26,
                            ResourceLocation.parse("cataclysm:elite_draugr"), 21,
                            ResourceLocation.parse("cataclysm:royal_draugr"), 20,
                            BOSS_ENTITY, 0),
                    List.of(),
                    NativeTemplateBossInstanceRuntime.EntranceMode.DRY,
                    "Frosted Prison",
                    "@megacore.translate:dungeon.megacataclysm.frosted_prison",
                    "@megacore.translate:dungeon.megacataclysm.frosted_prison",
                    "@megacore.translate:entity.cataclysm.maledictus",
                    "@megacore.translate:message.megacataclysm.prison.ready"));

    /**
     * Qualifies a path with the megacataclysm namespace, so id("maledictus_awakened") yields
     * megacataclysm:maledictus_awakened. The static field initializers above call it during class
     * initialization.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megacataclysm", path);
    }

    /**
     * Builds one entrance-signature entry from lateral, vertical and inward offsets and a
     * namespaced block id string. The string is parsed at once, so a typo surfaces when the class
     * loads rather than when the entrance is checked.
     */
    private static NativeDungeonSpec.NativeBlockSignature signature(
            int lateral, int vertical, int inward, String blockId) {
        return new NativeDungeonSpec.NativeBlockSignature(
                lateral, vertical, inward, ResourceLocation.parse(blockId));
    }
}
