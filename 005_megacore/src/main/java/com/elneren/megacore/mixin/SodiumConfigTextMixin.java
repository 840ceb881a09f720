/*
 * Substitutes a fixed list of nine localized components for each read of
 * ConfigCorruptedScreen.TEXT_BODY inside render.
 */
package com.elneren.megacore.mixin;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the body text of Sodium's config-corrupted screen with translatable lines.
 * {@code @Pseudo} leaves this mixin inert when Sodium is absent.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gui.screen.ConfigCorruptedScreen",
        remap = false)
public abstract class SodiumConfigTextMixin {
    /**
     * Nine entries, indices 0 to 8. Positions 3 and 7 are empty lines, and the rest use
     * translatable keys, so index 4 gives native.megacore.sodium.config_body.4. The list is built
     * once and is unmodifiable.
     */
    @Unique
    private static final List<Component> megacore$configLines = IntStream.range(0, 9)
            .<Component>mapToObj(index -> index == 3 || index == 7
                    ? Component.empty()
                    : Component.translatable("native.megacore.sodium.config_body." + index))
            .toList();

    /**
     * With require and allow both set to 3, render must contain exactly three reads of TEXT_BODY,
     * and each of them is redirected here.
     */
    @Redirect(
            method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
            at = @At(value = "FIELD", target = "Lnet/caffeinemc/mods/sodium/client/gui/screen/ConfigCorruptedScreen;TEXT_BODY:Ljava/util/List;"),
            require = 3, allow = 3)
    private List<Component> megacore$localizedBody() {
        return megacore$configLines;
    }
}
