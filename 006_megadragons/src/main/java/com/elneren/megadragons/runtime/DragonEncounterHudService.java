/*
 * Keeps one owned boss HUD session per managed dragon, with the dragon's UUID as the session body.
 * registerDefinitions must run first, since every other call reaches the producer through a getter
 * that throws until it is set. update opens and activates a session or resumes a suspended one,
 * then submits the current name and health ratio. suspend, close and closeAll act on the sessions
 * the authority reports for this producer. HANDLES only caches handles, and find checks each
 * cached handle with the authority before falling back to a search.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megacore.boss.BossMusicEligibility;
import com.elneren.megacore.boss.OwnedBossSessionAuthority;
import com.elneren.megacore.combat.BossRank;
import com.elneren.megacore.combat.BossRankService;
import com.elneren.megacore.quest.QuestBossHudType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Mob;

/** Thin producer facet that mirrors one managed dragon's health into its owned boss HUD. */
public final class DragonEncounterHudService
{
    /**
     * Audience range around the dragon body, in blocks, passed to the world audience policy.
     */
    private static final double DISPLAY_DISTANCE_BLOCKS = 96D;
    private static final ResourceLocation PRODUCER_ID = id("managed_dragon_sessions");
    private static final ResourceLocation DEFINITION_ID = id("managed_dragon");
    /**
     * Maps a dragon UUID to its last known handle; entries may be stale and are checked in find.
     */
    private static final Map<UUID, OwnedBossSessionAuthority.Handle> HANDLES = new HashMap<>();
    private static OwnedBossSessionAuthority.Producer producer;

    private DragonEncounterHudService()
    {
    }

    public static void registerDefinitions()
    {
        producer = OwnedBossSessionAuthority.registerProducer(PRODUCER_ID,
            new OwnedBossSessionAuthority.Definition(DEFINITION_ID, new OwnedBossSessionAuthority.PresentationStyle(
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10, false, false, false),
                OwnedBossSessionAuthority.AudiencePolicy.worldWithinBodyRange(DISPLAY_DISTANCE_BLOCKS)));
        BossMusicEligibility.enableForDefinition(DEFINITION_ID);
    }

    /**
     * Called repeatedly; for a dead, removed or unmanaged dragon it closes the sessions instead.
     */
    static void update(ServerLevel level, Mob dragon)
    {
        if (!dragon.isAlive() || dragon.isRemoved() || !IceAndFireDragonAdapter.isManaged(dragon))
        {
            close(level.getServer(), dragon.getUUID());
            return;
        }
        BossRankService.assign(dragon, BossRank.BOSS);
        final MinecraftServer server = level.getServer();
        OwnedBossSessionAuthority.SessionRef session = find(server, dragon.getUUID());
        if (session == null)
        {
            final OwnedBossSessionAuthority.OpenOutcome opened = OwnedBossSessionAuthority.openAndActivate(server,
                producer(), DEFINITION_ID, new OwnedBossSessionAuthority.AudienceSubject.World(),
                phaseId(dragon), body(dragon));
            // On any result other than APPLIED nothing is cached, so the next update tries to open
            // again.
            if (opened.result() != OwnedBossSessionAuthority.CommandResult.APPLIED)
                return;
            HANDLES.put(dragon.getUUID(), opened.handle());
            session = new OwnedBossSessionAuthority.SessionRef(opened.handle(), opened.view());
        }
        else if (session.view().state() == OwnedBossSessionAuthority.State.SUSPENDED)
        {
            final OwnedBossSessionAuthority.SessionView view = session.view();
            final OwnedBossSessionAuthority.CommandOutcome resumed = OwnedBossSessionAuthority.resume(server,
                producer(), session.handle(), view.revision(), view.phaseEpoch(), body(dragon));
            // ALREADY_APPLIED counts as resumed, so a repeated resume still goes on to the
            // snapshot.
            if (resumed.result() != OwnedBossSessionAuthority.CommandResult.APPLIED
                && resumed.result() != OwnedBossSessionAuthority.CommandResult.ALREADY_APPLIED)
            {
                return;
            }
            session = new OwnedBossSessionAuthority.SessionRef(session.handle(), resumed.view());
        }
        // The ratio is clamped to 0..1, so 150 of 200 health gives 0.75, and a maximum of 0 or
        // less gives 0 instead of being divided by.
        final float maximumHealth = Math.max(0F, dragon.getMaxHealth());
        final float progress = maximumHealth <= 0F
            ? 0F : Mth.clamp(dragon.getHealth() / maximumHealth, 0F, 1F);
        final OwnedBossSessionAuthority.SessionView view = session.view();
        // Uses the revision and phase epoch of the view just obtained from opening, resuming or
        // lookup.
        OwnedBossSessionAuthority.submitSnapshot(server, producer(), session.handle(), view.revision(),
            view.phaseEpoch(), new OwnedBossSessionAuthority.Snapshot(markedName(dragon), progress, true));
    }

