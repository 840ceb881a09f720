/*
 * Holds one active trophy's item, style, timing, cooldown and effect, and checks them on
 * construction.
 */
package com.elneren.megacore.trophy;

import java.util.Objects;
import java.util.function.IntSupplier;

import net.minecraft.resources.ResourceLocation;

public record ActiveTrophyDefinition(
        ResourceLocation itemId,
        ActiveTrophyActivationStyle style,
        int impactTick,
        int activeTicks,
        IntSupplier cooldownTicks,
        ActiveTrophyEffect effect) {
    public ActiveTrophyDefinition {
        Objects.requireNonNull(itemId, "itemId");
        Objects.requireNonNull(style, "style");
        Objects.requireNonNull(cooldownTicks, "cooldownTicks");
        Objects.requireNonNull(effect, "effect");
        // The impact must land inside the active window: impactTick 10 with activeTicks 20 passes,
        // while 20 with 20, or 0 with 20, throws.
        if (impactTick < 1 || activeTicks <= impactTick) {
            throw new IllegalArgumentException("Active trophy timing must satisfy 1 <= impactTick < activeTicks");
        }
    }

    /**
     * The supplier is read on every call, and 0 or negative results become 1.
     */
    public int resolvedCooldownTicks() {
        return Math.max(1, cooldownTicks.getAsInt());
    }
}
