/*
 * Chooses a player's innate skill id from what they hold; an empty string means none. A thrown
 * trident with an empty main hand comes first. Projectile weapons get nothing. Tridents pick by
 * enchantment, with Channeling ahead of Loyalty. Item ids containing tachi come next, and last the
 * weapon family, where the off-hand chooses between variants.
 */
package com.elneren.megacore.combat;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

public final class CombatLoadout {
    private CombatLoadout() {
    }

    public static String innate(Player player) {
        // An empty main hand still yields everlasting_allegiance while a thrown trident of this
        // player can be found. This is server-side only.
        if (player.getMainHandItem().isEmpty() && player instanceof ServerPlayer serverPlayer
                && CombatTridentReturn.find(serverPlayer) != null) {
            return "everlasting_allegiance";
        }
        ItemStack main = player.getMainHandItem();
        String path = BuiltInRegistries.ITEM.getKey(main.getItem()).getPath();
        if (!supportsInnate(main)) {
            return "";
        }
        String family = CombatWeaponProfile.of(main).family();
        String off = CombatWeaponProfile.of(player.getOffhandItem()).family();
        // Dual wielding needs a non-empty off-hand of the same weapon family.
        boolean dual = !player.getOffhandItem().isEmpty() && family.equals(off);
        // Matched by substring of the item id path, so any item whose id contains trident or tachi
        // counts.
        if (path.contains("trident")) {
            Registry<Enchantment> enchantments = player.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
            if (EnchantmentHelper.getItemEnchantmentLevel(enchantments.getHolderOrThrow(Enchantments.CHANNELING), main) > 0) {
                return "wrathful_lighting";
            }
            if (EnchantmentHelper.getItemEnchantmentLevel(enchantments.getHolderOrThrow(Enchantments.LOYALTY), main) > 0) {
                return "everlasting_allegiance";
            }
            return "tsunami";
        }
        if (path.contains("tachi")) {
            return "rushing_tempo";
        }
        return switch (family) {
            case "sword" -> dual ? "dancing_edge" : "sweeping_edge";
            case "greatsword" -> "steel_whirlwind";
            // Longsword and spear check only whether the off-hand is empty; any off-hand item
            // switches the variant.
            case "longsword" -> player.getOffhandItem().isEmpty() ? "liechtenauer" : "sharp_stab";
            case "katana" -> "battojutsu";
            case "axe" -> "the_guillotine";
            case "dagger" -> dual ? "blade_rush" : "eviscerate";
            case "spear" -> player.getOffhandItem().isEmpty() ? "grasping_spire" : "heartpiercer";
            case "glove", "fist" -> "relentless_combo";
            default -> "";
        };
    }

    public static boolean supportsInnate(ItemStack stack) {
        return !(stack.getItem() instanceof ProjectileWeaponItem);
    }
}
