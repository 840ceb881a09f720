/*
 * Holds the fixed configuration of the Sunken City stage: quest and trigger ids in the
 * megacataclysm namespace, native block, entity and item ids in the cataclysm namespace, the
 * instance dimension, and one shared instance runtime built from a dungeon spec. The ritual quest
 * service reads these constants and calls RUNTIME for readiness, the boss anchor, boss presence
 * and binding. Since everything is static and built at class initialization, a bad id string here
 * fails when the class first loads.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.content.MegaCataclysmContent;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * Static holder only, so the constructor is private.
 */
final class SunkenCityStage {
    static final ResourceLocation AUTHORED_LOCATION = CataclysmAuthoredLocationDefinitions.ABYSSAL_RIFT.id();
    static final ResourceLocation LOCATION_QUEST = id("act2_05_find_abyssal_rift");
    static final ResourceLocation ENTRY_QUEST = id("act2_05_enter_sunken_city_rift");
    static final ResourceLocation ATHAME_QUEST = id("act2_05_obtain_athame");
    static final ResourceLocation CORAL_QUEST = id("act2_05_obtain_coral_chunk");
    static final ResourceLocation SACRIFICE_QUEST = id("act2_05_craft_abyssal_sacrifice");
    static final ResourceLocation ALTAR_QUEST = id("act2_05_find_altar_of_abyss");
    static final ResourceLocation AWAKEN_QUEST = id("act2_05_awaken_the_leviathan");
    static final ResourceLocation BOSS_QUEST = id("act2_05_the_leviathan");
    static final ResourceLocation PREVIOUS_BOSS_QUEST = MechanicalFactoryStage.BOSS_QUEST;
    static final ResourceLocation ALTAR_REACHED_TRIGGER = id("altar_of_abyss_reached");
    static final ResourceLocation LEVIATHAN_AWAKENED_TRIGGER = id("the_leviathan_awakened");
    static final ResourceLocation NATIVE_STRUCTURE = ResourceLocation.parse("cataclysm:sunken_city");
    static final ResourceLocation BOSS_ENTITY = ResourceLocation.parse("cataclysm:the_leviathan");
    static final ResourceLocation ALTAR = ResourceLocation.parse("cataclysm:altar_of_abyss");
    static final ResourceLocation RITUAL_ITEM = ResourceLocation.parse("cataclysm:abyssal_sacrifice");
    /**
     * Order matters. Tracking repair picks the first active quest in this order, and the sacrifice
     * migration path completes exactly the first three.
     */
    static final List<ResourceLocation> RITUAL_QUESTS = List.of(
            ATHAME_QUEST, CORAL_QUEST, SACRIFICE_QUEST, ALTAR_QUEST, AWAKEN_QUEST
    );
    /**
     * Players must be in this dimension for altar arrival to count.
     */
    static final ResourceKey<Level> INSTANCE_DIMENSION = ResourceKey.create(
            Registries.DIMENSION, id("sunken_city_instance")
    );

