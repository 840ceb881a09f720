/*
 * Keeps the latest workshop progress payload for each block position on the client and draws a
 * floating panel above each one after entities render. accept stores samples and remembers where
 * the bar was shown, so a new payload for the same operation slides on from there instead of
 * jumping. render drops stale or orphaned samples, then draws a background quad, a progress bar,
 * wrapped text and the result item into one shared render buffer. SAMPLES, the current level and
 * the last frame time are shared static state, and a level change or logout resets them.
 */
package com.elneren.megamalum.client;

import com.elneren.megacore.client.DedicatedWorldRenderBuffer;
import com.elneren.megamalum.WorkshopProgressPayload;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

import org.joml.Matrix4f;

import team.lodestar.lodestone.systems.multiblock.MultiBlockComponentEntity;

@EventBusSubscriber(modid = "megamalum", value = Dist.CLIENT)
public final class WorkshopProgressRenderer {
    /**
     * Holds a payload, the game tick it arrived on and the bar value its animation starts from;
     * shown passes the elapsed ticks since arrival and a span of 5 to ProgressInterpolation.at,
     * moving from that value toward the payload's progress.
     */
    private record Sample(WorkshopProgressPayload payload, long tick, float from) {
        float shown(double now) { return ProgressInterpolation.at(from, payload.progress(), now - tick, 5); }
    }

    private static final Map<BlockPos, Sample> SAMPLES = new HashMap<>();
    private static final DedicatedWorldRenderBuffer BUFFER = new DedicatedWorldRenderBuffer(16_384);
    /**
     * Level whose samples are held; lastFrameTime is the fractional game time of the latest render
     * frame, which accept reads so a replaced animation resumes from what was on screen.
     */
    private static ClientLevel world;
    private static double lastFrameTime;

    private WorkshopProgressRenderer() {}

    private static void world(ClientLevel level) {
        // Any level change, including to or from null, empties SAMPLES, because positions only
        // mean something within one level.
        if (world != level) { SAMPLES.clear(); lastFrameTime = 0; world = level; }
    }

