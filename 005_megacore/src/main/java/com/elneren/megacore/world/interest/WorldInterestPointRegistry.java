/*
 * Turns committed point-of-interest records from the authored-location authority into
 * WorldInterestPoint values and passes changes to listeners. registerEvents hooks authority
 * changes and server start once. Each change is traced as accepted or rejected, and only records
 * that project with an approach reach the listeners. Queries read the authority on every call and
 * cache no points.
 */
package com.elneren.megacore.world.interest;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationDefinition;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.world.road.OwnedRoadTrace;
import com.elneren.megacore.world.road.ShelterInterestPointBootstrap;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Projects committed authored points of interest into world interest points and notifies listeners of changes.
 */
public final class WorldInterestPointRegistry {

    public static final ResourceLocation SHELTER = ShelterInterestPointBootstrap.SHELTER;

    /**
     * Copy-on-write lets notification iterate the listeners while another thread adds one, with no
     * lock.
     */
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static boolean listenerInstalled;

    private WorldInterestPointRegistry() {
    }

    /**
     * Synchronized together with the flag, so repeated or concurrent calls install the two hooks
     * only once.
     */
    public static synchronized void registerEvents() {
        if (!listenerInstalled) {
            AuthoredLocationAuthority.addListener(WorldInterestPointRegistry::onAuthorityChanged);
            NeoForge.EVENT_BUS.addListener(WorldInterestPointRegistry::onServerStarted);
            listenerInstalled = true;
        }
    }

