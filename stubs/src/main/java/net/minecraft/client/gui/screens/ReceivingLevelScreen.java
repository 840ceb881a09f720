// Stand-in for Minecraft's ReceivingLevelScreen: shown while the client waits for the level it joins.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    public ReceivingLevelScreen() {
        super(Component.empty());
    }
}
