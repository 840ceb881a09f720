/*
 * Static trace logging for owned-road planning and the lifecycle of authored locations, written as
 * single ROAD_TRACE or ROAD_TRACE_DETAIL log lines. Callers build a Context from a location
 * record, a candidate point or an ambient road, then open an Attempt with beginAttempt and report
 * through event or detail. At most one verbose session lives in the volatile field. startVerbose
 * and stopVerbose replace it under the class lock, and verboseMatches ends it lazily once its
 * deadline has passed. The static helpers turn segment lists and anchors into passage codes,
 * lengths, hashes and coordinate maps for the attribute maps passed to the logging methods.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.world.interest.WorldInterestPoint;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Structured trace log of owned-road planning and authored-location lifecycles. Events of attempts
 * tied to a location are always logged; everything else, and all per-column detail, is logged only
 * while a verbose filter matches, within its detail and per-second rate limits.
 */
public final class OwnedRoadTrace {
    /**
     * Process-wide counter for attempt ids, never reset; each beginAttempt takes the next value.
     */
    private static final AtomicLong ATTEMPTS = new AtomicLong();
    /**
     * Maps a road id to the most recent attempt context that carried both a road id and a location
     * id; a later attempt for the same road overwrites the entry.
     */
    private static final Map<String, Context> ROAD_CONTEXTS = new ConcurrentHashMap<>();
    /**
     * Volatile so the logging methods can read the current session without locking; only the
     * synchronized startVerbose and stopVerbose assign it.
     */
    private static volatile Verbose verbose;

    private OwnedRoadTrace() {
    }

    public enum EventCode {
        ACCESS_CANDIDATE, ACCESS_SELECTED, ASYNC_PLAN_COMPLETED, ASYNC_PLAN_STARTED, ATTACHMENT_COMMITTED,
        ATTACHMENT_INVALIDATED, ATTACHMENT_LOADED, ATTACHMENT_STAGED, ATTEMPT_SUMMARY, CORRIDOR_NORMALIZED,
        EXCEPTION, LOCATION_BEGIN, LOCATION_COMMITTED, LOCATION_FAILED, LOCATION_INVALIDATED, LOCATION_LOADED,
        LOCATION_REPAIRED, LOCATION_RETIRED, MATERIALIZATION_CHUNK, MATERIALIZATION_COLUMN,
        MATERIALIZATION_STARTED, MATERIALIZATION_SUMMARY, PLAN_VARIANT_COMPLETED, PLAN_VARIANT_SKIPPED,
        PLAN_VARIANT_STARTED, REGISTRY_PROJECTED, REGISTRY_REJECTED, REVISION_INVALIDATED, ROAD_DEDUPLICATED,
        ROAD_PLAN_SUMMARY, ROAD_QUEUED, ROAD_REQUESTED, ROUTE_LEG, SNAPSHOT, VERBOSE_STARTED, VERBOSE_STOPPED
    }

    public enum ResultCode {
        ACCEPTED, CANCELLED, DIRECT, FAILED, MERGED, PARTIAL, PRESERVED, QUEUED, REJECTED, SELECTED, SKIPPED,
        STALE, STARTED, SUCCESS
    }

