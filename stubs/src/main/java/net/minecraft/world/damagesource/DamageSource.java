// Stand-in for Minecraft's DamageSource: the damage kind with its direct and causing entity.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    @Nullable
    private final Entity directEntity;
    @Nullable
    private final Entity causingEntity;
    private final net.minecraft.core.Holder<DamageType> type;

    public DamageSource(String msgId, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.type = net.minecraft.core.Holder.direct(new DamageType(msgId, 0.1F));
    }

    /** A source of a registered damage type; the message id comes from the type. */
    public DamageSource(net.minecraft.core.Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.msgId = type.value().msgId();
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.type = type;
    }

    public DamageSource(net.minecraft.core.Holder<DamageType> type, @Nullable Entity entity) { this(type, entity, entity); }

    public DamageSource(net.minecraft.core.Holder<DamageType> type) { this(type, null, null); }

    public net.minecraft.core.Holder<DamageType> typeHolder() { return type; }

    /** Where the damage came from: the direct attacker's position, if any. */
    @Nullable
    public net.minecraft.world.phys.Vec3 getSourcePosition() { return directEntity == null ? null : directEntity.position(); }

    public DamageType type() { return type.value(); }

    public boolean is(net.minecraft.resources.ResourceKey<DamageType> key) { return type.is(key); }

    public boolean is(net.minecraft.tags.TagKey<DamageType> tag) { return type.is(tag); }

    /** The weapon of the direct attacker (a projectile's launcher, a mob's held item). */
    @Nullable
    public net.minecraft.world.item.ItemStack getWeaponItem() { return directEntity == null ? null : directEntity.getWeaponItem(); }

    public DamageSource(String msgId, @Nullable Entity entity) { this(msgId, entity, entity); }

    public String getMsgId() { return msgId; }

    @Nullable
    public Entity getEntity() { return causingEntity; }

    @Nullable
    public Entity getDirectEntity() { return directEntity; }

    public boolean isDirect() { return causingEntity == directEntity; }

    @Override
    public String toString() { return "DamageSource (" + msgId + ")"; }
}
