/*
 * Rewrites tooltip lines of kingsandmonsters items whose plain text is itself a translation key,
 * replacing each with the translated component while keeping the line's original style. The
 * listener is registered at LOWEST priority so it sees lines that higher-priority listeners have
 * already added. It uses the client-side I18n lookup, so it only belongs on the client.
 */
package com.elneren.megabic.client;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class KingsAndMonstersTooltipEvents {
    private static final String NAMESPACE = "kingsandmonsters";

    private KingsAndMonstersTooltipEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, KingsAndMonstersTooltipEvents::onItemTooltip);
    }

    private static void onItemTooltip(ItemTooltipEvent event) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        if (!NAMESPACE.equals(itemId.getNamespace())) {
            return;
        }

        // The list is edited in place by index; `set` never changes its size, so the loop bound
        // stays valid while lines are replaced.
        for (int index = 0; index < event.getToolTip().size(); index++) {
            Component original = event.getToolTip().get(index);
            String source = original.getString();
            // A line counts as a key only if its displayed text exists in the loaded language.
            // Example: a line reading "item.kingsandmonsters.x.desc" with a lang entry is
            // replaced, but a line already showing translated prose is skipped.
            if (source.isBlank() || !I18n.exists(source)) {
                continue;
            }

            MutableComponent localized = Component.translatable(source).setStyle(original.getStyle());
            event.getToolTip().set(index, localized);
        }
    }
}
