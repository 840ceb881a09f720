/*
 * Translates the "must be run by a player" error of a screen-shake test command, by redirecting
 * the first Component.literal call in its run method.
 */
package com.elneren.megacore.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.BreadRes.DesertStorms.commands.ScreenShakeTestCommand", remap = false)
public abstract class NativeUiScreenShakeTestCommandTextMixin {

    @Redirect(method = "run(Lnet/minecraft/commands/CommandSourceStack;FI)I",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", ordinal = 0),
            require = 1,
            allow = 1,
            remap = false)
    private static MutableComponent megacore$nativeText0(String source) {
        // Matching is exact, so "This command must be run by a player." becomes translatable,
        // while any other message, even one missing the final period, stays literal.
        return source.equals("This command must be run by a player.") ? Component.translatable("native.megacore.ui.5cf39b478b4d") : Component.literal(source);
    }
}
