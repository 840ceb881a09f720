// Stand-in for Minecraft's KeybindContents: names a key binding (shown by its id here).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
    public String getName() {
        return name;
    }

    @Override
    public String plainText() {
        return name;
    }

    @Override
    public String toString() {
        return "keybind{" + name + "}";
    }
}
