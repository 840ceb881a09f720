// Stand-in for Minecraft's chat display: the received lines, wrapped for the chat width.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> allMessages = new ArrayList<>();
    private final List<Component> trimmedMessages = new ArrayList<>();

    /** Wraps every received line again, as after a size or language change. */
    public void rescaleChat() {
        trimmedMessages.clear();
        trimmedMessages.addAll(allMessages);
    }
}
