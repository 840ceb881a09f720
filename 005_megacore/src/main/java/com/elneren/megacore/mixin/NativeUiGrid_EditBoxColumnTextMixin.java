/*
 * Routes the exact text "grid.editbox" produced in a grid edit-box column's edit-widget factory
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
@Mixin(targets = "yesman.epicfight.client.gui.datapack.widgets.Grid$EditBoxColumn", remap = false)
public abstract class NativeUiGrid_EditBoxColumnTextMixin {

    /**
     * The descriptor pins the overload whose last two parameters are Strings; require and allow of
     * 1 demand exactly one matching call.
     */
    @Redirect(method = "createEditWidget(Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/client/gui/Font;IIIILyesman/epicfight/client/gui/datapack/widgets/Grid$Row;Ljava/lang/String;Ljava/lang/String;)Lyesman/epicfight/client/gui/datapack/widgets/ResizableComponent;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", ordinal = 0),
            require = 1,
            allow = 1,
            remap = false)
    private MutableComponent megacore$nativeText0(String source) {
        // Any text other than exactly "grid.editbox" is rebuilt as the same literal, leaving it
        // untranslated.
        return source.equals("grid.editbox") ? Component.translatable("native.megacore.ui.3aab61c0ac0d") : Component.literal(source);
    }
}
