// Stand-in for Minecraft's EnchantmentEffectComponents: the effect kinds this project checks.
package net.minecraft.world.item.enchantment;

import com.mojang.datafixers.util.Unit;
import net.minecraft.core.component.DataComponentType;

public final class EnchantmentEffectComponents {
    public static final DataComponentType<Unit> PREVENT_ARMOR_CHANGE = DataComponentType.<Unit>builder().build();
    /** An enchantment whose data sets `minecraft:ammo_use` to 0 with no requirements: a shot uses no ammo. */
    public static final DataComponentType<Unit> AMMO_USE = DataComponentType.<Unit>builder().build();

    private EnchantmentEffectComponents() {
    }
}
