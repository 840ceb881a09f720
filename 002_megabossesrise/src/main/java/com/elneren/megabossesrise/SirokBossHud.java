/*
 * Keeps Sirok's native boss bar in step with the encounter. started checks that the entity is an
 * owned Sirok, begins the encounter and forces a first tick. tick gets visibility from
 * SirokHudVisibility and BossEncounterPhases.battle, then either hides the bar and drops every
 * viewer, or refreshes its type, health fill and viewers. Both paths share the entity's persistent
 * data and its bar.
 */
package com.elneren.megabossesrise;

import com.elneren.megabossesrise.mixin.NativeBossBarAccess;
import com.elneren.megacore.boss.BossEncounterPhases;

import java.util.ArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.unusual.block_factorys_bosses.util.BossHandling;

import org.slf4j.LoggerFactory;

/** Keeps Sirok's native boss bar in step with the encounter phase and nearby viewers. */
public final class SirokBossHud {
    private static final String STARTED = "MegaBossesRiseSirokFightStarted";
    private SirokBossHud() {}

    public static void started(LivingEntity body) {
        if (!(body.level() instanceof ServerLevel) || !body.getPersistentData().getBoolean("megabossesrise:owned_sirok"))
            return;
        BossEncounterPhases.begin(body, "sirok-start");
        // Phase -1 with introduction true passes the visibility test, so this first tick also
        // begins the recovery phase.
        tick(body, -1, true, false);
    }

    public static void tick(LivingEntity body, int phase, boolean introduction, boolean finalDeath) {
        if (!(body.level() instanceof ServerLevel level)) return;
        var data = body.getPersistentData();
        if (SirokHudVisibility.visible(data.getBoolean(STARTED), phase, introduction, finalDeath))
            BossEncounterPhases.begin(body, "sirok-save-recovery");
        boolean visible = BossEncounterPhases.battle(body);
        var bar = ((NativeBossBarAccess) body).megabossesrise$bossEvent();
        BossEncounterPhases.bind(body, bar);
        // Read before any change, so the log below fires only when visibility flips.
        boolean changed = bar.isVisible() != visible;
        if (!visible) {
            bar.setVisible(false);
            bar.removeAllPlayers();
        } else {
            BossHandling.TrackedBoss nativeInfo = (BossHandling.TrackedBoss) BossHandling.TRACKED_BOSSES.get(bar.getId());
            if (nativeInfo == null || nativeInfo.type() != 5)
                BossHandling.updateBossType(bar, 5);
            // Health ratio: 150 of 300 gives 0.5. Clamping keeps the fill within 0 to 1.
            bar.setProgress(Math.clamp(body.getHealth() / body.getMaxHealth(), 0F, 1F));
            // Loops over a copy because removePlayer changes the live viewer list. A viewer is
            // dropped if it is in another level, dead, spectating or more than 160 blocks away
            // horizontally (25600 is 160 squared).
            for (var player : new ArrayList<>(bar.getPlayers()))
                if (player.level() != level || !SirokHudVisibility.viewer(player.isAlive(), player.isSpectator(),
                        player.getX() - body.getX(), player.getZ() - body.getZ())) bar.removePlayer(player);
            // Adds qualifying players in this level who don't already see the bar.
            for (var player : level.players())
                if (SirokHudVisibility.viewer(player.isAlive(), player.isSpectator(),
                        player.getX() - body.getX(), player.getZ() - body.getZ()) && !bar.getPlayers().contains(player))
                    bar.addPlayer(player);
            bar.setVisible(true);
        }
        if (changed) LoggerFactory.getLogger(SirokBossHud.class).info(
                "Sirok native HUD: entity={}, bar={}, phase={}, started={}, intro={}, final={}, visible={}, viewers={}, hp={}/{}",
                body.getUUID(), bar.getId(), phase, data.getBoolean(STARTED), introduction, finalDeath,
                visible, bar.getPlayers().size(), body.getHealth(), body.getMaxHealth());
    }
}
