// Stand-in for the ranged weapon library's CustomCrossbow: a crossbow with configured ranged stats and repair item.
package net.fabric_extras.ranged_weapon.api;

import java.util.function.Supplier;

import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class CustomCrossbow extends CrossbowItem {
    private final RangedConfig config;
    private final Supplier<Ingredient> repair;

    public CustomCrossbow(Properties properties, RangedConfig config, Supplier<Ingredient> repair) {
        super(RangedWeaponStats.apply(properties, config));
        this.config = config;
        this.repair = repair;
    }

    public RangedConfig getRangedWeaponConfig() {
        return config;
    }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack material) {
        return repair.get().test(material);
    }
}
