// Stand-in for Minecraft's Projectile: an entity with an owner.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity implements net.minecraft.world.entity.TraceableEntity {
    @Nullable
    private UUID ownerUUID;
    @Nullable
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) {
        this.ownerUUID = owner == null ? null : owner.getUUID();
        this.cachedOwner = owner;
    }

    @Nullable
    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID != null && level() != null) cachedOwner = level().getEntity(ownerUUID);
        return cachedOwner;
    }

    /** Saves the owner by its UUID, found again in the level when asked for. */
    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            cachedOwner = null;
        }
    }

    /** Sets the motion along the direction at the given speed, spread by the inaccuracy, and faces along it (the previous rotation too). */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        net.minecraft.world.phys.Vec3 direction = new net.minecraft.world.phys.Vec3(x, y, z).normalize();
        java.util.Random random = new java.util.Random();
        direction = direction.add(random.nextGaussian() * 0.0075 * inaccuracy, random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy).scale(velocity);
        setDeltaMovement(direction);
        double horizontal = direction.horizontalDistance();
        setYRot((float) Math.toDegrees(Math.atan2(direction.x, direction.z)));
        setXRot((float) Math.toDegrees(Math.atan2(direction.y, horizontal)));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /** Turns the projectile to face along its motion. */
    protected void updateRotation() {
        net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
    }

    /** Whether this projectile can hit the entity: a living, pickable, non-spectating one other than itself and its owner. */
    protected boolean canHitEntity(Entity target) {
        return target != this && target != getOwner() && target.isAlive() && target.isPickable() && !target.isSpectator();
    }

    /** Sends the hit to onHitEntity or onHitBlock. */
    protected void onHit(net.minecraft.world.phys.HitResult result) {
        if (result instanceof net.minecraft.world.phys.EntityHitResult entityHit) onHitEntity(entityHit);
        else if (result instanceof net.minecraft.world.phys.BlockHitResult blockHit && result.getType() != net.minecraft.world.phys.HitResult.Type.MISS) onHitBlock(blockHit);
    }

    protected void onHitEntity(net.minecraft.world.phys.EntityHitResult result) {
    }

    protected void onHitBlock(net.minecraft.world.phys.BlockHitResult result) {
    }
}
