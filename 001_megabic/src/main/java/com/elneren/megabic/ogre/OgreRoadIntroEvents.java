/*
 * Connects the ogre road quests to the NeoForge event bus. A main-hand click on an NPC that the
 * road or king service accepts opens the shared NPC dialogue. While a player holds a parley, ogres
 * can neither target nor damage that player, and if the player hits an ogre the parley breaks.
 * Tick, login, logout, clone and dimension-change events are passed on to the road, continuity and
 * guidance services, in that order, so per-player state follows the player.
 */
package com.elneren.megabic.ogre;

import com.elneren.megacore.npc.NpcInteractionService;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class OgreRoadIntroEvents {
	private OgreRoadIntroEvents() {
	}

	public static void register() {
		IEventBus bus = NeoForge.EVENT_BUS;
		// The interact, target-change and damage listeners run at HIGHEST priority and ignore
		// events that are already cancelled, so they decide before ordinary listeners act.
		bus.addListener(EventPriority.HIGHEST, OgreRoadIntroEvents::onEntityInteract);
		bus.addListener(EventPriority.HIGHEST, false, OgreRoadIntroEvents::onLivingChangeTarget);
		bus.addListener(EventPriority.HIGHEST, false, OgreRoadIntroEvents::onIncomingDamage);
		bus.addListener(OgreRoadIntroEvents::onPlayerTick);
		bus.addListener(OgreRoadIntroEvents::onLogin);
		bus.addListener(OgreRoadIntroEvents::onClone);
		bus.addListener(OgreRoadIntroEvents::onChangedDimension);
		bus.addListener(OgreRoadIntroEvents::onLogout);
	}

	private static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
		// Entity interaction fires once for each hand. Skipping the off hand stops one click from
		// opening the dialogue twice.
		if (!(event.getEntity() instanceof ServerPlayer player)
			|| event.getHand() != InteractionHand.MAIN_HAND) {
			return;
		}
		var target = event.getTarget();
		// Checks stop at the first role that accepts the target, merchant first, then leader, then
		// king.
		var actionable = OgreRoadIntroService.canInteractWithMerchant(player, target)
			|| OgreRoadIntroService.canInteractWithLeader(player, target)
			|| OgreKingQuestService.canInteractWithKing(player, target);
		if (!actionable) {
			return;
		}
		NpcInteractionService.open(player, target);
		// Cancelling with SUCCESS stops the vanilla entity interaction from also running on the
		// same click.
		event.setCancellationResult(InteractionResult.SUCCESS);
		event.setCanceled(true);
	}

	private static void onLivingChangeTarget(LivingChangeTargetEvent event) {
		if (!(event.getEntity() instanceof Mob ogre)
			|| !(event.getNewAboutToBeSetTarget() instanceof ServerPlayer player)
			|| !OgreRoadIntroService.hasParley(player, ogre)) {
			return;
		}
		// Cancelling stops the new target from being set. The current target and aggression are
		// also cleared, in case the mob was already chasing this player.
		event.setCanceled(true);
		ogre.setTarget(null);
		ogre.setAggressive(false);
	}

	private static void onIncomingDamage(LivingIncomingDamageEvent event) {
		var victim = event.getEntity();
		// When the victim is a player, damage is blocked only if the resolved source holds a
		// parley with that player. Any other player damage continues unchanged, and the method
		// returns without the ogre-victim checks below.
		if (victim instanceof ServerPlayer player) {
			var ogreSource = responsibleLivingEntity(event.getSource());
			if (ogreSource != null && OgreRoadIntroService.hasParley(player, ogreSource)) {
				event.setCanceled(true);
			}
			return;
		}
		if (!KingsAndMonstersAdapter.isOgre(victim)) {
			return;
		}
		var attacker = responsiblePlayer(event.getSource());
		// A protected attack, as judged by the king service, cancels the hit entirely. In that
		// case the parley is not broken and no message is sent.
		if (attacker != null && OgreKingQuestService.onProtectedAttack(attacker, victim)) {
			event.setCanceled(true);
			return;
		}
		// The broken-parley message is sent only when breakParley reports a change, so repeated
		// hits after the first do not send it again.
		if (attacker != null
			&& OgreRoadIntroService.hasParley(attacker, victim)
			&& OgreRoadIntroService.breakParley(attacker)) {
			attacker.displayClientMessage(Component.translatable("message.megabic.ogre.parley_broken"), false);
		}
	}

	private static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		OgreRoadIntroService.tick(player);
		OgreQuestContinuityService.onTick(player);
		// The per-tick service updates run every tick. The area scan is more costly, so it runs
		// only when the tick count is a multiple of 10, about twice a second.
		if (Math.floorMod(player.tickCount, 10) != 0) {
			return;
		}
		// Extends the box 112 blocks on each horizontal side and 48 blocks up and down, which
		// covers a region about 224 blocks across.
		var nearby = player.getBoundingBox().inflate(112.0, 48.0, 112.0);
		for (var entity : player.serverLevel().getEntities(player, nearby, KingsAndMonstersAdapter::isOgre)) {
			if (entity instanceof Mob ogre
				&& ogre.getTarget() == player
				&& OgreRoadIntroService.hasParley(player, ogre)) {
				ogre.setTarget(null);
				// The last attacker is cleared as well, so the ogre's revenge logic cannot pick
				// the player again. Navigation is stopped so it does not keep walking toward the
				// player.
				ogre.setLastHurtByMob(null);
				ogre.setAggressive(false);
				ogre.getNavigation().stop();
			}
		}
	}

	private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			OgreQuestContinuityService.onLogin(player);
		}
	}

	private static void onClone(PlayerEvent.Clone event) {
		if (event.getOriginal() instanceof ServerPlayer original
			&& event.getEntity() instanceof ServerPlayer replacement) {
			// On respawn or return from the End, the old player's road state and trial guidance
			// are copied to the new player object, so quest progress is kept.
			OgreRoadIntroState.copy(original, replacement);
			OgreRoyalTrialGuidanceService.copy(original, replacement);
		}
	}

	private static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// A dimension change counts as a road-service logout plus a continuity rejoin, and the
			// cached guidance for this player is dropped.
			OgreRoadIntroService.onLogout(player);
			OgreQuestContinuityService.onRejoin(player);
			OgreRoyalTrialGuidanceService.forget(player.getUUID());
		}
	}

	private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			OgreRoadIntroService.onLogout(player);
			OgreQuestContinuityService.onLogout(player);
			OgreRoyalTrialGuidanceService.forget(player.getUUID());
		}
	}

	@Nullable
	private static ServerPlayer responsiblePlayer(DamageSource source) {
		var player = responsiblePlayer(source.getEntity(), 0);
		return player != null ? player : responsiblePlayer(source.getDirectEntity(), 0);
	}

	@Nullable
	private static ServerPlayer responsiblePlayer(@Nullable Entity entity, int depth) {
		if (entity == null || depth > 3) {
			return null;
		}
		if (entity instanceof ServerPlayer player) {
			return player;
		}
		if (entity instanceof Projectile projectile) {
			return responsiblePlayer(projectile.getOwner(), depth + 1);
		}
		if (entity instanceof OwnableEntity ownable) {
			return responsiblePlayer(ownable.getOwner(), depth + 1);
		}
		return null;
	}

	@Nullable
	private static Entity responsibleLivingEntity(DamageSource source) {
		var entity = source.getEntity();
		if (entity instanceof LivingEntity) {
			return entity;
		}
		var direct = source.getDirectEntity();
		if (direct instanceof Projectile projectile && projectile.getOwner() != null) {
			return projectile.getOwner();
		}
		if (direct instanceof OwnableEntity ownable && ownable.getOwner() != null) {
			return ownable.getOwner();
		}
		// This is the last fallback: the direct entity is used only when it is living. Otherwise
		// the damage has no source that can hold a parley.
		return direct instanceof LivingEntity ? direct : null;
	}
}
