/*
 * Groups the six warrior technique ids and passes warrior upkeep calls on to other skill services.
 * reconcile limits HUD syncing to one tick in ten, while reconcileNow syncs at once.
 * clearRuntimeState clears input state for server players. Whirlwind damage is recognised by
 * comparing the damage source's entity with the player and the Steel Whirlwind id with
 * ClassSkillDamageContext.activeSkillId().
 */
package com.elneren.megacore.skills;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

/** Compatibility facade for warrior techniques. */
public final class WarriorSpellEngineService {
	/**
	 * Set.of gives an immutable set and throws at class initialisation on a duplicate or null
	 * element, so each id listed here must be distinct and non-null.
	 */
	private static final Set<ResourceLocation> SKILLS = Set.of(
			ClassSkillIds.DEEP_WOUND,
			ClassSkillIds.HEAVY_CLEAVE,
			ClassSkillIds.GREATSWORD_RUSH,
			ClassSkillIds.RISING_SLASH,
			ClassSkillIds.POWER_GEYSER,
			ClassSkillIds.STEEL_WHIRLWIND);

	private WarriorSpellEngineService() {}

	public static boolean isManagedSkill(ResourceLocation id) { return SKILLS.contains(id); }

	public static boolean isInstalled() { return false; }

	public static boolean ownsHotbar(Player player) { return false; }

	public static void register() {
	}

	public static void reconcile(ServerPlayer player) {
		// The sync runs only when tickCount is a multiple of ten (0, 10, 20, ...), so a caller
		// invoking this every tick syncs about once per ten ticks; use reconcileNow when the
		// change must show at once.
		if (player.tickCount % 10 == 0) reconcileNow(player);
	}

	public static void reconcileNow(ServerPlayer player) {
		ClassTechniqueHudService.sync(player);
	}

	/** True when the player's damage is dealt while Steel Whirlwind is the active skill. */
	public static boolean isNativeWhirlwindDamage(ServerPlayer player, DamageSource source) {
		// Reference equality: the source's entity must be this exact player object, so damage
		// caused by any other entity fails even while Whirlwind is the active skill.
		return source.getEntity() == player
				&& ClassSkillIds.STEEL_WHIRLWIND.equals(ClassSkillDamageContext.activeSkillId());
	}

	public static void clearRuntimeState(Player player) {
		// Any Player that is not a ServerPlayer passes through with no effect.
		if (player instanceof ServerPlayer serverPlayer) ClassSkillInputService.clearPlayerState(serverPlayer);
	}

	public static boolean tryChargeNativeWhirlwindPulse(ServerPlayer player, Object held) {
		return false;
	}
}
