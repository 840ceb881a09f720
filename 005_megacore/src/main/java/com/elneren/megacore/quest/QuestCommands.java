/*
 * Registers the /megacore quest and /megacore loot commands, and each handler acts on the player
 * running it. getPlayerOrException throws CommandSyntaxException for sources that are not players.
 * Quest status needs no permission. Reset, restore and the act/stage jump are allowed in
 * singleplayer or at permission level 2, while loot give always needs level 2. Each handler's
 * return value is the command result: 0 on failure, otherwise 1, the item count or the activated
 * stage.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.enhancement.EnhancementItems;
import com.elneren.megacore.loot.WeaponProgressionItems;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class QuestCommands {
    private QuestCommands() {}

    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The act and stage arguments are limited to 1–99 by Brigadier, as in "/megacore quest 2
        // 3". The requires on the act node also guards the nested stage node.
        dispatcher.register(Commands.literal("megacore")
                .then(Commands.literal("quest")
                        .then(Commands.literal("status").executes(context -> status(context.getSource())))
                        .then(Commands.literal("reset")
                                .requires(source -> source.getServer().isSingleplayer() || source.hasPermission(2))
                                .executes(context -> reset(context.getSource())))
                        .then(Commands.literal("restore")
                                .requires(source -> source.getServer().isSingleplayer() || source.hasPermission(2))
                                .executes(context -> restoreStage(context.getSource())))
                        .then(Commands.argument("act", IntegerArgumentType.integer(1, 99))
                                .requires(source -> source.getServer().isSingleplayer() || source.hasPermission(2))
                                .then(Commands.argument("stage", IntegerArgumentType.integer(1, 99))
                                        .executes(context -> actStage(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "act"),
                                                IntegerArgumentType.getInteger(context, "stage"))))))
                .then(Commands.literal("loot")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("give").executes(context -> giveMaterials(context.getSource())))));
    }

    /**
     * Gives one each of four items. Any stack the inventory does not fully accept is dropped at
     * the player, and the result is always 4.
     */
    private static int giveMaterials(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ItemStack[] stacks = {
                new ItemStack(EnhancementItems.WHETSTONE.get()),
                new ItemStack(WeaponProgressionItems.FURY_RUNE.get()),
                new ItemStack(WeaponProgressionItems.BREACH_RUNE.get()),
                new ItemStack(WeaponProgressionItems.MASTERY_RUNE.get())
        };
        for (ItemStack stack : stacks) {
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
        source.sendSuccess(() -> Component.translatable("command.megacore.loot.give"), false);
        return stacks.length;
    }

    /**
     * Sends one line per quest with its id, status name and current value. It returns 0 only when
     * the player has no quest and 1 otherwise, whatever the count.
     */
    private static int status(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (!QuestProgress.hasAnyQuest(player)) {
            source.sendSuccess(() -> Component.translatable("message.megacore.quest_test.none"), false);
            return 0;
        }
        for (ResourceLocation questId : QuestProgress.questIds(player)) {
            source.sendSuccess(() -> Component.translatable(
                    "message.megacore.quest_test.status",
                    questId.toString(),
                    QuestProgress.status(player, questId).name(),
                    QuestProgress.current(player, questId)
            ), false);
        }
        return 1;
    }

    /**
     * Order: reward chest seals are removed first, then progress is cleared, then
     * QuestService.initializePlayer runs on the emptied progress.
     */
    private static int reset(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        QuestRewardChestService.removeAllSeals(player);
        QuestProgress.clear(player);
        QuestService.initializePlayer(player);
        source.sendSuccess(() -> Component.translatable("message.megacore.quest_test.reset"), false);
        return 1;
    }

    /**
     * A null result means the stage could not be activated and returns 0. On success the message
     * and the return value use the act and stage from the result, not the requested numbers, and
     * the message is also sent to operators.
     */
    private static int actStage(CommandSourceStack source, int requestedAct, int requestedStage)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        QuestTestStageService.ActivationResult result =
                QuestTestStageService.activate(player, requestedAct, requestedStage);
        if (result == null) {
            source.sendFailure(Component.translatable(
                    "message.megacore.quest_test.stage_missing", requestedAct, requestedStage));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(
                "message.megacore.quest_test.stage_activated",
                result.act(), result.stage(),
                QuestMarkerText.resolve(result.name())), true);
        return result.stage();
    }

    /**
     * A false result from restore means there was no snapshot to go back to.
     */
    private static int restoreStage(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (!QuestTestStageService.restore(player)) {
            source.sendFailure(Component.translatable("message.megacore.quest_test.no_snapshot"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("message.megacore.quest_test.restored"), true);
        return 1;
    }
}
