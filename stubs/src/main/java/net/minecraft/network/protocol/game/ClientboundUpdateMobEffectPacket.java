// Stand-in for Minecraft's ClientboundUpdateMobEffectPacket: shows an entity's effect to clients.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffectInstance;

public class ClientboundUpdateMobEffectPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final MobEffectInstance effect;
    private final boolean blend;

    public ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance effect, boolean blend) {
        this.entityId = entityId;
        // This packet holds the instance itself, while Minecraft's packet copies out its duration,
        // amplifier and flags when it is built.
        this.effect = effect;
        this.blend = blend;
    }

    public int getEntityId() { return entityId; }
    public MobEffectInstance getEffect() { return effect; }
    public boolean shouldBlend() { return blend; }
}
