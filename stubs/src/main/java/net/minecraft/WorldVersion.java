// Stand-in for Minecraft's WorldVersion: the running game version and its data pack format.
package net.minecraft;

import net.minecraft.server.packs.PackType;

public interface WorldVersion {
    String getName();

    int getPackVersion(PackType type);
}
