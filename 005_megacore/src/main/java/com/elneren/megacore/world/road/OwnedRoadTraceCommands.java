/*
 * Registers operator commands under megacore road. These start or stop a time-limited verbose road
 * trace filtered by location, road, trace id or distance from the caller. A snapshot command plans
 * one interest point's road connection off the server thread. On the server thread it captures the
 * registry revision, terrain sampler and plan snapshot and hands them to OwnedRoadNetwork on a
 * pool thread. It then returns to the server thread to sample the planned road in the world and
 * log the outcome as trace events.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.world.interest.WorldInterestPoint;
import com.elneren.megacore.world.interest.WorldInterestPointRegistry;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

final class OwnedRoadTraceCommands {
    /**
     * These three limits go unchanged into every startVerbose call. The detail and rate limits are
     * also echoed in the started message.
     */
    private static final int COMMAND_DETAIL_LIMIT = 2_000;
    private static final int COMMAND_RATE_LIMIT = 100;
    private static final Duration COMMAND_DURATION = Duration.ofMinutes(5L);
    /**
     * Upper bound on the points passed to RoadMaterializationInspector per snapshot; samples
     * spreads them evenly over the segments.
     */
    private static final int MAXIMUM_PHYSICAL_SAMPLES = 64;

    private OwnedRoadTraceCommands() {
    }

    /**
     * The listener only sees RegisterCommandsEvent posts made after this call.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(OwnedRoadTraceCommands::registerCommands);
    }

    private static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Builds the tree megacore road trace start (location, road, trace or here), megacore road
        // trace stop, and megacore road snapshot. Permission level 2 sits on the road node, so
        // every subcommand inherits it. The road id uses greedyString, which takes the rest of the
        // input, so it may hold characters such as colons that the word argument used for trace
        // ids refuses. The here radius is limited to 1 through 2048.
        dispatcher.register(Commands.literal("megacore")
                .then(Commands.literal("road").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("trace")
                                .then(Commands.literal("start")
                                        .then(Commands.literal("location").then(Commands.argument("locationId", ResourceLocationArgument.id())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(locationIds(context.getSource()), builder))
                                                .executes(context -> startLocation(
                                                        context.getSource(),
                                                        ResourceLocationArgument.getId(context, "locationId").toString()))))
                                        .then(Commands.literal("road").then(Commands.argument("roadId", StringArgumentType.greedyString())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(roadIds(context.getSource()), builder))
                                                .executes(context -> startRoad(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "roadId")))))
                                        .then(Commands.literal("trace").then(Commands.argument("traceId", StringArgumentType.word())
                                                .executes(context -> startTrace(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "traceId")))))
                                        .then(Commands.literal("here").then(Commands.argument(
                                                        "radius", IntegerArgumentType.integer(1, 2048))
                                                .executes(context -> startHere(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "radius"))))))
                                .then(Commands.literal("stop")
                                        .executes(context -> stop(context.getSource()))))
                        .then(Commands.literal("snapshot").then(Commands.argument("locationId", ResourceLocationArgument.id())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(locationIds(context.getSource()), builder))
                                .executes(context -> snapshot(context.getSource(),
                                        ResourceLocationArgument.getId(context, "locationId").toString()))))));
    }

    /**
     * Each start method fills one VerboseFilter slot: trace id first, then road id, location id,
     * x, z and radius. Unused slots stay null and the radius 0.
     */
    private static int startLocation(CommandSourceStack source, String locationId) {
        OwnedRoadTrace.startVerbose(
                new OwnedRoadTrace.VerboseFilter(
                        null, null, locationId, null, null, 0.0D),
                COMMAND_DETAIL_LIMIT,
                COMMAND_RATE_LIMIT,
                COMMAND_DURATION);
        return started(source, "locationId=" + locationId);
    }

    private static int startRoad(CommandSourceStack source, String roadId) {
        OwnedRoadTrace.startVerbose(
                new OwnedRoadTrace.VerboseFilter(
                        null, roadId, null, null, null, 0.0D),
                COMMAND_DETAIL_LIMIT,
                COMMAND_RATE_LIMIT,
                COMMAND_DURATION);
        return started(source, "roadId=" + roadId);
    }

    private static int startTrace(CommandSourceStack source, String traceId) {
        OwnedRoadTrace.startVerbose(
                new OwnedRoadTrace.VerboseFilter(
                        traceId, null, null, null, null, 0.0D),
                COMMAND_DETAIL_LIMIT,
                COMMAND_RATE_LIMIT,
                COMMAND_DURATION);
        return started(source, "traceId=" + traceId);
    }

    /**
     * Only the caller's x and z become the filter center; height is ignored.
     */
    private static int startHere(CommandSourceStack source, int radius) {
        Vec3 position = source.getPosition();
        OwnedRoadTrace.startVerbose(
                new OwnedRoadTrace.VerboseFilter(
                        null, null, null, position.x, position.z, radius),
                COMMAND_DETAIL_LIMIT,
                COMMAND_RATE_LIMIT,
                COMMAND_DURATION);
        return started(source, "center=" + position.x + "," + position.z
                + " radius=" + radius);
    }

    /**
     * Returning 1 reports one success to Brigadier. The false argument keeps the message from
     * being broadcast to other operators.
     */
    private static int started(CommandSourceStack source, String filter) {
        source.sendSuccess(() -> Component.translatable(
                "command.megacore.road.started", filter,
                COMMAND_DETAIL_LIMIT, COMMAND_RATE_LIMIT), false);
        return 1;
    }

    private static int stop(CommandSourceStack source) {
        OwnedRoadTrace.stopVerbose(OwnedRoadTrace.ReasonCode.MANUAL_STOP);
        source.sendSuccess(() -> Component.translatable("command.megacore.road.stopped"), false);
        return 1;
    }

    private static int snapshot(CommandSourceStack source, String rawId) {
        // The parser already produced a ResourceLocation, but it arrives as a string, so it is
        // parsed again and a null result is reported as invalid.
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        if (id == null) {
            source.sendFailure(Component.translatable("command.megacore.road.invalid", rawId));
            return 0;
        }
        // Always plans against the overworld, whatever dimension the command runs in.
        ServerLevel level = source.getServer().overworld();
        // Points without an approach position count as missing; samples falls back to that
        // position when no segments are planned.
        WorldInterestPoint point = WorldInterestPointRegistry.point(source.getServer(), id)
                .filter(candidate -> candidate.approach() != null)
                .orElse(null);
        if (point == null) {
            source.sendFailure(Component.translatable(
                    "command.megacore.road.missing", id.toString()));
            return 0;
        }
        WorldInterestPointRegistry.Snapshot registry = WorldInterestPointRegistry.snapshot(source.getServer());
        // This revision is compared with a fresh read in finishSnapshot, and a change during
        // planning marks the result STALE.
        long revision = registry.revision();
        OwnedRoadTrace.Context context = WorldInterestPointRoadService.traceContext(
                source.getServer(), point, revision);
        OwnedRoadTrace.Attempt trace = OwnedRoadTrace.beginAttempt(
                context, revision, OwnedRoadTrace.ReasonCode.TARGETED_DIAGNOSTICS);
        // The origin, terrain sampler and road plan snapshot are captured here on the server
        // thread before planning moves to another thread.
        RandomState randomState = level.getChunkSource().randomState();
        RoadOrigin origin = OwnedRoadOriginResolver.resolve(randomState);
        RoadTerrainSampler terrain = OwnedRoadTerrain.forLevel(level);
        OwnedRoadPlanSnapshot roadSnapshot = OwnedRoadAttachmentAuthority.snapshot(source.getServer());
        OwnedRoadTrace.event(
                trace, OwnedRoadTrace.EventCode.SNAPSHOT, OwnedRoadTrace.ResultCode.STARTED,
                OwnedRoadTrace.ReasonCode.TARGETED_DIAGNOSTICS,
                OwnedRoadTrace.PassageCode.NONE,
                Map.of("registryRevision", revision, "phase", "PLANNING"));
        source.sendSuccess(() -> Component.translatable(
                "command.megacore.road.scheduled", context.traceId()), false);
        // supplyAsync without an executor runs on the common fork-join pool. whenComplete then
        // queues finishSnapshot on the server thread via execute, so the inspector reads the world
        // there. The command returns 1 at once, before planning ends.
        CompletableFuture.supplyAsync(() -> OwnedRoadNetwork.planInterestPointConnection(
                        level.getSeed(), origin, terrain, point, roadSnapshot, trace))
                .whenComplete((connection, failure) -> source.getServer().execute(() ->
                        finishSnapshot(
                                source, level, point, trace, revision, connection, failure)));
        return 1;
    }

    private static void finishSnapshot(
            CommandSourceStack source,
            ServerLevel level,
            WorldInterestPoint point,
            OwnedRoadTrace.Attempt trace,
            long plannedRevision,
            OwnedRoadNetwork.InterestPointConnection connection,
            Throwable failure
    ) {
        // Failures from supplyAsync usually arrive wrapped in CompletionException. The cause is
        // unwrapped so the logged type names the real exception.
        if (failure != null) {
            Throwable cause = failure instanceof CompletionException
                    && failure.getCause() != null
                    ? failure.getCause() : failure;
            // String.valueOf turns a null message into the text null, since Map.of throws on null
            // values.
            OwnedRoadTrace.event(
                    trace, OwnedRoadTrace.EventCode.EXCEPTION, OwnedRoadTrace.ResultCode.FAILED,
                    OwnedRoadTrace.ReasonCode.ASYNC_EXCEPTION,
                    OwnedRoadTrace.PassageCode.NONE,
                    Map.of("exceptionType", cause.getClass().getName(),
                            "message", String.valueOf(cause.getMessage())));
            OwnedRoadTrace.event(
                    trace, OwnedRoadTrace.EventCode.ATTEMPT_SUMMARY,
                    OwnedRoadTrace.ResultCode.FAILED,
                    OwnedRoadTrace.ReasonCode.ASYNC_EXCEPTION,
                    OwnedRoadTrace.PassageCode.NONE, Map.of("snapshot", true));
            source.sendFailure(Component.translatable(
                    "command.megacore.road.failed", trace.context().traceId()));
            return;
        }
        // Read after planning, on the server thread, for the drift check below.
        long currentRevision = WorldInterestPointRegistry.snapshot(source.getServer()).revision();
        List<RoadMaterializationInspector.SamplePoint> samples = samples(
                point, connection.segments());
        RoadMaterializationInspector.PhysicalSummary physical =
                RoadMaterializationInspector.inspect(level, samples);
        // Both switches are exhaustive over the physical state with no default, so a new state
        // must be added here or this stops compiling. Walkable maps to success, blocked or
        // unloaded to partial, and missing or uninspected to failed.
        OwnedRoadTrace.ReasonCode reason = switch (physical.state()) {
            case WALKABLE -> OwnedRoadTrace.ReasonCode.WALKABLE_PHYSICAL_ROAD;
            case BLOCKED -> OwnedRoadTrace.ReasonCode.BLOCKED_PHYSICAL_ROAD;
            case MISSING -> OwnedRoadTrace.ReasonCode.MISSING_PHYSICAL_ROAD;
            case UNKNOWN_UNLOADED -> OwnedRoadTrace.ReasonCode.UNLOADED_CHUNK;
            case NOT_INSPECTED -> OwnedRoadTrace.ReasonCode.NO_COLUMNS_IN_CHUNK;
        };
        OwnedRoadTrace.ResultCode result = switch (physical.state()) {
            case WALKABLE -> OwnedRoadTrace.ResultCode.SUCCESS;
            case BLOCKED, UNKNOWN_UNLOADED -> OwnedRoadTrace.ResultCode.PARTIAL;
            case MISSING, NOT_INSPECTED -> OwnedRoadTrace.ResultCode.FAILED;
        };
        // Revision drift overrides whatever the physical inspection found.
        if (currentRevision != plannedRevision) {
            result = OwnedRoadTrace.ResultCode.STALE;
            reason = OwnedRoadTrace.ReasonCode.REVISION_DRIFT;
        }
        // Insertion order keeps the geometry summary keys first, then the fields below in this
        // order. The same map goes into both the SNAPSHOT and ATTEMPT_SUMMARY events.
        LinkedHashMap<String, Object> attributes = new LinkedHashMap<>(
                OwnedRoadTrace.geometrySummary(connection.segments()));
        attributes.put("plannedRevision", plannedRevision);
        attributes.put("currentRevision", currentRevision);
        attributes.put("physicalState", physical.state());
        attributes.put("samples", physical.samples());
        attributes.put("loadedSamples", physical.loaded());
        attributes.put("unloadedSamples", physical.unloaded());
        attributes.put("walkableSamples", physical.walkable());
        attributes.put("blockedSamples", physical.blocked());
        attributes.put("missingSamples", physical.missing());
        OwnedRoadTrace.event(
                trace, OwnedRoadTrace.EventCode.SNAPSHOT, result, reason,
                OwnedRoadTrace.passage(connection.segments()), attributes);
        OwnedRoadTrace.event(
                trace, OwnedRoadTrace.EventCode.ATTEMPT_SUMMARY, result, reason,
                OwnedRoadTrace.passage(connection.segments()), attributes);
        source.sendSuccess(() -> Component.translatable(
                "command.megacore.road.complete",
                trace.context().traceId(), physical.state().name()), false);
    }

    /**
     * With no segments, a single point at the approach position is inspected. Otherwise the stride
     * is the segment count divided by 64, rounded up. So 64 segments give stride 1 and 64 points,
     * 65 give stride 2 and 33 points, and 200 give stride 4 and 50 points; the list never exceeds
     * 64.
     */
    private static List<RoadMaterializationInspector.SamplePoint> samples(
            WorldInterestPoint point, List<RoadSegment> segments) {
        if (segments.isEmpty()) {
            return List.of(new RoadMaterializationInspector.SamplePoint(
                    point.approach().getX(), point.approach().getY(), point.approach().getZ(), 1));
        }
        int stride = Math.max(1, (int) Math.ceil(segments.size() / (double) MAXIMUM_PHYSICAL_SAMPLES));
        ArrayList<RoadMaterializationInspector.SamplePoint> result = new ArrayList<>();
        for (int index = 0; index < segments.size(); index += stride) {
            RoadSegment segment = segments.get(index);
            // Each point is a segment midpoint with x and z floored and y rounded: a segment from
            // (10,64,0) to (13,65,0) samples (11,65,0).
            result.add(new RoadMaterializationInspector.SamplePoint(
                    (int) Math.floor((segment.from().x() + segment.to().x()) * 0.5D),
                    (int) Math.round((segment.from().y() + segment.to().y()) * 0.5D),
                    (int) Math.floor((segment.from().z() + segment.to().z()) * 0.5D),
                    1));
        }
        // List.copyOf returns an unmodifiable list.
        return List.copyOf(result);
    }

    /**
     * Suggests each definition id once, sorted, including points with no approach, which snapshot
     * then rejects as missing.
     */
    private static Iterable<String> locationIds(CommandSourceStack source) {
        return WorldInterestPointRegistry.snapshot(source.getServer()).points().stream()
                .map(point -> point.definitionId().toString())
                .distinct()
                .sorted()
                .toList();
    }

    /**
     * Offers only points with an approach, the same filter snapshot applies before planning.
     */
    private static Iterable<String> roadIds(CommandSourceStack source) {
        return WorldInterestPointRegistry.snapshot(source.getServer()).points().stream()
                .filter(point -> point.approach() != null)
                .map(OwnedRoadNetwork::interestPointRoadId)
                .distinct()
                .sorted()
                .toList();
    }
}
