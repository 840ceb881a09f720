/*
 * Applies pack-wide spawn vetoes through NeoForge events. Position checks and spawn finalization
 * fail when the dungeon population policy blocks the spot, and joining entities are cancelled when
 * their type is blocked. The vex spawn egg is removed from creative tabs. Structure-spawned mobs
 * that join inside a dungeon area are made persistent. The two blocked overloads let other code
 * ask the type question with or without the position-based dungeon check.
 */
package com.elneren.megacore.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

/**
 * Pack-wide spawn restrictions: vexes, natural elites while they are disabled, and spawns
 * blocked by the dungeon population policy.
 */
public final class WorldMobRestrictions {

    private WorldMobRestrictions() {}

    public static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(WorldMobRestrictions::join);
        NeoForge.EVENT_BUS.addListener((MobSpawnEvent.PositionCheck event) -> {
            if (DungeonPopulationPolicy.blocked(event.getLevel().getLevel(),
                    event.getEntity().blockPosition(), event.getSpawnType())) {
                event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
            }
        });
        NeoForge.EVENT_BUS.addListener((FinalizeSpawnEvent event) -> {
            if (DungeonPopulationPolicy.blocked(event.getLevel().getLevel(),
                    event.getEntity().blockPosition(), event.getSpawnType())) {
                // Setting both flags keeps a blocked mob from being added to the level or
                // finalized.
                event.setSpawnCancelled(true);
                event.setCanceled(true);
            }
        });
        modBus.addListener(BuildCreativeModeTabContentsEvent.class, event -> event.remove(
                new ItemStack(Items.VEX_SPAWN_EGG),
                CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS));
    }

    public static boolean blocked(EntityType<?> type, MobSpawnType reason, ServerLevel level) {
        // Because && binds tighter than ||, a vex is blocked for every spawn reason. Elites are
        // blocked only for natural or chunk-generation spawns, and only while natural elites are
        // off in this level.
        boolean worldType = type == EntityType.VEX ||
                (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION)
                        && SpawnEcology.elite(type) && !SpawnEcology.naturalElitesEnabled(level);
        return worldType;
    }

    public static boolean blocked(EntityType<?> type, MobSpawnType reason, ServerLevel level,
            BlockPos position) {
        return DungeonPopulationPolicy.blocked(level, position, reason) || blocked(type, reason, level);
    }

    private static void join(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        var entity = event.getEntity();
        // Vexes are cancelled even when loaded from disk. Other mobs are checked only when freshly
        // created, so saved mobs survive a reload.
        if (entity.getType() == EntityType.VEX ||
                !event.loadedFromDisk() && entity instanceof Mob mob &&
                blocked(mob.getType(), mob.getSpawnType(), (ServerLevel) event.getLevel())) {
            event.setCanceled(true);
        } else if (!event.loadedFromDisk() && entity instanceof Mob mob &&
                mob.getSpawnType() == MobSpawnType.STRUCTURE &&
                DungeonPopulationPolicy.contains((ServerLevel) event.getLevel(), entity.blockPosition())) {
            // Keeps structure mobs inside a dungeon area from despawning.
            mob.setPersistenceRequired();
        }
    }
}
