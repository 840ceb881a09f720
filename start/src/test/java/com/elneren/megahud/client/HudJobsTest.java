/*
 * Exercises the MegaHUD client parts with one client launcher that is started before all tests and
 * stopped after them, and read through the global Minecraft instance. The tests check the
 * registered GUI layer order and the quest marker's drawn or edge decision. The marker decision is
 * read from System.err, which the test swaps and restores. Other tests check that boss bar events
 * are cancelled and collected into BossHudState, which each RenderGuiEvent.Pre clears. The rest
 * cover which screen the loading overlay takes over, and effect tooltip headers and wrapping.
 * Tests share that client state, so any screen or server they set is put back before returning.
 */
package com.elneren.megahud.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.megacore.client.ClientQuestGuidanceState;
import com.elneren.megacore.network.QuestGuidancePayload;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MegaHUD's jobs as the launcher starts it on the client flag. */
class HudJobsTest {
    private static Launcher launcher;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.CLIENT);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @Test
    void vanillaStatusLayersAreReplacedAndHudLayersStackInOrder() {
        // Layer ids in the GUI's registration order.
        List<ResourceLocation> ids = Minecraft.getInstance().gui.layers().stream().map(Map.Entry::getKey).toList();
        // The vanilla status layer ids must still be present in the layer list.
        assertTrue(ids.containsAll(List.of(VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.FOOD_LEVEL,
                VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.EFFECTS, VanillaGuiLayers.AIR_LEVEL)));
        // Keeps only megahud's own layers, in the same order, so the exact list below also fixes
        // their stacking order.
        List<String> own = ids.stream().filter(id -> id.getNamespace().equals("megahud")).map(ResourceLocation::getPath).toList();
        // Any reordering, missing layer or extra megahud layer fails this equality.
        assertEquals(List.of("damage_numbers", "boss_hud", "quest_entity_markers", "target_hud",
                "player_party_hud", "active_trophy_hud"), own);
    }

    @Test
    void trackedQuestsMarkerIsDrawnAboveItsNpcWhileThePlayerFacesItAndAtTheEdgeOnceTurnedAway() {
        launcher.run("megacore difficulty normal"); // the join's difficulty screen closes, uncovering the HUD
        // Kept so the finally block can put stderr back even when an assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Auto-flushing UTF-8 stream, so each decision line lands in the buffer as soon as it is
        // printed.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            // The assertions below expect the tracked quest's guidance to have reached the client
            // state within these two ticks.
            launcher.tick(2);
            assertEquals("megabic:shelter_00_meet_commander", ClientQuestGuidanceState.questId());
            // The first entity target of the guidance is the NPC whose marker is checked.
            QuestGuidancePayload.EntityTarget target = ClientQuestGuidanceState.snapshot().entityTargets().getFirst();
            ServerPlayer player = launcher.player();
            // Vector from the player's eyes to the NPC's eyes, from the server's copy of that
            // entity.
            Vec3 look = player.serverLevel().getEntity(target.entityUuid()).getEyePosition().subtract(player.getEyePosition());
            // Minecraft yaw is 0 facing +z and grows toward -x, hence atan2(-x, z); for an NPC due
            // east, look (1, 0, 0) gives -90, which faces +x.
            float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
            // Pitch is negative when looking up: an NPC 1 block higher at horizontal distance 1
            // gives -45.
            float pitch = (float) -Math.toDegrees(Math.atan2(look.y, look.horizontalDistance()));
            // Prefix of the marker's log line for this quest and NPC; only the decision after the
            // equals sign differs between the two checks.
            String decision = "Quest entity diamond: megabic:shelter_00_meet_commander " + target.entityId() + ":" + target.entityUuid() + "=";
            player.teleportTo(player.serverLevel(), player.getX(), player.getY(), player.getZ(), yaw, pitch); // faces the NPC
            launcher.tick(1);
            // The whole captured log is the failure message, so a wrong decision shows every line
            // printed.
            assertTrue(lastLine(log).endsWith(decision + "DRAWN_ABOVE_TARGET;"), log.toString(StandardCharsets.UTF_8));
            // Half a turn puts the NPC behind the player; level pitch keeps only the yaw in play.
            player.teleportTo(player.serverLevel(), player.getX(), player.getY(), player.getZ(), yaw + 180.0F, 0.0F); // turns away
            launcher.tick(1);
            assertTrue(lastLine(log).endsWith(decision + "DRAWN_AT_EDGE;"), log.toString(StandardCharsets.UTF_8));
        } finally {
            System.setErr(err);
        }
    }

    /**
     * Last marker line printed so far, or an empty string when none was printed, which then fails
     * the endsWith checks.
     */
    private static String lastLine(ByteArrayOutputStream log) {
        return log.toString(StandardCharsets.UTF_8).lines().filter(line -> line.contains("Quest entity diamond")).reduce("", (a, b) -> b);
    }

    @Test
    void foreignBossBarsAreHiddenAndMergedIntoPanelsBlankOnesDropped() {
        // A Pre event opens a frame; the second one further down shows it also empties the
        // collected entries.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(null, null));
        CustomizeGuiOverlayEvent.BossEventProgress named = bar("Ignis", 0.5F);
        CustomizeGuiOverlayEvent.BossEventProgress blank = bar(" ", 1.0F);
        assertTrue(named.isCanceled());
        assertTrue(blank.isCanceled());
        // Both bars are hidden, but only the named one is kept: a name of a single space counts as
        // blank and is dropped.
        assertEquals(1, BossHudState.entries().size());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(null, null));
        assertTrue(BossHudState.entries().isEmpty());
    }

    /**
     * Builds a red progress boss bar with the given name and fill and posts its overlay event; the
     * posted event is returned so callers can read whether a handler cancelled it.
     */
    private static CustomizeGuiOverlayEvent.BossEventProgress bar(String name, float progress) {
        LerpingBossEvent boss = new LerpingBossEvent(UUID.randomUUID(), Component.literal(name).withStyle(Style.EMPTY),
                progress, BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS, false, false, false);
        return NeoForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.BossEventProgress(null, null, boss, 0, 12, 19));
    }

    @Test
    void loadingOverlayOwnsOnlyTheLocalWorldsLoadingScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        // The loading screen only counts as the local world's while an integrated server is set.
        minecraft.setSingleplayerServer(launcher.server());
        minecraft.setScreen(new LevelLoadingScreen(null));
        assertTrue(WorldLoadingOverlay.suppressesRoadArchitect(minecraft.screen));
        minecraft.setScreen(new TitleScreen());
        assertFalse(WorldLoadingOverlay.suppressesRoadArchitect(minecraft.screen));
        // Clears the screen and the integrated server so later tests see the client as it was.
        minecraft.setScreen(null);
        minecraft.setSingleplayerServer(null);
    }

    @Test
    void effectTooltipsWrapToTheTooltipWidth() {
        // 1500 ticks at amplifier 1.
        MobEffectInstance poison = new MobEffectInstance(MobEffects.POISON, 1500, 1);
        List<Component> header = PlayerEffectTooltip.header(poison, 20.0F);
        // At 20 ticks per second, 1500 ticks are 75 seconds, shown as 1:15 on the header's second
        // line.
        assertEquals("1:15", header.get(1).getString());
        // Eighty words joined by single spaces, far wider than a 320-pixel tooltip, must break
        // into several lines.
        List<Component> lines = PlayerEffectTooltip.wrap(List.of(Component.literal("word ".repeat(80).strip())), 320);
        assertTrue(lines.size() > 1);
        // Every wrapped line's rendered width fits the text width that EffectTooltipLayout derives
        // from 320.
        assertTrue(lines.stream().allMatch(line -> Minecraft.getInstance().font.width(line.getString())
                <= EffectTooltipLayout.textWidth(320)));
    }
}
