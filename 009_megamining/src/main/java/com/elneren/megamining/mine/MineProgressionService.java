/*
 * Derives each mine's clear progress from saved resident records and pushes it into players' clear
 * quests by firing the mine's boss-defeated trigger. progress counts terminals whose resident is
 * DEFEATED, but reports zero defeated while a renewal is pending. onResidentDefeated and the
 * periodic tick compute that progress once per mine and pass it to synchronizePlayerProgress for
 * every online player. Synchronizing only advances quest progress, one trigger at a time, and
 * stops when the quest is not ACTIVE or a trigger is refused. isMineActive and reveal branch on
 * legacyOldIron: legacy mines use the shared world state, and other mines use their own catalog
 * entry.
 */
package com.elneren.megamining.mine;

import javax.annotation.Nullable;

/** Resolves mine progression from saved resident state. */
public final class MineProgressionService {
    public record Progress(int total, int defeated) {
        public int remaining() {
            // Clamped at zero, so a defeated count above total (total 3, defeated 5) gives 0
            // rather than -2.
            return Math.max(0, total - defeated);
        }

        public boolean cleared() {
            // A mine with no terminals (total 0) is never cleared, even though remaining() is 0
            // for it.
            return total > 0 && remaining() == 0;
        }
    }

    private MineProgressionService() {
    }

    public static Progress progress(net.minecraft.server.level.ServerLevel level, AuthoredMineDefinition mine) {
        // While renewal is pending, saved DEFEATED records are ignored, so a mine with 4 terminals
        // reports 4 total and 0 defeated.
        if (MineRenewalService.pending(level, mine)) {
            return new Progress(mine.terminals().size(), 0);
        }
        MineResidentData data = MineResidentData.get(level);
        int defeated = 0;
        for (AuthoredMineDefinition.TerminalSpec terminal : mine.terminals()) {
            // Records are keyed by the same residentKey that mineForTerminal matches incoming
            // terminal ids against.
            if (data.record(terminal.residentKey(mine)).state() == MineResidentData.ResidentState.DEFEATED) {
                defeated++;
            }
        }
        return new Progress(mine.terminals().size(), defeated);
    }

    public static boolean isMineActive(
            net.minecraft.server.level.ServerLevel overworld,
            AuthoredMineDefinition mine) {
        if (mine.legacyOldIron()) {
            return com.elneren.megamining.mine.MineWorldData.get(overworld).state()
                    == com.elneren.megamining.mine.MineWorldData.State.ACTIVE;
        }
        return com.elneren.megamining.mine.MineCatalogData.get(overworld).entry(mine).state()
                == com.elneren.megamining.mine.MineCatalogData.State.ACTIVE;
    }

    public static void reveal(
            net.minecraft.server.level.ServerLevel overworld,
            AuthoredMineDefinition mine) {
        // Legacy mines have no catalog entry, so revealing one does nothing.
        if (!mine.legacyOldIron()) {
            com.elneren.megamining.mine.MineCatalogData.get(overworld).reveal(mine);
        }
    }

    public static net.minecraft.resources.ResourceLocation bossDefeatedTrigger(AuthoredMineDefinition mine) {
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "megamining",
                "mine_boss_defeated/" + mine.path());
    }

    public static void onResidentDefeated(
            net.minecraft.server.level.ServerLevel level,
            String terminalId) {
        // An id that matches no mine's resident key is ignored.
        AuthoredMineDefinition mine = mineForTerminal(terminalId);
        if (mine == null) return;

        // Computed once and shared by all online players instead of being recomputed per player.
        Progress savedProgress = progress(level, mine);
        for (net.minecraft.server.level.ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            synchronizePlayerProgress(player, mine, savedProgress);
        }
    }

    // Fires the boss-defeated trigger until the player's active clear quest
    // catches up with the saved resident progress.
    public static void synchronizePlayerProgress(
            net.minecraft.server.level.ServerPlayer player,
            AuthoredMineDefinition mine,
            Progress savedProgress) {
        if (com.elneren.megacore.quest.QuestProgress.status(player, mine.clearQuestId())
                != com.elneren.megacore.quest.QuestStatus.ACTIVE) {
            return;
        }
        int questProgress = com.elneren.megacore.quest.QuestProgress.current(player, mine.clearQuestId());
        // Capping defeated at total keeps the target within the terminal count.
        int targetProgress = Math.min(savedProgress.total(), savedProgress.defeated());
        if (MineContractHistory.get(player.serverLevel()).earnedPreviousCycle(
                com.elneren.megacore.quest.QuestProgress.lifecycleOwner(player, mine.clearQuestId()),
                mine,
                MineRenewalService.pendingCycle(player.serverLevel(), mine))) {
            // A player who earned the contract in the previous cycle is pushed to the full total,
            // for example 3 of 3 even when pending progress reports 0 defeated.
            targetProgress = savedProgress.total();
        }

        // Re-reads the quest's current value after each trigger rather than counting locally. A
        // refused trigger ends synchronization for this player.
        for (; questProgress < targetProgress;
                questProgress = com.elneren.megacore.quest.QuestProgress.current(player, mine.clearQuestId())) {
            if (!com.elneren.megacore.quest.QuestService.onExternalTrigger(
                    player,
                    bossDefeatedTrigger(mine))) {
                return;
            }
        }
    }

    public static void synchronizePlayerProgress(
            net.minecraft.server.level.ServerPlayer player,
            net.minecraft.server.level.ServerLevel level,
            AuthoredMineDefinition mine) {
        synchronizePlayerProgress(player, mine, progress(level, mine));
    }

    public static void tick(net.minecraft.server.level.ServerLevel overworld) {
        // Runs only on game times divisible by 40, such as 80 and 120.
        if (overworld.getGameTime() % 40L != 0L) return;
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            Progress savedProgress = progress(overworld, mine);
            for (net.minecraft.server.level.ServerPlayer player : overworld.getServer().getPlayerList().getPlayers()) {
                synchronizePlayerProgress(player, mine, savedProgress);
            }
        }
    }

    public static String remainingDialogueKey(
            AuthoredMineDefinition mine,
            Progress progress) {
        // With 2 of 5 remaining this yields the key ending in remaining.2.5.
        return "dialogue.megamining.scout.remaining."
                + progress.remaining()
                + "."
                + progress.total();
    }

    /**
     * Scans every terminal of every mine in ordered() order; the first match wins, and null is
     * returned when none match.
     */
    private static @Nullable AuthoredMineDefinition mineForTerminal(String terminalId) {
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            for (AuthoredMineDefinition.TerminalSpec terminal : mine.terminals()) {
                if (terminal.residentKey(mine).equals(terminalId)) return mine;
            }
        }
        return null;
    }
}
