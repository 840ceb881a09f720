/*
 * Mirrors the health of each live, managed mining resident as a boss bar, using sessions owned
 * through OwnedBossSessionAuthority. registerDefinitions() must run first, because producer()
 * throws until the producer is set. On every fifth overworld tick, tick() scans all levels and
 * opens, resumes or refreshes a session for each configured resident body. It then suspends active
 * sessions whose body was not seen alive. HANDLES caches session handles by body UUID and is
 * re-validated against the authority on each lookup; remove() closes a body's sessions, while
 * clear() drops only the cache.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.boss.OwnedBossSessionAuthority;
import com.elneren.megacore.quest.QuestBossHudType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Mob;

/** Shows each mining resident's live health as a boss bar. */
public final class MineResidentBossBarService {
    /**
     * Game ticks between passes; at the standard 20 ticks per second, bars refresh four times a
     * second.
     */
    private static final int TICK_INTERVAL = 5;
    private static final double DISPLAY_DISTANCE_BLOCKS = 40.0;
    private static final ResourceLocation PRODUCER_ID = id("resident_sessions");
    private static final ResourceLocation BOSS_DEFINITION = id("resident_boss");
    /**
     * Registered with the same style and audience as BOSS_DEFINITION, but update() never opens it.
     * Any session found under it is closed and reopened under BOSS_DEFINITION.
     */
    private static final ResourceLocation LEGACY_MINI_BOSS_DEFINITION = id("resident_mini_boss");
    /**
     * Static cache keyed by body UUID and shared across all levels. Entries are hints only; find()
     * checks each one against the authority before use.
     */
    private static final Map<UUID, OwnedBossSessionAuthority.Handle> HANDLES = new HashMap<>();
    private static OwnedBossSessionAuthority.Producer producer;

    private MineResidentBossBarService() {
    }

    public static void registerDefinitions() {
        producer = OwnedBossSessionAuthority.registerProducer(PRODUCER_ID, new OwnedBossSessionAuthority.Definition[]{
            new OwnedBossSessionAuthority.Definition(
                BOSS_DEFINITION,
                new OwnedBossSessionAuthority.PresentationStyle(
                    BossEvent.BossBarColor.PURPLE,
                    BossEvent.BossBarOverlay.NOTCHED_10,
                    false,
                    false,
                    false
                ),
                OwnedBossSessionAuthority.AudiencePolicy.worldWithinBodyRange(DISPLAY_DISTANCE_BLOCKS),
                false
            ),
            new OwnedBossSessionAuthority.Definition(
                LEGACY_MINI_BOSS_DEFINITION,
                new OwnedBossSessionAuthority.PresentationStyle(
                    BossEvent.BossBarColor.PURPLE,
                    BossEvent.BossBarOverlay.NOTCHED_10,
                    false,
                    false,
                    false
                ),
                OwnedBossSessionAuthority.AudiencePolicy.worldWithinBodyRange(DISPLAY_DISTANCE_BLOCKS),
                false
            )
        });
    }

