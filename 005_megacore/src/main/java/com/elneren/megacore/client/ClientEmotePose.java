/*
 * Poses a humanoid model and a held item from an emote clip at a given tick. apply maps each model
 * part to a bone name and blends its position and rotation from the current pose towards the
 * sampled values. mirror swaps the left and right bones and flips the sign of x, yaw and roll.
 * item builds a held-item transform in the same way for one hand.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.client.animation.EmoteData;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class ClientEmotePose {
    private ClientEmotePose() {
    }

    public static void apply(HumanoidModel<?> model, EmoteData clip, float tick, boolean mirror) {
        part(model.head, "head", clip, tick, mirror, true);
        part(model.body, "torso", clip, tick, mirror, false);
        part(model.rightArm, mirror ? "leftArm" : "rightArm", clip, tick, mirror, false);
        part(model.leftArm, mirror ? "rightArm" : "leftArm", clip, tick, mirror, false);
        part(model.rightLeg, mirror ? "leftLeg" : "rightLeg", clip, tick, mirror, false);
        part(model.leftLeg, mirror ? "rightLeg" : "leftLeg", clip, tick, mirror, false);
    }

    public static Matrix4f item(EmoteData clip, float tick, boolean leftArm, boolean mirror) {
        // The bone flips when exactly one of leftArm and mirror is set, so the left arm while
        // mirrored reads rightItem.
        String bone = (leftArm != mirror) ? "leftItem" : "rightItem";
        float side = mirror ? -1.0F : 1.0F;
        // Missing channels sample as 0, so a bone with no animation yields the identity transform.
        float blend = clip.blend(tick);
        // Translation is sampled in model pixels and converted to blocks.
        return new Matrix4f()
            .translation(
                side * clip.sample(bone, "x", tick, 0.0F) * blend / 16.0F,
                clip.sample(bone, "y", tick, 0.0F) * blend / 16.0F,
                clip.sample(bone, "z", tick, 0.0F) * blend / 16.0F)
            .rotateZYX(
                side * clip.sample(bone, "roll", tick, 0.0F) * blend,
                side * clip.sample(bone, "yaw", tick, 0.0F) * blend,
                clip.sample(bone, "pitch", tick, 0.0F) * blend);
    }

    private static void part(ModelPart part, String bone, EmoteData clip, float tick,
        boolean mirror, boolean head) {
        float side = mirror ? -1.0F : 1.0F;
        float blend = clip.blend(tick);
        // The default is pre-mirrored so that a missing channel leaves the part unchanged: with
        // mirror on and x = 5 the sample returns -5, side turns it back to 5, and lerp keeps 5.
        part.x = Mth.lerp(blend, part.x, side * clip.sample(bone, "x", tick, side * part.x));
        part.y = Mth.lerp(blend, part.y, clip.sample(bone, "y", tick, part.y));
        part.z = Mth.lerp(blend, part.z, clip.sample(bone, "z", tick, part.z));
        part.xRot = Mth.lerp(blend, part.xRot, clip.sample(bone, "pitch", tick, part.xRot));
        part.yRot = Mth.lerp(blend, part.yRot, side * clip.sample(bone, "yaw", tick, side * part.yRot));
        part.zRot = Mth.lerp(blend, part.zRot, side * clip.sample(bone, "roll", tick, side * part.zRot));
    }
}
