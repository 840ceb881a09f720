/*
 * Records ogre quest transitions and diagnostic snapshots as single-line log entries and passes
 * each one to a replaceable sink. initialize reads the release and mod version once into identity
 * and logs a server-level initialization event. Later emits and snapshots copy that identity, so
 * any call made before initialize carries "unknown". Player calls build a trace context from the
 * player's stored leader, merchant and outpost, combine it with the transition or snapshot, send
 * the result to the sink, and then log it at a level chosen by result or point. Snapshots are
 * de-duplicated per player and point through a shared fingerprint map that clearPlayer and
 * resetTestSinks prune.
 */
package com.elneren.megabic.ogre;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megacore.quest.QuestTarget;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

final class OgreQuestTrace {
    /**
     * Maps "playerUUID:point" to the hash code of the last snapshot sent for that pair. Entries
     * stay until clearPlayer or resetTestSinks removes them.
     */
    private static final Map<String, Integer> SNAPSHOT_FINGERPRINTS = new ConcurrentHashMap<>();
    /**
     * Volatile so that the value set by initialize is seen by later callers on any thread; until
     * then, release and version read "unknown".
     */
    private static volatile RuntimeIdentity identity = new RuntimeIdentity("unknown", "unknown");
    /**
     * Does nothing by default; installTestSinks replaces it and resetTestSinks restores it.
     */
    private static volatile Consumer<OgreQuestTransitionEvent> eventSink = event -> {
    };
    private static volatile Consumer<OgreQuestDiagnosticSnapshot> snapshotSink = snapshot -> {
    };

    private OgreQuestTrace() {
    }

    static void initialize() {
        identity = readRuntimeIdentity();
        // Server-wide context: no player UUID, "server" as both name and correlation, and no
        // leader, merchant or outpost dimension.
        OgreQuestTraceContext context = new OgreQuestTraceContext(
                null,
                "server",
                "server",
                null,
                null,
                OgreRoadIntroIds.OUTPOST_LOCATION,
                null,
                identity.release(),
                identity.version());
        // Both stages are NONE, so this event falls in the ogre_road series through the default
        // branch of seriesFor.
        emit(context, new OgreQuestTransition(OgreQuestTransition.Event.RUNTIME_INITIALIZED, OgreQuestStage.NONE,
                OgreQuestStage.NONE, OgreQuestTransition.Result.APPLIED, OgreQuestTransition.ReasonCode.INITIALIZED,
                OgreQuestTransition.Trigger.MOD_INITIALIZATION, OgreQuestTransition.SourceRole.SYSTEM));
    }

    static void emit(ServerPlayer player, OgreQuestTransition transition) {
        emit(context(player), transition);
    }

    /**
     * Emits in iteration order and builds a new context from the player's current state for each
     * item.
     */
    static void emit(ServerPlayer player, Iterable<OgreQuestTransition> transitions) {
        for (OgreQuestTransition transition : transitions) {
            emit(player, transition);
        }
    }

    static void snapshot(
            ServerPlayer player,
            OgreQuestStateMachine.State state,
            OgreQuestDiagnosticSnapshot.Point point,
            OgreQuestStage expectedSuccessor,
            OgreQuestTransition.ReasonCode reasonCode) {
        OgreQuestDiagnosticSnapshot snapshot = OgreQuestDiagnosticSnapshot.from(
                context(player),
                state,
                point,
                OgreRoadIntroState.safePassage(player),
                OgreRoadIntroState.parleyIntact(player),
                expectedSuccessor,
                reasonCode);
        // The key is per player and per point, so snapshots taken at different points never
        // suppress each other.
        String key = player.getUUID() + ":" + point;
        int fingerprint = snapshot.hashCode();
        // put stores the new fingerprint before the comparison, so the map always holds the latest
        // one. A snapshot is dropped only when its hash equals the previous hash for this key.
        // Example: identical snapshots at one point log once, while a changed flag gives a new
        // hash and logs again.
        Integer previousFingerprint = SNAPSHOT_FINGERPRINTS.put(key, fingerprint);
        if (previousFingerprint != null && previousFingerprint == fingerprint) {
            return;
        }
        // The sink receives the snapshot before it is logged, so a sink that throws prevents the
        // log line even though the fingerprint is already stored.
        snapshotSink.accept(snapshot);
        String line = format(snapshot);
        // ANOMALY snapshots log at warn; every other point logs at info.
        if (point == OgreQuestDiagnosticSnapshot.Point.ANOMALY) {
            MegaBornInChaos.LOGGER.warn(line);
        } else {
            MegaBornInChaos.LOGGER.info(line);
        }
    }

