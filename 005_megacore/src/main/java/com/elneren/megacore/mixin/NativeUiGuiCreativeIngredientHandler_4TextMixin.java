/*
 * Translates the exact placeholder "Nothing to select" built in an ingredient handler's
 * createControls, by redirecting that method's first Component.literal call; other text is rebuilt
 * unchanged.
 */
package com.elneren.megacore.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "team.creative.creativecore.common.util.ingredient.GuiCreativeIngredientHandler$4", remap = false)
public abstract class NativeUiGuiCreativeIngredientHandler_4TextMixin {

    /**
     * Only the first call is redirected, and require and allow of 1 make loading fail if that call
     * cannot be matched exactly once.
     */
    @Redirect(method = "createControls(Lteam/creative/creativecore/common/gui/GuiParent;Lteam/creative/creativecore/common/util/ingredient/CreativeIngredient;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", ordinal = 0),
            require = 1,
            allow = 1,
            remap = false)
    private MutableComponent megacore$nativeText0(String source) {
        return source.equals("Nothing to select") ? Component.translatable("native.megacore.ui.d5ee5a42f168") : Component.literal(source);
    }
}
