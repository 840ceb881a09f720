/*
 * Drives boss-bar sessions for side bosses through OwnedBossSessionAuthority. register must run
 * first: it creates one producer with a definition per catalog boss, each with a red progress bar
 * and an audience of the world within 64 blocks of the body. update, called with a live mob, finds
 * its session by body UUID, opens and activates one if none exists or resumes it if suspended,
 * then submits the current health fraction. leave suspends an active session and close closes it.
 * Each command passes the revision, and most also the phase epoch, taken from the most recently
 * read view.
 */
package com.elneren.megabic.illager;

import com.elneren.megacore.boss.OwnedBossSessionAuthority;
import com.elneren.megacore.quest.QuestBossHudType;

import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Mob;

final class SideBossHud {
    /**
     * Assigned by register; every other method passes it to the authority, so it is null until
     * register has run.
     */
    private static OwnedBossSessionAuthority.Producer producer;

    static void register() {
        producer = OwnedBossSessionAuthority.registerProducer(SideBossCatalog.id("side_boss_sessions"),
                SideBossCatalog.ALL.stream().map(b -> new OwnedBossSessionAuthority.Definition(b.bossId(),
                        new OwnedBossSessionAuthority.PresentationStyle(BossEvent.BossBarColor.RED,
                                BossEvent.BossBarOverlay.PROGRESS, false, false, false),
                        OwnedBossSessionAuthority.AudiencePolicy.worldWithinBodyRange(64.0))).toArray(OwnedBossSessionAuthority.Definition[]::new));
    }

    /**
     * Linear scan of this producer's sessions; sessions with no body are skipped, and null is
     * returned when no body has this entity UUID.
     */
    private static OwnedBossSessionAuthority.SessionRef find(MinecraftServer server, UUID id) {
        return OwnedBossSessionAuthority.sessions(server, producer).stream()
                .filter(s -> s.view().body() != null && s.view().body().entityId().equals(id))
                .findFirst().orElse(null);
    }

    static void update(ServerLevel level, Mob body, SideBossCatalog.Boss boss) {
        MinecraftServer server = level.getServer();
        OwnedBossSessionAuthority.SessionRef session = find(server, body.getUUID());
        OwnedBossSessionAuthority.Body identity = new OwnedBossSessionAuthority.Body(level.dimension(), body.getUUID());
        if (session == null) {
            OwnedBossSessionAuthority.OpenOutcome opened = OwnedBossSessionAuthority.openAndActivate(server, producer,
                    boss.bossId(), new OwnedBossSessionAuthority.AudienceSubject.World(), boss.bossId(), identity);
            // If the open was not applied, nothing is submitted on this call.
            if (opened.result() != OwnedBossSessionAuthority.CommandResult.APPLIED) return;
            session = new OwnedBossSessionAuthority.SessionRef(opened.handle(), opened.view());
        } else if (session.view().state() == OwnedBossSessionAuthority.State.SUSPENDED) {
            OwnedBossSessionAuthority.SessionView v = session.view();
            OwnedBossSessionAuthority.CommandOutcome resumed = OwnedBossSessionAuthority.resume(server, producer,
                    session.handle(), v.revision(), v.phaseEpoch(), identity);
            // ALREADY_APPLIED is accepted as success, so a resume that was already applied still
            // proceeds to the snapshot.
            if (resumed.result() != OwnedBossSessionAuthority.CommandResult.APPLIED
                    && resumed.result() != OwnedBossSessionAuthority.CommandResult.ALREADY_APPLIED) return;
            // The ref is rebuilt with the resumed view so the snapshot below carries the revision
            // and phase epoch produced by the resume.
            session = new OwnedBossSessionAuthority.SessionRef(session.handle(), resumed.view());
        }
        // The name carries the BOSS hud marker as its insertion text alongside the translated boss
        // name.
        MutableComponent name = Component.translatable(boss.nameKey()).withStyle((UnaryOperator<Style>) s -> s.withInsertion(QuestBossHudType.BOSS.componentMarker()));
        // Health is sent as a fraction clamped to 0..1; e.g. 30 of 120 gives 0.25, and health
        // above the maximum is sent as 1.
        OwnedBossSessionAuthority.submitSnapshot(server, producer, session.handle(), session.view().revision(),
                session.view().phaseEpoch(), new OwnedBossSessionAuthority.Snapshot(name,
                        Math.max(0, Math.min(1, body.getHealth() / body.getMaxHealth())), true));
    }

    static void leave(MinecraftServer server, UUID id) {
        OwnedBossSessionAuthority.SessionRef s = find(server, id);
        // Only an ACTIVE session is suspended; a missing or already suspended session is left as
        // it is.
        if (s != null && s.view().state() == OwnedBossSessionAuthority.State.ACTIVE) {
            OwnedBossSessionAuthority.suspend(server, producer, s.handle(), s.view().revision(), s.view().phaseEpoch());
        }
    }

    static void close(MinecraftServer server, UUID id) {
        OwnedBossSessionAuthority.SessionRef s = find(server, id);
        // Closes regardless of state; an unknown UUID does nothing.
        if (s != null) OwnedBossSessionAuthority.close(server, producer, s.handle(), s.view().revision());
    }
}
