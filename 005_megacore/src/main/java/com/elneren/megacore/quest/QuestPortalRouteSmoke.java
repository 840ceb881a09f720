/*
 * Checks the quest catalog for reversible portal routes and probes each portal dimension's
 * instance cell, appending one message per problem to the caller's list. Catalog pass first: each
 * quest with an exit step or an "enter_portal" objective must have a registered route, and the
 * exit steps' dimensions are gathered. Then, per dimension, a fake player is placed inside and
 * just outside the cell around a fixed anchor to test containment. The run ends with a summary log
 * line.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.quest.api.OwnedInstanceRegistry;
import com.elneren.megacore.quest.api.QuestPortalRouteRegistry;
import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class QuestPortalRouteSmoke {
    private QuestPortalRouteSmoke() {}

    public static void verifyCatalog(MinecraftServer server, List<String> failures) {
        int checked = 0;
        HashSet<ResourceLocation> dimensions = new HashSet<>();
        for (QuestDefinition definition : QuestRepository.all()) {
            // Quests with neither an exit step nor an "enter_portal" objective need no route and
            // are not counted.
            if (definition.exitStep() == null && !"enter_portal".equals(definition.objectiveType())) continue;
            checked++;
            if (QuestPortalRouteRegistry.forQuest(definition.id()) == null)
                failures.add("No reversible portal route: " + definition.id());
            if (definition.exitStep() != null) {
                // A set keeps each dimension probed once even when several exit steps share it.
                dimensions.addAll(definition.exitStep().dimensions());
            }
        }
        for (ResourceLocation dimension : dimensions) {
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
            if (level == null) {
                failures.add("Missing portal dimension " + dimension);
                continue;
            }
            // Every dimension is probed around the same anchor, x 0, y 96, z 0.
            QuestTarget anchor = new QuestTarget(dimension, 0, 96, 0);
            AABB bounds = OwnedInstanceRegistry.bounds(level, anchor);
            if (bounds == null) {
                failures.add("Missing instance bounds " + dimension);
                continue;
            }
            // A fresh random UUID per dimension keeps each probe a separate identity.
            FakePlayer actor = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "PortalCellSmoke"));
            actor.setPos(bounds.getCenter());
            if (!QuestPortalRouteService.contains(actor, anchor))
                failures.add("Inside cell rejected " + dimension);
            // Two blocks past the cell's max X, at the center's height and depth, must fall
            // outside the cell.
            actor.setPos(bounds.maxX + 2.0, bounds.getCenter().y, bounds.getCenter().z);
            if (QuestPortalRouteService.contains(actor, anchor))
                failures.add("Wrong cell accepted " + dimension);
            actor.discard();
        }
        // The whole failures list is logged, so entries the caller added before this call appear
        // too.
        MegaCore.LOGGER.info("QUEST_PORTAL_ROUTE_SMOKE catalog={} dimensions={} failures={}",
                checked, dimensions.size(), failures);
    }
}
