/*
 * Tracks how many mobs a population holds, in total and per player, against a global cap scaled
 * from a per-player cap by chunk count. add() records one mob against each player near it, and the
 * hasRoom checks compare both counts with their caps.
 */
package com.elneren.megacore.world;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RiverPopulation<P> {
    /**
     * localCap limits each player's count; globalCap limits the total.
     */
    private final int localCap, globalCap;
    /**
     * One per add() call, however many players share that mob.
     */
    private int count;
    private final Map<P, Integer> perPlayer = new HashMap<>();

    public RiverPopulation(int cap, int spawnableChunks) {
        this(cap, spawnableChunks, false);
    }

    public RiverPopulation(int cap, int spawnableChunks, boolean roundUp) {
        this.localCap = cap;
        // Scales cap by spawnableChunks / 289, rounding down unless roundUp is set. With cap 70
        // and 25 chunks, the result is 1750 / 289 = 6, or (1750 + 288) / 289 = 7 when rounded up.
        this.globalCap = (int) (((long) cap * spawnableChunks + (roundUp ? 288L : 0L)) / 289);
    }

    public void add(List<P> players) {
        count++;
        for (var player : players) perPlayer.merge(player, 1, Integer::sum);
    }

    public boolean hasRoom(List<P> players) {
        // Needs room overall and at least one listed player under the local cap, so an empty list
        // never has room.
        return count < globalCap && players.stream().anyMatch(p -> perPlayer.getOrDefault(p, 0) < localCap);
    }

    public boolean hasRoomForAll(List<P> players) {
        return count < globalCap && hasLocalRoomForAll(players);
    }

    public boolean hasLocalRoomForAll(List<P> players) {
        // An empty list is false here, though allMatch alone would return true.
        return !players.isEmpty() && players.stream().allMatch(p -> perPlayer.getOrDefault(p, 0) < localCap);
    }

    public int count() { return count; }
    public int globalCap() { return globalCap; }
}
