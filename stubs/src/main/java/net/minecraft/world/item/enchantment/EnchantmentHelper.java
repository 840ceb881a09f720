// Stand-in for Minecraft's EnchantmentHelper: only the queries this project calls.
package net.minecraft.world.item.enchantment;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
    }

    /** True when an enchantment on the stack carries the given effect component. */
    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        for (Map.Entry<Holder<Enchantment>, Integer> entry : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).entrySet()) {
            if (entry.getValue() > 0 && entry.getKey().value().effects().contains(effect)) return true;
        }
        return false;
    }

    /** Called for each enchantment of a stack with its level and where the stack is. */
    @FunctionalInterface
    public interface EnchantmentInSlotVisitor {
        void accept(Holder<Enchantment> enchantment, int level, EnchantedItemInUse item);
    }

    public static void runIterationOnItem(ItemStack stack, net.minecraft.world.entity.EquipmentSlot slot,
            net.minecraft.world.entity.LivingEntity entity, EnchantmentInSlotVisitor visitor) {
        if (stack.isEmpty()) return;
        EnchantedItemInUse use = new EnchantedItemInUse(stack, slot, entity);
        for (var entry : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).entrySet()) {
            visitor.accept(entry.getKey(), entry.getIntValue(), use);
        }
    }

    /** Ammo a shot uses: none of plain arrows shot from a weapon with Infinity, none at all from one whose enchantment sets ammo use to 0. */
    public static int processAmmoUse(net.minecraft.server.level.ServerLevel level, ItemStack weapon, ItemStack ammo, int count) {
        if (weapon.isEmpty() || has(weapon, EnchantmentEffectComponents.AMMO_USE)) return 0;
        boolean infinity = weapon.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).keySet().stream()
                .anyMatch(enchantment -> enchantment.is(net.minecraft.resources.ResourceLocation.withDefaultNamespace("infinity")));
        return infinity && ammo.is(net.minecraft.world.item.Items.ARROW) ? 0 : count;
    }

    /** Puts one of the candidate enchantments (picked at random) on a copy of the stack, at a level from the power. */
    public static ItemStack enchantItem(net.minecraft.util.RandomSource random, ItemStack stack, int power,
            java.util.stream.Stream<Holder<Enchantment>> candidates) {
        java.util.List<Holder<Enchantment>> list = candidates.toList();
        if (stack.isEmpty() || list.isEmpty() || power <= 0) return stack;
        ItemStack result = stack.copy();
        result.enchant(list.get(random.nextInt(list.size())), Math.max(1, Math.min(5, power / 10)));
        return result;
    }
}