    /**
     * A definition unknown to the catalog, where require throws IllegalArgumentException, is
     * treated the same as a definition that is not a point of interest.
     */
    public static boolean containsDefinition(ResourceLocation id) {
        try {
            return AuthoredLocationCatalog.require(id).isPointOfInterest();
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static WorldInterestPointDefinition definition(ResourceLocation id) {
        var definition = AuthoredLocationCatalog.require(id);
        if (!definition.isPointOfInterest()) {
            throw new IllegalArgumentException("Authored location is not a point of interest: " + id);
        }
        // Approach clearance is always 0 here, and the catalog definition's id, name key and kind
        // are copied as they are.
        return new WorldInterestPointDefinition(definition.id(), definition.nameKey(), definition.kind(), 0);
    }

    public static Optional<WorldInterestPoint> point(MinecraftServer server, ResourceLocation definitionId) {
        return AuthoredLocationAuthority.current(server, definitionId).flatMap(WorldInterestPointRegistry::project);
    }

    /**
     * Maps the anchor's block coordinates to a quest target, and an absent, uncommitted or
     * unprojectable point yields an empty Optional.
     */
    public static Optional<QuestTarget> target(ServerLevel level, ResourceLocation definitionId) {
        return point(level.getServer(), definitionId)
                .map(point -> new QuestTarget(point.dimension(), point.anchor().getX(),
                        point.anchor().getY(), point.anchor().getZ()));
    }

    /**
     * Keeps only overworld records with an APPROACH anchor. Records that then fail projection,
     * such as those with no PRIMARY anchor or not committed, drop out through Optional::stream.
     */
    public static List<WorldInterestPoint> overworldPoints(MinecraftServer server) {
        return AuthoredLocationAuthority.committedPointsOfInterest(server).stream()
                .filter(record -> record.dimension().equals(Level.OVERWORLD.location()))
                .filter(record -> record.anchors().containsKey(LocationAnchorRole.APPROACH))
                .map(WorldInterestPointRegistry::project)
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * Pairs the authority's revision with the current overworld points, which the Snapshot record
     * copies into an unmodifiable list.
     */
    public static Snapshot snapshot(MinecraftServer server) {
        var authority = AuthoredLocationAuthority.snapshot(server);
        return new Snapshot(authority.revision(), overworldPoints(server));
    }

    /**
     * Rejects null, or a listener already present by equals, with IllegalArgumentException. There
     * is no removal method, so a listener stays for the life of the class.
     */
    public static void addListener(Listener listener) {
        if (listener == null || !LISTENERS.addIfAbsent(listener)) {
            throw new IllegalArgumentException("World interest point listener must be unique and present");
        }
    }

    /**
     * The record must be committed, its definition must be a point of interest and it must have a
     * PRIMARY anchor. The definition id fills both id and definitionId, and the APPROACH and
     * SAFE_ARRIVAL anchors become approach and arrival.
     */
    private static Optional<WorldInterestPoint> project(AuthoredLocationRecord record) {
        if (record.lifecycle() != LocationLifecycle.COMMITTED) {
            return Optional.empty();
        }
        var definition = AuthoredLocationCatalog.require(record.key().definitionId());
        if (!definition.isPointOfInterest()) {
            return Optional.empty();
        }
        var primary = record.anchors().get(LocationAnchorRole.PRIMARY);
        if (primary == null) {
            return Optional.empty();
        }
        return Optional.of(new WorldInterestPoint(
                record.key().definitionId(),
                record.key().definitionId(),
                record.dimension(),
                primary,
                record.anchors().get(LocationAnchorRole.APPROACH),
                record.anchors().get(LocationAnchorRole.SAFE_ARRIVAL)
        ));
    }

    /**
     * Every change is traced, but listeners hear only about points that project with an approach,
     * so a record without one gets a rejection trace and no notification.
     */
    private static void onAuthorityChanged(MinecraftServer server, AuthoredLocationRecord record) {
        traceProjection(server, record, false);
        project(record)
                .filter(point -> point.approach() != null)
                .ifPresent(point -> LISTENERS.forEach(listener -> listener.changed(server, point)));
    }

    private static void onServerStarted(ServerStartedEvent event) {
        // Each record is traced with reload set, so an accepted record is tagged SERVER_RELOAD
        // instead of REGISTRY_COMMIT, and no listener is notified here.
        AuthoredLocationAuthority.snapshot(event.getServer()).records().forEach(record -> traceProjection(event.getServer(), record, true));
    }

    private static void traceProjection(MinecraftServer server, AuthoredLocationRecord record, boolean reload) {
        var definition = AuthoredLocationCatalog.require(record.key().definitionId());
        var projected = project(record);
        var accepted = projected.filter(point -> point.approach() != null).isPresent();
        // Rejection reasons are checked in order: not a point of interest, then not committed,
        // then missing approach. For example, a committed point of interest lacking either
        // APPROACH or PRIMARY gets MISSING_APPROACH.
        var reason = accepted
                ? reload ? OwnedRoadTrace.ReasonCode.SERVER_RELOAD : OwnedRoadTrace.ReasonCode.REGISTRY_COMMIT
                : !definition.isPointOfInterest()
                        ? OwnedRoadTrace.ReasonCode.NOT_POINT_OF_INTEREST
                        : record.lifecycle() != LocationLifecycle.COMMITTED
                                ? OwnedRoadTrace.ReasonCode.LOCATION_NOT_COMMITTED
                                : OwnedRoadTrace.ReasonCode.MISSING_APPROACH;
        // Each trace builds a fresh snapshot only to log the registry revision, which also
        // re-reads the overworld points.
        OwnedRoadTrace.event(OwnedRoadTrace.locationContext(server, record),
                accepted ? OwnedRoadTrace.EventCode.REGISTRY_PROJECTED : OwnedRoadTrace.EventCode.REGISTRY_REJECTED,
                accepted ? OwnedRoadTrace.ResultCode.ACCEPTED : OwnedRoadTrace.ResultCode.REJECTED,
                reason, OwnedRoadTrace.PassageCode.NONE,
                Map.of("registryRevision", snapshot(server).revision()));
    }

    public record Snapshot(long revision, List<WorldInterestPoint> points) {
        public Snapshot {
            points = List.copyOf(points);
        }
    }

    @FunctionalInterface
    public interface Listener {
        void changed(MinecraftServer server, WorldInterestPoint point);
    }
}
