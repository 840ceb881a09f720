/*
 * Event describing one finished unit of base work: the level, owner, companion definition id,
 * workpost position and action. The constructor rejects nulls and stores an immutable copy of the
 * position, so a mutable BlockPos the poster keeps changing cannot alter the event afterwards.
 */
package com.elneren.megacompanions.api;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;

/**
 * All fields are final and exposed only through getters, so listeners can read the event but not
 * change it.
 */
public final class CompanionWorkCompletedEvent extends Event {
    private final ServerLevel level;
    private final UUID ownerId;
    private final ResourceLocation definitionId;
    private final BlockPos workpostPos;
    private final CompanionWorkAction action;

    public CompanionWorkCompletedEvent(
            ServerLevel level,
            UUID ownerId,
            ResourceLocation definitionId,
            BlockPos workpostPos,
            CompanionWorkAction action
    ) {
        this.level = Objects.requireNonNull(level, "level");
        this.ownerId = Objects.requireNonNull(ownerId, "ownerId");
        this.definitionId = Objects.requireNonNull(definitionId, "definitionId");
        this.workpostPos = Objects.requireNonNull(workpostPos, "workpostPos").immutable();
        this.action = Objects.requireNonNull(action, "action");
    }

    public ServerLevel level() { return level; }
    public UUID ownerId() { return ownerId; }
    public ResourceLocation definitionId() { return definitionId; }
    public BlockPos workpostPos() { return workpostPos; }
    public CompanionWorkAction action() { return action; }
}
