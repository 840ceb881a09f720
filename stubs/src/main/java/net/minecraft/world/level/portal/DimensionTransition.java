// Stand-in for Minecraft's DimensionTransition: where an entity travels and what runs after it arrives.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public record DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot,
        PostDimensionTransition postDimensionTransition) {
    public static final PostDimensionTransition DO_NOTHING = entity -> {
    };
    /** The portal sound is heard only by a client; on this server nothing else follows from it. */
    public static final PostDimensionTransition PLAY_PORTAL_SOUND = entity -> {
    };
    /** Keeps the arrival chunks loaded for a moment, as a portal arrival does. */
    public static final PostDimensionTransition PLACE_PORTAL_TICKET = entity -> {
        if (entity.level() instanceof ServerLevel level) {
            level.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(entity.blockPosition()), 3,
                    entity.blockPosition());
        }
    };

    @FunctionalInterface
    public interface PostDimensionTransition {
        void onTransition(Entity entity);

        default PostDimensionTransition then(PostDimensionTransition next) {
            return entity -> {
                onTransition(entity);
                next.onTransition(entity);
            };
        }
    }
}
