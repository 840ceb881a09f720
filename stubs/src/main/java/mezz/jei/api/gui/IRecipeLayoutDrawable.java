// Stand-in for JEI's IRecipeLayoutDrawable: a recipe laid out at a position, drawable and hit-testable.
package mezz.jei.api.gui;

import java.util.Optional;

import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;

/**
 * Declares only part of JEI's interface, which also has members such as getRecipeCategory.
 */
public interface IRecipeLayoutDrawable<R> {
    void setPosition(int x, int y);

    Rect2i getRect();

    void drawRecipe(GuiGraphics graphics, int mouseX, int mouseY);

    Optional<ItemStack> getItemStackUnderMouse(double mouseX, double mouseY);

    Optional<IRecipeSlotDrawable> getRecipeSlotUnderMouse(double mouseX, double mouseY);

    IRecipeSlotsView getRecipeSlotsView();

    R getRecipe();
}
