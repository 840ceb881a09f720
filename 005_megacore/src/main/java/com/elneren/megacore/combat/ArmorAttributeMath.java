package com.elneren.megacore.combat;

import java.util.Collection;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Armor attribute values from base and modifiers, without the vanilla 30-point cap. */
public final class ArmorAttributeMath {
    private ArmorAttributeMath() {}

    /** A missing attribute counts as 0. */
    public static double value(AttributeInstance instance) {
        return instance == null ? 0.0D : value(instance.getBaseValue(), instance.getModifiers());
    }

    /** Adds first, then multiplies by the summed base multipliers, then by each total multiplier. */
    public static double value(double base, Collection<AttributeModifier> modifiers) {
        double added = base;
        for (AttributeModifier modifier : modifiers) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE) added += modifier.amount();
        }
        double result = added;
        for (AttributeModifier modifier : modifiers) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) result += added * modifier.amount();
        }
        for (AttributeModifier modifier : modifiers) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) result *= 1.0D + modifier.amount();
        }
        return Math.max(0.0D, result);
    }
}
