package com.elneren.megadragons.content;

import net.minecraft.world.item.Item;

/** Feed for the active companion; DragonEvents handles feeding it to the dragon. */
public final class DragonGrowthFeedItem extends Item {

    public DragonGrowthFeedItem(Properties properties) {
        super(properties);
    }
}
