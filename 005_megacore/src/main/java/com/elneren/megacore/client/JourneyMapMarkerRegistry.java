/*
 * Keeps JourneyMap marker overlays in step with a list of desired markers, each reconcile
 * comparing that list with what was last published. New markers are shown, changed ones are
 * updated in place, and ones no longer wanted are removed. Each published entry pairs the live
 * overlay with a snapshot of its presentation. Comparing snapshots decides between doing nothing,
 * flagging a rerender, or removing and re-showing the overlay. Removed overlays go to a bounded
 * retired map, so a key that comes back reuses the same overlay object. A reconcile covers either
 * every surface or one Context.UI surface, leaving the others untouched.
 */
package com.elneren.megacore.client;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.IOverlayListener;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.model.TextProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

final class JourneyMapMarkerRegistry {
    /**
     * Bound on retired overlays; once it is exceeded, the entry inserted longest ago is dropped,
     * so a key retired 129 retirements earlier gets the caller's fresh overlay when it returns.
     */
    private static final int MAX_RETIRED_MARKERS = 128;
    /**
     * Every marker currently shown, keyed by its logical Key, with the state it was last applied
     * with; new keys are appended in the sorted order of the reconcile that adds them.
     */
    private final Map<Key, Published> published = new LinkedHashMap<>();
    /**
     * Overlays removed as obsolete; reviving the key copies the new presentation into the old
     * object, so its guid stays the same. A key is never here and in published at once, because
     * revival removes it first and retirement follows removal from published.
     */
    private final Map<Key, MarkerOverlay> retired = new LinkedHashMap<>();

    /**
     * Scope covers every surface, so any published marker on any UI that is absent from the list
     * is removed.
     */
    void reconcile(IClientAPI api, List<Desired> desiredMarkers) throws Exception {
        reconcileScoped(api, desiredMarkers, ignored -> true);
    }

    void reconcileSurface(
        IClientAPI api,
        Context.UI surface,
        List<Desired> desiredMarkers
    ) throws Exception {
        Objects.requireNonNull(surface, "surface");
        // Every desired marker must belong to the surface being reconciled.
        if (desiredMarkers.stream()
            .anyMatch(marker -> marker.key().surface() != surface)) {
            throw new IllegalArgumentException("Surface reconcile received a marker for another UI");
        }
        // Published markers on other surfaces fall outside this scope, so they survive even though
        // they are absent from this list.
        reconcileScoped(api, desiredMarkers, key -> key.surface() == surface);
    }

    private void reconcileScoped(
        IClientAPI api,
        List<Desired> desiredMarkers,
        Predicate<Key> scope
    ) throws Exception {
        Objects.requireNonNull(api, "api");
        Objects.requireNonNull(desiredMarkers, "desiredMarkers");
        Objects.requireNonNull(scope, "scope");
        // Sorted by Key and free of duplicates, so markers are shown in the same order whatever
        // order the caller built the list in.
        Map<Key, Desired> desired = canonicalDesired(desiredMarkers);
        // The obsolete pass below only looks at keys inside the scope, so a desired key outside it
        // is refused before anything is shown.
        if (desired.keySet().stream().anyMatch(scope.negate())) {
            throw new IllegalArgumentException("Desired JourneyMap marker is outside reconcile scope");
        }
        // A throw inside this loop leaves markers handled earlier already shown and recorded, and
        // this call's obsolete markers still published.
        for (Desired next : desired.values()) {
            // The snapshot is taken from the caller's overlay, and it is what the next reconcile
            // compares against.
            MarkerState nextState = MarkerState.capture(next.marker());
            Published current = published.get(next.key());
            if (current == null) {
                // Reviving a retired key reuses its old overlay object with the new presentation
                // copied in, and the caller's overlay is never shown.
                MarkerOverlay marker = retired.remove(next.key());
                if (marker == null) {
                    marker = next.marker();
                } else {
                    copyPresentation(next.marker(), marker);
                }
                api.show(marker);
                // If JourneyMap does not list the overlay after show, it is removed again and
                // nothing is recorded, so the next reconcile treats the key as new.
                if (!api.exists(marker)) {
                    api.remove(marker);
                    throw new IllegalStateException("JourneyMap rejected marker " + next.key());
                }
                published.put(next.key(), new Published(marker, nextState));
            } else {
                // Queried before any change, so an overlay that JourneyMap no longer lists is
                // shown again rather than refreshed.
                boolean present = api.exists(current.marker());
                // With unchanged state, the only work is to restore the overlay if it is missing;
                // the recorded state stays as it is.
                if (current.state().equals(nextState)) {
                    if (!present) {
                        api.show(current.marker());
                        if (!api.exists(current.marker())) {
                            throw new IllegalStateException(
                                "JourneyMap failed to restore retained marker " + next.key()
                            );
                        }
                    }
                    continue;
                }
                // The published overlay object is kept and updated in place; the caller's new
                // overlay only supplies the values.
                copyPresentation(next.marker(), current.marker());
                // A missing overlay is shown again with the copied values; no remove comes first
                // because it is not listed.
                if (!present) {
                    api.show(current.marker());
                    if (!api.exists(current.marker())) {
                        throw new IllegalStateException(
                            "JourneyMap failed to restore updated marker " + next.key()
                        );
                    }
                } else if (current.state().requiresRefresh(nextState)) {
                    api.remove(current.marker());
                    api.show(current.marker());
                    if (!api.exists(current.marker())) {
                        throw new IllegalStateException(
                            "JourneyMap failed to refresh retained marker " + next.key()
                        );
                    }
                } else {
                    // Any other difference only flags a rerender: the point alone, or the icon
                    // colour, opacity, rotation, size, anchor or blur, or a route's world
                    // position.
                    current.marker().flagForRerender();
                }
                // The new snapshot is stored on every changed path, the rerender one included, so
                // the next reconcile compares against what was just applied.
                published.put(next.key(), new Published(current.marker(), nextState));
            }
        }
        // Collected into a list first, so the removals below do not change published while its key
        // set is being streamed.
        List<Key> obsolete = published.keySet().stream()
            .filter(scope)
            .filter(key -> !desired.containsKey(key))
            .toList();
        for (Key key : obsolete) {
            Published removed = published.remove(key);
            api.remove(removed.marker());
            // The removed overlay moves to the retired map, which may evict the oldest retired
            // entry.
            rememberRetired(key, removed.marker());
        }
    }

