/*
 * Translates the fixed English text that the target Tetris screen draws. Two argument modifiers
 * rewrite the string passed to drawString and to drawCenteredString. Exact matches of known
 * strings become translation keys resolved through Component.translatable, and any other text
 * passes through as it was.
 */
package com.elneren.megacore.mixin;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(
        targets = "com.github.alexthe666.citadel.client.game.Tetris",
        remap = false
)
public abstract class CitadelTetrisTextMixin {
    /**
     * require and allow of 6 demand exactly six matching drawString calls in render; any other
     * count makes the mixin fail to apply.
     */
    @ModifyArg(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Ljava/lang/String;III)I"
            ),
            index = 1,
            require = 6,
            allow = 6,
            remap = false
    )
    private String megacore$tetrisInstructions(String source) {
        // Matching is exact and case-sensitive; a null key marks text that is not one of the known
        // instructions.
        String key = switch (source) {
            case "[LEFT ARROW] move left" -> "native.megacore.tetris.left";
            case "[RIGHT ARROW] move right" -> "native.megacore.tetris.right";
            case "[UP ARROW] rotate" -> "native.megacore.tetris.rotate";
            case "[DOWN ARROW] quick drop" -> "native.megacore.tetris.drop";
            case "[T] start over" -> "native.megacore.tetris.restart";
            case "Happy april fools from Citadel" -> "native.megacore.tetris.april";
            default -> null;
        };
        // getString resolves the key in the current language; for example, "[T] start over"
        // becomes the text stored under native.megacore.tetris.restart.
        return key == null ? source : Component.translatable(key).getString();
    }

    /**
     * Exactly three drawCenteredString calls in render must match.
     */
    @ModifyArg(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;drawCenteredString(Lnet/minecraft/client/gui/Font;Ljava/lang/String;III)V"
            ),
            index = 1,
            require = 3,
            allow = 3,
            remap = false
    )
    private String megacore$tetrisHeadings(String source) {
        // Only the exact strings "SCORE" and "GAME OVER" are replaced.
        return switch (source) {
            case "SCORE" -> Component.translatable("native.megacore.tetris.score").getString();
            case "GAME OVER" -> Component.translatable("native.megacore.tetris.over").getString();
            default -> source;
        };
    }
}
