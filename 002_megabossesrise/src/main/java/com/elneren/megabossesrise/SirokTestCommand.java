/*
 * Registers operator commands that reset the test-encounter state of the Ashlord or Sirok boss in
 * overworld data and report whether anything was reset.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.text.SafeTranslation;

import net.minecraft.commands.Commands;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Both registrations use the same root literal, and Brigadier merges them into one megabossesrise
 * node with two children.
 */
final class SirokTestCommand{static void register(RegisterCommandsEvent event){
// Requires permission level 2. The command result is 1 when a reset happened and 0 otherwise, and
// the message key is chosen the same way.
event.getDispatcher().register(Commands.literal("megabossesrise").requires(s->s.hasPermission(2)).then(Commands.literal("ashlord").then(Commands.literal("reset_test").executes(ctx->{boolean reset=AshlordWorldData.get(ctx.getSource().getServer().overworld()).resetTest();ctx.getSource().sendSuccess(()->SafeTranslation.component(reset?"message.megabossesrise.test_reset.ashlord":"message.megabossesrise.test_reset.none"),false);return reset?1:0;}))));
event.getDispatcher().register(Commands.literal("megabossesrise").requires(s->s.hasPermission(2)).then(Commands.literal("sirok").then(Commands.literal("reset_test").executes(ctx->{boolean reset=SirokWorldData.get(ctx.getSource().getServer().overworld()).resetTest();ctx.getSource().sendSuccess(()->SafeTranslation.component(reset?"message.megabossesrise.test_reset.sirok":"message.megabossesrise.test_reset.none"),false);return reset?1:0;}))));
}}
