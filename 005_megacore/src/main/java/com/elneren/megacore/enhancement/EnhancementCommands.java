/*
 * Registers the /megacore enhance command tree, with three actions that work on the executing
 * player's main-hand item or inventory. get reports the held item's level and the odds of the next
 * attempt, set writes a level directly, and give_stones hands out a fixed batch of basic
 * whetstones. set and give_stones need permission level 2. get and set reject any item that is
 * neither an enhanceable weapon nor armor, and return 0 in that case.
 */
package com.elneren.megacore.enhancement;

import com.elneren.megacore.loot.RpgWeaponService;
import com.elneren.megacore.loot.WeaponProgressService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class EnhancementCommands {
    private EnhancementCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Brigadier limits the level argument to 0..MAX_LEVEL, so set never receives an
        // out-of-range value from the command line.
        dispatcher.register(Commands.literal("megacore")
                .then(Commands.literal("enhance")
                        .then(Commands.literal("get")
                                .executes(context -> get(context.getSource())))
                        .then(Commands.literal("set")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.argument("level", IntegerArgumentType.integer(0, EnhancementRules.MAX_LEVEL))
                                        .executes(context -> set(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "level")))))
                        .then(Commands.literal("give_stones")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> giveStones(context.getSource())))));
    }

    /**
     * getPlayerOrException throws CommandSyntaxException when the source is not a player, such as
     * the server console.
     */
    private static int get(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ItemStack weapon = player.getMainHandItem();
        if (!EnhancementService.isEnhanceable(weapon)) {
            source.sendFailure(Component.translatable("command.megacore.enhance.invalid_hand"));
            return 0;
        }
        int level = EnhancementService.getLevel(weapon);
        // A maximum-level item has no further attempt, and successChance throws at MAX_LEVEL, so
        // this branch avoids calling it.
        if (level >= EnhancementRules.MAX_LEVEL) {
            source.sendSuccess(() -> Component.translatable("command.megacore.enhance.get_max", level), false);
        } else {
            // Example: at level 4 the reported chance is 100 - 5 * 4 = 80 percent, and
            // failureLevel reports that the item would stay at 4.
            source.sendSuccess(() -> Component.translatable("command.megacore.enhance.get", level,
                    EnhancementRules.chancePercent(level), EnhancementRules.failureLevel(level, false)), false);
        }
        // The command result is the level, so a level 0 item returns 0, the same value as a
        // rejected hand.
        return level;
    }

    private static int set(CommandSourceStack source, int level) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ItemStack weapon = player.getMainHandItem();
        if (!EnhancementService.isEnhanceable(weapon)) {
            source.sendFailure(Component.translatable("command.megacore.enhance.invalid_hand"));
            return 0;
        }
        // setLevel also sets or removes the glint override, so lowering a level below 5 through
        // this command clears the glint.
        EnhancementService.setLevel(weapon, level);
        // The level is read back for the message. It matches the argument because the argument is
        // already within the clamp range.
        int appliedLevel = EnhancementService.getLevel(weapon);
        // After a direct edit, a developing weapon gets its progress snapshot refreshed, as
        // EnhancementService.attempt does after a stone use.
        if (RpgWeaponService.isDevelopingWeapon(weapon)) {
            WeaponProgressService.capture(player, weapon);
        }
        source.sendSuccess(() -> Component.translatable("command.megacore.enhance.set", appliedLevel), true);
        return appliedLevel;
    }

    /**
     * Gives 4 * 64 + 16 = 272 basic whetstones in five stacks.
     */
    private static int giveStones(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        give(player, new ItemStack(EnhancementItems.WHETSTONE.get(), 64));
        give(player, new ItemStack(EnhancementItems.WHETSTONE.get(), 64));
        give(player, new ItemStack(EnhancementItems.WHETSTONE.get(), 64));
        give(player, new ItemStack(EnhancementItems.WHETSTONE.get(), 64));
        give(player, new ItemStack(EnhancementItems.WHETSTONE.get(), 16));
        source.sendSuccess(() -> Component.translatable("command.megacore.enhance.give_stones"), true);
        return 1;
    }

    /**
     * Whatever does not fit in the inventory is dropped at the player instead of being lost.
     */
    private static void give(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
