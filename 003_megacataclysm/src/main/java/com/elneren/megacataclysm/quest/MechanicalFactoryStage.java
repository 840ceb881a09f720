/*
 * Gathers the ids, the dungeon description and the instance runtime for the ancient factory rift
 * stage, all as static constants that are built once when the class initializes. Static field
 * order matters: DUNGEON reads BOSS_ENTITY and NATIVE_STRUCTURE, and RUNTIME reads DUNGEON and
 * INSTANCE_DIMENSION, so each must be declared above the field that uses it. The runtime spec
 * receives prepareHarbinger as a callback, and the id and signature helpers are called while those
 * constants are being built.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacataclysm.content.MegaCataclysmContent;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Quest entries and the instance runtime for the Mechanical Factory rift and its Harbinger boss. */
final class MechanicalFactoryStage {
    private static final int LAYOUT_VERSION = 3;
    static final ResourceLocation AUTHORED_LOCATION =
            CataclysmAuthoredLocationDefinitions.MECHANICAL_FACTORY_RIFT.id();
    static final ResourceLocation LOCATION_QUEST = id("act2_04_find_mechanical_factory_rift");
    static final ResourceLocation ENTRY_QUEST = id("act2_04_enter_mechanical_factory_rift");
    static final ResourceLocation BOSS_QUEST = id("act2_04_the_harbinger");
    /**
     * Reuses the ashen arena stage's boss quest id rather than defining a separate key, so both
     * stages refer to the same quest.
     */
    static final ResourceLocation PREVIOUS_BOSS_QUEST = AshenArenaStage.BOSS_QUEST;
    static final ResourceLocation NATIVE_STRUCTURE = ResourceLocation.fromNamespaceAndPath(
            "cataclysm",
            "ancient_factory");
    static final ResourceLocation BOSS_ENTITY = ResourceLocation.fromNamespaceAndPath("cataclysm", "the_harbinger");
    static final ResourceKey<Level> INSTANCE_DIMENSION = ResourceKey.create(
            Registries.DIMENSION,
            id("mechanical_factory_instance"));
    /**
     * Bounds are 105 by 32 by 61 with minimum Y 0. TEMPLATE_OWNED needs neither a native block nor
     * an item, so the two nulls pass the record's pairing checks. The entrance faces north with
     * widths 5 and 5, and its eleven-brick signature runs along lateral -5 to 5, one block below
     * the anchor. The constructor checks the checkpoint against the portal: (-27,5,30) minus the
     * portal anchor (64,8,30) gives (-91,-3,0), so normal is 0 but lateral is -91, outside -1..2,
     * and the checkpoint stays walkable.
     */
    private static final NativeDungeonSpec DUNGEON = new NativeDungeonSpec(NATIVE_STRUCTURE,
            new NativeDungeonSpec.NativeStructureBounds(105, 32, 61, 0), BOSS_ENTITY,
            NativeDungeonSpec.BossActivation.TEMPLATE_OWNED,
            null, null,
            BlockPos.ZERO,
            new NativeDungeonSpec.NativeEntranceSpec(new BlockPos(58, 6, 1), Direction.NORTH, 5, 5,
                    List.of(
                            signature(-5, -1, 0, "minecraft:deepslate_bricks"),
                            signature(-4, -1, 0, "minecraft:deepslate_bricks"),
                            signature(-3, -1, 0, "minecraft:deepslate_bricks"),
                            signature(-2, -1, 0, "minecraft:deepslate_bricks"),
                            signature(-1, -1, 0, "minecraft:deepslate_bricks"),
                            signature(0, -1, 0, "minecraft:deepslate_bricks"),
                            signature(1, -1, 0, "minecraft:deepslate_bricks"),
                            signature(2, -1, 0, "minecraft:deepslate_bricks"),
                            signature(3, -1, 0, "minecraft:deepslate_bricks"),
                            signature(4, -1, 0, "minecraft:deepslate_bricks"),
                            signature(5, -1, 0, "minecraft:deepslate_bricks"))),
            new NativeDungeonSpec.NativeReturnPortalSpec(
                    new BlockPos(64, 8, 30), Direction.NORTH),
            // Boss anchor in structure-local coordinates.
            new BlockPos(-27, 7, 30),
            // Route checkpoint in structure-local coordinates.
            new BlockPos(-27, 5, 30));

