/*
 * Widens the humanoid body and arms while a cloak is being rendered, and builds a widened copy of
 * an armature pose. model saves each part's x and z scale, multiplies them, and returns a Scope
 * whose close puts the saved values back, so the draw call belongs inside try-with-resources.
 * animated makes new scaled matrices and never changes the pose it is given.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.inventory.CloakEquipment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

public final class CloakRenderShell {
  private CloakRenderShell() {}

  public static Scope model(Model model) {
    if (!CloakEquipment.rendering() || !(model instanceof HumanoidModel<?> humanoid)) {
      // With no cloak rendering, or with a model that is not humanoid, a no-op Scope is returned
      // so callers can close it unconditionally.
      return () -> {};
    }
    var saved = new ArrayList<PartScale>();
    expand(saved, humanoid.body, 1.125F);
    expand(saved, humanoid.leftArm, 1.375F);
    expand(saved, humanoid.rightArm, 1.375F);
    // The saved values are written back rather than divided out, so an arm at xScale 1.0 goes to
    // 1.375 and returns to exactly 1.0.
    return () -> saved.forEach(PartScale::restore);
  }

  private record PartScale(ModelPart part, float x, float z) {
    void restore() {
      part.xScale = x;
      part.zScale = z;
    }
  }

  private static void expand(List<PartScale> saved, ModelPart part, float x) {
    saved.add(new PartScale(part, part.xScale, part.zScale));
    part.xScale *= x;
    part.zScale *= 1.25F;
  }

  public static OpenMatrix4f[] animated(Armature armature, OpenMatrix4f[] nativePose) {
    // Null joints in the native pose stay null in the result.
    var shell = new OpenMatrix4f[nativePose.length];
    for (var i = 0; i < shell.length; i++) {
      if (nativePose[i] == null) {
        continue;
      }
      Joint joint = armature.searchJointById(i);
      // Joints whose name contains "arm" get 1.375 on x and the rest get 1.125; every joint gets
      // 1.25 on z, as the model parts do.
      var arm = joint != null && joint.getName().toLowerCase(Locale.ROOT).contains("arm");
      shell[i] = new OpenMatrix4f(nativePose[i]).scale(arm ? 1.375F : 1.125F, 1.0F, 1.25F);
    }
    return shell;
  }

  /**
   * close is redeclared without throws so try-with-resources needs no catch block.
   */
  public interface Scope extends AutoCloseable {
    @Override void close();
  }
}
