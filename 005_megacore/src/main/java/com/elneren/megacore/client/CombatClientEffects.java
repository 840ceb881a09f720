/*
 * Registers client listeners for combat feedback. During the local player's dodge or stagger it
 * sways the camera's roll or pitch. After entities are drawn, it adds debug boxes and swept attack
 * trails for nearby entities that have combat state. Each effect reads its toggle from
 * CombatClientSettings every frame. Level rendering is also handed to CombatFirstPersonBody, and
 * the vanilla hand render is cancelled while that body is enabled.
 */
package com.elneren.megacore.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/** Client-only combat visuals: camera motion, weapon trails and debug hitboxes. */
public final class CombatClientEffects {
  private CombatClientEffects() {}

  public static void register() {
    NeoForge.EVENT_BUS.addListener(CombatFirstPersonBody::render);
    NeoForge.EVENT_BUS.addListener(CombatClientEffects::render);
    NeoForge.EVENT_BUS.addListener(CombatClientEffects::camera);
    NeoForge.EVENT_BUS.addListener((RenderHandEvent event) -> {
      Minecraft.getInstance();
      // Cancelling the hand event keeps the vanilla first-person arm from drawing while the full
      // body is shown.
      if (CombatFirstPersonBody.enabled()) event.setCanceled(true);
    });
  }

  private static void camera(ViewportEvent.ComputeCameraAngles event) {
    if (!CombatClientSettings.get().cameraAction) return;
    var player = Minecraft.getInstance().player;
    var state = ClientCombatState.get(player);
    if (state == null) return;
    // Age in ticks includes the partial tick so the sway moves smoothly between ticks.
    var age = (float) (player.level().getGameTime() - state.startedAt()) + (float) event.getPartialTick();
    var progress = Math.clamp(age / Math.max(1, state.duration()), 0F, 1F);
    // sin(progress·π) rises from 0 to its peak at mid-action and back to 0. A dodge tilts the roll
    // by up to 3 degrees and a stagger the pitch by up to 2.
    if (state.action().equals("DODGE")) event.setRoll(event.getRoll() + (float) Math.sin(progress * Math.PI) * 3F);
    else if (state.action().equals("STAGGER")) {
      event.setPitch(event.getPitch() + (float) Math.sin(progress * Math.PI) * 2F);
    }
  }

  private static void render(RenderLevelStageEvent event) {
    // Runs only at the AFTER_ENTITIES stage, once per frame.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
    var client = Minecraft.getInstance();
    if (client.level == null) return;
    var settings = CombatClientSettings.get();
    if (!settings.trails && !settings.debugHitboxes) return;
    var matrix = event.getPoseStack().last().pose();
    var camera = event.getCamera().getPosition();
    var buffers = client.renderBuffers().bufferSource();
    var partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
    for (var entity : client.level.entitiesForRendering()) {
      // 1600 is 40 squared, so only entities within 40 blocks of the camera are drawn.
      if (!(entity instanceof LivingEntity living) || entity.distanceToSqr(camera) > 1600D) continue;
      var state = ClientCombatState.get(entity);
      if (state == null) continue;
      if (settings.debugHitboxes) {
        // Lines are drawn in camera-relative space, so the box is shifted by the negative camera
        // position. The trail origin is shifted the same way.
        var box = entity.getBoundingBox().move(camera.scale(-1));
        LevelRenderer.renderLineBox(event.getPoseStack(), buffers.getBuffer(RenderType.lines()),
            box, 0.4F, 0.9F, 1F, 1F);
      }
      if (settings.trails && state.action().equals("ATTACK")
          && !Set.of("wither", "dragon", "creeper").contains(state.family())) {
        var age = (entity.level().getGameTime() - state.startedAt()) + partial;
        var progress = age / Math.max(1, state.duration());
        // The trail shows from 0.1 before contact to 0.35 after it. With contact 0.5, that is
        // progress 0.4 to 0.85.
        if (progress < state.contact() - 0.1F || progress > state.contact() + 0.35F) continue;
        // The sign flips on odd combo steps and again for offhand, so the swing direction
        // alternates.
        var sign = (state.combo() % 2 == 0 ? 1 : -1) * (state.offhand() ? -1 : 1);
        // The sweep angle is 0 at contact and reaches 1.3π radians at contact + 0.35. Before
        // contact it is negative.
        var sweep = (progress - state.contact()) / 0.35D * Math.PI * 1.3D;
        var origin = entity.getPosition(partial).add(0, entity.getBbHeight() * 0.65D, 0)
            .subtract(camera);
        // The y component is zeroed so the trail lies in the horizontal plane around the entity.
        var look = living.getViewVector(partial).multiply(1, 0, 1).normalize();
        var out = buffers.getBuffer(RenderType.lightning());
        // Eight quads trail behind the sweep, each 0.055 radians wide, reaching from 0.65 to 1.9
        // blocks out. Their alpha fades from 90 at the leading quad to 11 at the last.
        for (var i = 0; i < 8; i++) {
          var a = sign * (sweep - i * 0.055D);
          var b = sign * (sweep - (i + 1) * 0.055D);
          var first = look.yRot((float) a);
          var second = look.yRot((float) b);
          int alpha = (int) (90F * (1F - i / 8F));
          vertex(out, matrix, origin.add(first.scale(0.65D)), alpha);
          vertex(out, matrix, origin.add(first.scale(1.9D)), alpha);
          vertex(out, matrix, origin.add(second.scale(1.9D)), alpha);
          vertex(out, matrix, origin.add(second.scale(0.65D)), alpha);
        }
      }
    }
  }

  /**
   * Emits one light-blue vertex in the lightning render type, transformed by the level pose
   * matrix.
   */
  private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 point, int alpha) {
    out.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
        .setColor(190, 224, 255, alpha);
  }
}
