// Stand-in for Spell Power's SpellDamageSource: a damage source of the school's damage type.
package net.spell_power.api;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class SpellDamageSource {
    private SpellDamageSource() {
    }

    public static DamageSource create(SpellSchool school, LivingEntity attacker) {
        return new DamageSource(attacker.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(school.damageType), attacker, attacker);
    }
}
