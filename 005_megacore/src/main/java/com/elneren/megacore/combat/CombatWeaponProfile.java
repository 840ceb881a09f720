/*
 * Holds a weapon's combat numbers and resolves them for an item or a wielder. of(ItemStack) asks
 * CombatWeaponProfiles for the "common" style, passing a profile guessed from the item's registry
 * path or tags as the fallback. of(LivingEntity) resolves twice: first the main-hand item's common
 * profile, then the style chosen for that entity and the base family, with the base profile as the
 * fallback.
 */
package com.elneren.megacore.combat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Resolved reach, swing timing, and target limits for one weapon in one stance. */
public record CombatWeaponProfile(String family, int comboLength, double reach, double arc, int maxTargets,
                                  float impact, float windup, float recovery, boolean guards,
                                  float armorNegation) {
    /**
     * Profiles built without an armor negation value get 0.
     */
    public CombatWeaponProfile(String family, int comboLength, double reach, double arc, int maxTargets,
                               float impact, float windup, float recovery, boolean guards) {
        this(family, comboLength, reach, arc, maxTargets, impact, windup, recovery, guards, 0F);
    }

    /**
     * Also the result for glove, knuckle or fist items and for anything unrecognised.
     */
    public static final CombatWeaponProfile FIST = new CombatWeaponProfile(
            "fist", 3, 2.4, 60, 1, .5F, .25F, .75F, false);

    public static CombatWeaponProfile of(ItemStack weapon) {
        return CombatWeaponProfiles.resolve(weapon, "common", fallback(weapon));
    }

    public static CombatWeaponProfile of(LivingEntity entity) {
        CombatWeaponProfile base = of(entity.getMainHandItem());
        return CombatWeaponProfiles.resolve(entity.getMainHandItem(),
                CombatWeaponProfiles.style(entity, base.family()), base);
    }

    /**
     * Only the registry path is used, and name checks run before tags, so a path containing
     * "greatsword" is a greatsword even if tagged as a sword, and "trident" maps to the spear
     * family.
     */
    private static CombatWeaponProfile fallback(ItemStack weapon) {
        String path = BuiltInRegistries.ITEM.getKey(weapon.getItem()).getPath();
        if (path.contains("greatsword")) return new CombatWeaponProfile(
                "greatsword", 2, 3.4, 130, 4, 3.6F, .42F, .84F, true);
        if (path.contains("dagger")) return new CombatWeaponProfile(
                "dagger", 4, 2.5, 75, 2, .7F, .2F, .7F, false);
        if (path.contains("longsword")) return new CombatWeaponProfile(
                "longsword", 3, 3.2, 110, 3, 1.8F, .3F, .8F, true);
        if (path.contains("uchigatana") || path.contains("tachi") || path.contains("bokken"))
            return new CombatWeaponProfile("katana", 3, 3.2, 95, 3, 1.5F, .28F, .78F, true);
        if (path.contains("spear") || path.contains("trident")) return new CombatWeaponProfile(
                "spear", 3, 4, 35, 2, 1.6F, .3F, .8F, true);
        if (path.contains("glove") || path.contains("knuckle") || path.contains("fist")) return FIST;
        if (weapon.is(ItemTags.SWORDS)) return new CombatWeaponProfile(
                "sword", 3, 3, 105, 2, 1, .28F, .78F, true);
        if (weapon.is(ItemTags.AXES)) return new CombatWeaponProfile(
                "axe", 2, 3, 85, 2, 2, .4F, .85F, false);
        if (weapon.is(ItemTags.PICKAXES) || weapon.is(ItemTags.SHOVELS) || weapon.is(ItemTags.HOES))
            return new CombatWeaponProfile("tool", 2, 2.8, 70, 1, 1, .35F, .8F, false);
        return FIST;
    }
}
