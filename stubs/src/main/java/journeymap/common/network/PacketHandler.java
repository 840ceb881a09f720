// Stand-in for JourneyMap's server packet handler: only the members this project calls.
package journeymap.common.network;

import journeymap.common.network.model.Location;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PacketHandler {
    /** Moves the player to the requested point of the named dimension; an unknown dimension does nothing. */
    public void handleTeleportPacket(ServerPlayer player, Location location) {
        ResourceLocation dimension = ResourceLocation.tryParse(location.getDim());
        if (dimension == null) return;
        ServerLevel level = player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        if (level == null) return;
        player.teleportTo(level, location.getX(), location.getY(), location.getZ(), player.getYRot(), player.getXRot());
    }
}
