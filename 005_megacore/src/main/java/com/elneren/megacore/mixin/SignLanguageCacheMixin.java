package com.elneren.megacore.mixin;

import java.util.function.Function;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.entity.SignText;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Drops SignText's cached render lines whenever the active client language changes, so the
 * sign text is formatted again under the current language.
 */
@Mixin(SignText.class)
public abstract class SignLanguageCacheMixin {

    @Shadow private FormattedCharSequence[] renderMessages;

    /**
     * The Language the cached lines were built under. It is null before the first render, so the
     * first call always clears the cache.
     */
    @Unique
    private Language megacore$renderLanguage;

    @Inject(method = "getRenderMessages", at = @At("HEAD"), require = 1, allow = 1)
    private void megacore$refreshLanguage(
            final boolean filtered,
            final Function<Component, FormattedCharSequence> formatter,
            final CallbackInfoReturnable<FormattedCharSequence[]> ci) {
        final Language current = Language.getInstance();
        // Compared by reference, so any new Language instance counts as a change, even one with
        // the same content.
        if (megacore$renderLanguage != current) {
            megacore$renderLanguage = current;
            renderMessages = null; // Vanilla immediately regenerates through formatter.
        }
    }
}
