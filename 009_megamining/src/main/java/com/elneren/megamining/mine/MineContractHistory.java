/*
 * Keeps, for each authored mine, a renewal generation count and the id of the last renewal
 * counted, plus the generation each contract was bound at, so the code can tell whether a contract
 * predates the mine's current cycle. The data lives once in the overworld's saved data under a
 * single name, whichever level is passed in. accepted binds a contract at the effective
 * generation, earnedPreviousCycle compares that binding with the current effective generation, and
 * renewed advances the count. save and load round-trip all three maps through compound tags keyed
 * by mine path.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.quest.QuestProgress;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

final class MineContractHistory extends SavedData {
    /**
     * Renewals counted per mine; a mine with no entry is at generation 0.
     */
    private final Map<AuthoredMineDefinition, Integer> generations =
            new EnumMap<>(AuthoredMineDefinition.class);
    /**
     * Generation each contract was bound at, keyed by the string from key.
     */
    private final Map<String, Integer> contracts = new HashMap<>();
    /**
     * Id of the last renewal counted per mine, so a repeated renewed call is ignored and a pending
     * renewal with that id does not count as one ahead.
     */
    private final Map<AuthoredMineDefinition, UUID> completedRenewals =
            new EnumMap<>(AuthoredMineDefinition.class);

    /**
     * Always resolves through the server's overworld storage, so every dimension reads and writes
     * the same instance.
     */
    static MineContractHistory get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                MineContractHistory::new,
                MineContractHistory::load), "megamining_contract_history");
    }

    int generation(AuthoredMineDefinition mine) {
        return this.generations.getOrDefault(mine, 0);
    }

    /**
     * The key joins the UUID and the mine path with a slash, and load reads the keys back as
     * stored.
     */
    private static String key(UUID player, AuthoredMineDefinition mine) {
        return player + "/" + mine.path();
    }

    /**
     * Binds under the UUID that QuestProgress.lifecycleOwner returns for the mine's clear quest,
     * and counts the mine's pending renewal cycle if there is one.
     */
    static void accepted(ServerPlayer player, AuthoredMineDefinition mine) {
        MineContractHistory data = get(player.serverLevel());
        data.bind(QuestProgress.lifecycleOwner(player, mine.clearQuestId()), mine,
                MineRenewalService.pendingCycle(player.serverLevel(), mine));
    }

    void bind(UUID player, AuthoredMineDefinition mine, UUID pending) {
        // setDirty marks the data to be written on the next save; without it the binding would be
        // lost on restart.
        this.contracts.put(key(player, mine), this.effectiveGeneration(mine, pending));
        setDirty();
    }

    /**
     * A pending renewal that is not the one already counted puts the mine one generation ahead.
     * For example, at generation 2 a new pending id gives 3, the completed id gives 2, and null
     * gives 2.
     */
    private int effectiveGeneration(AuthoredMineDefinition mine, UUID pending) {
        return this.generation(mine)
                + (pending != null && !pending.equals(
                this.completedRenewals.get(mine)) ? 1 : 0);
    }

    /**
     * Unbound contracts read as 0, so they count as earned once the effective generation reaches
     * 1. A contract bound at 2 while the mine is pending at 3 returns true.
     */
    boolean earnedPreviousCycle(UUID player, AuthoredMineDefinition mine, UUID pending) {
        return this.contracts.getOrDefault(key(player, mine), 0)
                < this.effectiveGeneration(mine, pending);
    }

    void renewed(AuthoredMineDefinition mine, UUID renewal) {
        // The same renewal id counts only once, so the generation cannot grow twice for one
        // renewal.
        if (renewal.equals(this.completedRenewals.get(mine))) return;
        this.generations.put(mine, this.generation(mine) + 1);
        this.completedRenewals.put(mine, renewal);
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider lookup) {
        CompoundTag cycles = new CompoundTag();
        this.generations.forEach((mine, generation) -> cycles.putInt(mine.path(), generation));
        root.put("generations", cycles);
        CompoundTag bindings = new CompoundTag();
        // Contract keys are already strings, so they are written as tag names unchanged.
        this.contracts.forEach(bindings::putInt);
        root.put("contracts", bindings);
        CompoundTag completed = new CompoundTag();
        this.completedRenewals.forEach((mine, id) -> completed.putUUID(mine.path(), id));
        root.put("completed", completed);
        return root;
    }

    static MineContractHistory load(CompoundTag root, HolderLookup.Provider lookup) {
        MineContractHistory data = new MineContractHistory();
        CompoundTag cycles = root.getCompound("generations");
        CompoundTag completed = root.getCompound("completed");
        // Only mines in ordered() are read back, so saved entries for paths not in that list are
        // dropped.
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            if (cycles.contains(mine.path())) {
                data.generations.put(mine, cycles.getInt(mine.path()));
            }
            if (completed.hasUUID(mine.path())) {
                data.completedRenewals.put(mine, completed.getUUID(mine.path()));
            }
        }
        CompoundTag contracts = root.getCompound("contracts");
        for (String key : contracts.getAllKeys()) data.contracts.put(key, contracts.getInt(key));
        return data;
    }
}