    /**
     * Removes every published overlay from JourneyMap when an api is given, then forgets both maps
     * even when api is null. Later reconciles therefore start from the callers' overlays, with no
     * reuse.
     */
    void clear(IClientAPI api) {
        if (api != null) {
            for (Published marker : published.values()) {
                api.remove(marker.marker());
            }
        }
        published.clear();
        retired.clear();
    }

    int size() {
        return published.size();
    }

    int size(Context.UI surface) {
        Objects.requireNonNull(surface, "surface");
        return (int) published.keySet().stream()
            .filter(key -> key.surface() == surface)
            .count();
    }

    /**
     * Read from the live overlay objects, so a revived key reports the guid of the overlay it
     * first had.
     */
    Set<String> markerIds(Context.UI surface) {
        Objects.requireNonNull(surface, "surface");
        return published.entrySet().stream()
            .filter(entry -> entry.getKey().surface() == surface)
            .map(entry -> entry.getValue().marker().getGuid())
            .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Removes and shows again every published overlay of one surface without touching stored
     * state. It stops at the first overlay JourneyMap does not list afterwards, leaving later ones
     * not republished.
     */
    void republishSurface(IClientAPI api, Context.UI surface) throws Exception {
        Objects.requireNonNull(api, "api");
        Objects.requireNonNull(surface, "surface");
        for (Map.Entry<Key, Published> entry : published.entrySet()) {
            if (entry.getKey().surface() != surface) {
                continue;
            }
            MarkerOverlay marker = entry.getValue().marker();
            api.remove(marker);
            api.show(marker);
            if (!api.exists(marker)) {
                throw new IllegalStateException(
                    "JourneyMap failed to republish retained marker " + entry.getKey()
                );
            }
        }
    }

    /**
     * Null when the key is not currently published; retired overlays are never returned.
     */
    MarkerOverlay marker(Key key) {
        Published value = published.get(key);
        return value == null ? null : value.marker();
    }

    /**
     * LinkedHashMap keeps insertion order, so the iterator's first key is the oldest retirement;
     * the loop drops entries until at most MAX_RETIRED_MARKERS remain.
     */
    private void rememberRetired(Key key, MarkerOverlay marker) {
        retired.put(key, marker);
        while (retired.size() > MAX_RETIRED_MARKERS) {
            Key eldest = retired.keySet().iterator().next();
            retired.remove(eldest);
        }
    }

    /**
     * Sorts by Key.compareTo and fills an ordered map. The same surface, kind, dimension and
     * logicalId listed twice makes the second one in sorted order fail putIfAbsent and throw.
     */
    private static Map<Key, Desired> canonicalDesired(List<Desired> desiredMarkers) {
        List<Desired> canonical = desiredMarkers.stream()
            .sorted(Comparator.comparing(Desired::key))
            .toList();
        Map<Key, Desired> desired = new LinkedHashMap<>();
        for (Desired marker : canonical) {
            if (desired.putIfAbsent(marker.key(), marker) != null) {
                throw new IllegalArgumentException("Duplicate JourneyMap marker key: " + marker.key());
            }
        }
        return desired;
    }

    /**
     * Copies every value MarkerState captures onto the target, including the point and the icon
     * and text properties objects themselves. The target's guid is not set here, which is how an
     * existing overlay keeps its identity.
     */
    private static void copyPresentation(MarkerOverlay source, MarkerOverlay target) {
        target.setPoint(source.getPoint());
        target.setIcon(source.getIcon());
        target.setDimension(source.getDimension())
            .setOverlayGroupName(source.getOverlayGroupName())
            .setTitle(source.getTitle())
            .setLabel(source.getLabel())
            .setMinZoom(source.getMinZoom())
            .setMaxZoom(source.getMaxZoom())
            .setDisplayOrder(source.getDisplayOrder())
            .setActiveUIs(source.getActiveUIs().toArray(Context.UI[]::new))
            .setActiveMapTypes(source.getActiveMapTypes().toArray(Context.MapType[]::new))
            .setTextProperties(source.getTextProperties())
            .setOverlayListener(source.getOverlayListener());
    }

    /**
     * Logical identity of a marker; all four parts are required, and none of kind, dimension or
     * logicalId may be blank.
     */
    record Key(Context.UI surface, String kind, String dimension, String logicalId)
        implements Comparable<Key> {

        Key {
            if (surface == null
                || kind == null
                || kind.isBlank()
                || dimension == null
                || dimension.isBlank()
                || logicalId == null
                || logicalId.isBlank()) {
                throw new IllegalArgumentException("Invalid JourneyMap marker key");
            }
        }

        @Override
        public int compareTo(Key other) {
            // Orders by the surface enum's name as text rather than its ordinal, then by kind,
            // dimension and logicalId as plain Strings. It returns 0 only when all four are equal,
            // in line with record equality.
            int compared = surface.name().compareTo(other.surface.name());
            if (compared != 0) {
                return compared;
            }
            compared = kind.compareTo(other.kind);
            if (compared != 0) {
                return compared;
            }
            compared = dimension.compareTo(other.dimension);
            return compared != 0 ? compared : logicalId.compareTo(other.logicalId);
        }
    }

    /**
     * A marker the caller wants shown, checked on construction so the key agrees with the overlay.
     */
    record Desired(Key key, MarkerOverlay marker) {
        Desired {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(marker, "marker");
            // A null overlay dimension becomes an empty string, which never matches because Key
            // refuses a blank dimension, so an overlay without a dimension is always rejected.
            String markerDimension = marker.getDimension() == null
                ? ""
                : marker.getDimension().location().toString();
            if (!key.dimension().equals(markerDimension)) {
                throw new IllegalArgumentException(
                    "Marker key dimension does not match overlay: "
                        + key
                        + " != "
                        + markerDimension
                );
            }
            // The overlay may be active on more UIs; only the key's own surface has to be among
            // them.
            if (!marker.getActiveUIs().contains(key.surface())) {
                throw new IllegalArgumentException("Marker key surface is not active: " + key);
            }
        }
    }

    /**
     * A live overlay paired with the snapshot it was last shown or updated with.
     */
    private record Published(MarkerOverlay marker, MarkerState state) {
    }

    /**
     * Value snapshot of an overlay's presentation. Record equality over all fields decides whether
     * anything changed, and requiresRefresh decides how a change is applied.
     */
    private record MarkerState(
        BlockPos point,
        ResourceKey<Level> dimension,
        String overlayGroupName,
        String title,
        String label,
        int minZoom,
        int maxZoom,
        int displayOrder,
        Set<Context.UI> activeUis,
        Set<Context.MapType> activeMapTypes,
        ImageState icon,
        TextState text,
        IOverlayListener listener
    ) {
        /**
         * Set.copyOf copies the UI and map type sets, so later edits to the overlay cannot alter a
         * stored snapshot, and it throws on a null element. The icon must be non-null, because
         * ImageState.capture reads from it directly.
         */
        static MarkerState capture(MarkerOverlay marker) {
            return new MarkerState(
                marker.getPoint(),
                marker.getDimension(),
                marker.getOverlayGroupName(),
                marker.getTitle(),
                marker.getLabel(),
                marker.getMinZoom(),
                marker.getMaxZoom(),
                marker.getDisplayOrder(),
                Set.copyOf(marker.getActiveUIs()),
                Set.copyOf(marker.getActiveMapTypes()),
                ImageState.capture(marker.getIcon()),
                TextState.capture(marker.getTextProperties()),
                marker.getOverlayListener()
            );
        }

        /**
         * Every field except point is checked, so a marker that only moves is never removed and
         * re-shown.
         */
        boolean requiresRefresh(MarkerState next) {
            return !Objects.equals(dimension, next.dimension)
                || !Objects.equals(overlayGroupName, next.overlayGroupName)
                || !Objects.equals(title, next.title)
                || !Objects.equals(label, next.label)
                || minZoom != next.minZoom
                || maxZoom != next.maxZoom
                || displayOrder != next.displayOrder
                || !activeUis.equals(next.activeUis)
                || !activeMapTypes.equals(next.activeMapTypes)
                || icon.requiresRefresh(next.icon)
                || TextState.requiresRefresh(text, next.text)
                || !Objects.equals(listener, next.listener);
        }
    }

    /**
     * Icon values; all of them take part in equality, but only the image and the texture rectangle
     * force a refresh.
     */
    private record ImageState(
        ResourceLocation imageLocation,
        int color,
        float opacity,
        int textureX,
        int textureY,
        int textureWidth,
        int textureHeight,
        int rotation,
        double displayWidth,
        double displayHeight,
        double anchorX,
        double anchorY,
        boolean blur
    ) {
        static ImageState capture(MapImage icon) {
            return new ImageState(
                icon.getImageLocation(),
                icon.getColor(),
                icon.getOpacity(),
                icon.getTextureX(),
                icon.getTextureY(),
                icon.getTextureWidth(),
                icon.getTextureHeight(),
                icon.getRotation(),
                icon.getDisplayWidth(),
                icon.getDisplayHeight(),
                icon.getAnchorX(),
                icon.getAnchorY(),
                icon.isBlur()
            );
        }

        /**
         * Colour, opacity, rotation, display size, anchor and blur are left out, so changing only
         * those takes the rerender path.
         */
        boolean requiresRefresh(ImageState next) {
            return !Objects.equals(imageLocation, next.imageLocation)
                || textureX != next.textureX
                || textureY != next.textureY
                || textureWidth != next.textureWidth
                || textureHeight != next.textureHeight;
        }
    }

    /**
     * Text values; a null TextState stands for an overlay without text properties.
     */
    private record TextState(
        float scale,
        int color,
        int backgroundColor,
        float opacity,
        float backgroundOpacity,
        boolean fontShadow,
        int minZoom,
        int maxZoom,
        int offsetX,
        int offsetY,
        boolean screenSpaceOffsetY,
        Double routeWorldX,
        Double routeWorldZ,
        Set<Context.UI> activeUis,
        Set<Context.MapType> activeMapTypes
    ) {
        static TextState capture(TextProperties text) {
            if (text == null) {
                return null;
            }
            // For JourneyMapScreenSpaceTextProperties, offset Y comes from screenOffsetY() and
            // screenSpaceOffsetY is set, so switching kinds with an equal offset still counts as a
            // change. Route world X and Z are captured only for JourneyMapRouteScreenPosition and
            // are null otherwise.
            return new TextState(
                text.getScale(),
                text.getColor(),
                text.getBackgroundColor(),
                text.getOpacity(),
                text.getBackgroundOpacity(),
                text.hasFontShadow(),
                text.getMinZoom(),
                text.getMaxZoom(),
                text.getOffsetX(),
                text instanceof JourneyMapScreenSpaceTextProperties screenSpace
                    ? screenSpace.screenOffsetY()
                    : text.getOffsetY(),
                text instanceof JourneyMapScreenSpaceTextProperties,
                text instanceof JourneyMapRouteScreenPosition route ? route.worldX() : null,
                text instanceof JourneyMapRouteScreenPosition route ? route.worldZ() : null,
                Set.copyOf(text.getActiveUIs()),
                Set.copyOf(text.getActiveMapTypes())
            );
        }

        /**
         * Null against non-null needs a refresh and two nulls do not; route world coordinates are
         * left out, so a route position change alone only rerenders.
         */
        static boolean requiresRefresh(TextState current, TextState next) {
            if (current == null || next == null) {
                return !Objects.equals(current, next);
            }
            return Float.compare(current.scale, next.scale) != 0
                || current.color != next.color
                || current.backgroundColor != next.backgroundColor
                || Float.compare(current.opacity, next.opacity) != 0
                || Float.compare(current.backgroundOpacity, next.backgroundOpacity) != 0
                || current.fontShadow != next.fontShadow
                || current.minZoom != next.minZoom
                || current.maxZoom != next.maxZoom
                || current.offsetX != next.offsetX
                || current.offsetY != next.offsetY
                || current.screenSpaceOffsetY != next.screenSpaceOffsetY
                || !current.activeUis.equals(next.activeUis)
                || !current.activeMapTypes.equals(next.activeMapTypes);
        }
    }
}
