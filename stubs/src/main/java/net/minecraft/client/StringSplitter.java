// Stand-in for Minecraft's StringSplitter: breaks styled text into lines no wider than a width, keeping each piece's style.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.ToIntFunction;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final ToIntFunction<String> widthOf;

    /** widthOf: the drawn width of a plain string. */
    public StringSplitter(ToIntFunction<String> widthOf) {
        this.widthOf = widthOf;
    }

    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        return splitLines(new Styled(List.of(new Piece(style, text))), maxWidth, Style.EMPTY);
    }

    /** Breaks at the last space that fits (mid-word when none does) and at every newline. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<Piece> pieces = new ArrayList<>();
        text.visit((pieceStyle, piece) -> {
            pieces.add(new Piece(pieceStyle, piece));
            return Optional.empty();
        }, style);
        StringBuilder plain = new StringBuilder();
        pieces.forEach(piece -> plain.append(piece.text()));
        String s = plain.toString();
        List<FormattedText> lines = new ArrayList<>();
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines.add(slice(pieces, lineStart, i));
                lineStart = i + 1;
                lastSpace = -1;
                continue;
            }
            if (c == ' ') lastSpace = i;
            // Widths are taken from plain text alone, so a style such as bold adds no width here,
            // unlike Minecraft's StringSplitter, whose width provider is given each character's
            // style.
            if (i > lineStart && widthOf.applyAsInt(s.substring(lineStart, i + 1)) > maxWidth) {
                if (lastSpace > lineStart) {
                    lines.add(slice(pieces, lineStart, lastSpace));
                    lineStart = lastSpace + 1;
                } else {
                    lines.add(slice(pieces, lineStart, i));
                    lineStart = i;
                }
                lastSpace = -1;
            }
        }
        lines.add(slice(pieces, lineStart, s.length()));
        return lines;
    }

    /** The styled pieces covering plain-text offsets [start, end). */
    private static FormattedText slice(List<Piece> pieces, int start, int end) {
        List<Piece> out = new ArrayList<>();
        int offset = 0;
        for (Piece piece : pieces) {
            int from = Math.max(start, offset);
            int to = Math.min(end, offset + piece.text().length());
            if (from < to) out.add(new Piece(piece.style(), piece.text().substring(from - offset, to - offset)));
            offset += piece.text().length();
        }
        return new Styled(out);
    }

    private record Piece(Style style, String text) {
    }

    private record Styled(List<Piece> pieces) implements FormattedText {
        @Override
        public String getString() {
            StringBuilder text = new StringBuilder();
            pieces.forEach(piece -> text.append(piece.text()));
            return text.toString();
        }

        @Override
        public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
            for (Piece piece : pieces) {
                Optional<T> result = consumer.accept(piece.style().applyTo(style), piece.text());
                if (result.isPresent()) return result;
            }
            return Optional.empty();
        }
    }
}
