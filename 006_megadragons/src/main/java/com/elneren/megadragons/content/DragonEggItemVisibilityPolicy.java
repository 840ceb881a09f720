/*
 * Controls where dragon egg items appear in creative tabs: every lineage is listed in the
 * ingredients tab and none elsewhere, and each entry shows in both the parent tab and search.
 */
package com.elneren.megadragons.content;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;

final class DragonEggItemVisibilityPolicy {

    private DragonEggItemVisibilityPolicy() {
    }

    static List<DragonLineage> lineagesFor(ResourceKey<CreativeModeTab> tabKey) {
        return tabKey == CreativeModeTabs.INGREDIENTS
                ? List.of(DragonLineage.values())
                : List.of();
    }

    static CreativeModeTab.TabVisibility tabVisibility() {
        return CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS;
    }
}
