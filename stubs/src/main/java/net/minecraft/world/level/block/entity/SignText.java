// Stand-in for Minecraft's SignText: the four lines of one sign side and their cached render form.
package net.minecraft.world.level.block.entity;

import java.util.function.Function;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class SignText {
    private final Component[] messages = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};
    private FormattedCharSequence[] renderMessages;

    /** The lines in render form, computed once and then cached. */
    public FormattedCharSequence[] getRenderMessages(boolean filtered, Function<Component, FormattedCharSequence> formatter) {
        if (renderMessages == null) {
            renderMessages = new FormattedCharSequence[messages.length];
            for (int i = 0; i < messages.length; i++) renderMessages[i] = formatter.apply(messages[i]);
        }
        return renderMessages;
    }
}
