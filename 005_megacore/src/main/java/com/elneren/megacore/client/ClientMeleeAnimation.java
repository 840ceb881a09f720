/*
 * Keeps the latest melee swing payload for each client entity and turns it into arm and body
 * rotations on a humanoid model. accept stores each payload with the entity's UUID in the current
 * client level. Renderers call get or apply each frame, and both drop an entry once its entity
 * dies, its UUID no longer matches the id, or elapsed ticks pass the duration. The map belongs to
 * one level, and any level change clears it.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.combat.CombatWeaponProfile;
import com.elneren.megacore.network.MeleeVisualPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public final class ClientMeleeAnimation {
    /**
     * The UUID is stored beside the payload so a reused entity id never inherits another entity's
     * swing.
     */
    private record Pose(MeleeVisualPayload data, UUID entity) {}

    private static final Map<Integer, Pose> POSES = new HashMap<>();
    /**
     * This is the level the stored poses belong to. It is compared by identity, so a new level
     * object discards every pose.
     */
    private static ClientLevel world;

    private ClientMeleeAnimation() {
    }

    public static void clear() {
        POSES.clear();
        world = null;
    }

    public static MeleeVisualPayload get(LivingEntity living, float partialTick) {
        if (living.level() != world) return null;
        Pose pose = POSES.get(living.getId());
        if (pose == null) return null;
        MeleeVisualPayload data = pose.data();
        // Progress is the ticks since the swing began, plus the partial tick. For example,
        // startedAt 100, game time 103 and partial 0.5 give 3.5, which is within duration 8, so
        // the payload is returned; game time 109 gives 9.0, which removes the entry.
        float progress = living.level().getGameTime() - data.startedAt() + partialTick;
        if (!living.isAlive() || !living.getUUID().equals(pose.entity()) || progress > data.duration()) {
            POSES.remove(living.getId()); return null;
        }
        // Negative progress means the swing starts later than the current game time, so nothing is
        // returned yet, but the entry is kept.
        return progress < 0 ? null : data;
    }

    public static void accept(MeleeVisualPayload data) {
        ClientLevel level = Minecraft.getInstance().level;
        if (world != level) {
            POSES.clear();
            world = level;
        }
        if (level == null || !level.dimension().location().equals(data.dimension())) return;
        Entity entity = level.getEntity(data.entityId());
        // A zero duration works as a cancel and clears any running swing, as does an id the level
        // cannot resolve.
        if (data.duration() == 0 || entity == null)
            POSES.remove(data.entityId());
        else
            POSES.put(data.entityId(), new Pose(data, entity.getUUID()));
    }

    public static boolean apply(HumanoidModel<?> model, LivingEntity living, float partialTick) {
        if (living.level() != world) { clear(); return false; }
        Pose pose = POSES.get(living.getId());
        if (pose == null) return false;
        MeleeVisualPayload data = pose.data();
        float progress = living.level().getGameTime() - data.startedAt() + partialTick - living.tickCount;
        if (!living.isAlive() || !living.getUUID().equals(pose.entity()) || progress > data.duration()) {
            POSES.remove(living.getId()); return false;
        }

        ModelPart strike = living.getMainArm() == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        ModelPart support = living.getMainArm() == HumanoidArm.RIGHT ? model.leftArm : model.rightArm;
        // Swing direction follows the main arm and alternates with each hit in the sequence.
        float side = (living.getMainArm() == HumanoidArm.RIGHT ? 1 : -1) * (data.sequence() % 2 == 0 ? 1 : -1);
        // Dividing by at least 1 avoids division by zero when contact is 0 or equals the duration.
        // The side is 1 * -1 = -1 for a right main arm at sequence 3, which mirrors sequence 2.
        float windupProgress = smooth(progress / Math.max(1, data.contact()));
        float recoveryProgress = smooth((progress - data.contact()) / Math.max(1, data.duration() - data.contact()));
        // Before contact the arm winds back toward -0.90; after contact it sweeps through to 1.20.
        // Both phases are eased by smooth.
        float direction = progress < data.contact() ? -0.90F * windupProgress : 1.20F * recoveryProgress;
        // The arc in degrees is scaled so that 90 gives 1.0, capped at 1.5: 45 gives 0.5, and 180
        // gives 1.5.
        float range = Math.min(1.5F, data.arc() / 90F);

        strike.xRot = -1.30F + direction * 0.50F;
        strike.yRot = direction * range * side;
        strike.zRot = (float) Math.toRadians(data.roll()) * .60F + side * -0.15F;
        model.body.yRot = direction * range * side * 0.25F;
        // The forward lean is set only when momentum is above zero, and it fades out as recovery
        // reaches 1.
        if (data.momentum() > 0) model.body.xRot = -0.15F * (1.0F - recoveryProgress);
        String family = CombatWeaponProfile.of(living.getMainHandItem()).family();
        // For these two-handed families the support arm follows the striking arm, offset sideways
        // and with the opposite roll.
        if (family.equals("spear") || family.equals("greatsword") || family.equals("longsword")) {
            support.xRot = strike.xRot + 0.20F;
            support.yRot = strike.yRot + side * 0.45F;
            support.zRot = -strike.zRot;
        }
        // Copying the head rotation keeps the hat overlay aligned with the head.
        model.hat.copyFrom(model.head);
        return true;
    }

    /**
     * Smoothstep on a value clamped to [0, 1]: 0.25 gives 0.15625, and 0.5 gives 0.5.
     */
    private static float smooth(float value) {
        float clamped = Math.clamp(value, 0F, 1F);
        return clamped * clamped * (3F - 2F * clamped);
    }
}
