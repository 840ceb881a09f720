// Stand-in for NeoForge's EventHooks: the event posts the game makes at fixed points, only those this project calls.
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /**
     * Posts FinalizeSpawnEvent; unless a listener cancels it, records the spawn type and runs the mob's own
     * finalizeSpawn. Returns the group data for the next mob.
     */
    @javax.annotation.Nullable
    public static net.minecraft.world.entity.SpawnGroupData finalizeMobSpawn(net.minecraft.world.entity.Mob mob,
            net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.DifficultyInstance difficulty,
            net.minecraft.world.entity.MobSpawnType spawnType, @javax.annotation.Nullable net.minecraft.world.entity.SpawnGroupData groupData) {
        var event = new net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent(mob, level, spawnType);
        NeoForge.EVENT_BUS.post(event);
        // A spawn a listener cancels keeps the body out of the level.
        if (event.isSpawnCancelled()) mob.setSpawnCancelled(true);
        if (event.isCanceled()) return groupData;
        mob.setSpawnType(spawnType);
        return mob.finalizeSpawn(level, difficulty, spawnType, groupData);
    }

    /** Posts MobSpawnEvent.PositionCheck for a mob placed by natural spawning; false when a listener fails the position. */
    public static boolean checkSpawnPosition(net.minecraft.world.entity.Mob mob, net.minecraft.world.level.ServerLevelAccessor level,
            net.minecraft.world.entity.MobSpawnType spawnType) {
        var event = new net.neoforged.neoforge.event.entity.living.MobSpawnEvent.PositionCheck(mob, level, spawnType);
        NeoForge.EVENT_BUS.post(event);
        return event.getResult() != net.neoforged.neoforge.event.entity.living.MobSpawnEvent.PositionCheck.Result.FAIL;
    }

    /** Posts MobSpawnEvent.PositionCheck for a spawner's mob; false when a listener fails the position. */
    public static boolean checkSpawnPositionSpawner(net.minecraft.world.entity.Mob mob, net.minecraft.world.level.ServerLevelAccessor level,
            net.minecraft.world.entity.MobSpawnType spawnType, net.minecraft.world.level.SpawnData spawnData,
            @javax.annotation.Nullable net.minecraft.world.level.BaseSpawner spawner) {
        var event = new net.neoforged.neoforge.event.entity.living.MobSpawnEvent.PositionCheck(mob, level, spawnType);
        NeoForge.EVENT_BUS.post(event);
        return event.getResult() != net.neoforged.neoforge.event.entity.living.MobSpawnEvent.PositionCheck.Result.FAIL;
    }

    /** True when a listener cancelled the impact, so the hit is ignored. */
    public static boolean onProjectileImpact(Projectile projectile, HitResult ray) {
        return NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, ray)).isCanceled();
    }
}
