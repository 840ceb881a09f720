/*
 * Registers the Cataclysm Infernal Forge as an active trophy with the heavy slam style. Its
 * activation runs the item's own earthquake through a mixin invoker, and its cooldown is read by
 * reflection from Cataclysm's common config.
 */
package com.elneren.megacataclysm.trophy;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacataclysm.mixin.InfernalForgeEarthquakeInvoker;
import com.elneren.megacore.trophy.ActiveTrophyActivationStyle;
import com.elneren.megacore.trophy.ActiveTrophyDefinition;
import com.elneren.megacore.trophy.ActiveTrophyRegistry;

import java.lang.reflect.Field;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.context.UseOnContext;

public final class InfernalForgeTrophyIntegration {
    public static final ResourceLocation ITEM_ID = ResourceLocation.fromNamespaceAndPath(
            "cataclysm",
            "infernal_forge");
    /**
     * Returned when the config field cannot be read reflectively.
     */
    private static final int FALLBACK_COOLDOWN_TICKS = 80;

    private InfernalForgeTrophyIntegration() {
    }

    public static void register() {
        ActiveTrophyRegistry.register(new ActiveTrophyDefinition(
                ITEM_ID,
                ActiveTrophyActivationStyle.HEAVY_SLAM,
                12,
                24,
                InfernalForgeTrophyIntegration::configuredCooldownTicks,
                (player, trophy, impact) -> {
                    // Builds a main-hand use context from the player, the trophy stack and the
                    // impact hit, so that the earthquake code receives a normal item-use context.
                    UseOnContext context = new UseOnContext(
                            player.level(),
                            player,
                            InteractionHand.MAIN_HAND,
                            trophy,
                            impact);
                    ((InfernalForgeEarthquakeInvoker) trophy.getItem())
                            .megacataclysm$invokeEarthQuake(context, player);
                }));
    }

    /**
     * Looks up the public static `cooldown` field of Cataclysm's config class on every call,
     * without caching. Any value below one is raised to one, so a configured 0 gives 1 tick. Any
     * reflective failure logs a warning and falls back to 80 ticks.
     */
    private static int configuredCooldownTicks() {
        try {
            Class<?> configClass =
                    Class.forName("com.github.L_Ender.cataclysm.config.CMCommonConfig$InfernalForge");
            Field cooldown = configClass.getField("cooldown");
            return Math.max(1, cooldown.getInt(null));
        } catch (ReflectiveOperationException exception) {
            MegaCataclysm.LOGGER.warn(
                    "Could not read Cataclysm Infernal Forge cooldown; using {} ticks",
                    FALLBACK_COOLDOWN_TICKS,
                    exception);
            return FALLBACK_COOLDOWN_TICKS;
        }
    }
}
