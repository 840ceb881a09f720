/*
 * Crafts one recipe for a server player by drawing single units from the main inventory and the
 * 3×3 grid. plan works only on copies: it pools both sources, matches a unit to each ingredient,
 * and lays the units out in grid positions. It then verifies the recipe and output, moves grid
 * leftovers into the inventory and checks room for the result. craft checks that the open menu is
 * current, writes the planned inventory and grid into it, and shift-takes the result slot. It
 * rolls back to the original contents whenever that outcome differs from the plan.
 */
package com.elneren.megacore.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/**
 * Plans and executes a crafting grid against an isolated inventory snapshot.
 * A predicted result commits only after the real menu returns the same stack.
 */
public final class WorkbenchCrafting {
	/**
	 * READY only ever comes from plan and CREATED only from craft; every other value is a reason
	 * to stop.
	 */
	public enum Status {
		READY,
		MISSING,
		SPACE,
		UNSUPPORTED,
		STALE,
		UNAVAILABLE,
		CREATED
	}

	/**
	 * supplied holds one flag per recipe ingredient, and failed plans keep it so callers can show
	 * which ingredients were found. Failed plans carry empty lists and an empty result.
	 */
	public record Plan(Status status, List<ItemStack> inventory, List<ItemStack> grid, ItemStack result,
			boolean[] supplied) {
		public boolean ready() {
			return status == Status.READY;
		}
	}

	private WorkbenchCrafting() {
	}

	public static List<ItemStack> inventory(Inventory source) {
		return source.items.stream().map(ItemStack::copy).toList();
	}

	public static List<ItemStack> grid(CraftingMenu menu) {
		ArrayList<ItemStack> result = new ArrayList<>();
		// Slot 0 is the result, so grid slots are read from 1 through 9.
		for (int i = 1; i <= 9; i++)
			result.add(menu.getSlot(i).getItem().copy());
		return result;
	}

	public static Plan plan(CraftingRecipe recipe, List<ItemStack> inventory, List<ItemStack> grid, Level level) {
		return plan(recipe, inventory, grid, level, level.registryAccess(), level.enabledFeatures());
	}

	static Plan plan(CraftingRecipe recipe, List<ItemStack> inventory, List<ItemStack> grid, Level level,
			HolderLookup.Provider registries, FeatureFlagSet features) {
		NonNullList<Ingredient> ingredients = recipe.getIngredients();
		// Empty recipes, recipes with more than nine ingredients and recipes that need more than a
		// 3×3 grid are rejected before any allocation.
		if (ingredients.isEmpty() || ingredients.size() > 9 || !recipe.canCraftInDimensions(3, 3))
			return failed(Status.UNSUPPORTED, new boolean[ingredients.size()]);
		ArrayList<ItemStack> pool = new ArrayList<>();
		inventory.forEach(stack -> pool.add(stack.copy()));
		grid.forEach(stack -> pool.add(stack.copy()));
		// Give each non-empty ingredient its own unit from the combined inventory and grid.
		int[] source = allocate(ingredients, pool);
		boolean[] supplied = new boolean[ingredients.size()];
		boolean complete = true;
		for (int i = 0; i < source.length; i++) {
			// Empty ingredients, the gaps in a shaped pattern, count as supplied without taking a
			// unit.
			supplied[i] = ingredients.get(i).isEmpty() || source[i] >= 0;
			complete &= supplied[i];
		}
		if (!complete)
			return failed(Status.MISSING, supplied);
		ArrayList<ItemStack> placed = empty(9);
		int shapelessSlot = 0;
		for (int i = 0; i < ingredients.size(); i++)
			if (!ingredients.get(i).isEmpty()) {
				int position;
				if (recipe instanceof ShapedRecipe shaped)
					position = i / shaped.getWidth() * 3 + i % shaped.getWidth();
				else
					position = shapelessSlot++;
				if (position >= 9)
					return failed(Status.UNSUPPORTED, supplied);
				ItemStack chosen = pool.get(source[i]);
				placed.set(position, chosen.copyWithCount(1));
				// The unit leaves the pool, so the inventory part of the pool later reflects what
				// was consumed.
				chosen.shrink(1);
			}
		CraftingInput input = CraftingInput.of(3, 3, placed);
		if (!recipe.matches(input, level))
			return failed(Status.UNSUPPORTED, supplied);
		ItemStack output = recipe.assemble(input, registries);
		if (output.isEmpty() || !output.isItemEnabled(features))
			return failed(Status.UNAVAILABLE, supplied);
		// Grid leftovers cannot stay in the grid, because the grid is rewritten with only the
		// placed units. They must fit into the inventory, or the plan fails with SPACE.
		ArrayList<ItemStack> after = new ArrayList<>(pool.subList(0, inventory.size()));
		for (int i = inventory.size(); i < pool.size(); i++)
			if (!insert(after, pool.get(i).copy()))
				return failed(Status.SPACE, supplied);
		// The result's room is checked on a throwaway copy, so the planned inventory excludes it;
		// the real result arrives later through the menu.
		ArrayList<ItemStack> capacity = after.stream().map(ItemStack::copy)
				.collect(Collectors.toCollection(ArrayList::new));
		if (!insert(capacity, output.copy()))
			return failed(Status.SPACE, supplied);
		return new Plan(Status.READY, after, placed, output, supplied);
	}

