// Stand-in for Minecraft's ToastComponent: the queue of toasts waiting to be shown.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class ToastComponent {
    private final Deque<Toast> queued = new ArrayDeque<>();

    public void addToast(Toast toast) {
        queued.addLast(toast);
    }

    public List<Toast> queued() {
        return List.copyOf(queued);
    }

    public void clear() {
        queued.clear();
    }
}
