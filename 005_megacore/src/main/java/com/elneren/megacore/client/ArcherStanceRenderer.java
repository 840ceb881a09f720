/*
 * Draws a ground-hugging purple ring of radius 1.5 around the most recent archer stance anchor
 * sent by the server. It is drawn only while the local player has the archer stance effect and is
 * in the anchor's dimension, and only when the GUI is visible. Ground heights for the ring's 64
 * points are found by short downward ray casts and cached for one game tick. The anchor is
 * replaced by accept and cleared on logout, and inside() tests whether a player stands within the
 * stance area around it.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.ArcherStancePayload;
import com.elneren.megacore.skills.ActiveSkillEffects;
import com.elneren.megacore.skills.SkillCombatRules;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "megacore", value = Dist.CLIENT)
public final class ArcherStanceRenderer {
    /**
     * The last anchor received from the server; null means no ring is drawn and no player counts
     * as inside.
     */
    private static ArcherStancePayload anchor;
    /**
     * One height per ring point, indexed the same as the 64 segments drawn in render.
     */
    private static final double[] groundHeights = new double[64];
    /**
     * Game tick when groundHeights was last filled; Long.MIN_VALUE never matches a real tick,
     * which forces a resample.
     */
    private static long groundTick = Long.MIN_VALUE;
    private static final int RING_COLOR = 0xE6B65CFF;
    private static final DedicatedWorldRenderBuffer BUFFER = new DedicatedWorldRenderBuffer(16384);

    private ArcherStanceRenderer() {
    }

    public static void accept(ArcherStancePayload value) {
        anchor = value;
        // Resetting the cache tick makes a new anchor resample the ground on its first frame, even
        // within the same game tick.
        groundTick = Long.MIN_VALUE;
    }

    public static void close() { BUFFER.close(); }

    /**
     * Needs a matching dimension; the horizontal offset from the anchor is then judged by
     * SkillCombatRules.outsideStance, and height is ignored.
     */
    static boolean inside(Player player) {
        return anchor != null
                && player.level().dimension().location().equals(anchor.dimension())
                && !SkillCombatRules.outsideStance(player.getX() - anchor.x(), player.getZ() - anchor.z());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        anchor = null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawing at this single stage keeps the ring from being drawn several times in each
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (anchor == null || mc.player == null || mc.level == null || mc.options.hideGui
                || !mc.level.dimension().location().equals(anchor.dimension())
                || !mc.player.hasEffect(ActiveSkillEffects.holder(ActiveSkillEffects.ARCHER_STANCE))) {
            return;
        }
        // Heights are resampled at most once per game tick, so the 64 ray casts are not repeated
        // for every rendered frame.
        if (groundTick != mc.level.getGameTime()) {
            for (int i = 0; i < groundHeights.length; i++) {
                double angle = i * Math.PI * 2.0D / groundHeights.length;
                groundHeights[i] = ground(mc, anchor.x() + Math.cos(angle) * 1.5D,
                        anchor.z() + Math.sin(angle) * 1.5D);
            }
            groundTick = mc.level.getGameTime();
        }
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        pose.pushPose();
        // Vertices are given in world coordinates, so the pose is moved by minus the camera
        // position to make them camera-relative.
        pose.translate(-camera.x, -camera.y, -camera.z);
        Matrix4f matrix = pose.last().pose();
        BUFFER.draw(buffers -> {
        VertexConsumer vertices = buffers.getBuffer(RenderType.debugStructureQuads());
        double radius = 1.5D;
        // Each segment is a quad between the outer radius 1.5 and the inner radius 1.455, with
        // both edges at the sampled ground heights.
        for (int segment = 0; segment < 64; segment++) {
            double startAngle = segment * Math.PI * 2.0D / 64.0D;
            double endAngle = (segment + 1) * Math.PI * 2.0D / 64.0D;
            double x1 = anchor.x() + Math.cos(startAngle) * radius;
            double z1 = anchor.z() + Math.sin(startAngle) * radius;
            double x2 = anchor.x() + Math.cos(endAngle) * radius;
            double z2 = anchor.z() + Math.sin(endAngle) * radius;
            double y1 = groundHeights[segment];
            // The modulo wraps the last segment's end back to point 0, which closes the ring.
            double y2 = groundHeights[(segment + 1) % groundHeights.length];
            vertices.addVertex(matrix, (float) x1, (float) y1, (float) z1).setColor(RING_COLOR);
            vertices.addVertex(matrix, (float) x2, (float) y2, (float) z2).setColor(RING_COLOR);
            vertices.addVertex(matrix, (float) (anchor.x() + Math.cos(endAngle) * (radius - 0.045D)), (float) y2,
                    (float) (anchor.z() + Math.sin(endAngle) * (radius - 0.045D))).setColor(RING_COLOR);
            vertices.addVertex(matrix, (float) (anchor.x() + Math.cos(startAngle) * (radius - 0.045D)), (float) y1,
                    (float) (anchor.z() + Math.sin(startAngle) * (radius - 0.045D))).setColor(RING_COLOR);
        }
        });
        pose.popPose();
    }

    private static double ground(Minecraft mc, double x, double z) {
        // The ray runs from 1 block above to 2 blocks below the anchor's y, hits only collision
        // shapes, ignores fluids, and excludes the player.
        BlockHitResult hit = mc.level.clip(new ClipContext(new Vec3(x, anchor.y() + 1.0D, z),
                new Vec3(x, anchor.y() - 2.0D, z), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        // A miss falls back to the anchor's own height, and either height is raised by 0.025 so
        // the ring sits just above the surface.
        return (hit.getType() == HitResult.Type.MISS ? anchor.y() : hit.getLocation().y) + 0.025D;
    }
}
