// Stand-in for NeoForge's ClientHooks: only the members this project calls.
package net.neoforged.neoforge.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.client.event.GatherEffectScreenTooltipsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientHooks {
    private ClientHooks() {
    }

    /** Whether an active effect is listed in inventory screens: those whose icon is hidden are not. */
    public static boolean shouldRenderEffect(MobEffectInstance instance) {
        return instance.showIcon();
    }

    /** Posts GatherEffectScreenTooltipsEvent with a copy of the given lines and returns the lines the listeners left. */
    public static List<Component> getEffectTooltip(EffectRenderingInventoryScreen<?> screen, MobEffectInstance instance,
                                                   List<Component> tooltip) {
        return NeoForge.EVENT_BUS.post(new GatherEffectScreenTooltipsEvent(screen, instance, new ArrayList<>(tooltip))).getTooltip();
    }
}
