/*
 * Holds the ids of the built-in class skills as static constants, all in the megacore namespace,
 * so other code can refer to them without parsing strings.
 */
package com.elneren.megacore.skills;

import net.minecraft.resources.ResourceLocation;

/** Identifiers of the built-in class skills. */
public final class ClassSkillIds {
    public static final ResourceLocation DEEP_WOUND = id("deep_wound");
    public static final ResourceLocation BLOODLETTING = id("bloodletting");
    public static final ResourceLocation BARBED_SHOT = id("barbed_shot");
    public static final ResourceLocation HEAVY_CLEAVE = id("heavy_cleave");
    public static final ResourceLocation CRIMSON_DASH = id("crimson_dash");
    public static final ResourceLocation MARKED_SHOT = id("marked_shot");
    public static final ResourceLocation STEEL_WHIRLWIND = id("steel_whirlwind");
    public static final ResourceLocation GREATSWORD_RUSH = id("greatsword_rush");
    public static final ResourceLocation RISING_SLASH = id("rising_slash");
    public static final ResourceLocation POWER_GEYSER = id("power_geyser");
    public static final ResourceLocation BLADE_DANCE = id("blade_dance");
    public static final ResourceLocation ARROW_RAIN = id("arrow_rain");
    /**
     * The constant's name differs from its path; the id is megacore:archer_technique.
     */
    public static final ResourceLocation ARCHERS_EXTERNAL = id("archer_technique");

    private ClassSkillIds() {
    }

    /**
     * Every constant goes through here, so they all share the megacore namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megacore", path);
    }
}
