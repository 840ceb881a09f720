// Stand-in for Minecraft's ConfirmLinkScreen: asks before opening a web link.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Screen lastScreen;
    private final String url;

    public ConfirmLinkScreen(Screen lastScreen, String url) {
        super(Component.translatable("chat.link.confirmTrusted"));
        this.lastScreen = lastScreen;
        this.url = url;
    }

    public String url() {
        return url;
    }

    public Screen lastScreen() {
        return lastScreen;
    }

    /** A button action that opens this confirmation for the url over the given screen. */
    public static Button.OnPress confirmLink(Screen lastScreen, String url) {
        return button -> lastScreen.minecraft.setScreen(new ConfirmLinkScreen(lastScreen, url));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
