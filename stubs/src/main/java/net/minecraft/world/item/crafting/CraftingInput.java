// Stand-in for Minecraft's CraftingInput: the stacks of a crafting grid with its width and height.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record CraftingInput(int width, int height, List<ItemStack> items) implements RecipeInput {
    public CraftingInput {
        if (items.size() != width * height) throw new IllegalArgumentException("Grid needs width x height stacks");
        items = List.copyOf(items);
    }

    /** The grid trimmed to the rows and columns that hold items (an empty grid gives a 0 x 0 input). */
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        int left = width, right = -1, top = height, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (items.get(x + y * width).isEmpty()) continue;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        if (right < 0) return new CraftingInput(0, 0, List.of());
        List<ItemStack> trimmed = new java.util.ArrayList<>();
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) trimmed.add(items.get(x + y * width));
        }
        return new CraftingInput(right - left + 1, bottom - top + 1, trimmed);
    }

    public ItemStack getItem(int x, int y) {
        return items.get(x + y * width);
    }

    @Override
    public ItemStack getItem(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
