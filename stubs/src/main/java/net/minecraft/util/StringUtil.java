// Stand-in for Minecraft's StringUtil: small string checks.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {
    }

    /** Null, empty or whitespace only. */
    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
