package com.elneren.megacore.util;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class ResourceIds {
	private ResourceIds() {}

	/**
	 * Parses an identifier, returning null for blank or malformed input and for
	 * identifiers with an empty path.
	 */
	@Nullable
	public static ResourceLocation parseNonBlank(@Nullable String raw) {
		if (raw == null || raw.isBlank()) return null;
		ResourceLocation parsed = ResourceLocation.tryParse(raw);
		// A well-formed identifier whose path is blank is rejected the same way as malformed text.
		return parsed == null || parsed.getPath().isBlank() ? null : parsed;
	}
}
