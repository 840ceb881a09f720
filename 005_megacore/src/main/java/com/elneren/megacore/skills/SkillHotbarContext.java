/*
 * Decides whether the skill hotbar is live. Battle mode always turns it on; otherwise the held
 * stack must count as a weapon. The stack overload reduces to the boolean form, and weapon checks
 * explicit weapon kinds first, then falls back to the stack's combat family.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.combat.CombatWeaponProfile;
import com.elneren.megacore.loot.RpgWeaponService;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

public final class SkillHotbarContext {
    private SkillHotbarContext() {}

    public static boolean active(boolean battleMode, ItemStack held) {
        // The stack is classified even when battle mode already decides the result.
        return active(battleMode, weapon(held));
    }

    public static boolean active(boolean battleMode, boolean weaponSelected) {
        return battleMode || weaponSelected;
    }

    public static boolean weapon(ItemStack held) {
        // An empty hand is never a weapon, so it only activates the hotbar through battle mode.
        if (held.isEmpty()) return false;
        // Class weapons and vanilla weapon types count directly; anything else is judged by its combat family.
        if (RpgWeaponService.isClassWeapon(held) || held.is(ItemTags.SWORDS) || held.is(ItemTags.AXES)
            || held.getItem() instanceof ProjectileWeaponItem || held.getItem() instanceof TridentItem
            || held.getItem() instanceof SwordItem || held.getItem() instanceof AxeItem) return true;
        // Only the fist and tool families are rejected, so any other family the profile reports
        // counts as a weapon.
        String family = CombatWeaponProfile.of(held).family();
        return !family.equals("fist") && !family.equals("tool");
    }
}
