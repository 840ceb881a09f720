// Stand-in for Minecraft's TerrainAdjustment: how terrain is shaped around a structure.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

/**
 * Structure terrain-fit modes, coded as their lowercase ids.
 */
public enum TerrainAdjustment {
    NONE("none"),
    BURY("bury"),
    BEARD_THIN("beard_thin"),
    BEARD_BOX("beard_box"),
    ENCAPSULATE("encapsulate");

    public static final Codec<TerrainAdjustment> CODEC = Codec.STRING.xmap(
            name -> valueOf(name.toUpperCase(java.util.Locale.ROOT)), adjustment -> adjustment.id);

    private final String id;

    TerrainAdjustment(String id) {
        this.id = id;
    }
}
