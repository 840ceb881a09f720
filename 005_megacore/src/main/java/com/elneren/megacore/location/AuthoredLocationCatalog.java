/*
 * Holds, for this process, every authored location definition, keyed by id in registration order,
 * until the catalog is sealed. Each registration merges the existing definitions with the new ones
 * and validates the whole set before anything is replaced, so a rejected contribution leaves the
 * catalog unchanged. Sealing needs a non-empty catalog and a passing seed-plan coverage check.
 * After sealing, no further registrations are accepted, while lookups continue to work.
 */
package com.elneren.megacore.location;

import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Process-local catalog of registered authored location definitions.
 */
public final class AuthoredLocationCatalog {
	private static final Map<ResourceLocation, AuthoredLocationDefinition> DEFINITIONS = new LinkedHashMap<>();
	/**
	 * Set once by seal and never cleared in this class.
	 */
	private static boolean sealed;

	private AuthoredLocationCatalog() {}

	public static synchronized void register(AuthoredLocationDefinition definition) {
		registerAll(List.of(definition));
	}

	/**
	 * Validates the complete previous catalog and a complete contribution together before
	 * replacing the catalog contents.
	 */
	public static synchronized void registerAll(Collection<AuthoredLocationDefinition> contribution) {
		if (sealed) {
			throw new IllegalStateException("Authored location catalog is sealed");
		}
		Objects.requireNonNull(contribution, "contribution");
		if (contribution.isEmpty()) {
			throw new IllegalArgumentException("Authored location contribution must not be empty");
		}
		// Existing definitions come first, so on a clash the message names the one already
		// registered as "previous".
		var combined = new ArrayList<>(DEFINITIONS.values());
		combined.addAll(contribution);
		// Validation happens before clear(); if A and B are registered and the contribution
		// repeats B, validatedCopy throws and A and B remain.
		var validated = validatedCopy(combined);
		DEFINITIONS.clear();
		validated.forEach(definition -> DEFINITIONS.put(definition.id(), definition));
	}

	public static synchronized AuthoredLocationDefinition require(ResourceLocation id) {
		AuthoredLocationDefinition definition = DEFINITIONS.get(Objects.requireNonNull(id, "id"));
		if (definition == null) {
			throw new IllegalArgumentException("Unknown authored location definition: " + id);
		}
		return definition;
	}

	public static synchronized Collection<AuthoredLocationDefinition> all() {
		return List.copyOf(DEFINITIONS.values());
	}

	/**
	 * Filters on the namespace of the definition id, not on producerId.
	 */
	public static synchronized List<AuthoredLocationDefinition> ownedBy(String namespace) {
		Objects.requireNonNull(namespace, "namespace");
		return DEFINITIONS.values().stream().filter(d -> d.id().getNamespace().equals(namespace)).toList();
	}

	public static synchronized void seal() {
		if (DEFINITIONS.isEmpty()) {
			throw new IllegalStateException("Cannot seal an empty authored location catalog");
		}
		// sealed is set only after this call returns normally.
		AuthoredLocationSeedPlan.requireCatalogPolicyCoverage(DEFINITIONS.values());
		sealed = true;
	}

	public static synchronized boolean isSealed() {
		return sealed;
	}

	/**
	 * Only builds a WORLD-scoped point-of-interest definition and does not register it. The roles
	 * array becomes an immutable set, so a repeated role throws.
	 */
	public static AuthoredLocationDefinition worldPointOfInterest(
		AuthoredLocationIdentity identity,
		AuthoredLocationKind kind,
		ResourceLocation dimension,
		LocationMultiplicity multiplicity,
		ResourceLocation producerId,
		ResourceLocation... roles
	) {
		return new AuthoredLocationDefinition(
			identity,
			kind,
			LocationScope.WORLD,
			dimension,
			multiplicity,
			producerId,
			Set.of(roles),
			Set.of(AuthoredLocationDefinition.POINT_OF_INTEREST)
		);
	}

	/**
	 * Returns the definitions in first-seen order. Both a repeated id and a repeated nameKey are
	 * rejected, each reported with both owners.
	 */
	static List<AuthoredLocationDefinition> validatedCopy(Collection<AuthoredLocationDefinition> definitions) {
		Objects.requireNonNull(definitions, "definitions");
		if (definitions.isEmpty()) {
			throw new IllegalArgumentException("Authored location definition set must not be empty");
		}
		var byId = new LinkedHashMap<ResourceLocation, AuthoredLocationDefinition>();
		var byNameKey = new LinkedHashMap<String, ResourceLocation>();
		for (var definition : definitions) {
			Objects.requireNonNull(definition, "definition");
			var previous = byId.putIfAbsent(definition.id(), definition);
			if (previous != null) {
				throw new IllegalStateException("Duplicate authored location identity " + definition.id()
					+ " with kinds " + previous.kind() + " and " + definition.kind());
			}
			var previousNameOwner = byNameKey.putIfAbsent(definition.nameKey(), definition.id());
			if (previousNameOwner != null) {
				throw new IllegalStateException("Duplicate authored location nameKey " + definition.nameKey()
					+ " for " + previousNameOwner + " and " + definition.id());
			}
		}
		return List.copyOf(byId.values());
	}
}
