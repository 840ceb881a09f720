/*
 * Replaces two English messages in a conversion job with translation keys. It does this by
 * redirecting the first Component.literal call in the job's start method and in its per-chunk
 * method. Each handler matches the text exactly and returns Component.translatable for it. Any
 * other text is rebuilt as the same literal, so a changed message simply stays untranslated.
 */
package com.elneren.megacore.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "noobanidus.mods.lootr.common.command.CustomConvertJob", remap = false)
public abstract class NativeUiCustomConvertJobTextMixin {

    /**
     * ordinal 0 is the first Component.literal call in start; require = 1 and allow = 1 make Mixin
     * fail unless exactly one call matches.
     */
    @Redirect(method = "start(Lnet/minecraft/server/MinecraftServer;Lnet/minecraft/server/level/ServerLevel;Ljava/util/List;Lnet/minecraft/commands/CommandSourceStack;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", ordinal = 0),
            require = 1,
            allow = 1,
            remap = false)
    private static MutableComponent megacore$nativeText0(String source) {
        // A null source would throw here, since equals is called on it.
        return source.equals("A conversion job is already running.") ? Component.translatable("native.megacore.ui.7f052654fe9b") : Component.literal(source);
    }

    @Redirect(method = "processOneChunkOnServerThread(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;Lnet/minecraft/commands/CommandSourceStack;)I",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", ordinal = 0),
            require = 1,
            allow = 1,
            remap = false)
    private static MutableComponent megacore$nativeText1(String source) {
        return source.equals("Level not found.") ? Component.translatable("native.megacore.ui.9a3c7c772c2e") : Component.literal(source);
    }
}
