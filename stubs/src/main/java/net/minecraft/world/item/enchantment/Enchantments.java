// Stand-in for Minecraft's Enchantments: keys of the vanilla enchantments this project names, registered on first use.
package net.minecraft.world.item.enchantment;

import java.util.Set;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Loading this class registers each key with an effect-free enchantment; in Minecraft these keys
 * only name entries, and enchantments come from data packs through the level's registry access.
 */
public final class Enchantments {
    public static final ResourceKey<Enchantment> CHANNELING = register("channeling");
    public static final ResourceKey<Enchantment> KNOCKBACK = register("knockback");
    public static final ResourceKey<Enchantment> LOYALTY = register("loyalty");
    public static final ResourceKey<Enchantment> MULTISHOT = register("multishot");
    public static final ResourceKey<Enchantment> POWER = register("power");
    public static final ResourceKey<Enchantment> PUNCH = register("punch");
    public static final ResourceKey<Enchantment> QUICK_CHARGE = register("quick_charge");
    public static final ResourceKey<Enchantment> UNBREAKING = register("unbreaking");

    private Enchantments() {
    }

    @SuppressWarnings("unchecked")
    private static ResourceKey<Enchantment> register(String path) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(path));
        WritableRegistry<Enchantment> registry = (WritableRegistry<Enchantment>) RegistryAccess
                .fromRegistryOfRegistries(BuiltInRegistries.REGISTRY).registryOrThrow(Registries.ENCHANTMENT);
        if (registry.getHolder(key).isEmpty()) registry.register(key, new Enchantment(Set.of()));
        return key;
    }
}
