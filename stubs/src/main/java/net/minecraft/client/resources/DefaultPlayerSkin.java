// Stand-in for Minecraft's DefaultPlayerSkin: the built-in skin a player id falls back to.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final PlayerSkin[] DEFAULTS = {
        new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), PlayerSkin.Model.WIDE),
        new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png"), PlayerSkin.Model.SLIM)
    };

    private DefaultPlayerSkin() {
    }

    /** The same id always gets the same default skin. */
    public static PlayerSkin get(UUID id) {
        return DEFAULTS[Math.floorMod(id.hashCode(), DEFAULTS.length)];
    }
}
