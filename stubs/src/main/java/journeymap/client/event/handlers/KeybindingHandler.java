// Stand-in for JourneyMap's KeybindingHandler: its key bindings, here the full-screen map toggle.
package journeymap.client.event.handlers;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public class KeybindingHandler {
    private static KeybindingHandler instance;
    public final KeyBindingAction kbFullscreenToggle =
        new KeyBindingAction(new KeyMapping("key.journeymap.map_toggle_alt", InputConstants.Type.KEYSYM, 74, "JourneyMap"));

    public static synchronized KeybindingHandler getInstance() {
        if (instance == null) instance = new KeybindingHandler();
        return instance;
    }

    /** A JourneyMap action and the key mapping that triggers it. */
    public static class KeyBindingAction {
        private final KeyMapping keyBinding;

        public KeyBindingAction(KeyMapping keyBinding) {
            this.keyBinding = keyBinding;
        }

        public KeyMapping getKeyBinding() {
            return keyBinding;
        }
    }
}
