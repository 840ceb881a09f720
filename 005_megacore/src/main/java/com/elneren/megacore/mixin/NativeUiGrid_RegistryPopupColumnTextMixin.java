/*
 * Routes the exact text "grid.popupEdit" from a registry popup column's edit-widget factory
 * through a translation key, by redirecting the first Component.literal call in that method.
 */
package com.elneren.megacore.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "yesman.epicfight.client.gui.datapack.widgets.Grid$RegistryPopupColumn", remap = false)
public abstract class NativeUiGrid_RegistryPopupColumnTextMixin {

    /**
     * Mixin fails at load unless exactly one call matches, because require and allow are both 1;
     * remap = false keeps the target names as written.
     */
    @Redirect(method = "createEditWidget(Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/client/gui/Font;IIIILyesman/epicfight/client/gui/datapack/widgets/Grid$Row;Ljava/lang/String;Ljava/lang/Object;)Lyesman/epicfight/client/gui/datapack/widgets/ResizableComponent;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", ordinal = 0),
            require = 1,
            allow = 1,
            remap = false)
    private MutableComponent megacore$nativeText0(String source) {
        // Shares its key with the plain popup column, so editing that translation changes the text
        // in both.
        return source.equals("grid.popupEdit") ? Component.translatable("native.megacore.ui.33a2c251dc1d") : Component.literal(source);
    }
}
