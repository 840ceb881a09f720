// Stand-in for Minecraft's AbstractFurnaceBlockEntity: input (0), fuel (1) and result (2) slots, burning and cooking each tick.
package net.minecraft.world.level.block.entity;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;
    private static Map<Item, Integer> fuelCache;

    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    private final RecipeType<? extends AbstractCookingRecipe> recipeType;
    int litTime;
    int litDuration;
    int cookingProgress;
    int cookingTotalTime;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
            RecipeType<? extends AbstractCookingRecipe> recipeType) {
        super(type, pos, state);
        this.recipeType = recipeType;
    }

    /** Vanilla burn times (ticks) of the fuels this project's items include. */
    public static Map<Item, Integer> getFuel() {
        if (fuelCache == null) {
            Map<Item, Integer> fuel = new IdentityHashMap<>();
            // Coal is the only fuel listed, while vanilla's fuel map covers many items, such as
            // planks, logs and lava buckets.
            fuel.put(Items.COAL, 1600);
            fuelCache = fuel;
        }
        return fuelCache;
    }

    public RecipeType<? extends AbstractCookingRecipe> recipeType() { return recipeType; }

    public boolean isLit() { return litTime > 0; }

    public int cookingProgress() { return cookingProgress; }

    @Override
    protected NonNullList<ItemStack> getItems() { return items; }

    @Override
    protected void setItems(NonNullList<ItemStack> items) { this.items = items; }

    @Override
    public int getContainerSize() { return items.size(); }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == SLOT_RESULT) return false;
        // Vanilla also lets an empty bucket into the fuel slot, for wet sponges; here only items
        // with a burn time above zero are accepted.
        if (slot == SLOT_FUEL) return stack.getBurnTime(recipeType) > 0;
        return true;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return side == Direction.DOWN ? new int[] {SLOT_RESULT, SLOT_FUEL} : side == Direction.UP ? new int[] {SLOT_INPUT} : new int[] {SLOT_FUEL};
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction direction) { return canPlaceItem(slot, stack); }

    /**
     * The fuel slot is never taken from below here, while vanilla lets a water bucket or an empty
     * bucket out that way.
     */
    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) { return direction != Direction.DOWN || slot != SLOT_FUEL; }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) { return new FurnaceMenu(containerId, inventory, this); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        litTime = tag.getShort("BurnTime");
        cookingProgress = tag.getShort("CookTime");
        cookingTotalTime = tag.getShort("CookTimeTotal");
        litDuration = tag.getShort("BurnTimeTotal");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putShort("BurnTime", (short) litTime);
        tag.putShort("CookTime", (short) cookingProgress);
        tag.putShort("CookTimeTotal", (short) cookingTotalTime);
        tag.putShort("BurnTimeTotal", (short) litDuration);
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    /** One server tick: burn fuel while a recipe can run, advance cooking, move the result into slot 2. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        boolean changed = false;
        if (furnace.isLit()) furnace.litTime--;
        ItemStack input = furnace.items.get(SLOT_INPUT);
        ItemStack fuel = furnace.items.get(SLOT_FUEL);
        Optional<? extends RecipeHolder<? extends AbstractCookingRecipe>> recipe = input.isEmpty() ? Optional.empty()
                : level.getRecipeManager().getRecipeFor(furnace.recipeType, new SingleRecipeInput(input), level);
        ItemStack result = recipe.map(r -> r.value().assemble(new SingleRecipeInput(input), level.registryAccess())).orElse(ItemStack.EMPTY);
        boolean canBurn = !result.isEmpty() && furnace.canAccept(result);
        if (!furnace.isLit() && canBurn && !fuel.isEmpty()) {
            // No crafting remainder is left, so unlike vanilla a burnt lava bucket would not leave
            // an empty bucket, and the block's LIT state is never switched here.
            furnace.litTime = fuel.getBurnTime(furnace.recipeType);
            furnace.litDuration = furnace.litTime;
            if (furnace.isLit()) {
                fuel.shrink(1);
                changed = true;
            }
        }
        if (furnace.isLit() && canBurn) {
            furnace.cookingTotalTime = recipe.get().value().getCookingTime();
            if (++furnace.cookingProgress >= furnace.cookingTotalTime) {
                furnace.cookingProgress = 0;
                ItemStack out = furnace.items.get(SLOT_RESULT);
                if (out.isEmpty()) furnace.items.set(SLOT_RESULT, result.copy()); else out.grow(result.getCount());
                input.shrink(1);
                changed = true;
            }
        } else {
            // Progress resets to zero whenever cooking cannot run, while vanilla lets it fall by 2
            // per tick when the furnace is unlit.
            furnace.cookingProgress = 0;
        }
        if (changed) furnace.setChanged();
    }

    private boolean canAccept(ItemStack result) {
        ItemStack out = items.get(SLOT_RESULT);
        if (out.isEmpty()) return true;
        return ItemStack.isSameItemSameComponents(out, result) && out.getCount() + result.getCount() <= out.getMaxStackSize();
    }
}
