// Stand-in for Malum's codex PlacedBookEntry: an entry with its place on the progression screen.
package com.sammy.malum.client.screen.codex;

public class PlacedBookEntry extends BookEntry {
    public final int xOffset;
    public final int yOffset;

    public PlacedBookEntry(String identifier, int xOffset, int yOffset) {
        super(identifier);
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }
}
