// Stand-in for JEI's IRecipeSlotDrawable: a recipe slot that is drawn at a rectangle.
package mezz.jei.api.gui.ingredient;

import net.minecraft.client.renderer.Rect2i;

public interface IRecipeSlotDrawable extends IRecipeSlotView {
    Rect2i getRect();
}
