/*
 * Draws a glowing red aura around every visible player who has the berserk skill effect, once per
 * frame after particles, into a dedicated buffer. `render` filters players by effect, visibility,
 * distance and frustum, then computes per-player size, fade and pulse. It translates the pose to
 * the player's camera-relative position and passes the matrix to `ribbons` and `embers`. Those two
 * emit quads through `point` and `spark` into the single `GlowType.AURA` consumer.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.skills.ActiveSkillEffects;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "megacore", value = Dist.CLIENT)
public final class BerserkAuraRenderer {
    /**
     * The buffer is created once with the class and released by `close`. `render` routes all aura
     * geometry through it.
     */
    private static final DedicatedWorldRenderBuffer BUFFER =
            new DedicatedWorldRenderBuffer(65_536);
    private static final double TAU = Math.PI * 2.0;

    private BerserkAuraRenderer() {
    }

    /**
     * Releases the shared buffer. Nothing in this class creates a new one afterwards.
     */
    public static void close() {
        BUFFER.close();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires for several stages, so this keeps the aura to one draw per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.getPosition();
        // The partial tick interpolates both the animation time and player positions between game
        // ticks, which keeps motion smooth at high frame rates.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double time = minecraft.level.getGameTime() + partialTick;
        // Camera-aligned right and up axes, so the ember quads in `spark` always face the viewer.
        Vector3f right = new Vector3f(1.0f, 0.0f, 0.0f).rotate(camera.rotation());
        Vector3f up = new Vector3f(0.0f, 1.0f, 0.0f).rotate(camera.rotation());
        PoseStack pose = event.getPoseStack();

        BUFFER.draw(buffers -> {
            VertexConsumer consumer = null;
            for (AbstractClientPlayer player : minecraft.level.players()) {
                MobEffectInstance effect = player.getEffect(ActiveSkillEffects.holder(ActiveSkillEffects.BERSERK));
                if (effect == null || !player.isAlive() || player.isSpectator()) continue;
                // The distance limit is compared squared, 32 × 32 = 1024, so no square root is
                // taken. The bounding box is inflated by one block so that an aura reaching past
                // the body is not clipped early.
                if (player.isInvisibleTo(minecraft.player)
                        || player.distanceToSqr(cameraPosition) > 32.0 * 32.0
                        || !event.getFrustum().isVisible(player.getBoundingBox().inflate(1.0))) continue;
                // The consumer is requested only once at least one player qualifies, so no buffer
                // is opened in frames without auras.
                if (consumer == null) consumer = buffers.getBuffer(GlowType.AURA);

                Vec3 origin = player.getPosition(partialTick);
                boolean firstPerson = camera.getEntity() == player && !camera.isDetached();
                // In first person the aura reaches 0.48 of the body height instead of 1.12. For a
                // 1.8-tall player that is 0.864 instead of 2.016.
                double height = player.getBbHeight() * (firstPerson ? 0.48 : 1.12);
                // The radius has a floor of 0.55. A 0.6-wide player gives 0.6 × 0.85 = 0.51, so
                // 0.55 is used.
                double radius = Math.max(0.55, player.getBbWidth() * 0.85);
                // The aura fades out over the last 8 ticks of the effect. A duration of 4 with
                // partial tick 0 gives 4 / 8 = 0.5.
                float fade = effect.isInfiniteDuration() ? 1.0f
                        : Mth.clamp((effect.getDuration() - partialTick) / 8.0f, 0.0f, 1.0f);
                // Each player's animation is offset by (id % 31) × 7 ticks, so nearby auras do not
                // pulse in step.
                double phaseTime = time + (player.getId() % 31) * 7.0;
                // The sine has a 32-tick period, so `pulse` swings between 0.52 and 1.0 of `fade`.
                float pulse = fade * (float) (0.76 + 0.24 * Math.sin(phaseTime * TAU / 32.0));

                pose.pushPose();
                // The try/finally keeps `pushPose`/`popPose` balanced even if emitting vertices
                // throws, so later rendering does not inherit this translation.
                try {
                    pose.translate(origin.x - cameraPosition.x,
                            origin.y - cameraPosition.y,
                            origin.z - cameraPosition.z);
                    Matrix4f matrix = pose.last().pose();
                    // Each player adds 7 × 10 × 2 × 4 = 560 ribbon vertices and 10 × 2 × 4 = 80
                    // ember vertices, 640 in all.
                    ribbons(consumer, matrix, phaseTime, radius, height, pulse);
                    embers(consumer, matrix, phaseTime, radius, height, pulse, right, up);
                } finally {
                    pose.popPose();
                }
            }
        });
    }

    private static void ribbons(VertexConsumer consumer, Matrix4f matrix, double time,
                                 double radius, double height, float fade) {
        // Seven ribbons start evenly around the circle and drift slowly with time. Each one rises
        // in ten segments from y = 0.04 to a height that wobbles between 0.58 and 0.98 of
        // `height`.
        for (int ribbon = 0; ribbon < 7; ribbon++) {
            double seed = ribbon * TAU / 7.0;
            double start = seed + time * 0.018;
            double base = height * (0.78 + 0.20 * Math.sin(seed * 3.0 + time * 0.04));
            for (int piece = 0; piece < 10; piece++) {
                double a0 = piece / 10.0;
                double a1 = (piece + 1) / 10.0;
                // Along the ribbon the angle sweeps 0.55 rad plus a 0.12 rad sine wobble, so the
                // ribbon spirals as it rises.
                double angle0 = start + a0 * 0.55 + 0.12 * Math.sin(time * 0.11 + a0 * 7.0 + seed);
                double angle1 = start + a1 * 0.55 + 0.12 * Math.sin(time * 0.11 + a1 * 7.0 + seed);
                // The radius shrinks by up to 12% and the angular width tapers from 0.20 rad to 0
                // toward the top, so each ribbon narrows to a point.
                double inner0 = radius * (1.0 - 0.12 * a0);
                double inner1 = radius * (1.0 - 0.12 * a1);
                double width0 = 0.20 * (1.0 - a0);
                double width1 = 0.20 * (1.0 - a1);
                // Alpha follows sin(πa), so it is 0 at both ends and peaks at 0.52 × `fade`
                // halfway up.
                float alpha0 = fade * (float) (Math.sin(a0 * Math.PI) * 0.52);
                float alpha1 = fade * (float) (Math.sin(a1 * Math.PI) * 0.52);
                // Two quads per segment, one on each side of the centre line. Each has opaque
                // inner vertices and fully transparent outer ones, so the ribbon has soft edges.
                for (int side = -1; side <= 1; side += 2) {
                    point(consumer, matrix, angle0, inner0, 0.04 + base * a0, alpha0);
                    point(consumer, matrix, angle0 + side * width0, inner0, 0.04 + base * a0, 0.0f);
                    point(consumer, matrix, angle1 + side * width1, inner1, 0.04 + base * a1, 0.0f);
                    point(consumer, matrix, angle1, inner1, 0.04 + base * a1, alpha1);
                }
            }
        }
    }

    private static void point(VertexConsumer consumer, Matrix4f matrix, double angle,
                              double radius, double y, float alpha) {
        // Converts polar (angle, radius) to x/z around the player's feet, with a fixed red color.
        consumer.addVertex(matrix, (float) (Math.cos(angle) * radius), (float) y,
                        (float) (Math.sin(angle) * radius))
                .setColor(1.0f, 0.045f, 0.08f, alpha);
    }

    private static void embers(VertexConsumer consumer, Matrix4f matrix, double time,
                               double radius, double height, float fade, Vector3f right, Vector3f up) {
        // Ten embers cycle their `life` from 0 to 1 over 28, 33, 38 or 43 ticks, picked by index %
        // 4. The per-index offset staggers them so they do not all restart together.
        for (int index = 0; index < 10; index++) {
            double life = (time / (28 + (index % 4) * 5) + index * 0.381966) % 1.0;
            double angle = index * 2.399963 + time * 0.014;
            // Over its life an ember rises from y = 0.05 to 0.05 + `height` and drifts outward by
            // 0.12. Its alpha fades in and out with sin(π·life).
            double ring = radius + 0.08 + life * 0.12;
            float x = (float) (Math.cos(angle) * ring);
            float z = (float) (Math.sin(angle) * ring);
            float y = (float) (0.05 + life * height);
            float size = 0.017f + (index % 3) * 0.007f;
            float alpha = fade * (float) Math.sin(life * Math.PI);
            // A faint halo at three times the size and 18% alpha is drawn first, then a brighter
            // core on top.
            spark(consumer, matrix, x, y, z, size * 3.0f, alpha * 0.18f, right, up, false);
            spark(consumer, matrix, x, y, z, size, alpha, right, up, true);
        }
    }

    private static void spark(VertexConsumer consumer, Matrix4f matrix, float x, float y,
                              float z, float radius, float alpha, Vector3f right, Vector3f up,
                              boolean core) {
        // The corners come out in the order (-,-), (+,-), (+,+), (-,+), which walks around the
        // square in the sequence the QUADS mode expects.
        for (int corner = 0; corner < 4; corner++) {
            float xSign = corner == 1 || corner == 2 ? 1.0f : -1.0f;
            float ySign = corner >= 2 ? 1.0f : -1.0f;
            float rightOffset = xSign * radius;
            float upOffset = ySign * radius;
            consumer.addVertex(matrix,
                            x + right.x * rightOffset + up.x * upOffset,
                            y + right.y * rightOffset + up.y * upOffset,
                            z + right.z * rightOffset + up.z * upOffset)
                    .setColor(1.0f, core ? 0.32f : 0.035f, core ? 0.20f : 0.055f, alpha);
        }
    }

    /**
     * The subclass exists to reach RenderType's protected state constants.
     */
    private static final class GlowType extends RenderType {
        /**
         * No culling makes ribbons visible from both sides. The LEQUAL depth test with color-only
         * writes lets the world hide the aura, but the aura itself never writes depth.
         */
        private static final RenderType AURA = RenderType.create("megacore_berserk_aura",
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 65_536,
                false, false, RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                        .setTransparencyState(LIGHTNING_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE)
                        .setOutputState(MAIN_TARGET)
                        .createCompositeState(false));

        private GlowType() {
            super("unused", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
                    256, false, false, () -> {
                    }, () -> {
                    });
        }
    }
}
