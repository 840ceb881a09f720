/*
 * Combines externally registered veto rules for quarry production: production is allowed only when
 * every rule allows it, and with no rules registered it is always allowed. Each owner id may
 * register exactly one rule, and rules are evaluated in registration order.
 */
package com.elneren.megacompanions.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/** Other mods may register rules that hold back quarry production. */
public final class SoulQuarryProductionGate {
    private static final Map<ResourceLocation, Rule> RULES = new LinkedHashMap<>();

    private SoulQuarryProductionGate() {
    }

    public static synchronized void register(ResourceLocation owner, Rule rule) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(rule, "rule");
        Rule previous = RULES.putIfAbsent(owner, rule);
        if (previous != null) {
            throw new IllegalStateException("Duplicate Soul Quarry production rule: " + owner);
        }
    }

    public static boolean allows(ServerLevel level, BlockPos quarryPosition, String modeKey) {
        List<Rule> snapshot;
        // Rules are copied under the lock and evaluated outside it, so they run without holding
        // the class lock, and a registration during evaluation does not affect the current check.
        synchronized (SoulQuarryProductionGate.class) {
            snapshot = List.copyOf(RULES.values());
        }
        for (Rule rule : snapshot) {
            // The first rule that refuses ends the check; later rules are not consulted.
            if (!rule.allows(level, quarryPosition, modeKey)) {
                return false;
            }
        }
        return true;
    }

    @FunctionalInterface
    public interface Rule {
        boolean allows(ServerLevel level, BlockPos quarryPosition, String modeKey);
    }
}
