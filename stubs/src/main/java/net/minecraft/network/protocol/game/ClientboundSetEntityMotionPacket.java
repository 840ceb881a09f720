// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: an entity's velocity sent to clients.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final Vec3 movement;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this.id = entity.getId();
        // The motion is stored unclamped, unlike Minecraft's packet, which limits each axis.
        this.movement = entity.getDeltaMovement();
    }

    public int getId() { return id; }
    public Vec3 getMovement() { return movement; }
}
