/*
 * Holds up to slots stacks of arrows in the vanilla container component and also acts as a Curios
 * item. contents decodes that component into a fixed-size list. Every change edits that list and
 * then calls save, because changes reach the stack only through save. insert only accepts arrows.
 * extract removes the first non-empty slot. Right-clicks inside inventories move arrows in or out,
 * sneak-use drops a stack into the inventory, plain use rotates the slots, and the bar and tooltip
 * show the fill against slots times 64.
 */
package com.elneren.megacore.archery;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class QuiverItem extends Item implements ICurioItem {
    private final int slots;

    public QuiverItem(int slots, Item.Properties properties) {
        // Every new quiver starts with an empty container component, so reads never meet a missing
        // value.
        super(properties.component(DataComponents.CONTAINER, ItemContainerContents.EMPTY));
        this.slots = slots;
    }

    public int slots() {
        return slots;
    }

    /**
     * A non-quiver stack gives an empty list. Stored contents shorter than slots are padded with
     * EMPTY to the full size.
     */
    public static NonNullList<ItemStack> contents(ItemStack stack) {
        if (!(stack.getItem() instanceof QuiverItem item)) {
            return NonNullList.create();
        }
        NonNullList<ItemStack> items = NonNullList.withSize(item.slots, ItemStack.EMPTY);
        stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(items);
        return items;
    }

    public static void save(ItemStack quiver, List<ItemStack> source) {
        quiver.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(source));
    }

    public static int count(ItemStack quiver) {
        return contents(quiver).stream().mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Walks slots in order, merging into a matching stack or filling an empty one, so an empty
     * slot 0 is used before a matching slot 1. For example, with slots holding 16 arrows and
     * nothing, 64 incoming arrows put 48 into slot 0 and 16 into slot 1. The return value is 64,
     * and source is left empty.
     */
    public static int insert(ItemStack quiver, ItemStack source) {
        if (!source.is(ItemTags.ARROWS)) {
            return 0;
        }
        NonNullList<ItemStack> items = contents(quiver);
        int inserted = source.getCount();
        for (int slot = 0; slot < items.size() && !source.isEmpty(); slot++) {
            ItemStack current = items.get(slot);
            if (current.isEmpty() || ItemStack.isSameItemSameComponents(current, source)) {
                int room = source.getMaxStackSize() - current.getCount();
                int amount = Math.min(source.getCount(), room);
                if (amount > 0) {
                    if (current.isEmpty()) {
                        // split moves the items out of source, so source shrinks just as it does
                        // in the grow branch.
                        items.set(slot, source.split(amount));
                    } else {
                        current.grow(amount);
                        source.shrink(amount);
                    }
                }
            }
        }
        // Writes back only when something moved, so an unchanged quiver keeps its component.
        if (inserted != source.getCount()) {
            save(quiver, items);
        }
        return inserted - source.getCount();
    }

    /**
     * Removes the whole stack in the first non-empty slot, not a single item.
     */
    private static ItemStack extract(ItemStack quiver) {
        NonNullList<ItemStack> items = contents(quiver);
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty()) {
                ItemStack result = items.get(slot);
                items.set(slot, ItemStack.EMPTY);
                save(quiver, items);
                return result;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Runs when a cursor stack is right-clicked onto the quiver in a slot. An empty cursor
     * receives the first stored stack. Carried arrows are inserted. A false return, as for carried
     * non-arrows, leaves vanilla handling in place.
     */
    @Override
    public boolean overrideOtherStackedOnMe(ItemStack quiver, ItemStack carried, Slot slot,
                                            ClickAction action, Player player, SlotAccess access) {
        if (action != ClickAction.SECONDARY || !slot.allowModification(player)) {
            return false;
        }
        if (carried.isEmpty()) {
            access.set(extract(quiver));
            return true;
        }
        return insert(quiver, carried) > 0;
    }

    /**
     * Runs when the quiver on the cursor is right-clicked onto a slot. A filled slot has its stack
     * inserted in place. An empty slot receives the first stored stack, and whatever it refuses
     * goes back into the quiver.
     */
    @Override
    public boolean overrideStackedOnOther(ItemStack quiver, Slot slot, ClickAction action, Player player) {
        if (action != ClickAction.SECONDARY || !slot.allowModification(player)) {
            return false;
        }
        if (slot.hasItem()) {
            ItemStack source = slot.getItem();
            boolean changed = insert(quiver, source) > 0;
            if (changed) {
                slot.setChanged();
            }
            return changed;
        }
        ItemStack extracted = extract(quiver);
        if (extracted.isEmpty()) {
            return false;
        }
        ItemStack remainder = slot.safeInsert(extracted);
        if (!remainder.isEmpty()) {
            insert(quiver, remainder);
        }
        return true;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack quiver = player.getItemInHand(hand);
        // Changes happen only on the server. When sneaking, the first stored stack goes into the
        // inventory and is dropped at the player's feet if the inventory is full.
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide) {
                ItemStack extracted = extract(quiver);
                if (!extracted.isEmpty() && !player.getInventory().add(extracted)) {
                    player.drop(extracted, false);
                }
            }
        } else if (!level.isClientSide) {
            NonNullList<ItemStack> items = contents(quiver);
            ItemStack first = items.getFirst();
            // Rotates left by one, so [A, B, C] becomes [B, C, A]. peek takes the first non-empty
            // slot, so this selects the next arrow stack, and the message names it or reports the
            // quiver as empty.
            for (int slot = 0; slot + 1 < items.size(); slot++) {
                items.set(slot, items.get(slot + 1));
            }
            items.set(items.size() - 1, first);
            save(quiver, items);
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.megacore.quiver.selected",
                    items.stream().filter(stack -> !stack.isEmpty()).findFirst()
                            .map(ItemStack::getHoverName)
                            .orElse(net.minecraft.network.chat.Component.translatable("container.empty")))
                    , true);
        }
        return InteractionResultHolder.sidedSuccess(quiver, level.isClientSide);
    }

    public boolean isBarVisible(ItemStack quiver) {
        return count(quiver) > 0;
    }

    public Optional<TooltipComponent> getTooltipImage(ItemStack quiver) {
        return Optional.of(new QuiverTooltip(contents(quiver)));
    }

    public int getBarWidth(ItemStack quiver) {
        // Assumes 64 items per slot. For example, 2 slots holding 64 arrows gives 13 * 64 / 128 =
        // 6.5, which rounds to 7. The min keeps the bar from passing its full width of 13.
        return Math.min(13, Math.round(13.0F * count(quiver) / (slots * 64)));
    }

    public int getBarColor(ItemStack quiver) {
        return 0xBDA060;
    }

    public void appendHoverText(ItemStack quiver, TooltipContext context,
                                List<net.minecraft.network.chat.Component> lines, TooltipFlag flags) {
        lines.add(net.minecraft.network.chat.Component.translatable(
                "tooltip.megacore.quiver.capacity", count(quiver), slots * 64));
        lines.add(net.minecraft.network.chat.Component.translatable("tooltip.megacore.quiver.use"));
    }
}
