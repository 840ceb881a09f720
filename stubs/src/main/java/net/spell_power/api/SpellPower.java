// Stand-in for Spell Power's SpellPower: power, haste and vulnerability read from a school's sources.
package net.spell_power.api;

import net.minecraft.world.entity.LivingEntity;

public final class SpellPower {
    public static final double BASE_CRITICAL_CHANCE = 0.05D;
    public static final double BASE_CRITICAL_DAMAGE = 1.5D;

    private SpellPower() {
    }

    public record Result(SpellSchool school, double baseValue, double criticalChance, double criticalDamage) {
    }

    /** Extra damage and crit a target takes from a school; nothing grants any here. */
    public record Vulnerability(float powerBaseMultiplier, float criticalChanceBonus, float criticalDamageBonus) {
        public static final Vulnerability NONE = new Vulnerability(0.0F, 0.0F, 0.0F);
    }

    public static Result getSpellPower(SpellSchool school, LivingEntity entity) {
        return new Result(school, school.getValue(SpellSchool.Trait.POWER, entity),
                BASE_CRITICAL_CHANCE + school.getValue(SpellSchool.Trait.CRIT_CHANCE, entity),
                BASE_CRITICAL_DAMAGE + school.getValue(SpellSchool.Trait.CRIT_DAMAGE, entity));
    }

    /** 1 is neutral; haste sources add to it. */
    public static float getHaste(LivingEntity entity, SpellSchool school) {
        return (float) (1.0D + school.getValue(SpellSchool.Trait.HASTE, entity));
    }

    public static Vulnerability getVulnerability(LivingEntity entity, SpellSchool school) {
        return Vulnerability.NONE;
    }
}
