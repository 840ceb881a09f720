/*
 * Decides whether a player's projectile may hurt a Mob that a guard would otherwise shield, unless
 * the target is a combat-protected NPC body or allied under WildHostileCombatPolicy; retainGuard
 * keeps a guard's true result only when permits is false.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.npc.NpcDialogueBodyRegistry;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public final class PlayerProjectileAccess {
    private PlayerProjectileAccess() {
    }

    public static boolean permits(Entity target, DamageSource source) {
        return target instanceof Mob
                && source.getEntity() instanceof Player
                && source.is(DamageTypeTags.IS_PROJECTILE)
                && !NpcDialogueBodyRegistry.isCombatProtected(target)
                && !WildHostileCombatPolicy.allied(target);
    }

    public static boolean retainGuard(boolean original, Entity target, DamageSource source) {
        // For example, original true with permits true gives false, lifting the guard; original
        // false stays false.
        return original && !permits(target, source);
    }
}
