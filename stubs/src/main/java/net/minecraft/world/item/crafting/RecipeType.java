// Stand-in for Minecraft's RecipeType.
package net.minecraft.world.item.crafting;

/**
 * These types are not registered and print without a namespace ("crafting"), unlike Minecraft's
 * "minecraft:crafting".
 */
public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");
    RecipeType<SmeltingRecipe> SMELTING = simple("smelting");
    RecipeType<BlastingRecipe> BLASTING = simple("blasting");
    RecipeType<SmokingRecipe> SMOKING = simple("smoking");

    static <T extends Recipe<?>> RecipeType<T> simple(String id) {
        return new RecipeType<>() {
            @Override
            public String toString() { return id; }
        };
    }
}
