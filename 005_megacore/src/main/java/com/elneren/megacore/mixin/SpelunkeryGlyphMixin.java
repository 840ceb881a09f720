/*
 * Rewrites a spelunkery table word button from another mod after it is constructed, replacing its
 * glyphText with SpelunkeryGlyphs.renderableRunes of the original. @Pseudo lets the mixin load
 * without that class present.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.text.SpelunkeryGlyphs;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the word button's glyph text with renderable runes. */
@Pseudo
@Mixin(targets = "com.github.alexmodguy.alexscaves.client.gui.SpelunkeryTableWordButton", remap = false)
public abstract class SpelunkeryGlyphMixin {
	@Shadow private Component glyphText;

	/**
	 * require and allow of 1 make application fail if the constructor hook matches zero times or
	 * more than once.
	 */
	@Inject(method = "<init>", at = @At("RETURN"), require = 1, allow = 1, remap = false)
	private void megacore$renderableRunes(CallbackInfo ci) {
		glyphText = SpelunkeryGlyphs.renderableRunes(glyphText);
	}
}
