// Stand-in for Minecraft's TraceableEntity: an entity that can name who made or fired it.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

public interface TraceableEntity {
    @Nullable
    Entity getOwner();
}
