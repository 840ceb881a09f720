// Stand-in for Curios' CuriosScreen: the inventory screen with curio slots, pages and the cosmetics toggle.
package top.theillusivec4.curios.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import top.theillusivec4.curios.common.inventory.CurioSlot;
import top.theillusivec4.curios.common.inventory.container.CuriosContainer;

public class CuriosScreen extends EffectRenderingInventoryScreen<CuriosContainer> {
    private final RecipeBookComponent recipeBookComponent = new RecipeBookComponent();
    /** Width of the curio panel left of the inventory. */
    public int panelWidth;

    public CuriosScreen(CuriosContainer menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    public RecipeBookComponent getRecipeBookComponent() {
        return recipeBookComponent;
    }

    /** Rebuilds the page, cosmetics and render-toggle buttons for the current slots. */
    public void updateRenderButtons() {
        if (menu.totalPages > 1) {
            addRenderableWidget(new PageButton(this, leftPos - 13, topPos + 2, 11, 11, false));
            addRenderableWidget(new PageButton(this, leftPos - 13, topPos + 15, 11, 11, true));
        }
        if (menu.hasCosmetics) {
            addRenderableWidget(new CosmeticButton(this, leftPos - 13, topPos + 30, 11, 11));
        }
        for (Slot slot : menu.slots) {
            if (slot instanceof CurioSlot curio && curio.canToggleRender()) {
                addRenderableWidget(new RenderButton(curio, leftPos + slot.x + 11, topPos + slot.y - 3, 8, 8, 75, 0,
                    CuriosScreen.CURIO_INVENTORY, button -> curio.setRenderStatus(!curio.getRenderStatus())));
            }
        }
    }

    static final net.minecraft.resources.ResourceLocation CURIO_INVENTORY =
        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("curios", "textures/gui/inventory.png");

    /**
     * renderBg draws nothing in this stub, unlike Curios, whose screen draws the inventory and
     * curio panel background here.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
}
