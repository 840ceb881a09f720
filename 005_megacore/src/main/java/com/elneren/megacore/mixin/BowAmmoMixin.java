/*
 * Adapts projectile weapons to quiver-reserved ammunition and repairs bow arrows as they are
 * created. For reserved ammo, useAmmo runs vanilla on the stack QuiverAmmo.clean returns, then
 * debits the quiver by the count that stack lost. It returns an empty stack when the quiver cannot
 * pay. createProjectile gives server-side bow arrows a firing weapon when they lack one and marks
 * arrows from intangible ammo as creative-only pickup. Every projectile it creates goes through
 * BarrageDelivery.projectile.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elneren.megacore.MegaCore;
import com.elneren.megacore.archery.QuiverAmmo;
import com.elneren.megacore.skills.BarrageDelivery;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ProjectileWeaponItem.class)
public abstract class BowAmmoMixin {
    /**
     * Shared by all calls; the size check below caps it at 64 arrow classes.
     */
    @Unique private static final Set<Class<?>> megacore$reportedMissingWeapons = ConcurrentHashMap.newKeySet();

    @WrapMethod(method = "useAmmo")
    private static ItemStack megacore$quiverDebit(ItemStack weapon, ItemStack ammo,
                                                  LivingEntity shooter, boolean multishot, Operation<ItemStack> original) {
        if (!QuiverAmmo.reserved(ammo)) {
            return original.call(weapon, ammo, shooter, multishot);
        }
        // A single shot first calls consume with a count of 0. If that returns false, the shot
        // stops with an empty stack before vanilla runs.
        if (!multishot && !QuiverAmmo.consume(shooter, ammo, 0)) return ItemStack.EMPTY;
        // Vanilla shrinks the stack it is given, so its count before and after measures what the
        // shot used.
        ItemStack working = QuiverAmmo.clean(ammo);
        int before = working.getCount();
        ItemStack result = original.call(weapon, working, shooter, multishot);
        // Example: a count of 5 before and 4 after gives spent = 1, which the quiver then pays.
        int spent = before - working.getCount();
        // Multishot calls skip both quiver debits. A failed debit throws away the vanilla result.
        if (!multishot && spent > 0 && !QuiverAmmo.consume(shooter, ammo, spent)) return ItemStack.EMPTY;
        return result;
    }

    @WrapMethod(method = "createProjectile")
    private Projectile megacore$preserveFreeArrow(Level level, LivingEntity shooter, ItemStack weapon, ItemStack ammo,
                                                  boolean critical, Operation<Projectile> original) {
        // Read from the ammo as given, before vanilla builds the projectile from it.
        boolean free = ammo.has(DataComponents.INTANGIBLE_PROJECTILE);
        Projectile projectile = original.call(level, shooter, weapon, ammo, critical);
        if (weapon.getItem() instanceof BowItem && projectile instanceof AbstractArrow arrow) {
            // Server-side arrows without a firing weapon get a copy of the bow;
            // each arrow class is logged once, for at most 64 classes.
            if (!level.isClientSide() && (arrow.getWeaponItem() == null || arrow.getWeaponItem().isEmpty())) {
                ((ArrowFiringWeaponAccessor) arrow).megacore$setFiringWeapon(weapon.copy());
                if (megacore$reportedMissingWeapons.size() < 64
                        && megacore$reportedMissingWeapons.add(arrow.getClass())) {
                    MegaCore.LOGGER.info("Restored missing firing weapon for bow projectile {}: {}",
                            arrow.getType(), weapon.getItem());
                }
            }
            // Arrows fired from intangible ammo can only be picked up in creative mode.
            if (free) arrow.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
        }
        return BarrageDelivery.projectile(projectile);
    }
}