    public static void tick(MinecraftServer server) {
        // Throttles on overworld game time so all levels share one cadence; for example, times 100
        // and 105 run, while 101 to 104 return at once.
        if (server.overworld().getGameTime() % TICK_INTERVAL != 0L) {
            return;
        }
        Set<UUID> seen = new HashSet<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (var entity : level.getAllEntities()) {
                if (!(entity instanceof Mob mob) || !mob.isAlive() || !MineResidentBinding.isManaged(mob)) {
                    continue;
                }
                var archetype = MineResidentBinding.archetype(mob);
                // A body whose stored archetype does not resolve, or that the catalog rejects as
                // that archetype's body, gets no bar and is not marked as seen.
                if (archetype == null || !ExternalMineResidentCatalog.isConfiguredBody(archetype, mob)) {
                    continue;
                }
                seen.add(mob.getUUID());
                update(server, mob);
            }
        }
        // Suspend sessions whose body was not found alive this pass.
        for (var session : OwnedBossSessionAuthority.sessions(server, producer())) {
            var view = session.view();
            // Sessions without a body are skipped, and sessions whose body appeared this pass were
            // already refreshed by update().
            if (view.body() == null || seen.contains(view.body().entityId())) {
                continue;
            }
            if (view.state() == OwnedBossSessionAuthority.State.ACTIVE) {
                OwnedBossSessionAuthority.suspend(
                    server,
                    producer(),
                    session.handle(),
                    view.revision(),
                    view.phaseEpoch()
                );
            }
            // The cache entry is dropped for every unseen body, active or not, so find() rebuilds
            // it from the authority if the body comes back.
            HANDLES.remove(view.body().entityId());
        }
    }

    public static void remove(Mob mob) {
        var server = mob.getServer();
        // When getServer returns null, there are no server-side sessions to close.
        if (server == null) {
            return;
        }
        // Closes every session whose body matches this UUID, not only the cached one.
        for (var session : sessionsForBody(server, mob.getUUID())) {
            OwnedBossSessionAuthority.close(
                server,
                producer(),
                session.handle(),
                session.view().revision()
            );
        }
        HANDLES.remove(mob.getUUID());
    }

    public static void clear() {
        // Forgets cached handles only; sessions held by the authority stay open and are found
        // again through sessionsForBody.
        HANDLES.clear();
    }

    private static void update(MinecraftServer server, Mob mob) {
        var hudType = QuestBossHudType.BOSS;
        var definitionId = BOSS_DEFINITION;
        var session = find(server, mob.getUUID());
        // A session opened under any other definition is closed and forgotten, so the branch below
        // opens a fresh one under BOSS_DEFINITION.
        if (session != null && !session.view().definitionId().equals(definitionId)) {
            OwnedBossSessionAuthority.close(
                server,
                producer(),
                session.handle(),
                session.view().revision()
            );
            HANDLES.remove(mob.getUUID());
            session = null;
        }
        if (session == null) {
            var opened = OwnedBossSessionAuthority.openAndActivate(
                server,
                producer(),
                definitionId,
                new OwnedBossSessionAuthority.AudienceSubject.World(),
                phaseId(mob),
                body(mob)
            );
            // When opening is not applied, nothing is cached or submitted, so the next pass tries
            // again.
            if (opened.result() != OwnedBossSessionAuthority.CommandResult.APPLIED) {
                return;
            }
            HANDLES.put(mob.getUUID(), opened.handle());
            session = new OwnedBossSessionAuthority.SessionRef(opened.handle(), opened.view());
        } else if (session.view().state() == OwnedBossSessionAuthority.State.SUSPENDED) {
            var view = session.view();
            var resumed = OwnedBossSessionAuthority.resume(
                server,
                producer(),
                session.handle(),
                view.revision(),
                view.phaseEpoch(),
                body(mob)
            );
            // ALREADY_APPLIED also counts as success, so a session that was already resumed still
            // receives the snapshot.
            if (resumed.result() != OwnedBossSessionAuthority.CommandResult.APPLIED
                && resumed.result() != OwnedBossSessionAuthority.CommandResult.ALREADY_APPLIED) {
                return;
            }
            // Rebuilt from the resumed view so the snapshot carries its current revision and phase
            // epoch.
            session = new OwnedBossSessionAuthority.SessionRef(session.handle(), resumed.view());
        }

        var view = session.view();
        // Flooring the maximum at 1 prevents division by zero, and the clamp keeps progress within
        // 0 to 1; for example, 180 of 240 health gives 0.75.
        float progress = Mth.clamp(mob.getHealth() / Math.max(1.0F, mob.getMaxHealth()), 0.0F, 1.0F);
        OwnedBossSessionAuthority.submitSnapshot(
            server,
            producer(),
            session.handle(),
            view.revision(),
            view.phaseEpoch(),
            new OwnedBossSessionAuthority.Snapshot(markedName(mob, hudType), progress, true)
        );
    }

    /**
     * Tries the cached handle first and confirms it with view(). A stale handle is evicted, the
     * full session list is searched and the first match is cached. Returns null when the body has
     * no session.
     */
    private static OwnedBossSessionAuthority.SessionRef find(MinecraftServer server, UUID bodyId) {
        var cached = HANDLES.get(bodyId);
        if (cached != null) {
            var current = OwnedBossSessionAuthority.view(server, producer(), cached).orElse(null);
            if (current != null) {
                return current;
            }
            HANDLES.remove(bodyId);
        }
        var recovered = sessionsForBody(server, bodyId).stream().findFirst().orElse(null);
        if (recovered != null) {
            HANDLES.put(bodyId, recovered.handle());
        }
        return recovered;
    }

    private static List<OwnedBossSessionAuthority.SessionRef> sessionsForBody(
        MinecraftServer server,
        UUID bodyId
    ) {
        return OwnedBossSessionAuthority.sessions(server, producer()).stream()
            .filter(session -> session.view().body() != null
                && session.view().body().entityId().equals(bodyId))
            .toList();
    }

    private static ResourceLocation phaseId(Mob mob) {
        var archetype = MineResidentBinding.archetype(mob);
        // For example, DEEP_WORM yields megamining:resident_deep_worm, while an unreadable
        // archetype falls back to resident_unknown.
        var path = archetype == null ? "resident_unknown" : "resident_" + archetype.id();
        return id(path);
    }

    private static OwnedBossSessionAuthority.Body body(Mob mob) {
        return new OwnedBossSessionAuthority.Body(mob.level().dimension(), mob.getUUID());
    }

    private static Component markedName(Mob mob, QuestBossHudType hudType) {
        var archetype = MineResidentBinding.archetype(mob);
        var name = archetype == null
            ? mob.getDisplayName()
            : Component.translatable(ExternalMineResidentCatalog.translationKey(archetype));
        // The name is copied before styling, and its insertion is set to the HUD type's component
        // marker.
        return name.copy().withStyle(style -> style.withInsertion(hudType.componentMarker()));
    }

    private static OwnedBossSessionAuthority.Producer producer() {
        if (producer == null) {
            // Fails fast when tick, remove or update runs before registerDefinitions() has set the
            // producer.
            throw new IllegalStateException("Mining boss definitions were not registered");
        }
        return producer;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megamining", path);
    }
}
