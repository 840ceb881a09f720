// Stand-in for Minecraft's Commands: the server's command dispatcher and how a typed command is run.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_OWNERS = 4;

    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The game's own commands a player types here: `time set <ticks>` and `gamerule <boolean rule> <true|false>`. */
    public Commands(CommandSelection selection) {
        // Only time set and boolean gamerule setting are registered in this stub, with no
        // permission requirement and no success message; Minecraft registers its whole command
        // set, gating these at level 2.
        dispatcher.register(literal("time").then(literal("set").then(argument("time",
                com.mojang.brigadier.arguments.IntegerArgumentType.integer(0)).executes(context -> {
                    int time = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(context, "time");
                    for (net.minecraft.server.level.ServerLevel level : context.getSource().getServer().getAllLevels()) level.setDayTime(time);
                    // Returns the raw time; Minecraft's time set returns the day time modulo
                    // 24000.
                    return time;
                }))));
        var gamerule = literal("gamerule");
        net.minecraft.world.level.GameRules.visitGameRuleTypes(new net.minecraft.world.level.GameRules.GameRuleTypeVisitor() {
            @Override
            public void visitBoolean(net.minecraft.world.level.GameRules.Key<net.minecraft.world.level.GameRules.BooleanValue> key,
                    net.minecraft.world.level.GameRules.Type<net.minecraft.world.level.GameRules.BooleanValue> type) {
                gamerule.then(literal(key.getId()).then(argument("value", com.mojang.brigadier.arguments.BoolArgumentType.bool()).executes(context -> {
                    boolean value = com.mojang.brigadier.arguments.BoolArgumentType.getBool(context, "value");
                    context.getSource().getServer().getGameRules().getRule(key).set(value, context.getSource().getServer());
                    return value ? 1 : 0;
                })));
            }
        });
        dispatcher.register(gamerule);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a typed command line (leading '/' optional); errors go to the source as failures. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(line, source), line);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }
}