    public enum ReasonCode {
        ACCESS_ROUTE_ACCEPTED, ALL_VARIANTS_REJECTED, ALREADY_COMMITTED, ALREADY_ON_ROAD, ASYNC_EXCEPTION,
        ATTACHMENT_POINT_CHANGED, ATTACHMENT_SEGMENT_LIMIT, AUTHORED_BLOCK_BLOCKED, AWAITING_MATERIALIZATION,
        BLOCKED_PHYSICAL_ROAD, BRIDGE_BLOCKED, CHUNK_LOADED, CONSTRUCTION_REJECTED, CREATED, CROSSING,
        DUPLICATE_REQUEST, EARTHWORK_EXCEEDED, EXACT_PASSAGE_SEQUENCE_REJECTED, EXACT_SURFACE_EDGE_REJECTED,
        FORK_REJOIN, FOUNDATION_BLOCKED, IMMUTABLE_BACKBONE_ONLY, JOINED_PREPARING, LEDGER_ALREADY_COMPLETE,
        LEDGER_ALREADY_PARTIAL, LEDGER_ALREADY_PLANNED, LEDGER_ALREADY_REJECTED, LEGITIMATE_DETOUR,
        LOCATION_CHANGED, LOCATION_NOT_COMMITTED, LOWEST_NEW_CONSTRUCTION_COST, MANUAL_STOP, MISSING_APPROACH,
        MISSING_PHYSICAL_ROAD, NATURAL_CUT_BLOCKED, NEAR_SURFACE_ACCEPTED, NONE, NOT_POINT_OF_INTEREST,
        NO_COLUMNS_IN_CHUNK, NO_COMPATIBLE_RUN, NO_CONNECTED_ROAD, NO_PATH, OCEAN_BIOME, ONE_SIDED_BRANCH,
        PARALLEL_RUN, PASSAGE_MISMATCH, PERSISTED_ATTACHMENT, PHYSICAL_BRIDGE_DEPTH_EXCEEDED,
        PHYSICAL_BRIDGE_OBSTRUCTED, PHYSICAL_BRIDGE_PROMOTED, PHYSICAL_BRIDGE_REGION_UNAVAILABLE,
        PHYSICAL_BRIDGE_RISE_EXCEEDED, PHYSICAL_BRIDGE_SPAN_EXCEEDED, PHYSICAL_BRIDGE_UNSTABLE_BANK, PLACED,
        POINT_REPLACED, PRODUCER_COMMIT, PRODUCER_FAILURE, PRODUCER_REPAIR, REGISTRY_COMMIT, REPLACED_BY_CURRENT,
        REVISION_DRIFT, SEARCH_BUDGET_EXHAUSTED, SERVER_RELOAD, SERVER_STARTED, SERVER_STOPPED, SMOKE_CHECK,
        SURFACE_CUT_EXCEEDED, TARGETED_DIAGNOSTICS, TERMINAL_CONVERGENCE, TERMINAL_SPUR_TUNNEL_DISABLED,
        TIME_LIMIT, TUNNEL_ACCEPTED, TUNNEL_BLOCKED, UNLOADED_CHUNK, UNSUPPORTED_FLUID, WALKABLE_PHYSICAL_ROAD,
        WIDE_SURFACE_ACCEPTED, WRONG_DIMENSION
    }

    /**
     * passage() produces only NONE, MIXED, SURFACE, BRIDGE or TUNNEL; DETOUR is not produced by
     * it.
     */
    public enum PassageCode { NONE, SURFACE, BRIDGE, TUNNEL, DETOUR, MIXED }

    /** Null slots match anything; a radius above zero limits matches to that distance of the centre. */
    public record VerboseFilter(String traceId, String roadId, String locationId,
                                Double centerX, Double centerZ, double radius) {
        /**
         * A null context never matches, even under a filter whose slots are all null.
         */
        boolean matches(Context context) {
            if (context == null) return false;
            if (traceId != null && !traceId.equals(context.traceId())) return false;
            if (roadId != null && !roadId.equals(context.roadId())) return false;
            if (locationId != null && !locationId.equals(context.locationId())) return false;
            // The distance test applies only when both centre coordinates are set; with one of
            // them missing, position is ignored. For example, with centre (0, 0) and radius 10, a
            // context at (6, 8) lies at 10.0 and matches, while one at (6, 9) lies at about 10.8
            // and fails.
            if (centerX != null && centerZ != null && radius > 0.0D) {
                return Math.hypot(context.x() - centerX, context.z() - centerZ) <= radius;
            }
            return true;
        }
    }

    /** What a trace is about: a location, a candidate point or an ambient road, at one position. */
    public record Context(String traceId, long seed, ResourceLocation dimension, long revision,
                          String roadId, String locationId, double x, double z) {
        /**
         * Copies every other field, so contexts already stored in ROAD_CONTEXTS are left
         * unchanged.
         */
        public Context withRevision(long value) {
            return new Context(traceId, seed, dimension, value, roadId, locationId, x, z);
        }

        public Context withRoadId(String value) {
            return new Context(traceId, seed, dimension, revision, value, locationId, x, z);
        }
    }

    /** One traced attempt; its id ties together the events it logs. */
    public record Attempt(String attemptId, Context context, long revision, ReasonCode cause) {
    }

