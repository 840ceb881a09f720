/*
 * Describes one authored location: identity, kind, scope, dimension, multiplicity, producer,
 * anchor roles and semantic classes. The constructor makes both sets immutable and enforces the
 * rules linking classes to roles. The query methods then derive whether it is a point of interest
 * and what kind of overland approach it has.
 */
package com.elneren.megacore.location;

import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record AuthoredLocationDefinition(
	AuthoredLocationIdentity identity,
	AuthoredLocationKind kind,
	LocationScope scope,
	ResourceLocation dimension,
	LocationMultiplicity multiplicity,
	ResourceLocation producerId,
	Set<ResourceLocation> anchorRoles,
	Set<ResourceLocation> semanticClasses
) {
	public static final ResourceLocation POINT_OF_INTEREST =
		ResourceLocation.fromNamespaceAndPath("megacore", "point_of_interest");

	/** Marks a point of interest whose approach depends on the terrain and is not available initially. */
	public static final ResourceLocation TERRAIN_DEPENDENT_APPROACH =
		ResourceLocation.fromNamespaceAndPath("megacore", "terrain_dependent_approach");

	public AuthoredLocationDefinition {
		Objects.requireNonNull(identity, "identity");
		Objects.requireNonNull(kind, "kind");
		Objects.requireNonNull(scope, "scope");
		Objects.requireNonNull(dimension, "dimension");
		Objects.requireNonNull(multiplicity, "multiplicity");
		Objects.requireNonNull(producerId, "producerId");
		// Set.copyOf makes both sets immutable and rejects null elements.
		anchorRoles = Set.copyOf(Objects.requireNonNull(anchorRoles, "anchorRoles"));
		semanticClasses = Set.copyOf(Objects.requireNonNull(semanticClasses, "semanticClasses"));
		// Every scope other than WORLD is rejected.
		if (scope != LocationScope.WORLD) {
			throw new IllegalArgumentException("Current permanent exterior catalog is WORLD scoped: " + identity.id());
		}
		if (semanticClasses.contains(POINT_OF_INTEREST) && !anchorRoles.contains(LocationAnchorRole.PRIMARY)) {
			throw new IllegalArgumentException("A point of interest requires a primary anchor: " + identity.id());
		}
		// Terrain-dependent approach requires both the point-of-interest class and an APPROACH
		// role.
		if (semanticClasses.contains(TERRAIN_DEPENDENT_APPROACH)
				&& (!semanticClasses.contains(POINT_OF_INTEREST)
				|| !anchorRoles.contains(LocationAnchorRole.APPROACH))) {
			throw new IllegalArgumentException("A terrain-dependent approach requires a mapped road destination: " + identity.id());
		}
	}

	public ResourceLocation id() {
		return identity.id();
	}

	public String nameKey() {
		return identity.nameKey();
	}

	public boolean isPointOfInterest() {
		return semanticClasses.contains(POINT_OF_INTEREST);
	}

	public boolean hasOverlandApproach() {
		return isPointOfInterest() && anchorRoles.contains(LocationAnchorRole.APPROACH);
	}

	/** An overland approach that is not marked as terrain-dependent. */
	public boolean hasInitialOverlandApproach() {
		// A point of interest with APPROACH and no terrain-dependent class returns true; adding
		// that class makes it false while hasOverlandApproach stays true.
		return hasOverlandApproach() && !semanticClasses.contains(TERRAIN_DEPENDENT_APPROACH);
	}
}
