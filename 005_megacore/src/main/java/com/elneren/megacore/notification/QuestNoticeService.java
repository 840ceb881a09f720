/*
 * Turns changes in each player's quest states into on-screen notices. Callers mark a player with
 * observe. At the end of the next server tick that player's current states are fetched and
 * compared with the last snapshot. Each resulting notice is then sent to the player, and completed
 * quests also award a milestone. Snapshots and the pending set live in weak maps keyed by player;
 * they are dropped on logout and cleared when the server stops. register also adds an operator
 * command that sends sample notices to the caller without touching any quest state.
 */
package com.elneren.megacore.notification;

import com.elneren.megacore.network.GameNoticePayload;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.quest.QuestService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class QuestNoticeService {
    /**
     * Last snapshot per player, keyed by quest subject; a player with no entry gets only a
     * baseline on the next comparison.
     */
    private static final Map<ServerPlayer, Map<String, QuestNoticeTransitions.State>> PREVIOUS = new WeakHashMap<>();
    /**
     * Players to re-examine on the next tick; because this is a set, several observe calls within
     * one tick lead to a single comparison.
     */
    private static final Set<ServerPlayer> PENDING = Collections.newSetFromMap(new WeakHashMap<>());

    private QuestNoticeService() {}

    public static void register() {
        // Lowest priority makes this run after the other post-tick listeners, so state changes
        // they make in the same tick are included.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, QuestNoticeService::tick);
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> {
            var root = Commands.literal("megacore");
            var preview = Commands.literal("notices").requires(source -> source.hasPermission(2));
            for (String mode : List.of("quest", "victory", "sequence", "burst")) {
                preview.then(Commands.literal(mode).executes(context -> {
                    var player = context.getSource().getPlayerOrException();
                    // "sequence" has no case of its own and takes the default three-notice list.
                    List<GameNotice.Kind> kinds = switch (mode) {
                        case "quest" -> List.of(GameNotice.Kind.COMPLETED);
                        case "victory" -> List.of(GameNotice.Kind.VICTORY);
                        case "burst" -> List.of(GameNotice.Kind.VICTORY, GameNotice.Kind.COMPLETED, GameNotice.Kind.RECEIVED, GameNotice.Kind.COMPLETED, GameNotice.Kind.RECEIVED, GameNotice.Kind.COMPLETED);
                        default -> List.of(GameNotice.Kind.VICTORY, GameNotice.Kind.COMPLETED, GameNotice.Kind.RECEIVED);
                    };
                    for (var kind : kinds) {
                        // Preview notices use the "preview" subject and bypass
                        // QuestNoticeTransitions, so they never award milestones.
                        PacketDistributor.sendToPlayer(player, new GameNoticePayload(new GameNotice(UUID.randomUUID().toString(), kind, "preview", QuestMarkerText.compose(kind == GameNotice.Kind.VICTORY ? "notice.megacore.preview.boss" : "notice.megacore.preview.quest"), "", kind == GameNotice.Kind.VICTORY ? "minecraft:nether_star" : "minecraft:book", "", kind == GameNotice.Kind.VICTORY)));
                    }
                    // The command result is the number of notices sent, for example 6 for burst.
                    return kinds.size();
                }));
            }
            event.getDispatcher().register(root.then(preview));
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            PREVIOUS.remove(e.getEntity());
            PENDING.remove(e.getEntity());
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            PREVIOUS.clear();
            PENDING.clear();
        });
    }

    public static void observe(ServerPlayer player) {
        PENDING.add(player);
    }

    private static void tick(ServerTickEvent.Post event) {
        // Copying and then clearing means players observed while this tick runs, for example by
        // code reached from award, are kept for the next tick instead of being lost.
        var pending = new ArrayList<>(PENDING);
        PENDING.clear();
        pending.forEach(player -> {
            // Players tied to a different server instance are skipped and, having been cleared
            // above, are not retried.
            if (player.getServer() != event.getServer()) return;
            Map<String, QuestNoticeTransitions.State> next = QuestService.notificationStates(player);
            // put stores the new snapshot and returns the old one, or null the first time a player
            // is seen, which between treats as a baseline.
            var notices = new ArrayList<>(QuestNoticeTransitions.between(PREVIOUS.put(player, next), next));
            notices.forEach(n -> {
                if (n.kind() == GameNotice.Kind.COMPLETED) MilestoneAdvancements.award(player, "quests", n.subject());
                PacketDistributor.sendToPlayer(player, new GameNoticePayload(n));
            });
        });
    }

    public static String operationalNotice(String notice) { return ""; }
}
