/*
 * Turns server-side Kraken battle state into quest markers and one-shot chat hints. KrakenQuest
 * calls targets after it resolves a site, and targets marks a lectern, the remaining crew, or the
 * boss and its tentacles, depending on the quest and the battle phase. The tick handler does its
 * work once every 20 ticks. It reads the same battle progress and keeps a per-player bit set in
 * the shared hints map, so each hint is sent only when a new bit appears. The stop handler wipes
 * that map and resets KrakenCannonSafety.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestEntityTargetService;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.quest.QuestTarget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Projects Kraken progress into quest targets and contextual hints.
 */
final class KrakenGuidance {
    private static final ResourceLocation CANNON_ITEM = ResourceLocation.parse("block_factorys_bosses:kraken_cannon_item");
    private static final ResourceLocation CANNON = ResourceLocation.parse("block_factorys_bosses:kraken_cannon");
    private static final ResourceLocation BOOK_ICON = ResourceLocation.withDefaultNamespace("textures/item/written_book.png");
    /**
     * Maps a player UUID to accumulated hint bits: 1 for seen, 2 for carrying a cannon, 4 for
     * mounted, 8 once cannons are no longer being freed, and 16 from phase two on. Bits are only
     * ever added while the fight quest stays active.
     */
    private static final Map<UUID, Integer> hints = new HashMap<>();

    private KrakenGuidance() {}

    /**
     * The map is static, so without this clear a new server session in the same process would
     * inherit hints keyed by old players.
     */
    static void stopped(ServerStoppedEvent event) {
        hints.clear();
        KrakenCannonSafety.reset();
    }

    /**
     * When book is set, the lectern at the journal anchor is marked whatever the quest is.
     * Otherwise only the crew and fight quests add entity targets, and the crew case is limited to
     * players in the overworld.
     */
    static void targets(ServerPlayer player, QuestDefinition quest, AuthoredLocationRecord site, boolean book) {
        if (book) {
            BlockPos pos = site.requireAnchor(KrakenQuest.JOURNAL_ANCHOR);
            QuestBlockTargetService.showExpectedBlock(player, quest.id(),
                    new QuestTarget(Level.OVERWORLD.location(), pos.getX(), pos.getY(), pos.getZ()),
                    ResourceLocation.withDefaultNamespace("lectern"), 0, 0, BOOK_ICON, 0xFF6FB8BA,
                    QuestMarkerText.fromComponent(Component.translatable("quest.megabossesrise.journal_label")),
                    QuestMarkerText.fromComponent(Component.translatable("quest.megabossesrise.journal_prompt")));
        } else if (quest.id().equals(KrakenQuest.CREW) && player.level().dimension() == Level.OVERWORLD) {
            List<Entity> crew = KrakenRuntime.remainingCrew(player.serverLevel(), site);
            if (!crew.isEmpty()) {
                QuestEntityTargetService.showTargets(player, quest, crew);
            }
        } else if (quest.id().equals(KrakenQuest.FIGHT)) {
            // The boss is always looked up in the overworld, and the level check below skips
            // players who are elsewhere.
            ServerLevel level = player.getServer().overworld();
            KrakenWorldData data = KrakenWorldData.get(level);
            Entity body = data.boss == null ? null : level.getEntity(data.boss);
            // Nothing is marked while the boss is missing, dead, or not a KrakenEncounter.
            if (body instanceof KrakenEncounter encounter && body.isAlive() && player.serverLevel() == level) {
                KrakenBattleProgress progress = KrakenBattleProgress.current(level, data);
                // From phase two the body is the target unless it is hidden. Before that, or while
                // it is hidden, only loaded tentacles that this boss owns and that the progress
                // still asks for are marked.
                if (progress.phase() >= 2 && !encounter.isHidden()) {
                    QuestEntityTargetService.showTargets(player, quest, List.of(body));
                } else {
                    QuestEntityTargetService.showTargets(player, quest, encounter.getLoadedTentacles().stream()
                            .filter(t -> t instanceof KrakenTentacle tentacle && data.boss.equals(tentacle.getOwnerUUID())
                                    && progress.targetsTentacle(tentacle.getTentacleId())).toList());
                }
            }
        }
    }

    /**
     * Runs on every server tick but does its work only once per 20 ticks.
     */
    static void tick(ServerTickEvent.Post event) {
        var server = event.getServer();
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        // Drops state for players who have left, so the map does not grow with every visitor.
        hints.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        AuthoredLocationRecord ship = KrakenQuest.site(server, KrakenQuest.SHIP);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Leaving or finishing the fight quest clears the bits, so starting it again shows the
            // hints again.
            if (!KrakenQuest.active(player, KrakenQuest.FIGHT)) {
                hints.remove(player.getUUID());
                continue;
            }
            // 16,384 is 128 squared, so only players within 128 blocks of the spawner anchor are
            // handled; players farther away keep their stored bits untouched.
            if (ship == null || player.level().dimension() != Level.OVERWORLD
                    || player.distanceToSqr(ship.requireAnchor(KrakenQuest.SPAWNER).getCenter()) > 16_384) {
                continue;
            }
            // Only the main inventory list is scanned, so a cannon in the offhand is not counted.
            boolean hasCannon = player.getInventory().items.stream().anyMatch(stack ->
                    CANNON_ITEM.equals(BuiltInRegistries.ITEM.getKey(stack.getItem())));
            boolean mounted = player.getVehicle() != null
                    && CANNON.equals(BuiltInRegistries.ENTITY_TYPE.getKey(player.getVehicle().getType()));
            int previous = hints.getOrDefault(player.getUUID(), 0);
            var level = server.overworld();
            KrakenBattleProgress progress = KrakenBattleProgress.current(level, KrakenWorldData.get(level));
            // Example: previous is 0, a cannon is in the inventory, the player is not mounted,
            // cannons are still being freed, and the phase is 1. That gives 1|2 = 3, which differs
            // from 0 and sends cannon_place. A second later the same state gives 3 again and
            // nothing is sent.
            int next = hintState(previous, hasCannon, mounted)
                    | (progress.freeingCannons() ? 0 : 8) | (progress.phase() >= 2 ? 16 : 0);
            if (next != previous) {
                // The text follows the current state, not the bit that changed: mounting comes
                // first, then carrying, then the battle hint.
                String key = mounted
                        ? "cannon_fire"
                        : hasCannon
                        ? "cannon_place" : battleHint(progress);
                // The use key binding is passed as the message argument, and false sends the
                // message to chat rather than the action bar.
                player.displayClientMessage(Component.translatable("quest.megabossesrise." + key,
                        Component.keybind("key.use")), false);
                hints.put(player.getUUID(), next);
            }
        }
    }

    /**
     * Returns the journal quest while collecting, the return quest when reporting without the
     * journal, and null otherwise. Callers treat a non-null result as pointing at the lectern.
     */
    static ResourceLocation journalQuest(boolean collect, boolean report, boolean hasJournal) {
        return collect ? KrakenQuest.JOURNAL
                : report && !hasJournal ? KrakenQuest.RETURN : null;
    }

    /**
     * The result is ORed into previous, so set bits stay set and bit 1 is present after the first
     * call.
     */
    static int hintState(int previous, boolean cannon, boolean mounted) {
        return previous | 1 | (cannon ? 2 : 0) | (mounted ? 4 : 0);
    }

    /**
     * A phase of two or more takes priority over the cannon-freeing flag.
     */
    static String battleHint(KrakenBattleProgress progress) {
        return progress.phase() >= 2
                ? "kraken_visible"
                : progress.freeingCannons() ? "cannon_battle" : "cannon_ready";
    }
}
