// Stand-in for Brigadier's StringRange: start/end offsets in the typed line.
package com.mojang.brigadier.context;

/**
 * Brigadier's encompassing helper is absent from this stub.
 */
public record StringRange(int start, int end) {
    public static StringRange at(int pos) {
        return new StringRange(pos, pos);
    }

    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    public int getStart() { return start; }
    public int getEnd() { return end; }
    public String get(String string) { return string.substring(start, end); }
    public boolean isEmpty() { return start == end; }
    public int getLength() { return end - start; }
}
