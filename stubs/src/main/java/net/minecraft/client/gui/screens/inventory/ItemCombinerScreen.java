// Stand-in for Minecraft's ItemCombinerScreen: the screen of a two-input combining menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ItemCombinerMenu;

public abstract class ItemCombinerScreen<T extends ItemCombinerMenu> extends AbstractContainerScreen<T> {
    /**
     * Never drawn here; Minecraft's renderBg draws this texture.
     */
    private final ResourceLocation menuResource;

    protected ItemCombinerScreen(T menu, Inventory inventory, Component title, ResourceLocation menuResource) {
        super(menu, inventory, title);
        this.menuResource = menuResource;
    }
}
