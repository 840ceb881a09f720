// Stand-in for Kings & Monsters' TributeManager: forts, faction anger and patrol times kept per level in memory.
package com.kingsandmonsters.tribute;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class TributeManager {
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private TributeManager() {
    }

    private static final class State {
        final Map<BlockPos, Long> nextPatrol = new LinkedHashMap<>();
        int anger;
    }

    private static State state(ServerLevel level) {
        return STATES.computeIfAbsent(level, l -> new State());
    }

    public static void registerFort(ServerLevel level, BlockPos center) {
        state(level).nextPatrol.putIfAbsent(center.immutable(), 0L);
    }

    public static int getFactionAngerLevel(ServerLevel level) { return state(level).anger; }

    public static void decayFactionAnger(ServerLevel level, int amount) {
        State state = state(level);
        state.anger = Math.max(0, state.anger - amount);
    }

    public static void setNextPatrolGameTime(ServerLevel level, BlockPos center, long gameTime) {
        state(level).nextPatrol.put(center.immutable(), gameTime);
    }
}
