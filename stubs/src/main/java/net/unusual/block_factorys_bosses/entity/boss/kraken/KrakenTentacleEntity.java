// Stand-in for Block Factory's Bosses' KrakenTentacleEntity: a tentacle with an id, a kind and nine parts.
package net.unusual.block_factorys_bosses.entity.boss.kraken;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class KrakenTentacleEntity extends Monster {
    public enum TentacleType { NORMAL, CANNON }

    private final KrakenTentacleEntityPart[] parts = new KrakenTentacleEntityPart[9];
    private TentacleType tentacleType = TentacleType.NORMAL;
    private String tentacleId = "";
    /** The Kraken that raised this tentacle (none for one made on its own). */
    private java.util.UUID ownerUUID;

    public KrakenTentacleEntity(EntityType<? extends KrakenTentacleEntity> type, Level level) {
        super(type, level);
        for (int i = 0; i < parts.length; i++) parts[i] = new KrakenTentacleEntityPart(this);
    }

    public TentacleType getTentacleType() { return tentacleType; }

    public String getTentacleId() { return tentacleId; }

    public java.util.UUID getOwnerUUID() { return ownerUUID; }

    /** Set as the Kraken raises it. */
    void raise(String id, TentacleType type, java.util.UUID owner) {
        this.tentacleId = id;
        this.tentacleType = type;
        this.ownerUUID = owner;
    }

    /** The parts stand where the body is. */
    @Override
    public void baseTick() {
        super.baseTick();
        for (KrakenTentacleEntityPart part : parts) part.setPos(position());
    }

    /** A dead tentacle lets go of what it grips, and its Kraken keeps the death as a respawn timer. */
    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        super.die(source);
        if (!dead) return;
        stopRiding();
        if (ownerUUID != null && level() instanceof net.minecraft.server.level.ServerLevel level
                && level.getEntity(ownerUUID) instanceof KrakenEntity kraken) kraken.tentacleDied(tentacleId);
    }

    @Override
    public boolean isMultipartEntity() { return true; }

    @Override
    public KrakenTentacleEntityPart[] getParts() { return parts; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("TentacleId", tentacleId);
        tag.putString("TentacleType", tentacleType.name());
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        tentacleId = tag.getString("TentacleId");
        if (tag.contains("TentacleType")) tentacleType = TentacleType.valueOf(tag.getString("TentacleType"));
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }
}
