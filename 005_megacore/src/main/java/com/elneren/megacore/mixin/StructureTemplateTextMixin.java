/*
 * Localizes authored text in a structure template by passing the NBT of each block in every
 * palette, and of each entity, to OwnedStructureText.localize keyed by the template id. The
 * resource-load hook calls it once per loaded template.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.text.OwnedStructureText;
import com.elneren.megacore.text.StructureTemplateTextAccess;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(StructureTemplate.class)
public abstract class StructureTemplateTextMixin implements StructureTemplateTextAccess {
	@Shadow @Final private List<StructureTemplate.Palette> palettes;
	@Shadow @Final private List<StructureTemplate.StructureEntityInfo> entityInfoList;

	@Override
	public void megacore$localizeAuthoredText(ResourceLocation id) {
		// Templates whose id has no rules exit before any palette or entity is walked.
		if (!OwnedStructureText.hasRules(id)) return;
		// Every palette is visited, so all variants of the template get the same localization.
		for (StructureTemplate.Palette palette : palettes)
			for (StructureTemplate.StructureBlockInfo block : palette.blocks()) OwnedStructureText.localize(id, block.nbt());
		for (StructureTemplate.StructureEntityInfo entity : entityInfoList) OwnedStructureText.localize(id, entity.nbt);
	}
}
