/*
 * Declares the ids for the Acropolis chapter: five quests, the awakening trigger, the native
 * structure and entities, and the instance dimension. It also builds the dungeon spec and the
 * RUNTIME that AcropolisQuestService queries for cells, readiness, anchors and boss binding.
 * Scylla's native awake flag is read reflectively through a public getAct method. That flag drives
 * invulnerability, so the boss stays invulnerable until it is awake or a battle phase is running.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacore.boss.BossEncounterPhases;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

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

/** Static contract for the authored Acropolis rift and its two-step boss sequence. */
final class AcropolisStage {
    static final ResourceLocation AUTHORED_LOCATION =
        CataclysmAuthoredLocationDefinitions.STORM_RIFT.id();
    static final ResourceLocation LOCATION_QUEST = id("act2_08_find_storm_rift");
    static final ResourceLocation ENTRY_QUEST = id("act2_08_enter_acropolis_rift");
    static final ResourceLocation CLAWDIAN_QUEST = id("act2_08_clawdian");
    static final ResourceLocation AWAKEN_QUEST = id("act2_08_awaken_scylla");
    static final ResourceLocation BOSS_QUEST = id("act2_08_scylla");
    static final ResourceLocation SCYLLA_AWAKENED_TRIGGER = id("scylla_awakened");
    static final ResourceLocation PREVIOUS_BOSS_QUEST = FrostedPrisonStage.BOSS_QUEST;

    static final ResourceLocation NATIVE_STRUCTURE =
        ResourceLocation.parse("cataclysm:acropolis");
    static final ResourceLocation CLAWDIAN_ENTITY =
        ResourceLocation.parse("cataclysm:clawdian");
    static final ResourceLocation BOSS_ENTITY = ResourceLocation.parse("cataclysm:scylla");
    static final ResourceKey<Level> INSTANCE_DIMENSION =
        ResourceKey.create(Registries.DIMENSION, id("acropolis_instance"));

    /**
     * Makes sure the missing-API error is logged at most once, even if many threads fail at the
     * same time.
     */
    private static final AtomicBoolean SCYLLA_ACT_API_FAILURE_LOGGED = new AtomicBoolean();
    /**
     * Cached getAct handle. It is volatile so a handle resolved by one thread is seen by others; a
     * race only resolves it again.
     */
    private static volatile Method scyllaGetAct;

    /**
     * The entrance signature lists seven azure seastone brick stairs at lateral offsets -3 to 3,
     * vertical -1 and inward 0.
     */
    private static final NativeDungeonSpec DUNGEON = new NativeDungeonSpec(
        NATIVE_STRUCTURE,
        new NativeDungeonSpec.NativeStructureBounds(209, 257, 103, -164),
        BOSS_ENTITY,
        NativeDungeonSpec.BossActivation.TEMPLATE_OWNED,
        null,
        null,
        BlockPos.ZERO,
        new NativeDungeonSpec.NativeEntranceSpec(
            new BlockPos(22, -94, 49),
            Direction.NORTH,
            3,
            3,
            List.of(
                signature(-3, -1, 0, "cataclysm:azure_seastone_brick_stairs"),
                signature(-2, -1, 0, "cataclysm:azure_seastone_brick_stairs"),
                signature(-1, -1, 0, "cataclysm:azure_seastone_brick_stairs"),
                signature(0, -1, 0, "cataclysm:azure_seastone_brick_stairs"),
                signature(1, -1, 0, "cataclysm:azure_seastone_brick_stairs"),
                signature(2, -1, 0, "cataclysm:azure_seastone_brick_stairs"),
                signature(3, -1, 0, "cataclysm:azure_seastone_brick_stairs")
            )
        ),
        new NativeDungeonSpec.NativeReturnPortalSpec(
            new BlockPos(18, -94, 51),
            Direction.WEST
        ),
        new BlockPos(0, 42, 42),
        new BlockPos(20, -94, 52)
    );
    /**
     * Ties the instance runtime to this chapter through BOSS_QUEST and the prepareScylla hook. The
     * set lists six native entity ids, and the map gives each of them an integer, with 1 for the
     * Scylla and 3 for Clawdians.
     */
    static final NativeTemplateBossInstanceRuntime RUNTIME =
        new NativeTemplateBossInstanceRuntime(new NativeTemplateBossInstanceRuntime.Spec(
            INSTANCE_DIMENSION,
            "megacataclysm_acropolis_instances",
            1,
            768,
            128,
            256,
            16,
            750_000,
            147,
            new NativeStructurePlacement.GenerationEnvelope(-64, 320),
            DUNGEON,
            BOSS_QUEST,
            1.65D,
            AcropolisStage::prepareScylla,
            () -> MegaCataclysmContent.STORM_RIFT.get(),
            new NativeDungeonEntryService.EntryTheme(
                Blocks.PRISMARINE_BRICKS.defaultBlockState(),
                Blocks.DARK_PRISMARINE.defaultBlockState(),
                Blocks.SEA_LANTERN.defaultBlockState(),
                Blocks.PRISMARINE_WALL.defaultBlockState(),
                Blocks.CRYING_OBSIDIAN.defaultBlockState()
            ),
            new BlockPos(0, 42, 42),
            null,
            Set.of(
                ResourceLocation.parse("cataclysm:cindaria"),
                CLAWDIAN_ENTITY,
                ResourceLocation.parse("cataclysm:hippocamtus"),
                ResourceLocation.parse("cataclysm:drowned_host"),
                ResourceLocation.parse("cataclysm:urchinkin"),
                BOSS_ENTITY
            ),
            Map.of(
                ResourceLocation.parse("cataclysm:cindaria"), 14,
                CLAWDIAN_ENTITY, 3,
                ResourceLocation.parse("cataclysm:hippocamtus"), 10,
                ResourceLocation.parse("cataclysm:drowned_host"), 34,
                ResourceLocation.parse("cataclysm:urchinkin"), 53,
                BOSS_ENTITY, 1
            ),
            List.of(),
            NativeTemplateBossInstanceRuntime.EntranceMode.DRY,
            "Acropolis",
            "@megacore.translate:dungeon.megacataclysm.acropolis",
            "@megacore.translate:dungeon.megacataclysm.acropolis",
            "@megacore.translate:entity.cataclysm.scylla",
            "@megacore.translate:message.megacataclysm.acropolis.ready"
        ));

