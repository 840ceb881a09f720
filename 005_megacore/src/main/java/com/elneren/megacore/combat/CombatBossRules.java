/*
 * Adds two game-bus listeners, both switched by CombatSettings.noMobsInBossfight. When the setting
 * is on, natural enderman spawns near the End's centre are refused. When it is off, wither skulls
 * that land on blocks can spawn a minion bound to the wither that fired them. register() adds the
 * listeners on each call.
 */
package com.elneren.megacore.combat;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

public final class CombatBossRules {
	private CombatBossRules() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener((MobSpawnEvent.PositionCheck event) -> {
			if (CombatSettings.get().noMobsInBossfight) {
				Mob mob = event.getEntity();
				if (mob instanceof EnderMan) {
					// 40000 is 200 squared, so this covers natural spawns within 200 blocks
					// horizontally of the End's origin. Other spawn types are still allowed.
					if (mob.level().dimension() == Level.END && mob.position().horizontalDistanceSqr() < 40000
							&& event.getSpawnType() == MobSpawnType.NATURAL)
						event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
				}
			}
		});
		// When boss-fight mobs are allowed, a wither skull hitting a block has a 20% chance to spawn a minion.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ProjectileImpactEvent event) -> {
			// The listener runs at lowest priority, after other handlers have seen the impact.
			// Only server-side skulls hitting a block pass the checks.
			if (CombatSettings.get().noMobsInBossfight || !(event.getProjectile()instanceof WitherSkull skull)||!(skull.level()instanceof ServerLevel level)||!(event.getRayTraceResult()instanceof BlockHitResult)||level.random.nextFloat()>=0.2)return;
			Vec3 point=event.getRayTraceResult().getLocation();BlockPos pos=BlockPos.containing(point);
			// The spot must be loaded and have a solid block beneath it. Wither skeleton spawn
			// rules are checked as a reinforcement spawn.
			if (!level.hasChunkAt(pos)||!level.getBlockState(pos.below()).isSolidRender(level, pos.below())||!Monster.checkMonsterSpawnRules(EntityType.WITHER_SKELETON,level,MobSpawnType.REINFORCEMENT,pos,level.random))return;
			// The minion is placed 0.1 above the impact point and faces the skull's yaw.
			CombatWitherMinion minion=new CombatWitherMinion(CombatContent.WITHER_MINION.get(),level);minion.moveTo(point.x,point.y+0.1,point.z,skull.getYRot(),0);
			// The collision check runs before finalizeSpawn, so a minion that would sit inside
			// blocks or entities is dropped without being initialised.
			if (!level.noCollision(minion))return;minion.finalizeSpawn(level,level.getCurrentDifficultyAt(pos),MobSpawnType.REINFORCEMENT,null);
			// A skull with no wither owner still adds its minion, just unbound.
			if (skull.getOwner() instanceof WitherBoss boss)minion.bind(boss);level.addFreshEntity(minion);
		});
	}
}
