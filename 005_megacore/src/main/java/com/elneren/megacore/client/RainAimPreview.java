/*
 * Draws a ground ring of radius 3.5 around the aim point after translucent blocks, while the local
 * player is casting rain of arrows. Short downward ray casts drop each of the 64 ring points onto
 * the terrain. The results are cached in the static points array and rebuilt only when the level,
 * game time or aim centre changes. Each segment is drawn as a thin quad leaning toward the centre
 * through a dedicated buffer, which close() releases.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.skills.ArchersCampaignService;
import com.elneren.megacore.skills.SkillTargeting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.spell_engine.internals.casting.SpellCast;
import net.spell_engine.internals.casting.SpellCaster;

import org.joml.Matrix4f;

public final class RainAimPreview {
    private static final DedicatedWorldRenderBuffer BUFFER = new DedicatedWorldRenderBuffer(16384);
    private static final int SEGMENTS = 64;
    private static final int COLOR = 0xE680DFFF;
    private static final double RADIUS = 3.5D;
    /**
     * These three fields form the cache key for points. On the first frame previousWorld is null,
     * so it never equals the current level, which forces a rebuild.
     */
    private static Vec3 previousCenter;

    private static ClientLevel previousWorld;
    private static long groundTick;

    /**
     * Shared across frames; the entries are valid only for the cached world, tick and centre.
     */
    private static final Vec3[] points = new Vec3[SEGMENTS];
    private RainAimPreview() {}
    public static void close() { BUFFER.close(); }
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn without a player or level, while any screen is open, or with the HUD
        // hidden.
        if (mc.player == null || mc.level == null || mc.screen != null || mc.options.hideGui) return;
        SpellCast.Process process = ((SpellCaster.Player) mc.player).getSpellCastProcess();
        if (process == null || !process.id().equals(ArchersCampaignService.RAIN_OF_ARROWS)) return;
        // The range comes from the spell definition; a null result means there is no ground to aim
        // at, so nothing is drawn.
        Vec3 center = SkillTargeting.groundAim(mc.player, process.spell().value().range);
        if (center == null) return;
        // Vec3.equals compares coordinates, so the rim is rebuilt at most once per game tick
        // unless the aim point moves.
        if (previousWorld != mc.level || groundTick != mc.level.getGameTime() || !center.equals(previousCenter)) {
            previousWorld = mc.level;
            groundTick = mc.level.getGameTime();
            previousCenter = center;
            for (int i = 0; i < SEGMENTS; i++) {
                double angle = i * Math.PI * 2.0D / SEGMENTS;
                Vec3 point = center.add(Math.cos(angle) * RADIUS, 0.0D, Math.sin(angle) * RADIUS);
                // Traces from 2 blocks above to 3 blocks below each rim point against block
                // colliders, ignoring fluids; on a miss the flat point is kept.
                BlockHitResult hit = mc.level.clip(new ClipContext(point.add(0.0D, 2.0D, 0.0D),
                        point.add(0.0D, -3.0D, 0.0D), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, mc.player));
                // The 0.025 lift keeps the ring just above the surface it lies on.
                points[i] = (hit.getType() == HitResult.Type.MISS ? point : hit.getLocation())
                        .add(0.0D, 0.025D, 0.0D);
            }
        }
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        pose.pushPose();
        try {
            // Shifting by the negative camera position lets vertices be given in world
            // coordinates.
            pose.translate(-camera.x, -camera.y, -camera.z);
            Matrix4f matrix = pose.last().pose();
            BUFFER.draw(buffers -> {
                VertexConsumer vertices = buffers.getBuffer(RenderType.debugStructureQuads());
                for (int i = 0; i < SEGMENTS; i++) {
                    // The modulo joins the last point back to the first, closing the ring.
                    Vec3 p1 = points[i], p2 = points[(i + 1) % SEGMENTS];
                    // The inner edge lies 2% of the way toward the centre horizontally and keeps
                    // its height, so the band is about 0.07 blocks wide.
                    Vec3 p1i = p1.add(center.subtract(p1).multiply(0.02D, 0.0D, 0.02D));
                    Vec3 p2i = p2.add(center.subtract(p2).multiply(0.02D, 0.0D, 0.02D));
                    for (Vec3 point : new Vec3[] {p1, p2, p2i, p1i}) {
                        vertices.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                                .setColor(COLOR);
                    }
                }
            });
        } finally {
            // Popping in finally restores the pose stack even if drawing throws.
            pose.popPose();
        }
    }
}