    /**
     * The boss is awakened by a player ritual at the ALTAR block. The entrance signature expects
     * six polished andesite stairs one block below the entrance, at lateral offsets -2 through 3
     * with inward offset 0.
     */
    private static final NativeDungeonSpec DUNGEON = new NativeDungeonSpec(
            NATIVE_STRUCTURE,
            new NativeDungeonSpec.NativeStructureBounds(232, 126, 159, -37),
            BOSS_ENTITY,
            NativeDungeonSpec.BossActivation.NATIVE_BLOCK_PLAYER_RITUAL,
            ALTAR,
            null,
            BlockPos.ZERO,
            new NativeDungeonSpec.NativeEntranceSpec(
                    new BlockPos(-102, 7, 23),
                    Direction.WEST,
                    2,
                    3,
                    List.of(
                            signature(-2, -1, 0, "minecraft:polished_andesite_stairs"),
                            signature(-1, -1, 0, "minecraft:polished_andesite_stairs"),
                            signature(0, -1, 0, "minecraft:polished_andesite_stairs"),
                            signature(1, -1, 0, "minecraft:polished_andesite_stairs"),
                            signature(2, -1, 0, "minecraft:polished_andesite_stairs"),
                            signature(3, -1, 0, "minecraft:polished_andesite_stairs")
                    )
            ),
            new NativeDungeonSpec.NativeReturnPortalSpec(
                    new BlockPos(-119, 7, 18),
                    Direction.NORTH,
                    NativeDungeonSpec.ReturnPortalPlacement.ENTRY_PLATFORM
            ),
            new BlockPos(23, -28, 23),
            new BlockPos(23, -30, 23)
    );
    /**
     * A single runtime shared by every player. It receives BOSS_QUEST, the set of entity ids it
     * handles, and per-type count values in which the boss has 0. Priests and warlocks are pooled
     * in one EntityCountGroup with 4 instead of having their own map entries. The same translation
     * key is passed twice for the dungeon name.
     */
    static final NativeTemplateBossInstanceRuntime RUNTIME = new NativeTemplateBossInstanceRuntime(
            new NativeTemplateBossInstanceRuntime.Spec(
                    INSTANCE_DIMENSION,
                    "megacataclysm_sunken_city_instances",
                    1,
                    512,
                    64,
                    256,
                    16,
                    1_000_000,
                    32,
                    new NativeStructurePlacement.GenerationEnvelope(-64, 128),
                    DUNGEON,
                    BOSS_QUEST,
                    1.0D,
                    boss -> true,
                    () -> MegaCataclysmContent.ABYSSAL_RIFT.get(),
                    new NativeDungeonEntryService.EntryTheme(
                            Blocks.DARK_PRISMARINE.defaultBlockState(),
                            Blocks.PRISMARINE_BRICKS.defaultBlockState(),
                            Blocks.SEA_LANTERN.defaultBlockState(),
                            Blocks.DARK_PRISMARINE.defaultBlockState(),
                            Blocks.OBSIDIAN.defaultBlockState()
                    ),
                    new BlockPos(25, -30, 23),
                    new BlockPos(23, -31, 23),
                    Set.of(
                            ResourceLocation.parse("cataclysm:deepling"),
                            ResourceLocation.parse("cataclysm:deepling_angler"),
                            ResourceLocation.parse("cataclysm:deepling_brute"),
                            ResourceLocation.parse("cataclysm:coralssus"),
                            ResourceLocation.parse("cataclysm:deepling_priest"),
                            ResourceLocation.parse("cataclysm:deepling_warlock"),
                            BOSS_ENTITY
                    ),
                    Map.of(
                            ResourceLocation.parse("cataclysm:deepling"), 36,
                            ResourceLocation.parse("cataclysm:deepling_angler"), 17,
                            ResourceLocation.parse("cataclysm:deepling_brute"), 12,
                            ResourceLocation.parse("cataclysm:coralssus"), 12,
                            BOSS_ENTITY, 0
                    ),
                    List.of(new NativeTemplateBossInstanceRuntime.EntityCountGroup(
                            Set.of(
                            ResourceLocation.parse("cataclysm:deepling_priest"),
                            ResourceLocation.parse("cataclysm:deepling_warlock")
                    ), 4)),
                    NativeTemplateBossInstanceRuntime.EntranceMode.FLOODED,
                    "Sunken City",
                    "@megacore.translate:dungeon.megacataclysm.sunken_city",
                    "@megacore.translate:dungeon.megacataclysm.sunken_city",
                    "@megacore.translate:entity.cataclysm.the_leviathan",
                    "@megacore.translate:message.megacataclysm.sunken_city.ready"
            )
    );

    private SunkenCityStage() {
    }

    /**
     * Places the path in the megacataclysm namespace; for example, id("altar_of_abyss_reached")
     * becomes megacataclysm:altar_of_abyss_reached.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megacataclysm", path);
    }

    /**
     * Offsets are relative to the entrance (lateral, vertical, inward). The block id is parsed
     * eagerly, so a malformed string throws when DUNGEON is built.
     */
    private static NativeDungeonSpec.NativeBlockSignature signature(
            int lateral, int vertical, int inward, String blockId
    ) {
        return new NativeDungeonSpec.NativeBlockSignature(
                lateral, vertical, inward, ResourceLocation.parse(blockId)
        );
    }
}
