/*
 * Registers "/megacore power status" and "/megacore power recover" for the calling player. status
 * reads the campaign power snapshot and the stored weapon progress. It reports the current stage,
 * the entry enhancement range, the recovery floor and the stored enhancement level. recover runs
 * the upgrade recovery, chooses a notice from its result, and passes it to QuestService.syncAll.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.loot.WeaponProgressData;
import com.elneren.megacore.loot.WeaponProgressService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Commands to inspect campaign power and recover upgrade material. */
public final class CampaignPowerCommands {
    private CampaignPowerCommands() {}

    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Both subcommands require a player source; getPlayerOrException throws for any other
        // source.
        dispatcher.register(Commands.literal("megacore")
                .then(Commands.literal("power")
                        .then(Commands.literal("status").executes(ctx -> status(ctx.getSource())))
                        .then(Commands.literal("recover").executes(ctx -> recover(ctx.getSource())))));
    }

    private static int status(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        CampaignPowerSnapshot power = CampaignPowerService.snapshot(player);
        WeaponProgressData stored = WeaponProgressService.get(player);
        // A player whose power is not managed gets one message and result 0.
        if (!power.managed()) {
            source.sendSuccess(() -> Component.translatable(
                    "message.megacore.campaign_power.unrestricted"), false);
            return 0;
        }
        Component stage = power.campaignComplete()
                // A finished campaign has no next quest title to show.
                ? Component.translatable("message.megacore.power.act_complete", power.act())
                : Component.translatable("message.megacore.power.chapter",
                        power.act(), power.chapter(), QuestMarkerText.resolve(power.nextQuestTitle()));
        // Reports the stage with the minimum and maximum entry enhancement, then the recovery
        // floor next to the player's stored enhancement level.
        source.sendSuccess(() -> Component.translatable("message.megacore.power.target",
                stage, power.entryEnhancementMinimum(), power.entryEnhancementMaximum()), false);
        source.sendSuccess(() -> Component.translatable("message.megacore.power.recovery_floor",
                power.enhancementFloor(), stored.enhancementLevel()), false);
        // The command result is the current chapter number.
        return power.chapter();
    }

    private static int recover(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        CampaignUpgradeRecoveryService.RecoveryResult result =
                CampaignUpgradeRecoveryService.recover(player);
        String notice;
        // The first matching case picks the notice. For example, a managed result that needs
        // material, grants nothing, and already has material available gives material_present.
        if (!result.managed()) notice = "@megacore.translate:message.megacore.power.not_initialized";
        else if (!result.anythingNeeded()) notice = "@megacore.translate:message.megacore.power.target_reached";
        else if (result.anythingGranted()) notice = "@megacore.translate:message.megacore.power.material_restored";
        else if (result.materialAlreadyAvailable()) notice = "@megacore.translate:message.megacore.power.material_present";
        else notice = "@megacore.translate:message.megacore.power.material_unavailable";
        QuestService.syncAll(player, notice);
        // Returns 1 only when recovery granted something; otherwise 0.
        return result.anythingGranted() ? 1 : 0;
    }
}
