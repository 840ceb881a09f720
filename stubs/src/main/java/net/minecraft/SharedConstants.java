// Stand-in for Minecraft's SharedConstants: the game version this stand-in plays (1.21.1).
package net.minecraft;

import net.minecraft.server.packs.PackType;

public final class SharedConstants {
    /** Data pack format 48 and resource pack format 34 are those of 1.21.1. */
    private static final WorldVersion CURRENT = new WorldVersion() {
        @Override
        public String getName() {
            return "1.21.1";
        }

        @Override
        public int getPackVersion(PackType type) {
            return type == PackType.SERVER_DATA ? 48 : 34;
        }
    };

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
