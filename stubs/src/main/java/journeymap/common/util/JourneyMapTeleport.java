// Stand-in for JourneyMap's server-side teleport: only the members this project's mixin targets.
package journeymap.common.util;

import journeymap.common.network.model.Location;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class JourneyMapTeleport {
    /** Moves a player to the location, within its level or into the named one; false when nothing moved. */
    public boolean teleportEntity(ServerLevel sourceLevel, Entity entity, Location location) {
        ResourceLocation dimension = ResourceLocation.tryParse(location.getDim());
        ServerLevel target = dimension == null ? null
                : sourceLevel.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        if (target == null || !(entity instanceof ServerPlayer player)) return false;
        if (target != sourceLevel) { // into another level: off any mount first
            player.stopRiding();
            player.teleportTo(target, location.getX(), location.getY(), location.getZ(), player.getYRot(), player.getXRot());
            return true;
        }
        player.teleportTo(target, location.getX(), location.getY(), location.getZ(), player.getYRot(), player.getXRot());
        return true;
    }
}
