// Stand-in for Minecraft's ItemEnchantments: enchantment levels on a stack.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

public record ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments) {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getOrDefault(enchantment, 0); }

    public Set<Holder<Enchantment>> keySet() { return enchantments.keySet(); }

    public Set<it.unimi.dsi.fastutil.objects.Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        Set<it.unimi.dsi.fastutil.objects.Object2IntMap.Entry<Holder<Enchantment>>> entries = new java.util.LinkedHashSet<>();
        enchantments.forEach((enchantment, level) -> entries.add(new it.unimi.dsi.fastutil.objects.AbstractObject2IntMap.BasicEntry<>(enchantment, level)));
        return entries;
    }

    public boolean isEmpty() { return enchantments.isEmpty(); }

    /**
     * Levels are stored as given with no upper bound, whereas Minecraft's mutable enchantment set
     * caps them at 255.
     */
    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Map<Holder<Enchantment>, Integer> next = new LinkedHashMap<>(enchantments);
        if (level <= 0) next.remove(enchantment); else next.put(enchantment, level);
        return new ItemEnchantments(Map.copyOf(next));
    }
}
