package com.elneren.megacore.input;

import net.minecraft.world.entity.player.Player;

/// Marker for items whose use takes precedence over other interactions.
public interface PrioritizedUseItem {
    /// True when either hand holds a prioritized item.
    static boolean isHeldBy(Player player) {
        // Either hand counts, so an off-hand prioritized item applies whatever the main hand
        // holds.
        return player.getMainHandItem().getItem() instanceof PrioritizedUseItem
                || player.getOffhandItem().getItem() instanceof PrioritizedUseItem;
    }
}
