/*
 * At the start of each book render, compares the global Language instance with the one seen last
 * time. On a change it records the new instance and resets the shadowed cached page index.
 */
package com.elneren.megacore.mixin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.locale.Language;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Invalidates the book's cached page whenever the active language changes, so the page
 * is rebuilt in the current language.
 */
@Mixin(BookViewScreen.class)
public abstract class BookLanguageCacheMixin {
	@Shadow private int cachedPage;
	/**
	 * This is null until the first render, so the first frame always resets the cache once.
	 */
	@Unique private Language megacore$renderLanguage;

	@Inject(method = "render", at = @At("HEAD"), require = 1, allow = 1)
	private void megacore$refreshLanguage(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
		Language current = Language.getInstance();
		// The comparison is by identity. A reload that installs a new Language object counts as a
		// change, even when the selected language is the same.
		if (this.megacore$renderLanguage == current) return;
		this.megacore$renderLanguage = current;
		// Page indexes are never negative, so -1 matches no cached page.
		this.cachedPage = -1;
	}
}
