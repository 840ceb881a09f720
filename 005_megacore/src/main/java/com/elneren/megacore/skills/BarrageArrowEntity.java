/*
 * Provides the arrow that replaces ordinary crossbow arrows in a barrage volley. It reports the
 * barrage skill id, can never be picked up, adds no stuck arrows to the entities it hits, and is
 * removed after hitting a block or using up its pierce.
 */
package com.elneren.megacore.skills;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public final class BarrageArrowEntity extends Arrow implements OwnedSkillProjectile {
    public BarrageArrowEntity(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
        this.pickup = AbstractArrow.Pickup.DISALLOWED;
    }

    @Override
    public ResourceLocation skillId() {
        return ArchersCampaignService.BARRAGE;
    }

    /**
     * Left empty so touching players never collect it, on top of pickup being DISALLOWED.
     */
    @Override
    public void playerTouch(Player player) {
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        // Discarding after the vanilla block hit stops the arrow from staying stuck in the block.
        discard();
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        LivingEntity living = SkillTargeting.living(hit.getEntity());
        // The count is taken before the hit so the finally block can undo any stuck-arrow
        // increment from the vanilla hit, even if it throws. Example: 2 before and 3 after resets
        // to 2.
        int embedded = living == null ? 0 : living.getArrowCount();
        try {
            super.onHitEntity(hit);
        } finally {
            if (living != null && living.getArrowCount() > embedded) {
                living.setArrowCount(embedded);
            }
            // Kept alive only while pierce levels remain.
            if (getPierceLevel() <= 0) {
                discard();
            }
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Loading restores the pickup mode from the tag, which overrides the constructor's value.
        // This happens, for example, when BarrageDelivery.projectile copies a vanilla arrow's
        // data, so DISALLOWED is set again here.
        pickup = AbstractArrow.Pickup.DISALLOWED;
    }
}
