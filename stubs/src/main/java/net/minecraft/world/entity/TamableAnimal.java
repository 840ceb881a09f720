// Stand-in for Minecraft's TamableAnimal: owner, taming, sitting and teleport to owner.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * Owner, tame and sitting are plain fields here; saving writes Owner and Sitting, and loading an
 * Owner marks the animal tame.
 */
public abstract class TamableAnimal extends Animal implements OwnableEntity {
    @Nullable
    private UUID ownerUUID;
    private boolean tame;
    private boolean orderedToSit;
    private boolean inSittingPose;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    @Override
    @Nullable
    public UUID getOwnerUUID() { return ownerUUID; }

    public void setOwnerUUID(@Nullable UUID ownerUUID) { this.ownerUUID = ownerUUID; }

    @Override
    @Nullable
    public LivingEntity getOwner() {
        if (ownerUUID == null || level() == null) return null;
        return level().getEntity(ownerUUID) instanceof LivingEntity living ? living : null;
    }

    public boolean isOwnedBy(LivingEntity entity) { return entity.getUUID().equals(ownerUUID); }

    public void tame(Player player) {
        setTame(true, true);
        setOwnerUUID(player.getUUID());
    }

    public boolean isTame() { return tame; }

    /**
     * Ignores applyTamingSideEffects, unlike the game, which applies the side effects when it is
     * true.
     */
    public void setTame(boolean tame, boolean applyTamingSideEffects) { this.tame = tame; }

    public boolean isOrderedToSit() { return orderedToSit; }

    public void setOrderedToSit(boolean orderedToSit) { this.orderedToSit = orderedToSit; }

    public boolean isInSittingPose() { return inSittingPose; }

    public void setInSittingPose(boolean inSittingPose) { this.inSittingPose = inSittingPose; }

    /** Tries up to ten spots around the owner (2 to 3 blocks away) that are walkable and free. */
    public void tryToTeleportToOwner() {
        LivingEntity owner = getOwner();
        if (owner == null) return;
        BlockPos center = owner.blockPosition();
        for (int i = 0; i < 10; i++) {
            int dx = random.nextIntBetweenInclusive(-3, 3);
            int dy = random.nextIntBetweenInclusive(-1, 1);
            int dz = random.nextIntBetweenInclusive(-3, 3);
            if (Math.abs(dx) < 2 && Math.abs(dz) < 2) continue;
            BlockPos pos = center.offset(dx, dy, dz);
            // Checks only path type and collisions; the game also rejects leaves below unless the
            // animal can fly.
            if (WalkNodeEvaluator.getPathTypeStatic(this, pos) != PathType.WALKABLE) continue;
            double x = pos.getX() + 0.5, y = pos.getY(), z = pos.getZ() + 0.5;
            double hw = getBbWidth() / 2.0;
            if (!level().noCollision(this, new net.minecraft.world.phys.AABB(x - hw, y, z - hw, x + hw, y + getBbHeight(), z + hw))) continue;
            moveTo(x, y, z, getYRot(), getXRot());
            getNavigation().stop();
            return;
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putBoolean("Sitting", orderedToSit);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            tame = true;
        }
        orderedToSit = tag.getBoolean("Sitting");
    }
}
