/*
 * Keeps one NPC per role within a search box around its home. Both entry points first require the
 * relevant chunks and their entities to be loaded and the role to be registered. They then search
 * 24 blocks horizontally and 8 vertically, keep the match with the lowest UUID, reconfigure it and
 * discard the rest. A fresh entity is spawned only when nothing was found. On success the home is
 * recorded in NpcLocationData.
 */
package com.elneren.megacore.npc;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

public final class NpcService {
    private NpcService() {
    }

    public static boolean ensureRole(ServerLevel level, ResourceLocation roleId, BlockPos home, float stableYaw) {
        // A null workplace is passed through to configure together with the fixed yaw.
        return ensureRole(level, roleId, home, stableYaw, null);
    }

    /** Spawns or reconfigures the role NPC at home, facing the workplace target. */
    public static boolean ensureRole(ServerLevel level, ResourceLocation roleId, BlockPos home, NpcWorkplace workplace) {
        return ensureRole(level, roleId, home, workplace.yaw(home), workplace);
    }

    private static boolean ensureRole(
            ServerLevel level,
            ResourceLocation roleId,
            BlockPos home,
            float yaw,
            NpcWorkplace workplace
    ) {
        // Without loaded entities, the search below could miss an existing NPC and spawn a
        // duplicate, so the call returns false instead.
        if (!level.hasChunkAt(home) || !level.areEntitiesLoaded(new ChunkPos(home).toLong())) {
            return false;
        }

        NpcRole role = NpcRoleRegistry.find(roleId).orElse(null);
        if (role == null) {
            return false;
        }

        AABB search = new AABB(home).inflate(24.0D, 8.0D, 24.0D);
        // Sorting by UUID makes the keeper choice deterministic. With two matches, the one whose
        // UUID compares lower survives, whatever order the level returned them in.
        List<SurvivorNpcEntity> matches = level
                .getEntitiesOfClass(SurvivorNpcEntity.class, search, npc -> roleId.equals(npc.roleId()))
                .stream()
                .sorted(Comparator.comparing(Entity::getUUID))
                .toList();
        if (!matches.isEmpty()) {
            SurvivorNpcEntity keeper = matches.getFirst();
            keeper.configure(role, home, yaw, workplace);

            for (int index = 1; index < matches.size(); index++) {
                matches.get(index).discard();
            }
            // The home is recorded only after duplicates are gone, so it describes the single
            // configured keeper.
            NpcLocationData.get(level).remember(roleId, level, home);
            return true;
        }

        SurvivorNpcEntity npc = (SurvivorNpcEntity) ((EntityType) NpcContent.SURVIVOR_NPC.get()).create(level);
        if (npc == null) {
            return false;
        }

        npc.configure(role, home, yaw, workplace);
        boolean added = level.addFreshEntity(npc);
        // The location is remembered only if the level accepted the new entity; otherwise false is
        // returned.
        if (added) {
            NpcLocationData.get(level).remember(roleId, level, home);
        }
        return added;
    }

    /** Reuse an existing role NPC on either endpoint, preventing block-move duplicates. */
    public static boolean relocateRole(
            ServerLevel level,
            ResourceLocation roleId,
            BlockPos previousHome,
            BlockPos newHome,
            float stableYaw
    ) {
        return relocateRole(level, roleId, previousHome, newHome, stableYaw, null);
    }

    public static boolean relocateRole(
            ServerLevel level,
            ResourceLocation roleId,
            BlockPos previousHome,
            BlockPos newHome,
            NpcWorkplace workplace
    ) {
        return relocateRole(level, roleId, previousHome, newHome, workplace.yaw(newHome), workplace);
    }

    private static boolean relocateRole(
            ServerLevel level,
            ResourceLocation roleId,
            BlockPos previousHome,
            BlockPos newHome,
            float yaw,
            NpcWorkplace workplace
    ) {
        // Both endpoints must be loaded. Otherwise an NPC still standing at the old home could go
        // unseen while a second one is spawned at the new home.
        if (!level.hasChunkAt(previousHome) || !level.hasChunkAt(newHome)
                || !level.areEntitiesLoaded(new ChunkPos(previousHome).toLong())
                || !level.areEntitiesLoaded(new ChunkPos(newHome).toLong())) {
            return false;
        }

        NpcRole role = NpcRoleRegistry.find(roleId).orElse(null);
        if (role == null) {
            return false;
        }

        // The two boxes overlap when the homes are close. A set keeps an NPC found in both from
        // appearing twice, which would let the keeper reappear later in the list and be discarded.
        LinkedHashSet<SurvivorNpcEntity> candidates = new LinkedHashSet<>();
        for (BlockPos center : List.of(previousHome, newHome)) {
            candidates.addAll(level.getEntitiesOfClass(
                    SurvivorNpcEntity.class,
                    new AABB(center).inflate(24.0D, 8.0D, 24.0D),
                    npc -> roleId.equals(npc.roleId())
            ));
        }

        List<SurvivorNpcEntity> matches = candidates.stream()
                .sorted(Comparator.comparing(Entity::getUUID))
                .toList();
        if (matches.isEmpty()) {
            // With no NPC near either endpoint, this behaves like ensureRole at the new home.
            return ensureRole(level, roleId, newHome, yaw, workplace);
        }

        SurvivorNpcEntity keeper = matches.getFirst();
        keeper.configure(role, newHome, yaw, workplace);
        for (int index = 1; index < matches.size(); index++) {
            matches.get(index).discard();
        }
        NpcLocationData.get(level).remember(roleId, level, newHome);
        return true;
    }
}
