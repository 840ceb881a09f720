/*
 * Reads and spends a player's items for course lessons. snapshot flattens the main inventory and
 * Curios slots into one list, recursing into Malum pouches, container components and bundles, and
 * count totals matches over that list. pay takes a price only from the main inventory. It spends
 * from copies first and writes back only if every need is met, so a failed payment changes
 * nothing. Both walks stop descending at nesting depth 4.
 */
package com.elneren.megamalum;

import com.sammy.malum.common.data.component.pouch.MalumPouchContentsComponent;
import com.sammy.malum.common.data.component.pouch.RavenousPouchContentsComponent;
import com.sammy.malum.common.data.component.pouch.SoulwovenPouchContentsComponent;
import com.sammy.malum.common.item.curiosities.pouch.MalumPouchItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

final class CourseInventory {
    private CourseInventory() {
    }

    /**
     * Holder items appear in the list as well as each item they hold, so both are seen by count.
     */
    static List<ItemStack> snapshot(ServerPlayer player) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            append(stacks, player.getInventory().getItem(slot), 0);
        }
        CuriosApi.getCuriosInventory(player).ifPresent(curios -> curios.getCurios().values().forEach(slots -> {
            IDynamicStackHandler stacksHandler = slots.getStacks();
            for (int slot = 0; slot < stacksHandler.getSlots(); slot++) {
                append(stacks, stacksHandler.getStackInSlot(slot), 0);
            }
        }));
        return stacks;
    }

    static void append(List<ItemStack> output, ItemStack stack, int depth) {
        if (stack.isEmpty()) {
            return;
        }
        output.add(stack);
        // A stack at depth 4 is still listed, but its contents are not opened.
        if (depth >= 4) {
            return;
        }
        // For a pouch, the contents come from the pouch item, and the container and bundle checks
        // below are skipped.
        if (stack.getItem() instanceof MalumPouchItem pouch) {
            for (ItemStack contained : pouch.getContents(stack).getItems()) {
                append(output, contained, depth + 1);
            }
            return;
        }
        ItemContainerContents container = stack.get(DataComponents.CONTAINER);
        if (container != null) {
            container.stream().forEach(contained -> append(output, contained, depth + 1));
        }
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            for (ItemStack contained : bundle.items()) {
                append(output, contained, depth + 1);
            }
        }
    }

    /**
     * The sum is kept in a long and clamped to Integer.MAX_VALUE, because many matching stacks
     * together could exceed int range.
     */
    static int count(List<ItemStack> stacks, CourseLesson.Need need) {
        long total = 0L;
        for (ItemStack stack : stacks) {
            if (need.matches(stack)) {
                total += stack.getCount();
            }
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /** Takes the price from the player's inventory; nothing is removed unless all of it can be paid. */
    static boolean pay(ServerPlayer player, List<CourseLesson.Need> price) {
        Inventory inventory = player.getInventory();
        // Spending from copies lets an unpayable price leave the real inventory untouched.
        List<ItemStack> working = new ArrayList<>();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            working.add(inventory.getItem(slot).copy());
        }
        // Needs are paid in order against the same copies, so items taken for an earlier need are
        // gone for a later one. The first need left unpaid aborts the payment.
        for (CourseLesson.Need need : price) {
            int remaining = need.count();
            for (ItemStack stack : working) {
                remaining = extract(stack, need, remaining, 0);
            }
            if (remaining > 0) {
                return false;
            }
        }
        // Only slots whose copy now differs are written back, and the menu is then synced so the
        // client sees the removal.
        for (int slot = 0; slot < working.size(); slot++) {
            if (!ItemStack.matches(inventory.getItem(slot), working.get(slot))) {
                inventory.setItem(slot, working.get(slot));
            }
        }
        inventory.setChanged();
        player.containerMenu.broadcastChanges();
        return true;
    }

    /**
     * Returns how much is still owed after taking up to remaining from this stack or, if it does
     * not match, from its nested contents. Example: owing 5 against a matching stack of 3 empties
     * it and returns 2.
     */
    private static int extract(ItemStack stack, CourseLesson.Need need, int remaining, int depth) {
        if (remaining <= 0 || stack.isEmpty()) {
            return remaining;
        }
        if (need.matches(stack)) {
            int removed = Math.min(remaining, stack.getCount());
            stack.shrink(removed);
            return remaining - removed;
        }
        if (depth >= 4) {
            return remaining;
        }
        // Pouch contents are edited as copies and written back only when something was taken. The
        // rebuilt component keeps the Soulwoven type, uses the Ravenous type for every other
        // pouch, and drops emptied stacks.
        if (stack.getItem() instanceof MalumPouchItem pouch) {
            MalumPouchContentsComponent contents = pouch.getContents(stack);
            List<ItemStack> inside = contents.getItemsCopy();
            int before = remaining;
            for (ItemStack child : inside) {
                remaining = extract(child, need, remaining, depth + 1);
            }
            if (before != remaining) {
                List<ItemStack> remainingItems = inside.stream().filter(item -> !item.isEmpty()).toList();
                pouch.setContents(stack, contents instanceof SoulwovenPouchContentsComponent
                        ? new SoulwovenPouchContentsComponent(remainingItems)
                        : new RavenousPouchContentsComponent(remainingItems));
            }
            return remaining;
        }
        ItemContainerContents container = stack.get(DataComponents.CONTAINER);
        if (container != null) {
            // Container slots are rewritten with emptied stacks kept in place, while the bundle
            // below drops them.
            List<ItemStack> inside = container.stream().map(ItemStack::copy).toList();
            int before = remaining;
            for (ItemStack child : inside) {
                remaining = extract(child, need, remaining, depth + 1);
            }
            if (before != remaining) {
                stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(inside));
            }
        }
        // A non-pouch stack is checked for both a container and a bundle component.
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            List<ItemStack> inside = new ArrayList<>();
            for (ItemStack child : bundle.items()) {
                inside.add(child.copy());
            }
            int before = remaining;
            for (ItemStack child : inside) {
                remaining = extract(child, need, remaining, depth + 1);
            }
            if (before != remaining) {
                stack.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(inside.stream()
                        .filter(item -> !item.isEmpty()).toList()));
            }
        }
        return remaining;
    }
}
