/*
 * Rewrites the input grid of a codex crafting page whose output is the spirit altar, so it shows
 * the malum:spirit_altar recipe loaded on the client. On each render it looks the recipe up in the
 * client level's recipe manager. It rebuilds inputStacks only when that recipe object differs from
 * the cached one.
 */
package com.elneren.megamalum.mixin;

import com.sammy.malum.client.screen.codex.pages.recipe.vanilla.CraftingPage;
import com.sammy.malum.client.screen.codex.screens.CodexEntryScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CraftingPage.class, remap = false)
public abstract class BookCraftingRecipeMixin {
    @Shadow @Final private ItemStack outputStack;
    @Shadow @Final @Mutable private List<ItemStack> inputStacks;
    @Unique private Object megamalum$recipe;

    @Inject(method = "render", at = @At("HEAD"))
    private void megamalum$liveRecipe(CodexEntryScreen screen, GuiGraphics graphics, int left, int top,
                                 int mouseX, int mouseY, float partial, boolean right, CallbackInfo ci) {
        // Every other crafting page is left unchanged.
        if (!BuiltInRegistries.ITEM.getKey(outputStack.getItem()).equals(ResourceLocation.parse("malum:spirit_altar"))) return;
        ClientLevel level = Minecraft.getInstance().level;
        Recipe<?> current = level == null ? null : level.getRecipeManager()
            .byKey(ResourceLocation.parse("malum:spirit_altar")).map(RecipeHolder::value).orElse(null);
        // The rebuild is skipped while the same non-null recipe is cached; a missing recipe
        // rebuilds every frame and leaves all nine cells empty.
        if (current == megamalum$recipe && megamalum$recipe != null) return;
        megamalum$recipe = current;
        ArrayList<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        // Only shaped recipes fill the grid, mapped into a 3x3 layout at y*3+x; row 1, column 0 of
        // a 2-wide recipe reads ingredient 2 and lands at cell 3.
        if (current instanceof ShapedRecipe recipe) for (int y = 0; y < recipe.getHeight(); y++) {
            for (int x = 0; x < recipe.getWidth(); x++) {
                var options = recipe.getIngredients().get(y * recipe.getWidth() + x).getItems();
                // From an ingredient's matching items, the one with the alphabetically smallest
                // registry id is shown, so the pick is stable; an ingredient with no items stays
                // empty.
                grid.set(y * 3 + x, Arrays.stream(options).min(Comparator.comparing(s ->
                    BuiltInRegistries.ITEM.getKey(s.getItem()).toString())).map(ItemStack::copy).orElse(ItemStack.EMPTY));
            }
        }
        // An immutable copy replaces the final field, which @Mutable allows.
        inputStacks = List.copyOf(grid);
    }
}
