/*
 * Tracks the kraken fight as a phase number plus an eight-bit mask over the named first-phase
 * tentacles. Two of them are cannon tentacles that must fall before the other six become targets.
 * current prefers the live boss entity and falls back to saved world data. The derived counts
 * decide both which tentacles are targeted and which single objective row the quest screen shows.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.api.QuestObjectiveRow;
import com.elneren.megacore.quest.api.QuestObjectiveRowProvider;

import java.util.Collection;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Kraken fight progress: boss phase and a bit mask of destroyed first-phase tentacles. */
record KrakenBattleProgress(int phase, int destroyedMask) {
    static final int CANNON_COUNT = 2, OTHER_TENTACLE_COUNT = 6;
    /**
     * A tentacle's list index is its bit in destroyedMask.
     */
    static final List<String> FIRST_TENTACLES = List.of("1_port_1", "1_port_2", "1_port_3",
            "1_port_4", "1_starboard_1", "1_starboard_2", "1_starboard_3", "1_starboard_4");
    /**
     * Bits 1 and 6, for 1_port_2 and 1_starboard_3; REMAINING_MASK is the other six bits, 0xBD.
     */
    static final int CANNON_MASK = (1 << 1) | (1 << 6);
    static final int REMAINING_MASK = 0xFF & ~CANNON_MASK;
    /**
     * Phase -1 before the fight: no tentacle is targeted and the row shows 0 of 2 cannons.
     */
    static final KrakenBattleProgress INITIAL = new KrakenBattleProgress(-1, 0);
    /**
     * Drops any bit above the eight tentacles.
     */
    KrakenBattleProgress { destroyedMask &= 0xFF; }
    static int mask(Collection<String> deadIds) {
        int mask = 0;
        for (String id : deadIds) {
            // Ids not in the list are ignored.
            int index = FIRST_TENTACLES.indexOf(id);
            if (index >= 0) mask |= 1 << index;
        }
        return mask;
    }
    static boolean cannon(String id) {
        int index = FIRST_TENTACLES.indexOf(id);
        return index >= 0 && (CANNON_MASK & (1 << index)) != 0;
    }
    static KrakenBattleProgress current(ServerLevel level, KrakenWorldData data) {
        // Uses the boss entity's live values when it is loaded in this level; otherwise the last
        // saved progress.
        if (data.boss != null && level.getEntity(data.boss) instanceof KrakenEncounter body)
            return new KrakenBattleProgress(body.getBossPhase(), mask(body.megabossesrise$destroyedTentacles()));
        return data.battleProgress;
    }
    /**
     * From phase 1 on, every first-phase tentacle counts as done regardless of the mask.
     */
    int freedCannons() { return phase >= 1 ? CANNON_COUNT : Integer.bitCount(destroyedMask & CANNON_MASK); }
    int clearedTentacles() { return phase >= 1 ? OTHER_TENTACLE_COUNT : Integer.bitCount(destroyedMask & REMAINING_MASK); }
    boolean freeingCannons() { return phase < 1 && freedCannons() < CANNON_COUNT; }
    boolean targetsTentacle(String id) {
        int index = FIRST_TENTACLES.indexOf(id);
        // Only a living tentacle of the current stage, in phase 0, is targeted. Mask 0x02 frees
        // one cannon, so only 1_starboard_3 is targeted; once both cannon bits are set, only the
        // six others are.
        return phase == 0 && index >= 0 && (destroyedMask & (1 << index)) == 0
                && cannon(id) == freeingCannons();
    }
    QuestObjectiveRow row(boolean completed) {
        // Phase 2 or completion shows the single defeat row, at 1 of 1 only when the quest is
        // completed.
        if (completed || phase >= 2) return new QuestObjectiveRow("kraken",
                "quest.megabossesrise.defeat_kraken", completed ? 1 : 0, 1);
        if (freeingCannons()) return new QuestObjectiveRow("cannons",
                "quest.megabossesrise.free_cannons", freedCannons(), CANNON_COUNT);
        return new QuestObjectiveRow("tentacles", "quest.megabossesrise.clear_tentacles",
                clearedTentacles(), OTHER_TENTACLE_COUNT);
    }
    static final class Rows implements QuestObjectiveRowProvider {
        @Override public ResourceLocation questId() { return KrakenQuest.FIGHT; }
        @Override public List<QuestObjectiveRow> rows(ServerPlayer player, QuestDefinition definition) {
            // Progress comes from the overworld's kraken data whatever dimension the player is in.
            ServerLevel level = player.getServer().overworld();
            return List.of(current(level, KrakenWorldData.get(level))
                    .row(QuestService.isCompleted(player, KrakenQuest.FIGHT)));
        }
    }
}
