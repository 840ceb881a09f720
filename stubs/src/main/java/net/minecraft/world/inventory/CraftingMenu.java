// Stand-in for Minecraft's CraftingMenu: the crafting table: result slot 0, 3x3 grid 1-9, then the player's inventory.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class CraftingMenu extends AbstractContainerMenu {
    private final SimpleContainer craftSlots = new SimpleContainer(9) {
        @Override
        public void setChanged() {
            super.setChanged();
            slotsChanged();
        }
    };
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private final ContainerLevelAccess access;
    private final Player player;
    private boolean placingRecipe;

    public CraftingMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, ContainerLevelAccess.NULL);
    }

    public CraftingMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId);
        this.access = access;
        this.player = playerInventory.player;
        addSlot(new Slot(resultSlots, 0, 124, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player taker, ItemStack stack) {
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.ItemCraftedEvent(taker, stack));
                consumeIngredients();
                super.onTake(taker, stack);
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                addSlot(new Slot(craftSlots, column + row * 3, 30 + column * 18, 17 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
        }
    }

    /** Grid writes between begin and finish do not recompute the result until the end. */
    public void beginPlacingRecipe() {
        placingRecipe = true;
    }

    public void finishPlacingRecipe(RecipeHolder<CraftingRecipe> recipe) {
        placingRecipe = false;
        slotsChanged();
    }

    private void slotsChanged() {
        if (placingRecipe || player == null) return;
        Level level = player.level();
        CraftingInput input = input();
        // The result is computed on whichever side holds the menu, with no check that the player
        // has unlocked the recipe, whereas Minecraft computes it only on the server.
        ItemStack result = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
            .map(holder -> holder.value().assemble(input, level.registryAccess()))
            .orElse(ItemStack.EMPTY);
        resultSlots.setItem(0, result);
    }

    private CraftingInput input() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < 9; i++) items.add(craftSlots.getItem(i).copy());
        return CraftingInput.of(3, 3, items);
    }

    /** Taking the result uses up one of each grid stack; an ingredient's remainder (a milk bucket's bucket) stays in its cell. */
    private void consumeIngredients() {
        placingRecipe = true;
        for (int i = 0; i < 9; i++) {
            if (craftSlots.getItem(i).isEmpty()) continue;
            // Remainders come from each item alone here, not from the recipe's remaining items as
            // in Minecraft.
            Item remainder = craftSlots.getItem(i).getItem().getCraftingRemainingItem();
            craftSlots.removeItem(i, 1);
            if (remainder == null) continue;
            if (craftSlots.getItem(i).isEmpty()) craftSlots.setItem(i, new ItemStack(remainder));
            else player.getInventory().placeItemBackInInventory(new ItemStack(remainder));
        }
        placingRecipe = false;
        slotsChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, Blocks.CRAFTING_TABLE);
    }

    /** Shift-click: the result crafts as many times as fit; other stacks move between grid and inventory. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index == 0) {
            ItemStack taken = ItemStack.EMPTY;
            while (slot.hasItem() && ItemStack.isSameItemSameComponents(slot.getItem(), original)) {
                ItemStack result = slot.getItem().copy();
                if (!moveItemStackTo(result, 10, 46, true)) break;
                if (taken.isEmpty()) taken = original.copy();
                slot.onTake(player, original);
                if (!result.isEmpty()) {
                    player.getInventory().placeItemBackInInventory(result);
                    break;
                }
            }
            return taken;
        }
        boolean moved = index < 10 ? moveItemStackTo(stack, 10, 46, false) : moveItemStackTo(stack, 1, 10, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (!player.level().isClientSide) {
            // Grid items go back even with ContainerLevelAccess.NULL and even for a dead player,
            // whereas Minecraft returns them through the access, which does nothing for NULL, and
            // drops them when the player is dead.
            for (int i = 0; i < 9; i++) player.getInventory().placeItemBackInInventory(craftSlots.removeItemNoUpdate(i));
        }
    }
}