    /**
     * Only active sessions are suspended, and the cache entry is dropped so a later update finds
     * the suspended session through the authority and resumes it.
     */
    static void suspend(MinecraftServer server, UUID bodyId)
    {
        for (OwnedBossSessionAuthority.SessionRef session : sessionsForBody(server, bodyId))
        {
            final OwnedBossSessionAuthority.SessionView view = session.view();
            if (view.state() == OwnedBossSessionAuthority.State.ACTIVE)
                OwnedBossSessionAuthority.suspend(server, producer(), session.handle(), view.revision(),
                    view.phaseEpoch());
        }
        HANDLES.remove(bodyId);
    }

    /**
     * When the dragon has no server, nothing is closed.
     */
    static void close(Mob dragon)
    {
        final MinecraftServer server = dragon.getServer();
        if (server != null)
            close(server, dragon.getUUID());
    }

    /**
     * A null id is ignored; every session of this producer for the body is closed, not only the
     * cached one.
     */
    static void close(MinecraftServer server, UUID bodyId)
    {
        if (bodyId == null)
            return;
        for (OwnedBossSessionAuthority.SessionRef session : sessionsForBody(server, bodyId))
            OwnedBossSessionAuthority.close(server, producer(), session.handle(), session.view().revision());
        HANDLES.remove(bodyId);
    }

    static void closeAll(MinecraftServer server)
    {
        for (OwnedBossSessionAuthority.SessionRef session : OwnedBossSessionAuthority.sessions(server, producer()))
            OwnedBossSessionAuthority.close(server, producer(), session.handle(), session.view().revision());
        HANDLES.clear();
    }

    /**
     * Drops only the cache, and sessions held by the authority stay open.
     */
    static void clear()
    {
        HANDLES.clear();
    }

    /**
     * A cached handle is used only if the authority still returns a view for it. Otherwise the
     * entry is removed, and the first session whose body matches is recovered and cached.
     */
    private static OwnedBossSessionAuthority.SessionRef find(MinecraftServer server, UUID bodyId)
    {
        final OwnedBossSessionAuthority.Handle cached = HANDLES.get(bodyId);
        if (cached != null)
        {
            final OwnedBossSessionAuthority.SessionRef current = OwnedBossSessionAuthority
                .view(server, producer(), cached).orElse(null);
            if (current != null)
                return current;
            HANDLES.remove(bodyId);
        }
        final OwnedBossSessionAuthority.SessionRef recovered = sessionsForBody(server, bodyId).stream()
            .findFirst().orElse(null);
        if (recovered != null)
            HANDLES.put(bodyId, recovered.handle());
        return recovered;
    }

    /**
     * Sessions without a body are skipped.
     */
    private static List<OwnedBossSessionAuthority.SessionRef> sessionsForBody(MinecraftServer server, UUID bodyId)
    {
        return OwnedBossSessionAuthority.sessions(server, producer()).stream()
            .filter(session -> session.view().body() != null && session.view().body().entityId().equals(bodyId))
            .toList();
    }

    /**
     * The phase id is the entity type's registry key.
     */
    private static ResourceLocation phaseId(Mob dragon)
    {
        return BuiltInRegistries.ENTITY_TYPE.getKey(dragon.getType());
    }

    private static OwnedBossSessionAuthority.Body body(Mob dragon)
    {
        return new OwnedBossSessionAuthority.Body(dragon.level().dimension(), dragon.getUUID());
    }

    /**
     * Copies the display name and sets the boss HUD marker as its style insertion text.
     */
    private static Component markedName(Mob dragon)
    {
        return dragon.getDisplayName().copy()
            .withStyle((UnaryOperator<Style>) style -> style.withInsertion(QuestBossHudType.BOSS.componentMarker()));
    }

    private static OwnedBossSessionAuthority.Producer producer()
    {
        if (producer == null)
            throw new IllegalStateException("Dragon boss definition was not registered");
        return producer;
    }

    private static ResourceLocation id(String path)
    {
        return ResourceLocation.fromNamespaceAndPath("megadragons", path);
    }
}
