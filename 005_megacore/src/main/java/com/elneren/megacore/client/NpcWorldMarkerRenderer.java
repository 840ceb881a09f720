/*
 * Draws a camera-facing quad above each visible NPC quest marker once entities have been rendered.
 * Each entry's icon comes from its marker and its position from NpcWorldMarkerPose. The quad is
 * then raised above the nameplate by OverheadIndicatorLayout and given a small bob. Every marker
 * is drawn twice into a dedicated buffer: first with a see-through text type at half alpha, then
 * with a translucent entity type at full alpha, so it stays faintly visible through walls. A hash
 * of the visible list limits an info log to the frames where the list changes.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.network.NpcQuestMarkerPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Renders NPC quest markers above their heads after entities. */
public final class NpcWorldMarkerRenderer {
    /**
     * Shared by all frames and released by close().
     */
    private static final DedicatedWorldRenderBuffer WORLD_RENDER_BUFFER =
            new DedicatedWorldRenderBuffer(65_536);
    /**
     * Packed light with full block and sky light, so markers ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * ARGB white at alpha 0x80, about half opacity, for the through-wall pass.
     */
    private static final int SEE_THROUGH_COLOR = 0x80FFFFFF;
    /**
     * Turns icon world units into blocks: a 16-unit icon spans 16 × 0.0304 ≈ 0.49 blocks.
     */
    private static final float MARKER_SCALE = 0.0304F;
    private static final double BOB_AMPLITUDE_BLOCKS = 0.025d;
    private static final double BOB_PERIOD_TICKS = 48d;
    /**
     * Phase offset per entity id: ids 1 and 2 start their bob about 2.4 radians apart.
     */
    private static final double BOB_PHASE_STEP_RADIANS = 2.399963229728653d;
    /**
     * MIN_VALUE stands for nothing logged yet. resetDebugState puts it back so the next frame logs
     * again.
     */
    private static int lastRenderedSnapshotHash = Integer.MIN_VALUE;

