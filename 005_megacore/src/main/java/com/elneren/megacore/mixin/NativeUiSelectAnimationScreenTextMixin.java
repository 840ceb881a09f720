/*
 * Translates the exact text "datapack_edit.keyword" that an animation-selection screen builds in
 * its constructor, by redirecting the first Component.literal call there; other text stays a plain
 * literal.
 */
package com.elneren.megacore.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "yesman.epicfight.client.gui.datapack.screen.SelectAnimationScreen", remap = false)
public abstract class NativeUiSelectAnimationScreenTextMixin {

    /**
     * The <init> descriptor selects one constructor overload, so other constructors are untouched;
     * require and allow of 1 make Mixin fail unless the first literal call is found once.
     */
    @Redirect(method = "<init>(Lnet/minecraft/client/gui/screens/Screen;Ljava/util/function/Consumer;Ljava/util/function/Consumer;Ljava/util/function/Predicate;Lyesman/epicfight/api/asset/AssetAccessor;Lyesman/epicfight/api/asset/AssetAccessor;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", ordinal = 0),
            require = 1,
            allow = 1,
            remap = false)
    private static MutableComponent megacore$nativeText0(String source) {
        return source.equals("datapack_edit.keyword") ? Component.translatable("native.megacore.ui.be532464b854") : Component.literal(source);
    }
}
