/*
 * Fires barrage volleys by calling the crossbow's volley routine through a mixin invoker while a
 * thread-local Launch names the caster. During that call, projectile swaps each caster-owned arrow
 * for a BarrageArrowEntity. spawned then tags each joining arrow, sets its damage and speed, and
 * forbids pickup. The first arrow of a volley fixes a Shot, which shoot returns so a later volley
 * can pass it back and reuse the same damage and speed. Both hooks return untouched outside a
 * shoot call.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.mixin.SkillVolleyWeaponInvoker;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public final class BarrageDelivery {
    private static final String TAG = "MegaCoreBarrage";
    /**
     * Per-thread, and saved and restored around each shoot, so a nested shoot cannot leave an
     * outer volley's Launch overwritten or cleared.
     */
    private static final ThreadLocal<Launch> FIRING = new ThreadLocal<>();

    public record Shot(double baseDamage, double speed) {
    }

    /**
     * shot starts as the caller's snapshot or null and is filled in by the first arrow that
     * spawned sees.
     */
    private static final class Launch {
        final ServerPlayer caster;
        Shot shot;

        Launch(ServerPlayer caster, Shot shot) {
            this.caster = caster;
            this.shot = shot;
        }
    }

    private BarrageDelivery() {
    }

    public static Projectile projectile(Projectile original) {
        Launch launch = FIRING.get();
        if (launch == null || !(original instanceof AbstractArrow)
                || original.getOwner() != launch.caster) {
            return original;
        }
        BarrageArrowEntity magic = new BarrageArrowEntity(
                SkillProjectileContent.BARRAGE_ARROW.get(), original.level());
        // Copies the vanilla arrow's saved state (position, motion, damage and the rest) into the
        // replacement, then sets the owner explicitly.
        magic.load(original.saveWithoutId(new CompoundTag()));
        magic.setOwner(launch.caster);
        return magic;
    }

    /**
     * True only for arrows tagged in spawned; the tag lives in persistent data, so it still holds
     * after the volley ends.
     */
    public static boolean owns(Entity arrow) {
        return arrow instanceof AbstractArrow
                && arrow.getPersistentData().getBoolean(TAG);
    }

    public static void shoot(ServerPlayer caster, ItemStack weapon, int sequence) {
        shoot(caster, weapon, sequence, null);
    }

    public static Shot shoot(ServerPlayer caster, ItemStack weapon, int sequence,
                             Shot snapshot) {
        // Ammo is a fresh default arrow stack carrying the intangible-projectile component rather
        // than anything taken from the caster.
        ItemStack ammo = Items.ARROW.getDefaultInstance();
        ammo.set(DataComponents.INTANGIBLE_PROJECTILE, Unit.INSTANCE);
        Launch previous = FIRING.get();
        Launch launch = new Launch(caster, snapshot);
        FIRING.set(launch);
        // Velocity is 3.15; the first volley (sequence 0) has no inaccuracy and later ones spread
        // by 5.
        try {
            ((SkillVolleyWeaponInvoker) Items.CROSSBOW).megacore$shootVolley(
                    caster.serverLevel(), caster, InteractionHand.MAIN_HAND, weapon,
                    List.of(ammo), 3.15F, sequence == 0 ? 0.0F : 5.0F,
                    true, null);
        } finally {
            if (previous == null) {
                FIRING.remove();
            } else {
                FIRING.set(previous);
            }
        }
        return launch.shot;
    }

    public static void spawned(EntityJoinLevelEvent event) {
        Launch launch = FIRING.get();
        if (launch == null || !(event.getEntity() instanceof AbstractArrow arrow)
                || arrow.getOwner() != launch.caster) {
            return;
        }
        arrow.getPersistentData().putBoolean(TAG, true);
        // The first arrow fixes the Shot at 75% of its base damage and its current speed, e.g.
        // base 2.0 becomes 1.5. Normalizing and then scaling keeps each arrow's direction while
        // giving every arrow the same speed.
        if (launch.shot == null) {
            launch.shot = new Shot(arrow.getBaseDamage() * 0.75,
                    arrow.getDeltaMovement().length());
        }
        arrow.setBaseDamage(launch.shot.baseDamage());
        arrow.setDeltaMovement(arrow.getDeltaMovement().normalize()
                .scale(launch.shot.speed()));
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
    }
}