    /**
     * The spec bundles the dimension, a storage name, LAYOUT_VERSION, several numeric settings,
     * the generation envelope, the dungeon, the boss quest, the boss callback, the rift block, the
     * entry theme and the display strings. The rift block is given as a lambda, so
     * MECHANICAL_RIFT.get() and its cast to Block run only when the supplier is called, not during
     * class initialization. The same four entity ids appear in the set and in the map, paired with
     * counts 12, 1, 1 and 2.
     */
    static final NativeTemplateBossInstanceRuntime RUNTIME = new NativeTemplateBossInstanceRuntime(
            new NativeTemplateBossInstanceRuntime.Spec(
                    INSTANCE_DIMENSION,
                    "megacataclysm_mechanical_factory_instances",
                    LAYOUT_VERSION,
                    512,
                    64,
                    160,
                    16,
                    100000,
                    20,
                    new NativeStructurePlacement.GenerationEnvelope(-32, 16),
                    DUNGEON,
                    BOSS_QUEST,
                    1.0D,
                    MechanicalFactoryStage::prepareHarbinger,
                    () -> (Block) MegaCataclysmContent.MECHANICAL_RIFT.get(),
                    new NativeDungeonEntryService.EntryTheme(
                            Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                            Blocks.DEEPSLATE_BRICKS.defaultBlockState(),
                            Blocks.IRON_BLOCK.defaultBlockState(),
                            Blocks.IRON_BARS.defaultBlockState(),
                            Blocks.OBSIDIAN.defaultBlockState()),
                    new BlockPos(-23, 5, 30),
                    null,
                    Set.of(ResourceLocation.parse("cataclysm:the_watcher"),
                            ResourceLocation.parse("cataclysm:the_prowler"),
                            BOSS_ENTITY,
                            ResourceLocation.parse("minecraft:hopper_minecart")),
                    Map.of(
                            ResourceLocation.parse("cataclysm:the_watcher"), 12,
                            ResourceLocation.parse("cataclysm:the_prowler"), 1,
                            BOSS_ENTITY, 1,
                            ResourceLocation.parse("minecraft:hopper_minecart"), 2),
                    List.of(),
                    NativeTemplateBossInstanceRuntime.EntranceMode.DRY,
                    "Ancient Factory",
                    "@megacore.translate:dungeon.megacataclysm.mechanical_factory",
                    "@megacore.translate:dungeon.megacataclysm.mechanical_factory",
                    "@megacore.translate:entity.cataclysm.the_harbinger",
                    "@megacore.translate:message.megacataclysm.factory.ready"));

    /**
     * Holds only static members, so it is never instantiated.
     */
    private MechanicalFactoryStage() {
    }

    /** Activates the Harbinger and sets its home position via reflection; returns whether it reports active. */
    private static boolean prepareHarbinger(LivingEntity boss) {
        // Rejects any entity whose registered type id is not cataclysm:the_harbinger before
        // touching reflection, so the callback has no side effect on other bosses.
        if (!BOSS_ENTITY.equals(BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()))) {
            return false;
        }
        try {
            // getMethod finds only public methods, including inherited ones. All three lookups
            // finish before any invoke, so a missing method fails before the entity's state is
            // changed.
            Method setIsAct = boss.getClass().getMethod("setIsAct", boolean.class);
            Method setHomePos = boss.getClass().getMethod("setHomePos", GlobalPos.class);
            Method getIsAct = boss.getClass().getMethod("getIsAct");
            setIsAct.invoke(boss, true);
            // Sets the home to the boss's current block position, tagged with the instance
            // dimension.
            setHomePos.invoke(boss, GlobalPos.of(INSTANCE_DIMENSION, boss.blockPosition()));
            // Boolean.TRUE.equals turns a null or non-Boolean result into false instead of
            // throwing.
            return Boolean.TRUE.equals(getIsAct.invoke(boss));
        } catch (ReflectiveOperationException | SecurityException exception) {
            // InvocationTargetException is a ReflectiveOperationException, so an exception thrown
            // inside the boss's own methods is also logged here and reported as not active.
            MegaCataclysm.LOGGER.error("Cataclysm Harbinger activation API is unavailable", exception);
            return false;
        }
    }

    /**
     * Used by the static fields above, so every quest and dimension id shares the megacataclysm
     * namespace.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megacataclysm", path);
    }

    private static NativeDungeonSpec.NativeBlockSignature signature(
            int lateral,
            int vertical,
            int inward,
            String blockId) {
        // Arguments keep the record's order (lateral, vertical, inward); the string is parsed
        // while the class initializes.
        return new NativeDungeonSpec.NativeBlockSignature(lateral, vertical, inward,
                ResourceLocation.parse(blockId));
    }
}
