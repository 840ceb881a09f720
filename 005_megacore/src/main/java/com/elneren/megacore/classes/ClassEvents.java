/*
 * Wires the class system into the NeoForge event bus. When the server starts it loads the skill
 * and talent repositories. Players are synced and their combat school reconciled on login, respawn
 * and dimension change, and reconciled again after every player tick. Damage to server-level
 * players whose reported class is NONE is cancelled. Command registration is hooked in from here
 * as well.
 */
package com.elneren.megacore.classes;

import com.elneren.megacore.skills.ClassSkillRepository;
import com.elneren.megacore.skills.ClassTalentRepository;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class ClassEvents {
	private ClassEvents() {}

	public static void register() {
		var bus = NeoForge.EVENT_BUS;
		bus.addListener(ClassEvents::onServerStarted);
		bus.addListener(ClassEvents::onPlayerLogin);
		bus.addListener(ClassEvents::onPlayerRespawn);
		bus.addListener(ClassEvents::onPlayerChangedDimension);
		bus.addListener(ClassEvents::onPlayerTick);
		bus.addListener(ClassEvents::onIncomingDamage);
		bus.addListener(ClassCommands::register);
	}

	private static void onServerStarted(ServerStartedEvent event) {
		ClassSkillRepository.load(event.getServer());
		ClassTalentRepository.load(event.getServer());
	}

	private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			ClassService.sync(player);
			// Reconciliation is queued as a server task instead of running inside the login event.
			// Respawn does the same, while dimension changes reconcile immediately.
			player.getServer().execute(() -> CombatSchoolService.reconcile(player));
		}
	}

	private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			ClassService.sync(player);
			player.getServer().execute(() -> CombatSchoolService.reconcile(player));
		}
	}

	private static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			ClassService.sync(player);
			CombatSchoolService.reconcile(player);
		}
	}

	private static void onPlayerTick(PlayerTickEvent.Post event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// This runs on every tick, which depends on reconcile doing its clearing work only
			// when the held school changes.
			CombatSchoolService.reconcile(player);
		}
	}

	private static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (event.getEntity() instanceof ServerPlayer player
				&& player.level() instanceof ServerLevel
				&& ClassService.getPlayerClass(player) == PlayerClass.NONE) {
			event.setCanceled(true);
		}
	}

}
