package com.elneren.megacore.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** Search and slot matching for the workbench book's catalog and recipe views. */
public final class WorkbenchRecipeDisplay {
    private WorkbenchRecipeDisplay() {
    }

    /**
     * Every space-separated word of the query must appear, ignoring case, in the item's name, its
     * id or its category. A blank query matches everything; "oak plank" matches Oak Planks.
     */
    public static boolean matchesSearch(String query, String name, String id, String category) {
        String haystack = (name + "\n" + id + "\n" + category).toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!word.isEmpty() && !haystack.contains(word)) return false;
        }
        return true;
    }

    /**
     * The catalog stacks that some crafting recipe outputs, in catalog order and each once.
     * Item and components must both match, so only the crafted variant of an item is listed.
     */
    public static List<ItemStack> craftingItems(List<ItemStack> catalog, List<ItemStack> outputs) {
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack stack : catalog) {
            if (stack.isEmpty()) continue;
            boolean crafted = outputs.stream().anyMatch(output -> ItemStack.isSameItemSameComponents(output, stack));
            boolean listed = result.stream().anyMatch(seen -> ItemStack.isSameItemSameComponents(seen, stack));
            if (crafted && !listed) result.add(stack);
        }
        return List.copyOf(result);
    }

    /**
     * For each input slot, the index of the recipe ingredient it shows, or -1 for an empty slot
     * or one no ingredient accepts. Slots are matched in order, each to the first unused non-empty
     * ingredient that accepts every stack the slot cycles through; empty ingredients (the gaps of
     * a shaped recipe) are never chosen.
     */
    public static int[] ingredientIndexes(List<Ingredient> ingredients, List<List<ItemStack>> slots) {
        int[] indexes = new int[slots.size()];
        Arrays.fill(indexes, -1);
        boolean[] used = new boolean[ingredients.size()];
        for (int slot = 0; slot < slots.size(); slot++) {
            List<ItemStack> shown = slots.get(slot);
            if (shown.isEmpty() || shown.stream().allMatch(ItemStack::isEmpty)) continue;
            for (int index = 0; index < ingredients.size(); index++) {
                Ingredient ingredient = ingredients.get(index);
                if (used[index] || ingredient.isEmpty()) continue;
                if (shown.stream().filter(stack -> !stack.isEmpty()).allMatch(ingredient::test)) {
                    used[index] = true;
                    indexes[slot] = index;
                    break;
                }
            }
        }
        return indexes;
    }
}
