// Stand-in for Minecraft's CommonButtons: factory of shared buttons such as the language button.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class CommonButtons {
    private CommonButtons() {
    }

    public static Button language(int width, Button.OnPress onPress, boolean iconOnly) {
        return Button.builder(Component.translatable("options.language"), onPress).width(width).build();
    }
}