    /**
     * One verbose session. details, second and inSecond change only inside the synchronized
     * admitDetail; details counts every detail line admitted over the whole session.
     */
    private static final class Verbose {
        final VerboseFilter filter;
        final int detailLimit;
        final int rateLimit;
        /**
         * Stored as a deadline and compared by subtraction, so the check follows System.nanoTime's
         * rule of comparing differences.
         */
        final long untilNanos;
        int details;
        long second;
        int inSecond;

        Verbose(VerboseFilter filter, int detailLimit, int rateLimit, Duration duration) {
            this.filter = filter;
            this.detailLimit = detailLimit;
            this.rateLimit = rateLimit;
            this.untilNanos = System.nanoTime() + duration.toNanos();
        }

        synchronized boolean admitDetail() {
            long now = System.nanoTime();
            // Once the total detail cap is reached or the deadline has passed, no further detail
            // is admitted, whatever the per-second budget.
            if (details >= detailLimit || now - untilNanos > 0L) return false;
            // Buckets time into whole nanoTime seconds, which gives a fixed window rather than a
            // sliding one. With rateLimit 100, the 101st request in one bucket is refused until
            // the bucket number changes and inSecond resets to zero.
            long currentSecond = now / 1_000_000_000L;
            if (currentSecond != second) {
                second = currentSecond;
                inSecond = 0;
            }
            if (inSecond >= rateLimit) return false;
            // Both counters rise only for admitted lines, so refused requests do not use up the
            // total budget.
            inSecond++;
            details++;
            return true;
        }
    }

    /**
     * Reads megacore.roadTrace.{trace,road,location} and optional .detailLimit, .rateLimit and
     * .minutes; any id set starts verbose tracing for it.
     */
    public static void configureFromSystemProperties() {
        // The /megacore road trace|snapshot commands start and stop the same verbose trace at run time.
        OwnedRoadTraceCommands.register();
        // Each id slot is read from its own property; an unset property leaves that slot null,
        // which matches anything.
        String traceId = System.getProperty("megacore.roadTrace.trace");
        String roadId = System.getProperty("megacore.roadTrace.road");
        String locationId = System.getProperty("megacore.roadTrace.location");
        // Setting only the limit or minutes properties starts nothing; at least one id is
        // required.
        if (traceId == null && roadId == null && locationId == null) return;
        // The defaults are 2000 detail lines, 100 per second and 30 minutes, with no position
        // filter. Integer.getInteger and Long.getLong fall back to these defaults when a value is
        // missing or not a number.
        startVerbose(new VerboseFilter(traceId, roadId, locationId, null, null, 0.0D),
                Integer.getInteger("megacore.roadTrace.detailLimit", 2_000),
                Integer.getInteger("megacore.roadTrace.rateLimit", 100),
                Duration.ofMinutes(Long.getLong("megacore.roadTrace.minutes", 30L)));
    }

    public static synchronized void startVerbose(VerboseFilter filter, int detailLimit, int rateLimit,
            Duration duration) {
        // A detailLimit of 0 is allowed: events still pass the filter, but every detail is
        // refused. A zero duration is also allowed and ends at the next verboseMatches call.
        if (filter == null || detailLimit < 0 || rateLimit < 1 || duration == null || duration.isNegative()) {
            throw new IllegalArgumentException("Verbose road trace needs a filter, limits and a duration");
        }
        // Replacing a running session discards it without logging VERBOSE_STOPPED, so its detail
        // count is not reported.
        verbose = new Verbose(filter, detailLimit, rateLimit, duration);
        MegaCore.LOGGER.info("ROAD_TRACE {} filter={} detailLimit={} rateLimit={} duration={}",
                EventCode.VERBOSE_STARTED, filter, detailLimit, rateLimit, duration);
    }

    /**
     * Does nothing when no session is running, so repeated stops log VERBOSE_STOPPED at most once.
     */
    public static synchronized void stopVerbose(ReasonCode reason) {
        Verbose previous = verbose;
        verbose = null;
        if (previous != null) {
            MegaCore.LOGGER.info("ROAD_TRACE {} reason={} details={}", EventCode.VERBOSE_STOPPED, reason,
                    previous.details);
        }
    }