	/**
	 * Assigns each requested unit a distinct available unit, so duplicate
	 * ingredients are counted by quantity rather than by whether they share a slot.
	 */
	public static int[] allocate(List<Ingredient> ingredients, List<ItemStack> pool) {
		// Each pool slot offers at most as many units as there are ingredients, since no more
		// could ever be used. A stack of 64 with four ingredients yields four units.
		ArrayList<Integer> units = new ArrayList<>();
		for (int i = 0; i < pool.size(); i++)
			for (int n = 0; n < Math.min(ingredients.size(), pool.get(i).getCount()); n++)
				units.add(i);
		// owner[u] is the ingredient index holding unit u, or -1 while the unit is free.
		int[] owner = new int[units.size()];
		Arrays.fill(owner, -1);
		for (int i = 0; i < ingredients.size(); i++) {
			if (!ingredients.get(i).isEmpty())
				match(i, ingredients, pool, units, owner, new boolean[units.size()]);
		}
		int[] source = new int[ingredients.size()];
		Arrays.fill(source, -1);
		for (int i = 0; i < owner.length; i++)
			if (owner[i] >= 0)
				source[owner[i]] = units.get(i);
		return source;
	}

	/**
	 * Depth-first augmenting search: the ingredient takes the first acceptable unit that is free
	 * or whose holder can move to another unit. Example: if B, which takes any plank, holds the
	 * only oak, A, which needs oak, moves B to a free birch unit and takes the oak.
	 */
	private static boolean match(int ingredient, List<Ingredient> ingredients, List<ItemStack> pool,
			List<Integer> units, int[] owner, boolean[] seen) {
		for (int i = 0; i < units.size(); i++) {
			if (seen[i] || !ingredients.get(ingredient).test(pool.get(units.get(i))))
				continue;
			seen[i] = true;
			if (owner[i] < 0 || match(owner[i], ingredients, pool, units, owner, seen)) {
				owner[i] = ingredient;
				return true;
			}
		}
		return false;
	}

	/**
	 * Tops up matching stacks first, then fills empty slots, with every stack capped at 64 and at
	 * the item's own maximum. Both the list and the stack are changed in place. On false, the list
	 * may already hold part of the stack.
	 */
	public static boolean insert(List<ItemStack> inventory, ItemStack stack) {
		for (ItemStack present : inventory) {
			if (stack.isEmpty())
				return true;
			if (present.isEmpty() || !ItemStack.isSameItemSameComponents(present, stack))
				continue;
			int amount = Math.min(stack.getCount(), Math.min(64, present.getMaxStackSize()) - present.getCount());
			if (amount > 0) {
				present.grow(amount);
				stack.shrink(amount);
			}
		}
		for (int i = 0; i < inventory.size() && !stack.isEmpty(); i++) {
			if (inventory.get(i).isEmpty()) {
				int amount = Math.min(stack.getCount(), Math.min(64, stack.getMaxStackSize()));
				inventory.set(i, stack.copyWithCount(amount));
				stack.shrink(amount);
			}
		}
		return stack.isEmpty();
	}

	public static Status craft(ServerPlayer player, int containerId, int stateId, RecipeHolder<CraftingRecipe> holder) {
		// A different container, a changed state id, an invalid menu or a spectator all mean the
		// request no longer fits the open menu.
		if (!(player.containerMenu instanceof CraftingMenu menu) || menu.containerId != containerId
				|| menu.getStateId() != stateId || !menu.stillValid(player) || player.isSpectator())
			return Status.STALE;
		if (!menu.getCarried().isEmpty())
			return Status.UNAVAILABLE;
		if (player.level().getGameRules().getBoolean(GameRules.RULE_LIMITED_CRAFTING)
				&& !player.getRecipeBook().contains(holder))
			return Status.UNAVAILABLE;
		List<ItemStack> originalInventory = inventory(player.getInventory());
		List<ItemStack> originalGrid = grid(menu);
		Plan plan = plan(holder.value(), originalInventory, originalGrid, player.level());
		if (!plan.ready())
			return plan.status();
		replace(player, menu, plan.inventory(), plan.grid(), holder);
		// ItemStack.matches also compares counts, so a result that differs from the prediction in
		// count or components rolls everything back.
		if (!ItemStack.matches(menu.getSlot(0).getItem(), plan.result())) {
			replace(player, menu, originalInventory, originalGrid, null);
			return Status.UNAVAILABLE;
		}
		ItemStack taken = menu.quickMoveStack(player, 0);
		// An empty return means nothing moved out of the result slot, so the planned inventory and
		// grid are undone.
		if (taken.isEmpty()) {
			replace(player, menu, originalInventory, originalGrid, null);
			return Status.SPACE;
		}
		player.getInventory().setChanged();
		menu.broadcastChanges();
		return Status.CREATED;
	}

	/**
	 * Writes exactly 36 main inventory slots and 9 grid slots, so the lists must hold at least
	 * that many entries. The recipe holder is passed when committing a plan and null when rolling
	 * back.
	 */
	private static void replace(ServerPlayer player, CraftingMenu menu, List<ItemStack> inventory,
			List<ItemStack> grid, RecipeHolder<CraftingRecipe> holder) {
		menu.beginPlacingRecipe();
		for (int i = 0; i < 36; i++)
			player.getInventory().items.set(i, inventory.get(i).copy());
		for (int i = 0; i < 9; i++)
			menu.getSlot(i + 1).set(grid.get(i).copy());
		menu.finishPlacingRecipe(holder);
		player.getInventory().setChanged();
		menu.broadcastChanges();
	}

	private static Plan failed(Status status, boolean[] supplied) {
		return new Plan(status, List.of(), List.of(), ItemStack.EMPTY, supplied);
	}

	private static ArrayList<ItemStack> empty(int size) {
		ArrayList<ItemStack> items = new ArrayList<>();
		for (int i = 0; i < size; i++)
			items.add(ItemStack.EMPTY);
		return items;
	}
}
