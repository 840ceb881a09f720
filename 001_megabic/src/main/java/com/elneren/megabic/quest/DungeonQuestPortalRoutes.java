/*
 * Registers one quest portal route per instanced dungeon type and one for the spider lair. Each
 * route links an authored location and a rift id to a surface target, an instance portal target,
 * and that location's entry and boss quests.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.content.MegaBicContent;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.QuestPortalRouteRegistry;

final class DungeonQuestPortalRoutes {
    private DungeonQuestPortalRoutes() {
    }

    static void register() {
        for (InstancedDungeonType type : InstancedDungeonType.values()) {
            QuestPortalRouteRegistry.register(type.authoredLocation(),
                    MegaBicContent.DUNGEON_RIFT.getId(),
                    player -> InstancedDungeonRuntime.surfaceTarget(player, type),
                    player -> InstancedDungeonBuildService.portalTarget(player, type, false),
                    type.entryQuest(), type.bossQuest());
        }
        QuestPortalRouteRegistry.register(SpiderLairLocationProvider.SPIDER_LAIR,
                MegaBicContent.SPIDER_RIFT.getId(), player -> {
                    QuestTarget surface = SpiderLairLocationProvider.surfaceEntrance(player);
                    // A missing surface entrance yields no target; otherwise the target is one
                    // block above it.
                    return surface == null ? null : new QuestTarget(surface.dimension(),
                        surface.x(), surface.y() + 1, surface.z());
                }, player -> SpiderLairLocationProvider.instancePortal(player, false),
                SpiderLairLocationProvider.SPIDER_LAIR_ENTRY_QUEST,
                SpiderLairLocationProvider.MOTHER_SPIDER_QUEST);
    }
}