    /**
     * There is no timer; the first caller to see a passed deadline ends the session and gets
     * false.
     */
    public static boolean verboseMatches(Context context) {
        Verbose current = verbose;
        if (current == null) return false;
        if (System.nanoTime() - current.untilNanos > 0L) {
            // The identity check under the class lock makes sure that only the expired session is
            // stopped. It prevents a second stop by a concurrent caller and leaves a session just
            // started by startVerbose untouched. stopVerbose takes the same reentrant monitor.
            synchronized (OwnedRoadTrace.class) {
                if (verbose == current) stopVerbose(ReasonCode.TIME_LIMIT);
            }
            return false;
        }
        return current.filter.matches(context);
    }

    public static Attempt beginAttempt(Context context, long revision, ReasonCode cause) {
        // The counter is written in base 36 and prefixed to the trace id: the 35th attempt gives
        // "z-…" and the 36th gives "10-…", so ids stay unique even when trace ids repeat.
        Attempt attempt = new Attempt(Long.toString(ATTEMPTS.incrementAndGet(), 36) + "-" + context.traceId(),
                context, revision, cause);
        // Only contexts holding both ids are remembered. Location and candidate contexts have a
        // null road id until withRoadId is applied, and ambient contexts have a null location id.
        if (context.roadId() != null && context.locationId() != null) {
            ROAD_CONTEXTS.put(context.roadId(), context);
        }
        return attempt;
    }

    /** The last location context seen for a road in this dimension, if any. */
    public static Optional<Context> contextForRoad(ServerLevel level, String roadId) {
        // A null road id, or a road last seen in a different dimension, yields empty instead of
        // another dimension's context.
        Context context = roadId == null ? null : ROAD_CONTEXTS.get(roadId);
        return context != null && context.dimension().equals(level.dimension().location())
                ? Optional.of(context) : Optional.empty();
    }

    public static Context locationContext(MinecraftServer server, AuthoredLocationRecord record) {
        // A record with no PRIMARY anchor is placed at (0, 0); otherwise the position is the
        // centre of the anchor block, hence the 0.5 offset.
        BlockPos primary = record.anchors().get(LocationAnchorRole.PRIMARY);
        return new Context("location:" + record.key().serialized(), server.overworld().getSeed(),
                record.dimension(), record.revision(), null, record.key().definitionId().toString(),
                primary == null ? 0.0D : primary.getX() + 0.5D, primary == null ? 0.0D : primary.getZ() + 0.5D);
    }

    public static Context candidateContext(ServerLevel level, WorldInterestPoint point) {
        // Revision -1 marks a candidate that has no location record revision yet.
        return new Context("candidate:" + point.id(), level.getSeed(), point.dimension(), -1L, null,
                point.definitionId().toString(), point.anchor().getX() + 0.5D, point.anchor().getZ() + 0.5D);
    }

    public static Context ambientContext(long seed, ResourceLocation dimension, long revision, String roadId,
            double x, double z) {
        // The location id is null, so these contexts are logged only while a verbose filter
        // matches them.
        return new Context("road:" + roadId, seed, dimension, revision, roadId, null, x, z);
    }

    public static void event(Context context, EventCode event, ResultCode result, ReasonCode reason,
            PassageCode passage, Map<String, ?> attributes) {
        if (context == null) return;
        // A context with a location id is always logged and skips the verbose check entirely.
        if (context.locationId() == null && !verboseMatches(context)) return;
        MegaCore.LOGGER.info("ROAD_TRACE {} {} {} {} trace={} road={} location={} revision={} {}", event, result,
                reason, passage, context.traceId(), context.roadId(), context.locationId(), context.revision(),
                attributes);
    }

    public static void event(Attempt attempt, EventCode event, ResultCode result, ReasonCode reason,
            PassageCode passage, Map<String, ?> attributes) {
        if (attempt == null) return;
        Context context = attempt.context();
        // Logs the attempt's own revision, which beginAttempt takes separately and which can
        // differ from the context's revision.
        if (context.locationId() == null && !verboseMatches(context)) return;
        MegaCore.LOGGER.info("ROAD_TRACE {} {} {} {} attempt={} trace={} road={} location={} revision={} {}", event,
                result, reason, passage, attempt.attemptId(), context.traceId(), context.roadId(),
                context.locationId(), attempt.revision(), attributes);
    }

