/*
 * Keeps one owned boss bar session per player for the quest target that player is fighting,
 * driving it through a boss session authority under a producer registered once.
 * registerDefinitions must run before any other call, since every authority call goes through
 * producer(), which throws until then. update finds or opens the player's session, reconciles the
 * body it tracks with the current target, and submits a name and health snapshot only while the
 * session is ACTIVE. A static map caches each player's session handle as a shortcut, revalidated
 * against the authority's session list before use, and close, suspend, forget and body-terminal
 * handling each drop the cached entry.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.boss.OwnedBossSessionAuthority;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;

public final class QuestEncounterHudService {

    /**
     * Identifies this service to the authority; both definitions below are registered under it and
     * every later call passes this producer.
     */
    private static final ResourceLocation PRODUCER_ID = id("quest_boss_sessions");
    private static final ResourceLocation BOSS_DEFINITION = id("quest_boss");
    /**
     * Registered next to the boss definition, but definitionId always returns BOSS_DEFINITION, so
     * findSession closes any session a player holds under this id.
     */
    private static final ResourceLocation LEGACY_MINI_BOSS_DEFINITION = id("quest_mini_boss");
    /**
     * Range in blocks given to the owner-within-body-range audience policy of both definitions.
     */
    private static final double DISPLAY_DISTANCE_BLOCKS = 96.0D;
    /**
     * Player UUID to that player's last known session handle; findSession checks it first and
     * evicts it when the authority no longer has a matching session.
     */
    private static final Map<UUID, OwnedBossSessionAuthority.Handle> HANDLES = new HashMap<>();
    /**
     * Set by registerDefinitions and read only through producer(), which fails fast while it is
     * still null.
     */
    private static OwnedBossSessionAuthority.Producer producer;

    private QuestEncounterHudService() {
    }

    /**
     * Must be called before update, close, suspend or any other method here; both definitions
     * share the same purple progress bar style and the same audience range.
     */
    public static void registerDefinitions() {
        producer = OwnedBossSessionAuthority.registerProducer(
                PRODUCER_ID,
                new OwnedBossSessionAuthority.Definition(
                        BOSS_DEFINITION,
                        new OwnedBossSessionAuthority.PresentationStyle(
                                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS,
                                false, false, false),
                        OwnedBossSessionAuthority.AudiencePolicy.ownerWithinBodyRange(
                                DISPLAY_DISTANCE_BLOCKS)
                ),
                new OwnedBossSessionAuthority.Definition(
                        LEGACY_MINI_BOSS_DEFINITION,
                        new OwnedBossSessionAuthority.PresentationStyle(
                                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS,
                                false, false, false),
                        OwnedBossSessionAuthority.AudiencePolicy.ownerWithinBodyRange(
                                DISPLAY_DISTANCE_BLOCKS)
                )
        );
    }

    /**
     * A NONE HUD type or a dead or removed target closes every session the player owns instead of
     * updating. Otherwise the session is found or opened and its body reconciled; a null from
     * either step, or a session that is not ACTIVE afterwards, leaves the bar untouched for this
     * call.
     */
    public static void update(ServerPlayer player, QuestDefinition definition, LivingEntity target) {
        QuestBossHudType hudType = definition.bossHudType();
        if (hudType == QuestBossHudType.NONE) {
            close(player);
            return;
        }
        if (!target.isAlive() || target.isRemoved()) {
            close(player);
            return;
        }
        ResourceLocation definitionId = definitionId(hudType);
        OwnedBossSessionAuthority.SessionRef session = session(player, definitionId, target);
        if (session == null) {
            return;
        }
        session = reconcileBody(player, session, target);
        if (session == null || session.view().state() != OwnedBossSessionAuthority.State.ACTIVE) {
            return;
        }
        // Progress is health over maximum health clamped to 0..1, and a non-positive maximum gives
        // 0 instead of a division by zero; e.g. 30 of 120 health gives 0.25, while 150 of 120
        // gives 1.
        float maximumHealth = Math.max(0.0F, target.getMaxHealth());
        float progress = maximumHealth <= 0.0F
                ? 0.0F
                : Mth.clamp(target.getHealth() / maximumHealth, 0.0F, 1.0F);
        // The snapshot uses the revision and phase epoch of the view returned by reconcileBody, so
        // it refers to the session after any activation or resume above, and carries the marked
        // display name.
        OwnedBossSessionAuthority.submitSnapshot(
                player.getServer(), producer(), session.handle(),
                session.view().revision(), session.view().phaseEpoch(),
                new OwnedBossSessionAuthority.Snapshot(markedName(target, hudType), progress, true)
        );
    }

    /**
     * Moves the player's session to nextBody only when the session currently tracks
     * expectedBodyId, using nextBody's entity type as the new phase id. Returns true on APPLIED or
     * ALREADY_APPLIED, so repeating the same handoff still counts as success; false when the HUD
     * type is NONE, no session is found, the session has no body or tracks a different one.
     */
    public static boolean handoffPhase(
            ServerPlayer player,
            QuestDefinition definition,
            UUID expectedBodyId,
            LivingEntity nextBody
    ) {
        if (definition.bossHudType() == QuestBossHudType.NONE) {
            return false;
        }
        OwnedBossSessionAuthority.SessionRef session =
                findSession(player, definitionId(definition.bossHudType()));
        // The expected body check stops a caller from moving a session that already tracks some
        // other body.
        if (session == null || session.view().body() == null
                || !session.view().body().entityId().equals(expectedBodyId)) {
            return false;
        }
        OwnedBossSessionAuthority.SessionView view = session.view();
        OwnedBossSessionAuthority.CommandOutcome outcome =
                OwnedBossSessionAuthority.replacePhase(
                        player.getServer(), producer(), session.handle(),
                        view.revision(), view.phaseEpoch(), view.body(),
                        phaseId(nextBody), body(nextBody)
                );
        return outcome.result() == OwnedBossSessionAuthority.CommandResult.APPLIED
                || outcome.result() == OwnedBossSessionAuthority.CommandResult.ALREADY_APPLIED;
    }

    /**
     * Suspends each ACTIVE session the player owns and leaves sessions in other states as they
     * are, then drops the cached handle so the next lookup rescans the authority; reconcileBody
     * resumes a SUSPENDED session when the same body is targeted again.
     */
    public static void suspend(ServerPlayer player) {
        for (OwnedBossSessionAuthority.SessionRef session : ownedSessions(player.getServer(), player.getUUID())) {
            OwnedBossSessionAuthority.SessionView view = session.view();
            if (view.state() == OwnedBossSessionAuthority.State.ACTIVE) {
                OwnedBossSessionAuthority.suspend(
                        player.getServer(), producer(), session.handle(),
                        view.revision(), view.phaseEpoch()
                );
            }
        }
        HANDLES.remove(player.getUUID());
    }

    /**
     * Closes all sessions the player owns, whatever their definition.
     */
    public static void close(ServerPlayer player) {
        close(player.getServer(), player.getUUID());
    }

    /**
     * Works from a server and a UUID so sessions can be closed without a ServerPlayer at hand;
     * each close passes the session's current revision, and the cache entry is removed even when
     * no session was owned.
     */
    public static void close(net.minecraft.server.MinecraftServer server, UUID playerId) {
        for (OwnedBossSessionAuthority.SessionRef session : ownedSessions(server, playerId)) {
            OwnedBossSessionAuthority.close(
                    server, producer(), session.handle(), session.view().revision()
            );
        }
        HANDLES.remove(playerId);
    }

    /**
     * Closes every session of this producer whose tracked body is bodyId, across all owners, and
     * clears the cached handle of each player owner; sessions whose subject is not a player are
     * closed without touching the cache.
     */
    public static void onBodyTerminal(net.minecraft.server.MinecraftServer server, UUID bodyId) {
        for (OwnedBossSessionAuthority.SessionRef session : OwnedBossSessionAuthority.sessions(server, producer())) {
            if (session.view().body() == null || !session.view().body().entityId().equals(bodyId)) {
                continue;
            }
            OwnedBossSessionAuthority.close(
                    server, producer(), session.handle(), session.view().revision()
            );
            OwnedBossSessionAuthority.AudienceSubject subject = session.view().subject();
            if (subject instanceof OwnedBossSessionAuthority.AudienceSubject.Player owner) {
                HANDLES.remove(owner.playerId());
            }
        }
    }

    /**
     * Drops only the cached handle and leaves the authority's sessions open; the next findSession
     * for this player falls back to scanning ownedSessions.
     */
    public static void forget(ServerPlayer player) {
        HANDLES.remove(player.getUUID());
    }

    /**
     * Returns the player's existing session for definitionId, or opens one with the target as
     * phase and body and caches its handle. Any open result other than APPLIED is logged and
     * yields null, so update skips this call.
     */
    private static OwnedBossSessionAuthority.SessionRef session(
            ServerPlayer player,
            ResourceLocation definitionId,
            LivingEntity target
    ) {
        OwnedBossSessionAuthority.SessionRef existing = findSession(player, definitionId);
        if (existing != null) {
            return existing;
        }
        OwnedBossSessionAuthority.OpenOutcome opened =
                OwnedBossSessionAuthority.openAndActivate(
                        player.getServer(), producer(), definitionId,
                        new OwnedBossSessionAuthority.AudienceSubject.Player(player.getUUID()),
                        phaseId(target), body(target)
                );
        if (opened.result() != OwnedBossSessionAuthority.CommandResult.APPLIED) {
            MegaCore.LOGGER.warn(
                    "Could not open owned quest boss session {} for {}: {}",
                    definitionId, player.getUUID(), opened.result()
            );
            return null;
        }
        HANDLES.put(player.getUUID(), opened.handle());
        return new OwnedBossSessionAuthority.SessionRef(opened.handle(), opened.view());
    }

    /**
     * The cached handle is reused only if the authority still has that session under the same
     * definition; otherwise it is evicted. The fallback scan keeps the first owned session with a
     * matching definition and closes every other one, including all under another definition; e.g.
     * owned sessions A (boss), B (mini boss), C (boss) leave A selected and cached, with B and C
     * closed.
     */
    private static OwnedBossSessionAuthority.SessionRef findSession(
            ServerPlayer player,
            ResourceLocation definitionId
    ) {
        OwnedBossSessionAuthority.Handle cached = HANDLES.get(player.getUUID());
        if (cached != null) {
            OwnedBossSessionAuthority.SessionRef current =
                    OwnedBossSessionAuthority.view(player.getServer(), producer(), cached).orElse(null);
            if (current != null && current.view().definitionId().equals(definitionId)) {
                return current;
            }
            HANDLES.remove(player.getUUID());
        }
        OwnedBossSessionAuthority.SessionRef selected = null;
        for (OwnedBossSessionAuthority.SessionRef candidate : ownedSessions(player.getServer(), player.getUUID())) {
            if (!candidate.view().definitionId().equals(definitionId)) {
                OwnedBossSessionAuthority.close(
                        player.getServer(), producer(), candidate.handle(), candidate.view().revision()
                );
                continue;
            }
            if (selected == null) {
                selected = candidate;
            } else {
                OwnedBossSessionAuthority.close(
                        player.getServer(), producer(), candidate.handle(), candidate.view().revision()
                );
            }
        }
        if (selected != null) {
            HANDLES.put(player.getUUID(), selected.handle());
        }
        return selected;
    }

    /**
     * An OPEN session is activated on the target; a session already on the target is resumed if
     * SUSPENDED and otherwise returned as is; a session on a different body is refused with null,
     * so a new body only enters through handoffPhase. A session in another state with no body is
     * returned unchanged.
     */
    private static OwnedBossSessionAuthority.SessionRef reconcileBody(
            ServerPlayer player,
            OwnedBossSessionAuthority.SessionRef session,
            LivingEntity target
    ) {
        OwnedBossSessionAuthority.SessionView view = session.view();
        OwnedBossSessionAuthority.CommandOutcome outcome = null;
        if (view.state() == OwnedBossSessionAuthority.State.OPEN) {
            outcome = OwnedBossSessionAuthority.activate(
                    player.getServer(), producer(), session.handle(),
                    view.revision(), phaseId(target), body(target)
            );
        } else if (view.body() != null && view.body().entityId().equals(target.getUUID())) {
            if (view.state() == OwnedBossSessionAuthority.State.SUSPENDED) {
                outcome = OwnedBossSessionAuthority.resume(
                        player.getServer(), producer(), session.handle(),
                        view.revision(), view.phaseEpoch(), body(target)
                );
            }
        } else if (view.body() != null) {
            MegaCore.LOGGER.warn(
                    "Owned quest boss session {} denied implicit body replacement {} -> {}",
                    session.handle().receipt(), view.body().entityId(), target.getUUID()
            );
            return null;
        }
        if (outcome == null) {
            return session;
        }
        // ALREADY_APPLIED also counts as success; the returned reference takes the outcome's view
        // so callers see the state and revision after the command.
        if (outcome.result() != OwnedBossSessionAuthority.CommandResult.APPLIED
                && outcome.result() != OwnedBossSessionAuthority.CommandResult.ALREADY_APPLIED) {
            MegaCore.LOGGER.warn(
                    "Owned quest boss session {} rejected body reconcile: {}",
                    session.handle().receipt(), outcome.result()
            );
            return null;
        }
        return new OwnedBossSessionAuthority.SessionRef(session.handle(), outcome.view());
    }

    /**
     * Keeps only this producer's sessions whose audience subject is a player with the given UUID;
     * sessions with any other subject kind never match.
     */
    private static List<OwnedBossSessionAuthority.SessionRef> ownedSessions(
            net.minecraft.server.MinecraftServer server,
            UUID playerId
    ) {
        return OwnedBossSessionAuthority.sessions(server, producer()).stream()
                .filter(session -> {
                    OwnedBossSessionAuthority.AudienceSubject subject = session.view().subject();
                    return subject instanceof OwnedBossSessionAuthority.AudienceSubject.Player owner
                            && owner.playerId().equals(playerId);
                })
                .toList();
    }

    /**
     * The hudType argument is not read, so sessions under the legacy mini boss definition are
     * never opened here.
     */
    private static ResourceLocation definitionId(QuestBossHudType hudType) {
        // Every HUD type is presented through the single quest boss definition.
        return BOSS_DEFINITION;
    }

    /**
     * The entity type's registry id serves as the phase id, so two bodies of the same type get the
     * same phase id.
     */
    private static ResourceLocation phaseId(LivingEntity target) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
    }

    /**
     * A body is identified by its dimension key together with the entity UUID.
     */
    private static OwnedBossSessionAuthority.Body body(LivingEntity target) {
        return new OwnedBossSessionAuthority.Body(target.level().dimension(), target.getUUID());
    }

    /**
     * Copies the display name before styling so the entity's own component stays as it was, and
     * puts the HUD type's marker into the style's insertion text.
     */
    private static Component markedName(LivingEntity target, QuestBossHudType hudType) {
        return target.getDisplayName().copy().withStyle(
                style -> style.withInsertion(hudType.componentMarker())
        );
    }

    /**
     * Turns a missing registerDefinitions call into an IllegalStateException instead of passing a
     * null producer to the authority.
     */
    private static OwnedBossSessionAuthority.Producer producer() {
        if (producer == null) {
            throw new IllegalStateException("Quest owned boss definitions were not registered");
        }
        return producer;
    }

    /**
     * All ids of this service live in the megacore namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megacore", path);
    }
}
