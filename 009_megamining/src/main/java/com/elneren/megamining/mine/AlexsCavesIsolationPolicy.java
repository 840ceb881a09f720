/*
 * Four listeners on the NeoForge game bus, hooked only when register() runs. Two spawn checks fail
 * any spawn of an entity type registered under the alexscaves namespace unless it comes from a
 * command or a spawn egg. Two block hooks stop entities that MineResidentBinding reports as
 * managed from griefing or destroying blocks. Spawns and entities that do not match are left
 * untouched, so other handlers and vanilla rules still decide them.
 */
package com.elneren.megamining.mine;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

/**
 * Blocks Alex's Caves entity types from spawning except by command or spawn egg, and
 * keeps managed mine residents from griefing or destroying blocks.
 */
public final class AlexsCavesIsolationPolicy {
    /**
     * Compared against the namespace of the entity type's registry key, not against any class or
     * package.
     */
    private static final String MOD_ID = "alexscaves";

    private AlexsCavesIsolationPolicy() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AlexsCavesIsolationPolicy::onSpawnPlacement);
        NeoForge.EVENT_BUS.addListener(AlexsCavesIsolationPolicy::onPositionCheck);
        NeoForge.EVENT_BUS.addListener(AlexsCavesIsolationPolicy::onMobGriefing);
        NeoForge.EVENT_BUS.addListener(AlexsCavesIsolationPolicy::onLivingDestroyBlock);
    }

    /**
     * Denial is set at both the placement check and the later position check, so the spawn is
     * refused at whichever stage runs. When denySpawn is false the result is not touched.
     */
    private static void onSpawnPlacement(MobSpawnEvent.SpawnPlacementCheck event) {
        if (denySpawn(event.getEntityType(), event.getSpawnType())) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }

    private static void onPositionCheck(MobSpawnEvent.PositionCheck event) {
        if (denySpawn(event.getEntity().getType(), event.getSpawnType())) {
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
        }
    }

    /**
     * Example: an alexscaves mob spawning as NATURAL or STRUCTURE returns true and fails. As
     * COMMAND or SPAWN_EGG it returns false. A type from any other namespace returns false
     * whatever the spawn type.
     */
    private static boolean denySpawn(EntityType<?> type, MobSpawnType spawnType) {
        if (!isAlexsCaves(type)) {
            return false;
        }
        return spawnType != MobSpawnType.COMMAND && spawnType != MobSpawnType.SPAWN_EGG;
    }

    private static boolean isAlexsCaves(EntityType<?> type) {
        // A type with no registry key is treated as foreign rather than throwing.
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return id != null && MOD_ID.equals(id.getNamespace());
    }

    /**
     * Only managed residents lose griefing; for every other entity the event's decision stays as
     * it was.
     */
    private static void onMobGriefing(EntityMobGriefingEvent event) {
        if (MineResidentBinding.isManaged(event.getEntity())) {
            event.setCanGrief(false);
        }
    }

    /**
     * Cancelling the event keeps the block in place for managed residents only.
     */
    private static void onLivingDestroyBlock(LivingDestroyBlockEvent event) {
        if (MineResidentBinding.isManaged(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
