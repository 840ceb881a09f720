/*
 * Translates two label prefixes built when a debug text widget shows an exception, by redirecting
 * the first and third Component.literal calls in buildContent. Matching text becomes a
 * translatable component and anything else is rebuilt unchanged, so the widget still works if the
 * labels differ.
 */
package com.elneren.megacore.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.gui.debug.DebugTextWidget", remap = false)
public abstract class NativeUiDebugTextWidgetTextMixin {

    @Redirect(method = "buildContent(Ljava/lang/Exception;)Lnet/irisshaders/iris/gui/debug/DebugTextWidget$Content;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", ordinal = 0),
            require = 1,
            allow = 1,
            remap = false)
    private MutableComponent megacore$nativeText0(String source) {
        return source.equals("Error: ") ? Component.translatable("native.megacore.ui.8eecdde079a9") : Component.literal(source);
    }

    /**
     * ordinal 2 skips the second call (ordinal 1), which keeps its literal text; only a call
     * passing exactly "Stack trace: ", trailing space included, becomes translatable.
     */
    @Redirect(method = "buildContent(Ljava/lang/Exception;)Lnet/irisshaders/iris/gui/debug/DebugTextWidget$Content;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", ordinal = 2),
            require = 1,
            allow = 1,
            remap = false)
    private MutableComponent megacore$nativeText1(String source) {
        return source.equals("Stack trace: ") ? Component.translatable("native.megacore.ui.2fe29c45adcf") : Component.literal(source);
    }
}
