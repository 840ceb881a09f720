package com.elneren.megacore.world;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

import org.jetbrains.annotations.Nullable;

/**
 * Small world-rule policy: keepInventory enabled and vanilla difficulty locked to NORMAL.
 */
public final class WorldRulePolicy {

    private WorldRulePolicy() {}

    /**
     * Ensure the vanilla keepInventory game rule is true. Returns true when this call had to
     * change the rule.
     */
    public static boolean enableKeepInventory(GameRules rules, @Nullable MinecraftServer server) {
        GameRules.BooleanValue value = rules.getRule(GameRules.RULE_KEEPINVENTORY);
        // Already true means no change, so the return value reports only real edits.
        if (value.get()) {
            return false;
        }
        value.set(true, server);
        return true;
    }

    /** Force vanilla difficulty to NORMAL (hardcore stays HARD) and lock it. Returns true when anything had to change. */
    public static boolean enforceVanillaDifficultyBaseline(MinecraftServer server) {
        boolean changed = false;
        if (!server.getWorldData().isHardcore() && server.getWorldData().getDifficulty() != Difficulty.NORMAL) {
            // The forced flag is needed because the difficulty stays locked after the first call.
            // Without it, later corrections would be refused.
            server.setDifficulty(Difficulty.NORMAL, true);
            changed = true;
        }
        // The lock is checked separately, so a locked but wrong difficulty and an unlocked NORMAL
        // both count as changes.
        if (!server.getWorldData().isDifficultyLocked()) {
            server.setDifficultyLocked(true);
            changed = true;
        }
        return changed;
    }
}