    private AcropolisStage() {
    }

    /**
     * Hook used by RUNTIME. It returns false for a non-Scylla or when the awake state cannot be
     * read; otherwise it applies the current lock and returns true.
     */
    private static boolean prepareScylla(LivingEntity boss) {
        if (!isScylla(boss) || scyllaAwakeState(boss) == null) {
            return false;
        }
        refreshAwakening(boss);
        return true;
    }

    /**
     * Starts the native-awakening phase once getAct reports awake, then locks the boss while it is
     * neither awake nor in a battle phase. It returns true when the boss can be damaged. For
     * example, if the state cannot be read (null) and there is no battle, the boss becomes
     * invulnerable and false is returned.
     */
    static boolean refreshAwakening(LivingEntity boss) {
        Boolean awake = scyllaAwakeState(boss);
        if (Boolean.TRUE.equals(awake)) {
            BossEncounterPhases.begin(boss, "scylla-native-awakening");
        }
        boolean locked = AcropolisScyllaAwakeningPolicy.shouldLockDamage(
            awake,
            BossEncounterPhases.battle(boss)
        );
        // Set on every call in both directions, so the flag follows the current state rather than
        // staying at an earlier value.
        boss.setInvulnerable(locked);
        return !locked;
    }

    static boolean isScylla(LivingEntity entity) {
        return BOSS_ENTITY.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    /**
     * Returns TRUE only if getAct returns Boolean.TRUE, and FALSE for any other return value. Null
     * is returned for a non-Scylla or when reflection fails.
     */
    static Boolean scyllaAwakeState(LivingEntity boss) {
        if (!isScylla(boss)) {
            return null;
        }
        try {
            Method method = scyllaGetAct;
            // Resolves getAct again when nothing is cached yet, or when the cached method's class
            // is not a supertype of this boss's class.
            if (method == null || !method.getDeclaringClass().isAssignableFrom(boss.getClass())) {
                method = boss.getClass().getMethod("getAct");
                scyllaGetAct = method;
            }
            return Boolean.TRUE.equals(method.invoke(boss));
        } catch (ReflectiveOperationException | SecurityException exception) {
            if (SCYLLA_ACT_API_FAILURE_LOGGED.compareAndSet(false, true)) {
                MegaCataclysm.LOGGER.error(
                    "Cataclysm Scylla native activation API is unavailable",
                    exception
                );
            }
            return null;
        }
    }

    /**
     * Builds an id in the megacataclysm namespace; all quest ids, the trigger and the instance
     * dimension use it.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megacataclysm", path);
    }

    private static NativeDungeonSpec.NativeBlockSignature signature(
        int lateral,
        int vertical,
        int inward,
        String blockId
    ) {
        return new NativeDungeonSpec.NativeBlockSignature(
            lateral,
            vertical,
            inward,
            ResourceLocation.parse(blockId)
        );
    }
}
