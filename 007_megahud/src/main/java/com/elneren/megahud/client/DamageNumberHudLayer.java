/*
 * Draws damage numbers from world positions as a 2D GUI layer. onRenderLevelStage runs after the
 * level has rendered and snapshots the combined projection and model-view matrix, the camera
 * position and the partial tick into the static frame. render runs later as a GUI layer, takes
 * that snapshot and discards it, so each Frame is used at most once and nothing draws without a
 * fresh level-stage pass. Each active entry is filtered by GUI state, range, fade, projection,
 * block occlusion and free space. Every skip and every draw is reported to
 * DamageNumberDiagnostics, and LANES keeps repeated hits on one entity apart.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.client.ClientDamageNumberState;
import com.elneren.megacore.combat.DamageNumberDiagnostics;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class DamageNumberHudLayer {
    /**
     * 128-block radius, squared so it can be compared with distanceToSqr without a square root.
     */
    private static final double MAX_DISTANCE_SQUARED = 128.0D * 128.0D;
    private static final DamageNumberLanes LANES = new DamageNumberLanes();
    /**
     * Written by the level-stage handler and read, then nulled, by render. It is the only handoff
     * between the two callbacks.
     */
    private static Frame frame;

    private DamageNumberHudLayer() {
    }

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The matrix is copied before mul, so the event's own matrices are not changed. A missing
        // level stores null, which makes render return early.
        frame = minecraft.level == null ? null : new Frame(
                minecraft.level,
                new Matrix4f(event.getProjectionMatrix()).mul(event.getModelViewMatrix()),
                event.getCamera().getPosition(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false),
                minecraft.options.getCameraType().name()
        );
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Frame current = frame;
        // Cleared before any checks, so a frame is never drawn twice, for example when the level
        // stage did not run in a later frame.
        frame = null;
        Minecraft minecraft = Minecraft.getInstance();
        // The identity check drops a frame captured for a different level, for example right after
        // a dimension change.
        if (current == null || minecraft.level != current.level || minecraft.player == null) {
            return;
        }
        long gameTime = current.level.getGameTime();
        List<ClientDamageNumberState.Entry> entries = ClientDamageNumberState.active(current.level, gameTime);
        // sync runs even when the list is empty, so lanes of expired entries are released and a
        // world change resets them.
        LANES.sync(current.level, entries);
        if (entries.isEmpty()) {
            return;
        }
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // The scissor below cuts 8 pixels from each side, so anything up to 16 pixels leaves no
        // drawable area.
        if (width <= 16 || height <= 16) {
            return;
        }

        graphics.enableScissor(8, 8, width - 8, height - 8);
        try {
            for (ClientDamageNumberState.Entry entry : entries) {
                // Checked for each entry rather than once, so every suppressed entry is still
                // reported with its reason.
                if (minecraft.options.hideGui || minecraft.screen != null) {
                    diagnose(current, entry, minecraft.options.hideGui ? "hidden-gui" : "screen-open");
                    continue;
                }
                Vec3 contact = new Vec3(entry.x(), entry.y(), entry.z());
                if (minecraft.player.distanceToSqr(contact) > MAX_DISTANCE_SQUARED) {
                    diagnose(current, entry, "out-of-range");
                    continue;
                }
                // Age is in ticks, including the partial tick. Created at 100, game time 103 and
                // partial 0.5 give 3.5.
                float age = gameTime - entry.createdGameTime() + current.partialTick;
                int alpha = DamageNumberPresentation.alpha(age);
                // Nearly transparent numbers are skipped without a diagnostic.
                if (alpha < 4) {
                    continue;
                }
                // The snapshot matrix is applied to positions relative to the camera, so the
                // contact point is shifted by the camera position first.
                Vec3 relative = contact.subtract(current.cameraPosition);
                DamageNumberScreenLayout.Point point = DamageNumberScreenLayout.project(current.worldToClip,
                        relative.x, relative.y, relative.z, width, height);
                if (point == null) {
                    diagnose(current, entry, "outside-view");
                    continue;
                }
                // A visual-shape ray from the camera to the hit point. Any block hit hides the
                // number, and fluids never do.
                if (current.level.clip(new ClipContext(current.cameraPosition, contact,
                        ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, minecraft.player)).getType() != HitResult.Type.MISS) {
                    diagnose(current, entry, "block-occluded");
                    continue;
                }
                String text = DamageNumberPresentation.format(entry.damage());
                DamageNumberPresentation.Kind kind = DamageNumberPresentation.kind(entry.weakPoint(), entry.critical());
                // A null placement means no position fits on screen for this size, age, kind and
                // lane.
                DamageNumberScreenLayout.Placement placement = DamageNumberScreenLayout.place(point, width, height,
                        minecraft.font.width(text), minecraft.font.width("\u2726"), minecraft.font.lineHeight,
                        age, kind, LANES.lane(entry.sequence()));
                if (placement == null) {
                    diagnose(current, entry, "no-safe-space");
                    continue;
                }
                drawOutlined(graphics, minecraft.font, text, placement.x(), placement.y(),
                        placement.scale(), kind.color, alpha);
                drawOutlined(graphics, minecraft.font, "\u2726", placement.markerX(), placement.markerY(),
                        placement.markerScale(), kind.color, alpha);
                // The reason records camera type, kind and phase. Under 6 ticks of age counts as
                // impact, after that as flight.
                diagnose(current, entry, "submitted-screen-overlay:" + current.cameraType + ":"
                        + kind.reason + ":" + (age < 6.0F ? "impact" : "flight"));
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * The outline is the text drawn at the 8 surrounding one-pixel offsets in a dark colour, with
     * the coloured text drawn last on top. The offsets are applied after scale, so the outline
     * grows with the text. alpha goes into the top byte, so 128 gives 0x80 alpha.
     */
    private static void drawOutlined(GuiGraphics graphics, Font font, String text, float x, float y,
                                     float scale, int color, int alpha) {
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(x, y, 0.0F);
            graphics.pose().scale(scale, scale, 1.0F);
            int outline = (alpha << 24) | 0x10141A;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx != 0 || dy != 0) {
                        graphics.drawString(font, text, dx, dy, outline, false);
                    }
                }
            }
            graphics.drawString(font, text, 0, 0, (alpha << 24) | color, false);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Every call is tagged as the render stage and carries the level's dimension plus the entry's
     * ids, damage and position.
     */
    private static void diagnose(Frame current, ClientDamageNumberState.Entry entry, String reason) {
        DamageNumberDiagnostics.sample(
                "render",
                current.level.dimension().location(),
                entry.entityId(),
                entry.hitId(),
                entry.damage(),
                new Vec3(entry.x(), entry.y(), entry.z()),
                reason
        );
    }

    /**
     * Dropping frame and lanes keeps the next world or session from drawing with stale projection
     * data or lane assignments.
     */
    public static void clear() {
        frame = null;
        LANES.clear();
    }

    /**
     * One level-stage snapshot. worldToClip is projection times model-view, cameraType is the
     * camera enum's name used only in diagnostics.
     */
    private record Frame(
            ClientLevel level,
            Matrix4f worldToClip,
            Vec3 cameraPosition,
            float partialTick,
            String cameraType
    ) {
    }
}
