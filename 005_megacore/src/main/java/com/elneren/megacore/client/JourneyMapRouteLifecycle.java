/*
 * Decides, on each call, whether the route on the Minimap and Fullscreen surfaces is redrawn
 * against a usable viewport, cleared, or left as it is. resolve compares the dimension and target
 * with those from the previous call, stores the new ones, and passes each surface to decide with
 * that change flag and its viewport. A surface that wants the route but lacks a usable viewport is
 * cleared when the context changed and deferred otherwise. The flag is true only in the one call
 * where the change is first seen, and reset makes the next call count as a change.
 */
package com.elneren.megacore.client;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import journeymap.api.v2.client.display.Context;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Pure per-surface decision gate for client-only JourneyMap route groups.
 *
 * <p>Each surface is either reconciled against a usable viewport, cleared, or deferred. A surface without a usable
 * viewport is deferred, unless the dimension or target changed since the previous call, in which case it is
 * cleared.</p>
 */
final class JourneyMapRouteLifecycle {
    /**
     * Both fields start null, so the first resolve after construction or reset always sees a
     * changed context.
     */
    private ResourceKey<Level> lastDimension;
    private TargetIdentity lastTarget;

    Plan resolve(
            ResourceKey<Level> currentDimension,
            TargetIdentity desiredTarget,
            boolean assistanceEnabled,
            boolean fullscreenActive,
            Map<Context.UI, JourneyMapRouteLayout.Viewport> projections) {
        Objects.requireNonNull(currentDimension, "currentDimension");
        Objects.requireNonNull(projections, "currentViewports");

        boolean authoritativeContextChanged = !currentDimension.equals(lastDimension)
                || !Objects.equals(desiredTarget, lastTarget);
        // Stored before deciding, so a later call that still lacks a viewport defers instead of
        // clearing again.
        lastDimension = currentDimension;
        lastTarget = desiredTarget;

        EnumMap<Context.UI, SurfaceDecision> decisions = new EnumMap<>(Context.UI.class);
        // The minimap needs assistance enabled and the fullscreen map needs to be active; with no
        // target, both surfaces are cleared.
        decide(decisions, Context.UI.Minimap, desiredTarget != null && assistanceEnabled,
                authoritativeContextChanged, projections.get(Context.UI.Minimap));
        decide(decisions, Context.UI.Fullscreen, desiredTarget != null && fullscreenActive,
                authoritativeContextChanged, projections.get(Context.UI.Fullscreen));
        return new Plan(decisions);
    }

    void reset() {
        lastDimension = null;
        lastTarget = null;
    }

    private static void decide(
            EnumMap<Context.UI, SurfaceDecision> decisions,
            Context.UI surface,
            boolean wantedInThisSurface,
            boolean authoritativeContextChanged,
            JourneyMapRouteLayout.Viewport projection) {
        if (!wantedInThisSurface) {
            // Clearing does not depend on whether a projection is available.
            decisions.put(surface, new SurfaceDecision(Action.CLEAR, null));
            return;
        }
        if (projection == null || !projection.isUsable()) {
            decisions.put(surface, new SurfaceDecision(
                    authoritativeContextChanged ? Action.CLEAR : Action.DEFER, null));
            return;
        }
        decisions.put(surface, new SurfaceDecision(Action.RECONCILE, projection));
    }

    enum Action { RECONCILE, CLEAR, DEFER }

    /**
     * Equality of these two strings decides whether the target changed between calls.
     */
    record TargetIdentity(String questId, String dimension) {
        TargetIdentity {
            if (questId == null || questId.isBlank() || dimension == null || dimension.isBlank()) {
                throw new IllegalArgumentException("Route target identity must be stable and non-empty");
            }
        }
    }

    record SurfaceDecision(Action action, JourneyMapRouteLayout.Viewport viewport) {
        SurfaceDecision {
            Objects.requireNonNull(action, "action");
            // A viewport is required exactly when the action is RECONCILE.
            if ((action == Action.RECONCILE) != (viewport != null)) {
                throw new IllegalArgumentException("Only a reconcile decision may carry a viewport");
            }
        }
    }

    record Plan(Map<Context.UI, SurfaceDecision> decisions) {
        Plan {
            Objects.requireNonNull(decisions, "decisions");
            // The decisions are copied, checked for both surfaces and then stored as an
            // unmodifiable map, so later edits to the caller's map do not reach the plan.
            EnumMap<Context.UI, SurfaceDecision> copied = new EnumMap<>(Context.UI.class);
            copied.putAll(decisions);
            for (Context.UI required : new Context.UI[] { Context.UI.Minimap, Context.UI.Fullscreen }) {
                if (!copied.containsKey(required)) {
                    throw new IllegalArgumentException("Missing route decision for " + required);
                }
            }
            decisions = Map.copyOf(copied);
        }

        SurfaceDecision decision(Context.UI surface) {
            SurfaceDecision decision = decisions.get(surface);
            // Plans built by resolve hold only Minimap and Fullscreen, so asking one for Webmap
            // fails here.
            if (decision == null) {
                throw new IllegalArgumentException("Unsupported route surface " + surface);
            }
            return decision;
        }
    }
}
