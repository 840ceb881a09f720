/*
 * Keeps per-definition planners that producers register to compute anchor positions for authored
 * locations: one approach planner, one safe-arrival planner, and any number of extra-role
 * planners. Registration checks the definition in AuthoredLocationCatalog, so a definition must be
 * registered in the catalog before its planners. Each registry accepts one planner per key and
 * rejects a second. Lookups read the shared maps under the class lock and then run the planner
 * outside it. When approach or safe-arrival has no planner, the result falls back to the primary
 * anchor shifted by the quest's fast-travel offset.
 */
package com.elneren.megacore.location;

import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.world.road.OwnedRoadPlanning;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * Producer-owned anchor planners addressed by complete authored location identity.
 */
public final class AuthoredLocationAnchorPlanners {
	/**
	 * Keyed by definition id; the class monitor guards this map and the two below, both for writes
	 * and for reads.
	 */
	private static final Map<ResourceLocation, ApproachPlanner> APPROACH = new LinkedHashMap<>();
	private static final Map<ResourceLocation, SafeArrivalPlanner> SAFE_ARRIVAL = new LinkedHashMap<>();
	/**
	 * Definition id to (role to planner), for roles outside the four standard ones.
	 */
	private static final Map<ResourceLocation, Map<ResourceLocation, ApproachPlanner>> ADDITIONAL = new LinkedHashMap<>();

	private AuthoredLocationAnchorPlanners() {}

	/** Registers a producer-owned planner for an additional, non-standard anchor role. */
	public static synchronized void registerAdditionalRole(
		ResourceLocation definitionId,
		ResourceLocation producerId,
		ResourceLocation role,
		ApproachPlanner planner
	) {
		// Throws for an unknown definition id, so registration must follow catalog registration.
		AuthoredLocationDefinition definition = AuthoredLocationCatalog.require(definitionId);
		// Rejects a caller that is not the declared producer, a role the definition does not
		// declare, and any of the four standard roles, which have their own registries or none.
		if (
			!definition.producerId().equals(producerId)
				|| !definition.anchorRoles().contains(role)
				|| Set.of(
					LocationAnchorRole.PRIMARY,
					LocationAnchorRole.ENTRANCE,
					LocationAnchorRole.APPROACH,
					LocationAnchorRole.SAFE_ARRIVAL
				).contains(role)
		) {
			throw new IllegalArgumentException("Invalid additional anchor owner/role: " + definitionId + "/" + role);
		}
		// The inner map is created on first use; putIfAbsent makes the first planner for a role
		// win, and a second registration throws instead of replacing it.
		if (ADDITIONAL.computeIfAbsent(definitionId, ignored -> new LinkedHashMap<>()).putIfAbsent(role, Objects.requireNonNull(planner)) != null) {
			throw new IllegalStateException("Duplicate structural role planner: " + definitionId + "/" + role);
		}
	}

	/**
	 * Computes every extra-role anchor for one definition and returns an immutable
	 * role-to-position map; it is empty when no extra planners are registered.
	 */
	public static Map<ResourceLocation, BlockPos> additionalAnchors(
		ServerLevel level,
		ResourceLocation definitionId,
		AuthoredLocationPlanningContext context,
		OwnedRoadPlanning.SitePreflight site
	) {
		Map<ResourceLocation, ApproachPlanner> planners;
		synchronized (AuthoredLocationAnchorPlanners.class) {
			// Takes a snapshot under the lock so the planners below run without holding it, and a
			// registration made at the same time cannot disturb the iteration.
			planners = Map.copyOf(ADDITIONAL.getOrDefault(definitionId, Map.of()));
		}
		Map<ResourceLocation, BlockPos> result = new LinkedHashMap<>();
		// Each planned position goes through immutable() so the returned map does not share a
		// mutable BlockPos with the planner.
		planners.forEach((role, planner) -> result.put(role, planner.plan(level, context, site).immutable()));
		return Map.copyOf(result);
	}

	public static synchronized void registerApproach(ResourceLocation definitionId, ResourceLocation producerId, ApproachPlanner planner) {
		AuthoredLocationDefinition definition = AuthoredLocationCatalog.require(definitionId);
		if (!definition.producerId().equals(producerId)) {
			throw new IllegalArgumentException("Only the declared producer may plan anchors for " + definitionId);
		}
		if (APPROACH.putIfAbsent(definitionId, planner) != null) {
			throw new IllegalStateException("Duplicate approach planner for " + definitionId);
		}
	}

	/**
	 * The site must belong to this definition. Without a registered planner the result is primary
	 * offset by fastTravelOffset, for example primary (100, 64, 200) with offset (3, 0, -2) gives
	 * (103, 64, 198).
	 */
	public static BlockPos approach(ServerLevel level, QuestDefinition quest, ResourceLocation definitionId, AuthoredLocationPlanningContext context, OwnedRoadPlanning.SitePreflight site) {
		requireSite(definitionId, site);
		ApproachPlanner planner;
		synchronized (AuthoredLocationAnchorPlanners.class) {
			planner = APPROACH.get(definitionId);
		}
		return planner == null
			? context.primary().offset(quest.location().fastTravelOffset())
			: planner.plan(level, context, site);
	}

	public static synchronized void registerSafeArrival(ResourceLocation definitionId, ResourceLocation producerId, SafeArrivalPlanner planner) {
		AuthoredLocationDefinition definition = AuthoredLocationCatalog.require(definitionId);
		if (!definition.producerId().equals(producerId)) {
			throw new IllegalArgumentException("Only the declared producer may plan anchors for " + definitionId);
		}
		if (SAFE_ARRIVAL.putIfAbsent(definitionId, planner) != null) {
			throw new IllegalStateException("Duplicate safe-arrival planner for " + definitionId);
		}
	}

	/**
	 * Follows the same path as approach, using the safe-arrival registry and the same
	 * primary-plus-offset fallback.
	 */
	public static BlockPos safeArrival(ServerLevel level, QuestDefinition quest, ResourceLocation definitionId, AuthoredLocationPlanningContext context, OwnedRoadPlanning.SitePreflight site) {
		requireSite(definitionId, site);
		SafeArrivalPlanner planner;
		synchronized (AuthoredLocationAnchorPlanners.class) {
			planner = SAFE_ARRIVAL.get(definitionId);
		}
		return planner == null
			? context.primary().offset(quest.location().fastTravelOffset())
			: planner.plan(level, context, site);
	}

	/**
	 * A null site, or a site whose locationId names another definition, is rejected before any
	 * planner runs.
	 */
	private static void requireSite(ResourceLocation definitionId, OwnedRoadPlanning.SitePreflight site) {
		if (site == null || !definitionId.equals(site.locationId())) {
			throw new IllegalArgumentException("Producer anchor planning requires its preplanned seed-owned site");
		}
	}

	@FunctionalInterface
	public interface ApproachPlanner {
		BlockPos plan(ServerLevel level, AuthoredLocationPlanningContext context, OwnedRoadPlanning.SitePreflight site);
	}

	@FunctionalInterface
	public interface SafeArrivalPlanner {
		BlockPos plan(ServerLevel level, AuthoredLocationPlanningContext context, OwnedRoadPlanning.SitePreflight site);
	}
}
