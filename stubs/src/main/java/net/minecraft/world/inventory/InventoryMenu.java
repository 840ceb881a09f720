// Stand-in for Minecraft's InventoryMenu: the player's own inventory screen (its crafting places hold nothing here).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final net.minecraft.resources.ResourceLocation BLOCK_ATLAS =
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        // Slot 0 is the crafting result and 1–4 the 2×2 grid (nothing may be placed there), 5–8 the armor from the
        // head down, 9–35 the main inventory, 36–44 the hotbar, 45 the offhand.
        net.minecraft.world.SimpleContainer crafting = new net.minecraft.world.SimpleContainer(5);
        for (int i = 0; i < 5; i++) {
            addSlot(new Slot(crafting, i, 0, 0) {
                @Override
                public boolean mayPlace(ItemStack stack) { return false; }
            });
        }
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 0, 0));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i, 0, 0));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 0, 0));
        addSlot(new Slot(inventory, 40, 0, 0));
    }

    @Override
    public boolean stillValid(Player player) { return player == owner; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
