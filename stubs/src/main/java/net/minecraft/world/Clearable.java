// Stand-in for Minecraft's Clearable.
package net.minecraft.world;

public interface Clearable {
    void clearContent();

    /** Empties the object if it holds contents. */
    static void tryClear(Object object) {
        if (object instanceof Clearable clearable) clearable.clearContent();
    }
}
