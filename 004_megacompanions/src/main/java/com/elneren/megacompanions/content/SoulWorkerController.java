/*
 * Contract between a worker and its controller: ownership, companion definition, bound worker
 * UUID, position, seal and structure checks, upgrade tier, and binding or clearing the worker.
 * SoulWorkerStationBlockEntity implements it.
 */
package com.elneren.megacompanions.content;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * 工作伙伴所绑定的控制器接口。
 */
public interface SoulWorkerController {
    UUID ownerId();

    ResourceLocation definitionId();

    UUID workerId();

    Level getLevel();

    BlockPos getBlockPos();

    boolean validatePhysicalSeal();

    boolean canOperate();

    int upgradeTier();

    void bindWorker(UUID entityId);

    void clearWorker(UUID entityId);
}
