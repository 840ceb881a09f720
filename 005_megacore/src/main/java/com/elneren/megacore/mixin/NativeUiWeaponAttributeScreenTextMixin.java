/*
 * Translates seven attribute labels built in a weapon attribute screen's constructor, with one
 * redirect per Component.literal call at ordinals 0 through 6 in call order. Each handler expects
 * a single label at its position and swaps it for its own translation key, rebuilding any other
 * text as the same literal. Because each redirect is bound by position, inserting or reordering
 * literal calls in the constructor shifts which text reaches which handler. A mismatched label
 * then stays untranslated rather than getting the wrong key, and require = 1 fails loading only if
 * there is no call at that ordinal.
 */
package com.elneren.megacore.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "yesman.epicfight.client.gui.datapack.screen.WeaponAttributeScreen", remap = false)
public abstract class NativeUiWeaponAttributeScreenTextMixin {

    /**
     * ordinal 0, the first Component.literal call in the constructor, is expected to carry
     * "impact".
     */
    @Redirect(method = "<init>(Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/nbt/CompoundTag;Lyesman/epicfight/client/gui/datapack/screen/DatapackEditScreen$ItemCapabilityTab$ItemType;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", ordinal = 0),
            require = 1,
            allow = 1,
            remap = false)
    private static MutableComponent megacore$nativeText0(String source) {
        return source.equals("impact") ? Component.translatable("native.megacore.ui.6f61f46c23a6") : Component.literal(source);
    }

    /**
     * ordinal 1 must be the second literal call. For example, if the constructor passed
     * "max_strikes" here, this handler would return Component.literal("max_strikes") untranslated,
     * because it only matches "armor_negation".
     */
    @Redirect(method = "<init>(Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/nbt/CompoundTag;Lyesman/epicfight/client/gui/datapack/screen/DatapackEditScreen$ItemCapabilityTab$ItemType;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", ordinal = 1),
            require = 1,
            allow = 1,
            remap = false)
    private static MutableComponent megacore$nativeText1(String source) {
        return source.equals("armor_negation") ? Component.translatable("native.megacore.ui.8f0d8f2fe880") : Component.literal(source);
    }

    /**
     * ordinal 2 expects "max_strikes"; the handlers can be checked against the constructor by
     * counting its literal calls from zero.
     */
    @Redirect(method = "<init>(Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/nbt/CompoundTag;Lyesman/epicfight/client/gui/datapack/screen/DatapackEditScreen$ItemCapabilityTab$ItemType;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", ordinal = 2),
            require = 1,
            allow = 1,
            remap = false)
    private static MutableComponent megacore$nativeText2(String source) {
        return source.equals("max_strikes") ? Component.translatable("native.megacore.ui.2aadbc9ca712") : Component.literal(source);
    }

    /**
     * ordinal 3, the fourth literal call, carries "damage_bonus"; the handler names run from
     * nativeText0 to nativeText6 in the same order as the ordinals.
     */
    @Redirect(method = "<init>(Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/nbt/CompoundTag;Lyesman/epicfight/client/gui/datapack/screen/DatapackEditScreen$ItemCapabilityTab$ItemType;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", ordinal = 3),
            require = 1,
            allow = 1,
            remap = false)
    private static MutableComponent megacore$nativeText3(String source) {
        return source.equals("damage_bonus") ? Component.translatable("native.megacore.ui.cd11908f2fca") : Component.literal(source);
    }

    @Redirect(method = "<init>(Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/nbt/CompoundTag;Lyesman/epicfight/client/gui/datapack/screen/DatapackEditScreen$ItemCapabilityTab$ItemType;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", ordinal = 4),
            require = 1,
            allow = 1,
            remap = false)
    private static MutableComponent megacore$nativeText4(String source) {
        return source.equals("speed_bonus") ? Component.translatable("native.megacore.ui.1a3c22c469d8") : Component.literal(source);
    }

    @Redirect(method = "<init>(Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/nbt/CompoundTag;Lyesman/epicfight/client/gui/datapack/screen/DatapackEditScreen$ItemCapabilityTab$ItemType;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", ordinal = 5),
            require = 1,
            allow = 1,
            remap = false)
    private static MutableComponent megacore$nativeText5(String source) {
        return source.equals("stun_armor") ? Component.translatable("native.megacore.ui.f51585d7f28b") : Component.literal(source);
    }

    /**
     * ordinal 6 is the last redirect here; any Component.literal call after it in the constructor
     * is left alone.
     */
    @Redirect(method = "<init>(Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/nbt/CompoundTag;Lyesman/epicfight/client/gui/datapack/screen/DatapackEditScreen$ItemCapabilityTab$ItemType;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", ordinal = 6),
            require = 1,
            allow = 1,
            remap = false)
    private static MutableComponent megacore$nativeText6(String source) {
        return source.equals("weight") ? Component.translatable("native.megacore.ui.0844df8fee9e") : Component.literal(source);
    }
}
