// Stand-in for NeoForge's VanillaGuiLayers: the ids of the vanilla HUD layers.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

/**
 * Ten layer ids in the minecraft namespace; NeoForge's class has more, such as hotbar and
 * crosshair.
 */
public final class VanillaGuiLayers {
    public static final ResourceLocation AIR_LEVEL = id("air_level");
    public static final ResourceLocation ARMOR_LEVEL = id("armor_level");
    public static final ResourceLocation EFFECTS = id("effects");
    public static final ResourceLocation EXPERIENCE_BAR = id("experience_bar");
    public static final ResourceLocation EXPERIENCE_LEVEL = id("experience_level");
    public static final ResourceLocation FOOD_LEVEL = id("food_level");
    public static final ResourceLocation JUMP_METER = id("jump_meter");
    public static final ResourceLocation PLAYER_HEALTH = id("player_health");
    public static final ResourceLocation SELECTED_ITEM_NAME = id("selected_item_name");
    public static final ResourceLocation VEHICLE_HEALTH = id("vehicle_health");

    private VanillaGuiLayers() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }
}
