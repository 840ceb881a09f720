/*
 * Registers "/megacore creative_aggro" with "status" (also the default), "on" and "off". Each
 * subcommand acts on the executing player through CreativeAggroService. Results report 1 when
 * aggro is on or the setting changed, and 0 otherwise.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.text.SafeTranslation;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class CreativeAggroCommands {
    private CreativeAggroCommands() {}

    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The requires on the creative_aggro node also gates every child literal, so all three
        // need permission level 2.
        dispatcher.register(Commands.literal("megacore")
                .then(Commands.literal("creative_aggro")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> status(context.getSource()))
                        .then(Commands.literal("status")
                                .executes(context -> status(context.getSource())))
                        .then(Commands.literal("on")
                                .executes(context -> enable(context.getSource())))
                        .then(Commands.literal("off")
                                .executes(context -> disable(context.getSource())))));
    }

    /**
     * getPlayerOrException throws for sources that are not players, such as the console, and
     * Brigadier reports that as a command error.
     */
    private static int status(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        boolean enabled = CreativeAggroService.isEnabled(player);
        source.sendSuccess(() -> SafeTranslation.component(enabled
                ? "message.megacore.creative_aggro.status_on"
                : "message.megacore.creative_aggro.status_off"), false);
        return enabled ? 1 : 0;
    }

    private static int enable(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // isEnabled also requires Creative, so this check only gives an early, explicit failure.
        if (!player.isCreative()) {
            source.sendFailure(Component.translatable("message.megacore.creative_aggro.requires_creative"));
            return 0;
        }
        // changed is false when the player had not opted out; the success message is sent either
        // way, but the result is 0.
        boolean changed = CreativeAggroService.enable(player);
        source.sendSuccess(() -> Component.translatable("message.megacore.creative_aggro.enabled"), false);
        return changed ? 1 : 0;
    }

    private static int disable(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Works in any game mode, and also releases mobs currently bound to or chasing the player.
        boolean changed = CreativeAggroService.disable(player);
        source.sendSuccess(() -> Component.translatable("message.megacore.creative_aggro.disabled"), false);
        return changed ? 1 : 0;
    }
}
