// Stand-in for Minecraft's GameNarrator: speaks text for screen readers (here it only remembers the last line).
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class GameNarrator {
    private Component lastSpoken = Component.empty();

    public void sayNow(Component text) {
        lastSpoken = text;
    }

    public Component lastSpoken() {
        return lastSpoken;
    }
}
