/*
 * Deals damage of the "megacore:enchantment" type on behalf of a player and marks the current
 * thread while the hit runs. Damage and death listeners read active() to tell that a hit came from
 * an enchantment and skip their own effects, which keeps one enchanted hit from setting off
 * another.
 */
package com.elneren.megacore.enchanting;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

public final class EnchantmentDamage {
    public static final ResourceKey<DamageType> TYPE =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.parse("megacore:enchantment"));
    /**
     * Per-thread flag, true only while hit() is inside target.hurt.
     */
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);

    private EnchantmentDamage() {}

    public static boolean active() { return ACTIVE.get(); }
    public static boolean is(DamageSource source) { return source.is(TYPE); }

    public static void hit(ServerPlayer owner, LivingEntity target, float damage) {
        // NaN, infinite, zero or negative damage does nothing and leaves the flag untouched.
        if (!Float.isFinite(damage) || damage <= 0) return;
        boolean previous = ACTIVE.get();
        ACTIVE.set(true);
        try {
            // The owner is the causing entity and there is no direct entity, so listeners see the
            // player as the attacker even though no weapon or projectile touched the target.
            target.hurt(new DamageSource(owner.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                    .getHolderOrThrow(TYPE), null, owner), damage);
        } finally {
            // Restoring the previous value lets nested hits leave the flag on for the outer hit;
            // removing instead of setting false clears the thread-local entry.
            if (previous) ACTIVE.set(true); else ACTIVE.remove();
        }
    }
}
