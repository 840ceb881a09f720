/*
 * Registers entry previews for the two BIC portal blocks with the shared owned-instance entry
 * service, and routes hint requests there. The spider rift preview goes to the spider lair portal
 * service and the dungeon rift preview to the dungeon rift service.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.content.MegaBicContent;
import com.elneren.megacore.quest.api.OwnedInstanceEntry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Registers entry previews for BIC portals and delegates their activation hints. */
public final class DungeonEntryInteraction {
    private DungeonEntryInteraction() {
    }

    public static void register() {
        OwnedInstanceEntry.register(MegaBicContent.SPIDER_RIFT,
            SpiderLairPortalService::previewEntry);
        OwnedInstanceEntry.register(MegaBicContent.DUNGEON_RIFT,
            DungeonRiftPortalService::previewEntry);
    }

    /**
     * The hint is always the shared one for the portal position; the spider flag is not passed on.
     */
    public static void showHint(ServerLevel level, Entity entity, BlockPos portal, boolean spider) {
        OwnedInstanceEntry.showHint(level, entity, portal);
    }
}
