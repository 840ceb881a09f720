// Stand-in for Minecraft's Toast: a popup card shown in the corner.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }
}
