/*
 * Binds an id to a name key that must be exactly "location.<namespace>.<path>", for example
 * megacore:tower gives location.megacore.tower.
 */
package com.elneren.megacore.location;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** The owned identity and matching name key of one authored place definition. */
public record AuthoredLocationIdentity(ResourceLocation id, String nameKey) {
	public AuthoredLocationIdentity {
		Objects.requireNonNull(id, "id");
		nameKey = Objects.requireNonNull(nameKey, "nameKey").strip();
		String requiredKey = "location." + id.getNamespace() + "." + id.getPath();
		// The key is stripped first. The pattern has no '/', so an id whose path contains a slash
		// can never build a valid key.
		if (!nameKey.equals(requiredKey) || !nameKey.matches("[a-z0-9_.-]+")) {
			throw new IllegalArgumentException(
				"Authored location nameKey must exactly match physical identity " + requiredKey
			);
		}
	}

	public static AuthoredLocationIdentity owned(String namespace, String path) {
		ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path);
		return new AuthoredLocationIdentity(id, "location." + namespace + "." + path);
	}

	/** Requires the owner namespace to be the namespace of the given id. */
	public static AuthoredLocationIdentity ownedBy(String ownerNamespace, ResourceLocation id) {
		Objects.requireNonNull(id, "id");
		// Rejects ids outside the owner's namespace before the key is built.
		if (!ownerNamespace.equals(id.getNamespace())) {
			throw new IllegalArgumentException("Authored location " + id + " is not owned by namespace " + ownerNamespace);
		}
		return owned(ownerNamespace, id.getPath());
	}
}
