// Stand-in for Minecraft's MultiNoiseBiomeSourceParameterList: only named as the type of preset keys here.
package net.minecraft.world.level.biome;

public final class MultiNoiseBiomeSourceParameterList {
    private MultiNoiseBiomeSourceParameterList() {
    }
}