    /** Fine-grained events: logged only under a matching verbose filter and its limits. */
    public static void detail(Attempt attempt, EventCode event, ResultCode result, ReasonCode reason,
            PassageCode passage, Map<String, ?> attributes) {
        // The filter is checked first, so non-matching attempts use no detail budget.
        if (attempt == null || !verboseMatches(attempt.context())) return;
        // Reread after verboseMatches, because that call may have ended the session on expiry, or
        // another thread may have stopped or replaced it.
        Verbose current = verbose;
        if (current == null || !current.admitDetail()) return;
        MegaCore.LOGGER.info("ROAD_TRACE_DETAIL {} {} {} {} attempt={} {}", event, result, reason, passage,
                attempt.attemptId(), attributes);
    }

    public static PassageCode passage(List<RoadSegment> segments) {
        // A null or empty list counts as NONE rather than as MIXED.
        if (segments == null || segments.isEmpty()) return PassageCode.NONE;
        RoadPassage first = segments.getFirst().passage();
        for (RoadSegment segment : segments) {
            // Any segment whose passage differs from the first makes the whole route MIXED; for
            // example, SURFACE, BRIDGE, SURFACE gives MIXED.
            if (segment.passage() != first) return PassageCode.MIXED;
        }
        return switch (first) {
            case SURFACE -> PassageCode.SURFACE;
            case BRIDGE -> PassageCode.BRIDGE;
            case TUNNEL -> PassageCode.TUNNEL;
        };
    }

    /** SHA-256 over road id, ordinal, endpoints (to 1/1000 block), width and passage of each segment. */
    public static String geometryHash(List<RoadSegment> segments) {
        try {
            // The digest is fed in list order, so reordering the same segments changes the hash.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (RoadSegment segment : segments) {
                // Coordinates and half-width are scaled by 1000 and rounded, so shifts under
                // 0.0005 block leave the hash unchanged.
                digest.update((segment.roadId() + "|" + segment.ordinal() + "|" + point(segment.from()) + "|"
                        + point(segment.to()) + "|" + Math.round(segment.halfWidth() * 1000.0D) + "|"
                        + segment.passage() + ";").getBytes(StandardCharsets.UTF_8));
            }
            // Keeps the first 16 hex digits, which is 64 bits of the digest.
            return HexFormat.of().formatHex(digest.digest()).substring(0, 16);
        } catch (NoSuchAlgorithmException impossible) {
            // The Java platform requires every implementation to provide SHA-256, so this branch
            // only wraps the checked exception.
            throw new IllegalStateException(impossible);
        }
    }

    public static Map<String, Object> geometrySummary(List<RoadSegment> segments) {
        LinkedHashMap<String, Object> summary = new LinkedHashMap<>();
        double length = 0.0D;
        for (RoadSegment segment : segments) {
            // Sums horizontal distance only; height changes along a segment add nothing to the
            // length.
            length += Math.hypot(segment.to().x() - segment.from().x(), segment.to().z() - segment.from().z());
        }
        summary.put("segments", segments.size());
        // Rounded to one decimal place: 12.345 becomes 123.45 after scaling, rounds to 123, and is
        // stored as 12.3.
        summary.put("length", Math.round(length * 10.0D) / 10.0D);
        summary.put("passage", passage(segments).name());
        summary.put("geometryHash", geometryHash(segments));
        return summary;
    }

    /** Anchor roles to [x, y, z], sorted by role. */
    public static Map<String, List<Integer>> anchors(AuthoredLocationRecord record) {
        // The TreeMap sorts entries by the role's string form, so the output order is the same
        // whatever order the record's map uses.
        TreeMap<String, List<Integer>> result = new TreeMap<>();
        record.anchors().forEach((role, pos) -> result.put(role.toString(),
                new ArrayList<>(List.of(pos.getX(), pos.getY(), pos.getZ()))));
        return result;
    }

    /**
     * Each coordinate is scaled by 1000 and rounded, so 10.5 becomes 10500, giving stable text for
     * hashing.
     */
    private static String point(RoadPoint point) {
        return Math.round(point.x() * 1000.0D) + "," + Math.round(point.y() * 1000.0D) + ","
                + Math.round(point.z() * 1000.0D);
    }
}
