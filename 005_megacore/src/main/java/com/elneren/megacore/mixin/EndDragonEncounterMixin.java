/*
 * Ties the vanilla dragon fight into the mod's boss encounters: each dragon update prepares chest
 * events, may start the arena phase and binds the boss bar, and marking the dragon as killed
 * triggers the final victory reward.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.boss.BossEncounterPhases;
import com.elneren.megacore.quest.BossChestEncounterEvents;

import java.util.UUID;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.dimension.end.EndDragonFight;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EndDragonFight.class)
abstract class EndDragonEncounterMixin {
	@Shadow
	@Final
	private ServerBossEvent dragonEvent;

	@Shadow
	private UUID dragonUUID;

	@Inject(method = "updateDragon", at = @At("RETURN"))
	private void megacore$encounter(EnderDragon dragon, CallbackInfo callback) {
		// Only the dragon whose UUID the fight is tracking is handled; any other dragon passed in
		// is ignored.
		if (!dragon.getUUID().equals(this.dragonUUID)) return;
		BossChestEncounterEvents.prepareVanilla(dragon);
		// The phase begins only while the boss bar has players, but binding below happens on every
		// update regardless.
		if (!this.dragonEvent.getPlayers().isEmpty()) BossEncounterPhases.begin(dragon, "dragon-arena");
		BossEncounterPhases.bind(dragon, this.dragonEvent);
	}

	@Inject(method = "setDragonKilled", at = @At("RETURN"))
	private void megacore$reward(EnderDragon dragon, CallbackInfo callback) {
		// The same UUID check keeps a kill of an untracked dragon from granting the reward.
		if (dragon.getUUID().equals(this.dragonUUID)) BossChestEncounterEvents.finalVanillaVictory(dragon);
	}
}
