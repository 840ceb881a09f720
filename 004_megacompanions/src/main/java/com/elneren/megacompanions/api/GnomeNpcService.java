/*
 * Keeps one gnome NPC per role near a home position. When the home chunk and its entities are
 * loaded, it searches a box around home for gnomes with that role id, keeps one and discards the
 * rest, or spawns a new one if none are found. The kept or new gnome receives the same
 * configureQuestNpc settings, so repeated calls refresh its configuration. The shorter overload
 * passes a null work target.
 */
package com.elneren.megacompanions.api;

import com.elneren.megacompanions.content.MegaCompanionsContent;
import com.elneren.megacompanions.entity.GnomeEntity;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/** Places one gnome NPC per role near its home, removing duplicates. */
public final class GnomeNpcService {
    private GnomeNpcService() {
    }

    public static boolean ensureRole(
            ServerLevel level,
            ResourceLocation roleId,
            BlockPos home,
            float yaw,
            CompanionVisualRole visualRole,
            CompanionWorkTool workTool,
            String nameKey
    ) {
        return ensureRole(level, roleId, home, yaw, visualRole, workTool, nameKey, null);
    }

    public static boolean ensureRole(
            ServerLevel level,
            ResourceLocation roleId,
            BlockPos home,
            float yaw,
            CompanionVisualRole visualRole,
            CompanionWorkTool workTool,
            String nameKey,
            BlockPos workTarget
    ) {
        // Without loaded entities the search could miss an existing gnome and spawn a duplicate,
        // so it returns false and does nothing instead.
        if (!level.hasChunkAt(home) || !level.areEntitiesLoaded(new ChunkPos(home).toLong())) return false;
        // The box reaches 24 blocks horizontally and 8 vertically around the home block; for home
        // at y 64 it spans y 56 to 73.
        AABB search = new AABB(home).inflate(24.0D, 8.0D, 24.0D);
        // Sorting by UUID picks the same keeper on every call regardless of entity iteration
        // order, so the same duplicates are discarded each time.
        List<GnomeEntity> matches = level.getEntitiesOfClass(
                        GnomeEntity.class,
                        search,
                        gnome -> roleId.equals(gnome.roleId())
                ).stream()
                .sorted(Comparator.comparing(Entity::getUUID))
                .toList();
        if (!matches.isEmpty()) {
            GnomeEntity keeper = matches.getFirst();
            keeper.configureQuestNpc(
                    roleId, home, yaw, visualRole, workTool, nameKey, workTarget);
            for (int index = 1; index < matches.size(); ++index) {
                matches.get(index).discard();
            }
            return true;
        }
        // If create returns null nothing is added and false is returned; otherwise the result
        // reports whether the level accepted the new entity.
        GnomeEntity npc = (GnomeEntity) ((EntityType) MegaCompanionsContent.GNOME.get()).create(level);
        if (npc == null) return false;
        npc.configureQuestNpc(roleId, home, yaw, visualRole, workTool, nameKey, workTarget);
        return level.addFreshEntity(npc);
    }
}
