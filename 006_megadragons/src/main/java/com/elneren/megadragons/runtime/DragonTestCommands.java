/*
 * Registers "/megadragons test incubation_finish" and "/megadragons test growth_ready". Each
 * resolves the calling player and passes it to a DragonCompanionService testing hook. Permission
 * level 2 on the "test" node gates both subcommands.
 */
package com.elneren.megadragons.runtime;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

final class DragonTestCommands {
    private DragonTestCommands() {}

    static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("megadragons")
                .then(Commands.literal("test")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("incubation_finish")
                                .executes(context -> finishIncubation(context.getSource())))
                        .then(Commands.literal("growth_ready")
                                .executes(context -> prepareGrowth(context.getSource())))));
    }

    /**
     * Fails with a command error when the source is not a player; returns 1 when the hook succeeds
     * and 0 otherwise.
     */
    private static int finishIncubation(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        return DragonCompanionService.finishIncubationForTesting(player) ? 1 : 0;
    }

    private static int prepareGrowth(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        return DragonCompanionService.prepareGrowthForTesting(player) ? 1 : 0;
    }
}
