/*
 * Builds a static journal picture of a soul binding recipe. The inputs fill a six-column grid,
 * followed by the brazier and ether icons, instruction text with arrows, and the result. The
 * constructor fixes all slot positions once, and height grows with the number of rows. draw paints
 * the slots and text, and itemAt maps a point back to the stack in the slot under it.
 */
package com.elneren.megamalum.client;

import com.elneren.megacore.client.jei.JournalRecipeView;
import com.sammy.malum.common.recipe.SoulBindingRecipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

final class SoulBindingJournalView implements JournalRecipeView {
    private record Slot(int x, int y, ItemStack item) {}
    private final List<Slot> slots = new ArrayList<>();
    private final int rows;

    /**
     * Returns null when no level is loaded, the id is unknown, or the recipe is not a soul binding
     * recipe.
     */
    static JournalRecipeView find(String id) {
        var level = Minecraft.getInstance().level; if (level == null) return null;
        var holder = level.getRecipeManager().byKey(ResourceLocation.parse(id)).orElse(null);
        return holder != null && holder.value() instanceof SoulBindingRecipe recipe ? new SoulBindingJournalView(recipe) : null;
    }

    private SoulBindingJournalView(SoulBindingRecipe recipe) {
        List<ItemStack> inputs = new ArrayList<>();
        // Grid order is the main input, then the extra inputs, then each spirit at its required
        // count.
        inputs.add(first(recipe.input)); recipe.extraInputs.forEach(ingredient -> inputs.add(first(ingredient)));
        recipe.spirits.forEach(spirit -> inputs.add(spirit.asItemStack().copyWithCount(spirit.count())));
        // Rounds up to whole rows of six, so 7 inputs give (7+5)/6 = 2 rows.
        rows = (inputs.size() + 5) / 6;
        // Slots are placed 26 pixels apart. For example, input 7 lands in column 1, row 1, at (35,
        // 43).
        for (int i = 0; i < inputs.size(); i++) slots.add(new Slot(9 + i % 6 * 26, 17 + i / 6 * 26, inputs.get(i)));
        // The brazier, ether and result slots sit below the grid, so they move down 26 pixels per
        // row.
        slots.add(new Slot(67, rows * 26 + 42, item("malum:soulbinding_brazier")));
        slots.add(new Slot(10, rows * 26 + 42, item("malum:ether")));
        slots.add(new Slot(67, rows * 26 + 109, recipe.result.createDefaultStack()));
    }

    private static ItemStack first(SizedIngredient ingredient) {
        // Picks the matching item with the alphabetically first registry id, so the displayed item
        // is stable, and gives it the ingredient's count. An ingredient with no items gives an
        // empty stack.
        return Arrays.stream(ingredient.ingredient().getItems())
                .sorted(Comparator.comparing(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()))
                .findFirst().map(stack -> stack.copyWithCount(ingredient.count())).orElse(ItemStack.EMPTY);
    }

    private static ItemStack item(String id) { return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id))); }
    @Override public int width() { return 170; }
    /**
     * The fixed 142 pixels cover the header, arrows, wrapped text and result area below the grid.
     */
    @Override public int height() { return rows * 26 + 142; }

    @Override public void draw(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        graphics.fill(0, 0, width(), height(), 0xFF22202A);
        graphics.drawString(font, Component.translatable("guide.megamalum.binding.inside"), 7, 4, 0xFFE2D2ED, false);
        graphics.drawString(font, "\u2193", 72, rows * 26 + 23, 0xFFFFD36A, false);
        graphics.drawString(font, "\u2192", 38, rows * 26 + 46, 0xFFFFD36A, false);
        int lineY = rows * 26 + 69;
        // The confirm text is wrapped to 156 pixels, and each line is drawn 9 pixels below the
        // previous one.
        for (var line : font.split(Component.translatable("guide.megamalum.binding.confirm"), 156)) {
            graphics.drawString(font, line, 7, lineY, 0xFFFFD36A, false);
            lineY += 9;
        }
        graphics.drawString(font, "\u2193", 72, rows * 26 + 97, 0xFFFFD36A, false);
        for (Slot slot : slots) {
            graphics.renderItem(slot.item, slot.x, slot.y);
            graphics.renderItemDecorations(font, slot.item, slot.x, slot.y);
        }
        graphics.drawString(font, Component.translatable("guide.megamalum.binding.applied"), 7, rows * 26 + 130, 0xFFE2D2ED, false);
    }

    @Override public ItemStack itemAt(int x, int y) {
        // Each slot's hit area is the 16×16 pixel square at its corner. The first slot containing
        // the point wins, and a point outside every slot gives an empty stack.
        return slots.stream().filter(slot -> x >= slot.x && x < slot.x + 16 && y >= slot.y && y < slot.y + 16)
                .map(Slot::item).findFirst().orElse(ItemStack.EMPTY);
    }
}
