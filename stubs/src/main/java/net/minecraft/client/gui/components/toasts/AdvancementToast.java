// Stand-in for Minecraft's AdvancementToast: the card announcing an advancement.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.advancements.AdvancementHolder;

public class AdvancementToast implements Toast {
    private final AdvancementHolder advancement;

    public AdvancementToast(AdvancementHolder advancement) {
        this.advancement = advancement;
    }

    public AdvancementHolder advancement() {
        return advancement;
    }
}