    private NpcWorldMarkerRenderer() {
    }

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        List<NpcQuestMarkerPayload.Entry> visibleEntries =
                NpcQuestMarkerVisibility.visibleOverheadEntries(minecraft);
        if (visibleEntries.isEmpty()) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // minecraft.level is non-null here, because visibleOverheadEntries returns an empty list
        // whenever no level exists.
        double animationTick = minecraft.level.getGameTime() + partialTick;
        WORLD_RENDER_BUFFER.draw(buffers -> {
            // Both passes use the same pose and quad. Only the render type, the color and whether
            // overlay and normal are written differ.
            for (NpcQuestMarkerPayload.Entry entry : visibleEntries) {
                NpcQuestMarkerPresentation.Icon icon =
                        NpcQuestMarkerPresentation.resolve(entry.marker());
                renderMarker(
                        minecraft,
                        poseStack,
                        buffers.getBuffer(RenderType.textSeeThrough(icon.texture())),
                        camera,
                        entry,
                        icon,
                        partialTick,
                        animationTick,
                        SEE_THROUGH_COLOR,
                        false);
            }
            for (NpcQuestMarkerPayload.Entry entry : visibleEntries) {
                NpcQuestMarkerPresentation.Icon icon =
                        NpcQuestMarkerPresentation.resolve(entry.marker());
                renderMarker(
                        minecraft,
                        poseStack,
                        buffers.getBuffer(RenderType.entityTranslucent(icon.texture())),
                        camera,
                        entry,
                        icon,
                        partialTick,
                        animationTick,
                        0xFFFFFFFF,
                        true);
            }
        });
        // The list hashCode combines its entries' hashes in order, so a change in visible entries
        // or their order usually produces one new log line.
        int snapshotHash = visibleEntries.hashCode();
        if (snapshotHash != lastRenderedSnapshotHash) {
            lastRenderedSnapshotHash = snapshotHash;
            MegaCore.LOGGER.info(
                    "NPC overhead marker render active: {}",
                    visibleEntries.stream()
                            .map(entry -> entry.marker() + "#" + entry.entityId())
                            .toList());
        }
    }

    /**
     * Measured from the player, not the camera, to the marker anchor. The result sets the
     * nameplate scale.
     */
    private static double distanceToSqr(
            Minecraft minecraft,
            NpcWorldMarkerPose.Frame frame) {
        double dx = frame.x() - minecraft.player.getX();
        double dy = frame.entityTopY() - minecraft.player.getY();
        double dz = frame.z() - minecraft.player.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private static void renderMarker(
            Minecraft minecraft,
            PoseStack poseStack,
            VertexConsumer consumer,
            Vec3 camera,
            NpcQuestMarkerPayload.Entry entry,
            NpcQuestMarkerPresentation.Icon icon,
            float partialTick,
            double animationTick,
            int color,
            boolean entityFormat) {
        NpcWorldMarkerPose.Frame frame =
                NpcWorldMarkerPose.resolve(minecraft, entry, partialTick);
        // The distance sets the nameplate height. At 10 blocks the scale is 0.0075 + 10 × 0.00065
        // = 0.014, so the marker bottom sits 0.48 + 11 × 0.014 + 0.065 ≈ 0.70 blocks above the
        // entity top, before the bob is added.
        float distance = (float) Math.sqrt(distanceToSqr(minecraft, frame));
        double markerBottomY = OverheadIndicatorLayout.markerBottomY(
                        frame.entityTopY(),
                        distance)
                + bobOffset(animationTick, entry.entityId());
        float halfWidth = icon.worldWidth() / 2F;

        poseStack.pushPose();
        // The quad is placed relative to the camera position.
        poseStack.translate(
                frame.x() - camera.x,
                markerBottomY - camera.y,
                frame.z() - camera.z);
        // Rotating by the camera orientation turns the quad to face the viewer.
        poseStack.mulPose(minecraft.getEntityRenderDispatcher().cameraOrientation());
        // The negative Y scale makes the -worldHeight edge point upward from the bottom anchor.
        // Vertices at y 0 take v1, so the bottom of the texture meets the marker bottom.
        poseStack.scale(MARKER_SCALE, -MARKER_SCALE, MARKER_SCALE);

        Matrix4f matrix = poseStack.last().pose();
        // Four corners in order, bottom-left, bottom-right, top-right and top-left, forming one
        // quad.
        vertex(consumer, matrix, -halfWidth, 0F, icon.u0(), icon.v1(), color, entityFormat);
        vertex(consumer, matrix, halfWidth, 0F, icon.u1(), icon.v1(), color, entityFormat);
        vertex(
                consumer,
                matrix,
                halfWidth,
                -icon.worldHeight(),
                icon.u1(),
                icon.v0(),
                color,
                entityFormat);
        vertex(
                consumer,
                matrix,
                -halfWidth,
                -icon.worldHeight(),
                icon.u0(),
                icon.v0(),
                color,
                entityFormat);
        poseStack.popPose();
    }

    /**
     * Small vertical bob; the per-entity phase keeps neighbouring markers from bobbing in unison.
     */
    private static double bobOffset(double animationTick, int entityId) {
        // One full cycle every 48 ticks, with an amplitude of ±0.025 blocks. Example: at tick 12
        // with entity id 0, sin(π/2) × 0.025 = +0.025.
        double cycleRadians = animationTick * (2D * Math.PI / BOB_PERIOD_TICKS);
        double phaseRadians = entityId * BOB_PHASE_STEP_RADIANS;
        return Math.sin(cycleRadians + phaseRadians) * BOB_AMPLITUDE_BLOCKS;
    }

    private static void vertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            float x,
            float y,
            float u,
            float v,
            int color,
            boolean entityFormat) {
        VertexConsumer vertex = consumer.addVertex(matrix, x, y, 0F)
                .setColor(color)
                .setUv(u, v)
                .setLight(FULL_BRIGHT);
        // Only the entity format carries overlay and normal. The see-through text format has
        // neither, so they are skipped there.
        if (entityFormat) {
            vertex.setOverlay(OverlayTexture.NO_OVERLAY).setNormal(0F, 0F, 1F);
        }
    }

    public static void resetDebugState() {
        lastRenderedSnapshotHash = Integer.MIN_VALUE;
    }

    /**
     * Frees the dedicated buffer that the class holds for its whole life.
     */
    public static void close() {
        WORLD_RENDER_BUFFER.close();
    }
}
