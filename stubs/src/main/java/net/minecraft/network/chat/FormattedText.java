// Stand-in for Minecraft's FormattedText: text that can be read as a plain string or walked piece by piece.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    String getString();

    /** Walks the styled pieces of text in order until the consumer returns a value. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