    /**
     * Drops all of this player's fingerprints, so the next snapshot at each point is logged even
     * if it is unchanged.
     */
    static void clearPlayer(ServerPlayer player) {
        String prefix = player.getUUID() + ":";
        SNAPSHOT_FINGERPRINTS.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Replaces both sinks; log output continues alongside them.
     */
    static void installTestSinks(
            Consumer<OgreQuestTransitionEvent> events,
            Consumer<OgreQuestDiagnosticSnapshot> snapshots) {
        eventSink = events;
        snapshotSink = snapshots;
    }

    static void resetTestSinks() {
        eventSink = event -> {
        };
        snapshotSink = snapshot -> {
        };
        // Clearing the fingerprints keeps one test's snapshots from suppressing identical ones in
        // the next test.
        SNAPSHOT_FINGERPRINTS.clear();
    }

    /**
     * Builds the event, sends it to the sink, then logs it: ANOMALY at warn, NO_CHANGE at debug,
     * and APPLIED or REJECTED at info.
     */
    private static void emit(OgreQuestTraceContext context, OgreQuestTransition transition) {
        OgreQuestTransitionEvent event = OgreQuestTransitionEvent.from(context, transition);
        eventSink.accept(event);
        String line = format(event);
        if (event.result() == OgreQuestTransition.Result.ANOMALY) {
            MegaBornInChaos.LOGGER.warn(line);
        } else if (event.result() == OgreQuestTransition.Result.NO_CHANGE) {
            MegaBornInChaos.LOGGER.debug(line);
        } else {
            MegaBornInChaos.LOGGER.info(line);
        }
    }

    /**
     * Correlation is the player's UUID as a string. The outpost dimension is null when no outpost
     * is stored, while the canonical outpost ID is always the fixed constant.
     */
    private static OgreQuestTraceContext context(ServerPlayer player) {
        QuestTarget outpost = OgreRoadIntroState.outpost(player);
        return new OgreQuestTraceContext(
                player.getUUID(),
                player.getGameProfile().getName(),
                player.getUUID().toString(),
                OgreRoadIntroState.leader(player),
                OgreRoadIntroState.merchant(player),
                OgreRoadIntroIds.OUTPOST_LOCATION,
                outpost == null ? null : outpost.dimension(),
                identity.release(),
                identity.version());
    }

    /**
     * The version comes from the megabic mod container. The release comes from the releaseCommit
     * field of owned-pack-release.json in the game directory. A missing file, missing field, IO
     * error or parse failure leaves release as "unknown" but keeps the version.
     */
    private static RuntimeIdentity readRuntimeIdentity() {
        String version = ModList.get().getModContainerById("megabic")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("unknown");
        Path manifest = FMLPaths.GAMEDIR.get().resolve("owned-pack-release.json");
        if (!Files.isRegularFile(manifest)) {
            return new RuntimeIdentity("unknown", version);
        }
        try (Reader reader = Files.newBufferedReader(manifest)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            String release = root.has("releaseCommit") ? root.get("releaseCommit").getAsString() : "unknown";
            return new RuntimeIdentity(release, version);
        } catch (IOException | RuntimeException exception) {
            MegaBornInChaos.LOGGER.debug("Could not read owned release identity for ogre trace", exception);
            return new RuntimeIdentity("unknown", version);
        }
    }

    /**
     * Produces key=value pairs separated by single spaces; nullable fields pass through value so
     * that each stays a single token.
     */
    private static String format(OgreQuestTransitionEvent event) {
        return "OGRE_QUEST_TRACE"
                + " event=" + event.event()
                + " player=" + value(event.playerName())
                + " correlation=" + value(event.correlation())
                + " quest_series=" + event.questSeries()
                + " fromStage=" + event.fromStage()
                + " toStage=" + event.toStage()
                + " result=" + event.result()
                + " reasonCode=" + event.reasonCode()
                + " trigger=" + event.trigger()
                + " sourceRole=" + event.sourceRole()
                + " captain=" + value(event.captainId())
                + " merchant=" + value(event.merchantId())
                + " outpost=" + event.canonicalOutpostId()
                + " dimension=" + value(event.canonicalOutpostDimension())
                + " release=" + value(event.release())
                + " version=" + value(event.version());
    }

    private static String format(OgreQuestDiagnosticSnapshot snapshot) {
        return "OGRE_QUEST_SNAPSHOT"
                + " point=" + snapshot.point()
                + " player=" + value(snapshot.playerName())
                + " correlation=" + value(snapshot.correlation())
                + " quest_series=" + snapshot.questSeries()
                + " stages=" + value(snapshot.stages())
                + " safePassage=" + snapshot.safePassage()
                + " parleyIntact=" + snapshot.parleyIntact()
                + " captain=" + value(snapshot.captainId())
                + " merchant=" + value(snapshot.merchantId())
                + " outpost=" + snapshot.canonicalOutpostId()
                + " dimension=" + value(snapshot.canonicalOutpostDimension())
                + " expectedSuccessor=" + snapshot.expectedSuccessor()
                + " reasonCode=" + snapshot.reasonCode()
                + " release=" + value(snapshot.release())
                + " version=" + value(snapshot.version());
    }

    /**
     * Null becomes "none". Spaces, newlines and carriage returns become underscores, so a value
     * cannot split a field or the log line; for example, "a b" becomes "a_b".
     */
    private static String value(Object value) {
        if (value == null) {
            return "none";
        }
        return value.toString().replace(' ', '_').replace('\n', '_').replace('\r', '_');
    }

    /**
     * Both values are fixed once per initialize call and copied into every context.
     */
    private record RuntimeIdentity(String release, String version) {
    }
}
