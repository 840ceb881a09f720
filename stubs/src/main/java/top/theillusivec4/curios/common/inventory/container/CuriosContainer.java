// Stand-in for Curios' CuriosContainer: the player's inventory menu with its curio pages.
package top.theillusivec4.curios.common.inventory.container;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class CuriosContainer extends AbstractContainerMenu {
    public final Player player;
    public int currentPage;
    public int totalPages = 1;
    public boolean hasCosmetics;
    private boolean isViewingCosmetics;

    public CuriosContainer(int containerId, Inventory playerInventory) {
        super(null, containerId);
        this.player = playerInventory.player;
        for (int i = 0; i < playerInventory.getContainerSize(); i++) addSlot(new Slot(playerInventory, i, 0, 0));
    }

    @Override
    public boolean stillValid(Player player) {
        return player == this.player;
    }

    /** Shift-clicks move nothing in this stand-in, as in the plain inventory menu. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /** Switches the curio list between normal and cosmetic slots. */
    public void toggleCosmetics() {
        isViewingCosmetics = !isViewingCosmetics;
    }

    public boolean isViewingCosmetics() {
        return isViewingCosmetics;
    }
}
