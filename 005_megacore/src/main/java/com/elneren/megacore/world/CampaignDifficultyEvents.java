/*
 * Connects campaign difficulty to server events. Incoming damage is scaled in one of two
 * directions: monster damage against players, and player-caused damage against unowned targets.
 * Players who may choose the difficulty take no damage until one is confirmed. Owner resolution
 * follows projectile and pet ownership chains, up to four hops, to decide who caused the damage.
 * The class also logs the loaded level at server start, triggers setup on login, and registers the
 * commands.
 */
package com.elneren.megacore.world;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.enchanting.EnchantmentDamage;
import com.elneren.megacore.skills.BleedDamageContext;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class CampaignDifficultyEvents {
	private CampaignDifficultyEvents() {}

	public static void register() {
		IEventBus bus = NeoForge.EVENT_BUS;
		// LOWEST priority applies the multiplier after other listeners have adjusted the amount.
		// Passing false skips events that are already canceled.
		bus.addListener(EventPriority.LOWEST, false, CampaignDifficultyEvents::onIncomingDamage);
		bus.addListener(CampaignDifficultyEvents::onServerStarted);
		bus.addListener(CampaignDifficultyEvents::onPlayerLogin);
		bus.addListener(CampaignDifficultyCommands::register);
	}

	private static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Skip bleed and enchantment damage, non-server levels, and damage that is already zero or invalid.
		if (BleedDamageContext.isActiveFor(event.getSource())
				|| EnchantmentDamage.is(event.getSource())
				|| !(event.getEntity().level() instanceof ServerLevel level)
				|| !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) {
			return;
		}

		CampaignDifficultyData data = CampaignDifficultyData.get(level);
		if (event.getEntity() instanceof ServerPlayer player
				&& !data.selectionConfirmed()
				&& CampaignDifficultySetupService.canConfigure(player)) {
			// A player who can choose the difficulty takes no damage until it is chosen.
			event.setCanceled(true);
			return;
		}

		CampaignDifficulty difficulty = data.difficulty();
		// Resolved once and reused by both branches below. A player-owned source, such as the
		// player's own arrow or pet, never gets PvE scaling.
		ServerPlayer playerOwner = resolvePlayerOwner(event.getSource());
		if (event.getEntity() instanceof Player) {
			// Only living, non-player attackers without a player owner count as PvE.
			if (playerOwner == null && hasLivingPveAttacker(event.getSource())) {
				event.setAmount(CampaignDifficultyDamageRules.scaleIncomingPveDamage(
						difficulty, event.getAmount()));
			}
			return;
		}

		// Player-caused damage is scaled against any target that is not owned by a player.
		if (playerOwner != null) {
			// Pets and other player-owned targets keep their full damage, so a player hitting
			// their own wolf is not scaled.
			if (resolvePlayerOwner(event.getEntity()) == null) {
				event.setAmount(CampaignDifficultyDamageRules.scaleOutgoingPlayerDamage(
						difficulty, event.getAmount()));
			}
		}
	}

	private static void onServerStarted(ServerStartedEvent event) {
		CampaignDifficulty difficulty = CampaignDifficultyData.get(event.getServer().overworld()).difficulty();
		MegaCore.LOGGER.info(
				"Loaded world campaign difficulty {} (player damage x{}, incoming PvE damage x{})",
				difficulty.id(),
				difficulty.outgoingPlayerDamageMultiplier(),
				difficulty.incomingPveDamageMultiplier());
	}

	private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			CampaignDifficultySetupService.syncOnLogin(player);
		}
	}

	/**
	 * Prefers the causing entity and falls back to the direct one. Projectiles are followed to
	 * their owner, so a skeleton's arrow counts because it resolves to the skeleton. An arrow with
	 * no owner, or any non-living source, gives false.
	 */
	private static boolean hasLivingPveAttacker(DamageSource source) {
		Entity attacker = source.getEntity();
		if (attacker == null) {
			attacker = source.getDirectEntity();
		}
		for (int depth = 0; depth < 4 && attacker != null; depth++) {
			if (attacker instanceof Projectile projectile && projectile.getOwner() != null) {
				attacker = projectile.getOwner();
				continue;
			}
			return attacker instanceof LivingEntity && !(attacker instanceof Player);
		}
		return false;
	}

	/**
	 * Checks the causing entity first and falls back to the direct entity when that one has no
	 * player behind it.
	 */
	private static ServerPlayer resolvePlayerOwner(DamageSource source) {
		ServerPlayer owner = resolvePlayerOwner(source.getEntity());
		return owner != null ? owner : resolvePlayerOwner(source.getDirectEntity());
	}

	/**
	 * Walks projectile owners and OwnableEntity owners. For example, a wolf resolves to its owning
	 * ServerPlayer. The walk stops after four hops and gives null, and it also gives null at any
	 * entity that is neither.
	 */
	private static ServerPlayer resolvePlayerOwner(Entity entity) {
		Entity candidate = entity;
		for (int depth = 0; depth < 4 && candidate != null; depth++) {
			if (candidate instanceof ServerPlayer player) {
				return player;
			}
			if (candidate instanceof Projectile projectile && projectile.getOwner() != null) {
				candidate = projectile.getOwner();
			} else if (candidate instanceof OwnableEntity ownable && ownable.getOwner() != null) {
				candidate = ownable.getOwner();
			} else {
				return null;
			}
		}
		return null;
	}
}