    public static void accept(WorkshopProgressPayload payload) {
        var level = Minecraft.getInstance().level;
        world(level);
        // Payloads are ignored when no level is loaded or when they name another dimension.
        if (level == null || !payload.dimension().equals(level.dimension().location())) return;
        // An inactive payload removes the panel at once instead of waiting for it to expire.
        if (!payload.active()) {
            SAMPLES.remove(payload.pos());
            return;
        }
        // Non-finite progress or height, or a height outside 0 to 8 blocks, is discarded so the
        // panel stays near its block.
        if (!Float.isFinite(payload.progress()) || !Float.isFinite(payload.height())
                || payload.height() < 0 || payload.height() > 8) return;
        var previous = SAMPLES.get(payload.pos());
        boolean same = previous != null && previous.payload().operation() == payload.operation();
        // For the same operation, the new animation starts from the value on screen now; taking
        // the max with lastFrameTime counts partial ticks already drawn. A different operation
        // starts directly at its reported progress.
        float from = same ? previous.shown(Math.max(level.getGameTime(), lastFrameTime)) : payload.progress();
        SAMPLES.put(payload.pos(), new Sample(payload, level.getGameTime(), from));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { world(null); }

    @SubscribeEvent
    public static void shutdown(GameShuttingDownEvent event) {
        world(null);
        // The buffer is released only at shutdown; logout only clears the samples, so the buffer
        // is reused between sessions.
        BUFFER.close();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawing runs only at the after-entities stage, so each panel is drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        var mc = Minecraft.getInstance();
        world(mc.level);
        if (world == null || mc.player == null) return;
        long tick = world.getGameTime();
        // Adding the partial tick lets the bar move smoothly between game ticks.
        double frameTime = tick + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        lastFrameTime = frameTime;
        // A sample expires after 15 ticks without a refresh when ready and after 30 otherwise, or
        // as soon as its chunk unloads or its block entity is gone. Pruning runs before the
        // hideGui check, so stale entries don't build up while the GUI is hidden.
        SAMPLES.entrySet().removeIf(e -> tick - e.getValue().tick() > (e.getValue().payload().state().equals("workshop.megamalum.ready") ? 15 : 30)
                || !world.hasChunkAt(e.getKey()) || world.getBlockEntity(e.getKey()) == null);
        if (mc.options.hideGui || SAMPLES.isEmpty()) return;

        var camera = event.getCamera().getPosition();
        var pose = event.getPoseStack();
        BUFFER.draw(buffers -> {
            for (var sample : SAMPLES.values()) {
                var p = sample.payload();
                var pos = p.pos();
                // Panels more than 24 blocks from the camera are skipped.
                if (pos.distToCenterSqr(camera) > 24 * 24) continue;
                boolean ready = p.state().equals("workshop.megamalum.ready");
                // A panel that is neither running nor ready shows only while the player looks at
                // the workshop.
                if (!p.running() && !ready && !lookingAt(pos)) continue;

                MutableComponent state = Component.translatable(p.state());
                Component title = p.result().isEmpty() ? state : p.result().getHoverName();
                // A title wraps at 126 units instead of 148 when a result item icon takes the left
                // side.
                var titleLines = mc.font.split(title, p.result().isEmpty() ? 148 : 126);
                // Uses the payload's own detail when it is non-empty, otherwise the remaining
                // seconds while running (50 ticks shows 2.5), otherwise the state label.
                Component detail = !p.detail().getString().isEmpty() ? p.detail()
                    : p.running() ? Component.translatable("workshop.megamalum.remaining",
                        String.format(Locale.ROOT, "%.1f", p.remainingTicks() / 20f)) : state;
                // There are no detail lines when the payload is idle and has no result, since the
                // title already shows the state.
                var detailLines = !p.running() && p.result().isEmpty() ? List.<FormattedCharSequence>of()
                    : mc.font.split(detail, 148);
                // Each line is 9 font units tall, with a 3-unit gap before detail lines; one title
                // line and two detail lines give 30.
                int textHeight = (titleLines.size() + detailLines.size()) * 9 + (detailLines.isEmpty() ? 0 : 3);
                float textScale = 0.012f;
                float textUnits = textHeight + 5;
                // The panel top is fixed at 0.34. The bottom drops by the text height at 0.012
                // blocks per unit plus room for the bar, but never sits above -0.20. Continuing
                // the example, 0.23 - 0.012*35 - 0.10 = -0.29.
                float bottom = Math.min(-0.20f, 0.23f - textScale * textUnits - (p.running() || ready ? 0.10f : 0.02f));
                pose.pushPose();
                pose.translate(pos.getX() + 0.5 - camera.x, pos.getY() + p.height() - camera.y, pos.getZ() + 0.5 - camera.z);
                // Turns the panel to face the camera.
                pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
                Matrix4f matrix = pose.last().pose();
                VertexConsumer vertices = buffers.getBuffer(RenderType.debugQuads());
                quad(vertices, matrix, -.96f, bottom, .96f, .34f, 0, 0xE619151F);
                if (p.running() || ready) {
                    // The track and its fill use small, rising z offsets so they sit in front of
                    // the background.
                    quad(vertices, matrix, -.90f, bottom + .04f, .90f, bottom + .10f, .001f, 0xFF493650);
                    // The fill width is 1.8 times the interpolated progress, so it covers the
                    // whole track at 1.
                    quad(vertices, matrix, -.90f, bottom + .04f, -.90f + 1.8f * sample.shown(frameTime), bottom + .10f, .002f,
                        0xFFE1A1FF);
                }
                pose.pushPose();
                pose.translate(0, .23, .004);
                // The negative y scale makes font rows run downward in panel space; text starts at
                // 0.23, just below the panel top.
                pose.scale(.012f, -.012f, .012f);
                int virtualY = 0;
                for (var line : titleLines) {
                    // The title starts at -63 instead of -74 to leave room for the item icon.
                    mc.font.drawInBatch(line, p.result().isEmpty() ? -74 : -63, virtualY, 0xFFFFE6FF, true,
                        pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
                    virtualY += 9;
                }
                if (p.running() || !p.result().isEmpty()) {
                    for (var line : detailLines) {
                        mc.font.drawInBatch(line, -74, virtualY + 3, 0xFFE0D4E6, false, pose.last().pose(),
                            buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
                        virtualY += 9;
                    }
                }
                pose.popPose();
                if (!p.result().isEmpty()) {
                    pose.pushPose();
                    // The item icon sits left of the title and further forward than the text.
                    pose.translate(-.83, .18, .04);
                    pose.scale(.18f, .18f, .18f);
                    mc.getItemRenderer().renderStatic(p.result(), ItemDisplayContext.GUI, LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, pose, buffers, world, 0);
                    pose.popPose();
                }
                pose.popPose();
            }
        });
    }

    // Looking at a multiblock component counts as looking at its core; otherwise the hit block
    // must share the column and lie within 8 blocks vertically.
    private static boolean lookingAt(BlockPos pos) {
        var mc = Minecraft.getInstance();
        // No block hit result means nothing is being looked at.
        if (!(mc.hitResult instanceof BlockHitResult hit)) return false;
        var block = world.getBlockEntity(hit.getBlockPos());
        if (block instanceof MultiBlockComponentEntity component) return pos.equals(component.corePos);
        return hit.getBlockPos().getX() == pos.getX() && hit.getBlockPos().getZ() == pos.getZ()
            && Math.abs(hit.getBlockPos().getY() - pos.getY()) <= 8;
    }

    /**
     * Adds the four corners of a rectangle in the plane z, in order around its edge, all with one
     * ARGB color.
     */
    private static void quad(VertexConsumer v, Matrix4f m, float x0, float y0, float x1, float y1, float z, int color) {
        v.addVertex(m, x0, y0, z).setColor(color);
        v.addVertex(m, x1, y0, z).setColor(color);
        v.addVertex(m, x1, y1, z).setColor(color);
        v.addVertex(m, x0, y1, z).setColor(color);
    }
}
