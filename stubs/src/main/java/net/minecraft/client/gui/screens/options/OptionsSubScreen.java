// Stand-in for Minecraft's OptionsSubScreen: a settings page that returns to its parent.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsSubScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;

    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    public void onClose() {
        // Saves only when closed this way, unlike Minecraft, which saves in removed().
        options.save();
        minecraft.setScreen(lastScreen);
    }
}
