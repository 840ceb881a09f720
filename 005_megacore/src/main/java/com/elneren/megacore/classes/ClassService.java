package com.elneren.megacore.classes;

import com.elneren.megacore.loot.RpgWeaponService;
import com.elneren.megacore.network.ClassSyncPayload;
import com.elneren.megacore.rpg.RpgAttachments;
import com.elneren.megacore.skills.ClassSkillService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side class state. */
public final class ClassService {
	private ClassService() {}

	public static ClassPlayerData getData(Player player) {
		return player.getData(RpgAttachments.CLASS_DATA.get());
	}

	/** Always reports the adventurer class, whatever the stored data says. */
	public static PlayerClass getPlayerClass(Player player) {
		return PlayerClass.ADVENTURER;
	}

	/** Contextual combat school derived from the main-hand weapon. */
	public static PlayerClass combatSchool(Player player) {
		// A null player yields NONE; otherwise the school follows the main-hand item.
		return player == null
				? PlayerClass.NONE
				: RpgWeaponService.weaponClass(player.getMainHandItem());
	}

	/** Every weapon school counts as available; the player is not consulted. */
	public static boolean hasSchool(Player player, PlayerClass school) {
		return school != null && school.isWeaponSchool();
	}

	/** Archer when the stored class is archer, warrior otherwise. */
	public static PlayerClass tutorialSchool(Player player) {
		// Reads the stored data, not getPlayerClass, so NONE and every other value besides ARCHER
		// give WARRIOR.
		return getData(player).playerClass() == PlayerClass.ARCHER
				? PlayerClass.ARCHER
				: PlayerClass.WARRIOR;
	}

	public static boolean chooseClass(ServerPlayer player, PlayerClass requestedClass) {
		sync(player);
		return false;
	}

	public static void setClass(ServerPlayer player, PlayerClass playerClass) {
		sync(player);
	}

	public static void resetClass(ServerPlayer player) {
		ClassSkillService.resetDistribution(player);
	}

	/**
	 * Sends the class id first, then the skill state.
	 */
	public static void sync(ServerPlayer player) {
		PacketDistributor.sendToPlayer(player,
				new ClassSyncPayload(getPlayerClass(player).id()));
		ClassSkillService.sync(player);
	}


	public static Component className(PlayerClass playerClass) {
		// Translation key built from the id, e.g. ARCHER gives "class.megacore.archer".
		return Component.translatable("class.megacore." + playerClass.id());
	}
}
