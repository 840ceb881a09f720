/*
 * Adds a "megacombat" command tree on NeoForge's game event bus. The "status" subcommand is open
 * to any player; learn, equip, charge and cast need permission level 2. Each executor gets the
 * player who ran it and hands the work to the combat, mana and spell services. Learn writes the
 * training attachment directly and then syncs it. Equip instead builds the same
 * CombatTrainingRequest object the network request path uses and passes it to
 * CombatTrainingService.request. register must run before the server fires RegisterCommandsEvent,
 * or the tree is never added.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.network.CombatTrainingRequest;
import com.elneren.megacore.rpg.RpgAttachments;
import com.elneren.megacore.skills.ClassSkillInputAction;
import com.elneren.megacore.skills.ManaService;
import com.elneren.megacore.spell.SpellRepository;
import com.elneren.megacore.spell.SpellRuntime;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Small administration and diagnostic surface for the owned combat subsystem. */
public final class CombatCommands {
    private CombatCommands() {
    }

    /**
     * Only adds a listener, so calling this twice would register the same command tree twice.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> event.getDispatcher().register(
                Commands.literal("megacombat")
                        .then(Commands.literal("status").executes(context -> {
                            // getPlayerOrException throws for console or command-block sources, so
                            // every subcommand here works only when a player runs it.
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            // The translation key must take four arguments in this order: battle
                            // state, current mana, innate loadout and equipped skills as a string;
                            // false keeps the reply from being broadcast to other operators.
                            context.getSource().sendSuccess(() -> Component.translatable("command.megacore.combat.status",
                                    OwnedCombatService.battle(player), ManaService.current(player),
                                    CombatLoadout.innate(player), CombatTrainingService.data(player).equipped().toString()), false);
                            return 1;
                        }))
                        .then(Commands.literal("learn").requires(source -> source.hasPermission(2))
                                .then(Commands.argument("skill", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(CombatSkillRepository.all().keySet(), builder))
                                        .executes(context -> {
                                            ServerPlayer player = context.getSource().getPlayerOrException();
                                            String id = StringArgumentType.getString(context, "skill");
                                            CombatSkillDefinition skill = CombatSkillRepository.get(id);
                                            // Returning 0 reports failure to Brigadier. Unknown
                                            // ids (null) and skills marked not learnable are both
                                            // rejected with no chat message.
                                            if (skill == null || !skill.learnable()) return 0;
                                            // learn returns the updated training data, which must
                                            // be stored back with setData; the attachment holds
                                            // the result only after this call.
                                            player.setData(RpgAttachments.COMBAT_TRAINING.get(),
                                                    CombatTrainingService.data(player).learn(id));
                                            CombatTrainingService.sync(player, false, "");
                                            return 1;
                                        })))
                        .then(Commands.literal("equip").requires(source -> source.hasPermission(2))
                                .then(Commands.argument("slot", StringArgumentType.word())
                                        .then(Commands.argument("skill", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(CombatSkillRepository.all().keySet(), builder))
                                                .executes(context -> {
                                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                                    // Stamping the request with the current repository
                                                    // revision means the service checks it against live
                                                    // skill data. Slot and skill validation is left to
                                                    // the service, so this command returns 1 even if the
                                                    // equip is refused.
                                                    CombatTrainingService.request(player, new CombatTrainingRequest(CombatTrainingRequest.Action.EQUIP,
                                                            StringArgumentType.getString(context, "slot"), StringArgumentType.getString(context, "skill"),
                                                            CombatSkillRepository.revision()));
                                                    return 1;
                                                }))))
                        .then(Commands.literal("charge").requires(source -> source.hasPermission(2))
                                .then(Commands.argument("amount", FloatArgumentType.floatArg(0, 100_000)).executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    // The charge is always applied to the player's innate loadout,
                                    // not to a loadout chosen by the command.
                                    CombatTrainingService.setCharge(player, CombatLoadout.innate(player),
                                            FloatArgumentType.getFloat(context, "amount"));
                                    return 1;
                                })))
                        .then(Commands.literal("cast").requires(source -> source.hasPermission(2))
                                .then(Commands.argument("spell", ResourceLocationArgument.id())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggestResource(SpellRepository.all().keySet(), builder))
                                        .executes(context -> {
                                            ServerPlayer player = context.getSource().getPlayerOrException();
                                            // Casting acts like a single PRESS input for the spell
                                            // id. SpellRuntime's boolean result becomes 1 or 0 as
                                            // the command result.
                                            return SpellRuntime.input(player, ResourceLocationArgument.getId(context, "spell"),
                                                    ClassSkillInputAction.PRESS) ? 1 : 0;
                                        })))));
    }
}
