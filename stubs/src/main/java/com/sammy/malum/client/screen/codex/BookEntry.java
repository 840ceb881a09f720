// Stand-in for Malum's codex BookEntry: one entry of the encyclopedia, known by its identifier.
package com.sammy.malum.client.screen.codex;

public class BookEntry {
    public final String identifier;

    public BookEntry(String identifier) {
        this.identifier = identifier;
    }
}
