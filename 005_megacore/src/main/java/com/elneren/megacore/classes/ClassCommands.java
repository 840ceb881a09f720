/*
 * Registers the /megacore command tree with class, skills and talents branches. Read-only get
 * commands are open to everyone. set, reset and grant require permission level 2. Every handler
 * acts on the command source's own player: getPlayerOrException throws CommandSyntaxException for
 * a non-player source, and Brigadier reports that as a command failure. Each handler returns a
 * number that becomes the command's result.
 */
package com.elneren.megacore.classes;

import com.elneren.megacore.skills.ArchersCampaignService;
import com.elneren.megacore.skills.ClassSkillIds;
import com.elneren.megacore.skills.ClassSkillService;
import com.elneren.megacore.skills.ClassTalentService;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class ClassCommands {
	private ClassCommands() {}

	public static void register(RegisterCommandsEvent event) {
		var dispatcher = event.getDispatcher();
		// class set offers one literal per supported class, warrior and archer only. The
		// permission check on each branch hides it from sources below level 2.
		dispatcher.register(Commands.literal("megacore")
				.then(Commands.literal("class")
						.then(Commands.literal("get").executes(context -> get(context.getSource())))
						.then(Commands.literal("set").requires(source -> source.hasPermission(2))
								.then(Commands.literal(PlayerClass.WARRIOR.id())
										.executes(context -> set(context.getSource(), PlayerClass.WARRIOR)))
								.then(Commands.literal(PlayerClass.ARCHER.id())
										.executes(context -> set(context.getSource(), PlayerClass.ARCHER))))
						.then(Commands.literal("reset").requires(source -> source.hasPermission(2))
								.executes(context -> reset(context.getSource()))))
				.then(Commands.literal("skills")
						.then(Commands.literal("get").executes(context -> getSkills(context.getSource())))
						.then(Commands.literal("reset").requires(source -> source.hasPermission(2))
								.executes(context -> resetSkills(context.getSource()))))
				.then(Commands.literal("talents")
						.then(Commands.literal("get").executes(context -> getTalents(context.getSource())))
						.then(Commands.literal("reset").requires(source -> source.hasPermission(2))
								.executes(context -> resetTalents(context.getSource())))
						.then(Commands.literal("grant").requires(source -> source.hasPermission(2))
								.then(Commands.argument("amount", IntegerArgumentType.integer(1, 30))
										.executes(context -> grantTalentPoints(context.getSource(),
												IntegerArgumentType.getInteger(context, "amount")))))));
	}

	/**
	 * The command result is the ordinal of the reported class. Passing false to sendSuccess keeps
	 * the message from being broadcast to operators.
	 */
	private static int get(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		PlayerClass playerClass = ClassService.getPlayerClass(player);
		source.sendSuccess(() -> Component.translatable("command.megacore.class.get",
				ClassService.className(playerClass)), false);
		return playerClass.ordinal();
	}

	/**
	 * The message names the requested class and is broadcast to operators (true), since this
	 * changes player state.
	 */
	private static int set(CommandSourceStack source, PlayerClass playerClass)
			throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		ClassService.setClass(player, playerClass);
		source.sendSuccess(() -> Component.translatable("command.megacore.class.set",
				ClassService.className(playerClass)), true);
		return playerClass.ordinal();
	}

	private static int reset(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		ClassService.resetClass(player);
		source.sendSuccess(() -> Component.translatable("command.megacore.class.reset"), true);
		return 1;
	}

	/**
	 * Reports unlocked if any one of the five listed techniques is unlocked, and returns 1 or 0 to
	 * match.
	 */
	private static int getSkills(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		boolean classTechnique = ClassSkillService.isUnlocked(player, ClassSkillIds.HEAVY_CLEAVE)
				|| ClassSkillService.isUnlocked(player, ClassSkillIds.CRIMSON_DASH)
				|| ClassSkillService.isUnlocked(player, ArchersCampaignService.POWER_SHOT)
				|| ClassSkillService.isUnlocked(player, ArchersCampaignService.BARRAGE)
				|| ClassSkillService.isUnlocked(player, ArchersCampaignService.RAIN_OF_ARROWS);
		source.sendSuccess(() -> Component.translatable("command.megacore.skills.get", Component
				.translatable(classTechnique
						? "screen.megacore.skill_tree.unlocked"
						: "screen.megacore.skill_tree.locked")), false);
		return classTechnique ? 1 : 0;
	}

	private static int resetSkills(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		ClassSkillService.reset(player);
		source.sendSuccess(() -> Component.translatable("command.megacore.skills.reset"), true);
		return 1;
	}

	/**
	 * Only the available count becomes the command result; the spent count appears only in the
	 * message.
	 */
	private static int getTalents(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		int available = ClassTalentService.availablePoints(player);
		int spent = ClassTalentService.spentPoints(player);
		source.sendSuccess(() -> Component.translatable("command.megacore.talents.get", available, spent), false);
		return available;
	}

	private static int resetTalents(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		ClassTalentService.resetTalents(player);
		source.sendSuccess(() -> Component.translatable("command.megacore.talents.reset"), true);
		return 1;
	}

	/**
	 * The message and result use the count the talent service reports granting, plus the available
	 * total read after the grant.
	 */
	private static int grantTalentPoints(CommandSourceStack source, int amount) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		int granted = ClassTalentService.grantTestPoints(player, amount);
		source.sendSuccess(() -> Component.translatable("command.megacore.talents.grant", granted,
				ClassTalentService.availablePoints(player)), true);
		return granted;
	}

}
