// Stand-in for Minecraft's FastColor: packed colour helpers.
package net.minecraft.util;

public class FastColor {
    public static class ARGB32 {
        /** The colour with its alpha forced to full. */
        public static int opaque(int color) {
            return color | 0xFF000000;
        }
    }
}
