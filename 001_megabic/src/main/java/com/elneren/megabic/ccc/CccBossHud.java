/*
 * Shows the castle boss's health bar through OwnedBossSessionAuthority. register creates the
 * producer with a white progress bar shown to players within 64 blocks of the body, and every
 * other method depends on that producer. update opens a session, or resumes a suspended one, and
 * then submits a health snapshot. suspend and close act on the session found for a given entity
 * UUID. Sessions are never stored here; they are looked up by body UUID on each call.
 */
package com.elneren.megabic.ccc;

import com.elneren.megacore.boss.OwnedBossSessionAuthority;
import com.elneren.megacore.quest.QuestBossHudType;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.monster.Skeleton;

final class CccBossHud {
    /**
     * Stays null until register runs, and every session call passes it.
     */
    private static OwnedBossSessionAuthority.Producer producer;

    /**
     * Also registers the victory adapter, so one call sets up both.
     */
    static void register() {
        CccBossEvents.registerVictories();
        producer = OwnedBossSessionAuthority.registerProducer(CccContent.id("ccc_boss_sessions"),
                new OwnedBossSessionAuthority.Definition(CccContent.id("ser_marrow"),
                        new OwnedBossSessionAuthority.PresentationStyle(BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS, false, false, false),
                        OwnedBossSessionAuthority.AudiencePolicy.worldWithinBodyRange(64.0D)));
    }

    /**
     * Scans the producer's sessions for the first one whose body has this entity UUID. Returns
     * null when none matches, and sessions without a body are skipped.
     */
    private static OwnedBossSessionAuthority.SessionRef find(MinecraftServer server, UUID id) {
        return OwnedBossSessionAuthority.sessions(server, producer).stream()
                .filter(s -> s.view().body() != null && s.view().body().entityId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Handles three cases: no session (open one), a suspended session (resume it), or an active
     * one (use it as found). A snapshot is submitted only after one of these succeeds.
     */
    static void update(ServerLevel level, Skeleton boss) {
        MinecraftServer server = level.getServer();
        OwnedBossSessionAuthority.SessionRef session = find(server, boss.getUUID());
        OwnedBossSessionAuthority.Body body = new OwnedBossSessionAuthority.Body(level.dimension(), boss.getUUID());
        if (session == null) {
            OwnedBossSessionAuthority.OpenOutcome opened = OwnedBossSessionAuthority.openAndActivate(server, producer, CccContent.id("ser_marrow"),
                    new OwnedBossSessionAuthority.AudienceSubject.World(), CccContent.id("ser_marrow_combat"), body);
            // On failure no snapshot is sent, and the next tick pass tries again.
            if (opened.result() != OwnedBossSessionAuthority.CommandResult.APPLIED) return;
            session = new OwnedBossSessionAuthority.SessionRef(opened.handle(), opened.view());
        } else if (session.view().state() == OwnedBossSessionAuthority.State.SUSPENDED) {
            OwnedBossSessionAuthority.SessionView view = session.view();
            OwnedBossSessionAuthority.CommandOutcome resumed = OwnedBossSessionAuthority.resume(server, producer,
                    session.handle(), view.revision(), view.phaseEpoch(), body);
            // ALREADY_APPLIED is accepted as well, so a resume that already took effect still
            // proceeds to the snapshot.
            if (resumed.result() != OwnedBossSessionAuthority.CommandResult.APPLIED && resumed.result() != OwnedBossSessionAuthority.CommandResult.ALREADY_APPLIED) return;
            session = new OwnedBossSessionAuthority.SessionRef(session.handle(), resumed.view());
        }
        MutableComponent name = Component.translatable("entity.megabic.ser_marrow")
                .withStyle(style -> style.withInsertion(QuestBossHudType.BOSS.componentMarker()));
        // Revision and phase epoch come from the latest view. Progress is health over max clamped
        // to 0..1: 75 of 150 gives 0.5.
        OwnedBossSessionAuthority.submitSnapshot(server, producer, session.handle(), session.view().revision(), session.view().phaseEpoch(),
                new OwnedBossSessionAuthority.Snapshot(name, Math.max(0F, Math.min(1F, boss.getHealth() / boss.getMaxHealth())), true));
    }

    static void suspend(MinecraftServer server, UUID id) {
        OwnedBossSessionAuthority.SessionRef session = find(server, id);
        // Only an ACTIVE session is suspended; a session in any other state is left as it is.
        if (session != null && session.view().state() == OwnedBossSessionAuthority.State.ACTIVE)
            OwnedBossSessionAuthority.suspend(server, producer, session.handle(), session.view().revision(), session.view().phaseEpoch());
    }
    static void close(MinecraftServer server, UUID id) {
        OwnedBossSessionAuthority.SessionRef session = find(server, id);
        // Closes the session whatever its state.
        if (session != null)
            OwnedBossSessionAuthority.close(server, producer, session.handle(), session.view().revision());
    }
}
