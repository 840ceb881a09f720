/*
 * Routes skill numbers through the spell_power library's physical schools, choosing melee or
 * ranged by flag. Reads caster power and haste, target vulnerability, and builds the damage source
 * and its type key.
 */
package com.elneren.megacore.skills;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.spell_power.api.SpellDamageSource;
import net.spell_power.api.SpellPower;
import net.spell_power.api.SpellSchool;
import net.spell_power.api.SpellSchools;

public final class SkillPower {
    private SkillPower() {}
    /**
     * The school is looked up by its id string on every call.
     */
    private static SpellSchool school(boolean ranged) {
        return SpellSchools.getSchool(ranged ? "spell_power:physical_ranged" : "spell_power:physical_melee");
    }
    public static float base(ServerPlayer player, boolean ranged) {
        return (float) SpellPower.getSpellPower(school(ranged), player).baseValue();
    }
    public static float haste(ServerPlayer player, boolean ranged) {
        float value = SpellPower.getHaste(player, school(ranged));
        // NaN, infinite, zero or negative haste is replaced by the neutral value 1.
        return Float.isFinite(value) && value > 0F ? value : 1F;
    }
    public static float vulnerability(LivingEntity target, boolean ranged) {
        // The library multiplier is added to 1, so 0.25 becomes a 1.25 damage factor and 0 leaves
        // damage unchanged.
        return 1F + SpellPower.getVulnerability(target, school(ranged)).powerBaseMultiplier();
    }
    public static DamageSource damage(ServerPlayer player, boolean ranged) {
        return SpellDamageSource.create(school(ranged), player);
    }
    public static ResourceKey<DamageType> damageType(ServerPlayer player, boolean ranged) {
        // orElseThrow raises NoSuchElementException if the damage type holder carries no registry
        // key.
        return damage(player, ranged).typeHolder().unwrapKey().orElseThrow();
    }
}
