/*
 * Immutable carrier of seven integer percentage stats, from armor penetration to stamina
 * efficiency, with no logic.
 */
package com.elneren.megacore.skills;

public record ClassCombatStats(
        int armorPenetrationPercent,
        int criticalChancePercent,
        int criticalDamagePercent,
        int skillCooldownReductionPercent,
        int damageReductionPercent,
        int weaponDamageBonusPercent,
        int staminaEfficiencyPercent
) {
}
