/*
 * After StructureTemplateManager loads a template from resources, passes the template and its id
 * to megacore$localizeAuthoredText. An empty Optional, meaning nothing was loaded, is left alone.
 * Injecting at RETURN lets the hook see the finished return value.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.text.StructureTemplateTextAccess;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Localizes authored text in templates right after they are loaded from resources. */
@Mixin(StructureTemplateManager.class)
public abstract class StructureResourceTextMixin {
	@Inject(method = "loadFromResource", at = @At("RETURN"), require = 1, allow = 1)
	private void megacore$authoredResourceText(ResourceLocation id, CallbackInfoReturnable<Optional<StructureTemplate>> cir) {
		// The cast holds because StructureTemplateTextMixin makes StructureTemplate implement
		// StructureTemplateTextAccess.
		cir.getReturnValue().ifPresent(template -> ((StructureTemplateTextAccess) template).megacore$localizeAuthoredText(id));
	}
}
