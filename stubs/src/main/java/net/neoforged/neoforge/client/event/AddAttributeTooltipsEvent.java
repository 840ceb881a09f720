// Stand-in for NeoForge's AddAttributeTooltipsEvent: lines added after an item's attribute section.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.AttributeTooltipContext;

public class AddAttributeTooltipsEvent extends Event {
    private final ItemStack stack;
    private final List<Component> tooltip;
    private final AttributeTooltipContext context;

    public AddAttributeTooltipsEvent(ItemStack stack, List<Component> tooltip, AttributeTooltipContext context) {
        this.stack = stack;
        this.tooltip = tooltip;
        this.context = context;
    }

    public ItemStack getStack() {
        return stack;
    }

    public AttributeTooltipContext getContext() {
        return context;
    }

    /** Whether the attribute section is shown at all (it is hidden by the tooltip flag of the stack). */
    public boolean shouldShow() {
        return true;
    }

    public void addTooltipLines(Component... lines) {
        tooltip.addAll(List.of(lines));
    }
}
