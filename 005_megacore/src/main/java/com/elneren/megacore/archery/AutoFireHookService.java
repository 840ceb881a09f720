/*
 * Adds a boolean flag to a bow's custom data through an anvil recipe that pairs a bow with the
 * auto-fire hook item in either slot. applied reads the flag, and apply sets or clears it.
 * register hooks the anvil listener on the game bus.
 */
package com.elneren.megacore.archery;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

public final class AutoFireHookService {
    private static final String KEY = "megacore_auto_fire";

    private AutoFireHookService() {
    }

    public static boolean applied(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getBoolean(KEY);
    }

    public static void apply(ItemStack stack, boolean value) {
        // copyTag returns a detached copy, so changes take effect only through the set call below.
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (value) {
            tag.putBoolean(KEY, true);
        } else {
            tag.remove(KEY);
        }
        // Drops the component when nothing is left, so a cleared bow matches one that never had
        // the flag.
        if (tag.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((AnvilUpdateEvent event) -> {
            ItemStack left = event.getLeft();
            ItemStack right = event.getRight();
            // Works out which slot holds the hook, so either order of bow and hook is accepted.
            boolean leftHook = left.is(ArcheryEquipment.AUTO_FIRE_HOOK.get());
            ItemStack tool = leftHook ? right : left;
            ItemStack hook = leftHook ? left : right;
            // Only BowItem subclasses qualify. Bows that already carry the flag are rejected, so a
            // hook cannot be spent on them twice.
            if (!(tool.getItem() instanceof BowItem) || applied(tool)
                    || !hook.is(ArcheryEquipment.AUTO_FIRE_HOOK.get())) {
                return;
            }
            // Makes a single flagged copy, so the input stacks are left untouched until the anvil
            // takes them.
            ItemStack result = tool.copyWithCount(1);
            apply(result, true);
            // Applies the anvil's name field only when it is non-blank and differs from the left
            // stack's current name.
            if (event.getName() != null && !event.getName().isBlank()
                    && !event.getName().equals(left.getHoverName().getString())) {
                result.set(DataComponents.CUSTOM_NAME,
                        Component.literal(event.getName()));
            }
            event.setOutput(result);
            // Costs one experience level and consumes one item from the right slot.
            event.setCost(1L);
            event.setMaterialCost(1);
        });
    }
}
