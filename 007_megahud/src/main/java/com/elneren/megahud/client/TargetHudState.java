/*
 * Supplies the target HUD entity by delegating both lookups to ClientSkillTargeting.lookedAt,
 * ignoring the Minecraft argument. It keeps no state of its own, and its input handler and clear
 * method do nothing.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.client.ClientSkillTargeting;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.InputEvent;

public final class TargetHudState {
    private TargetHudState() {
    }

    public static LivingEntity updateAndGet(Minecraft minecraft) {
        return ClientSkillTargeting.lookedAt();
    }

    public static LivingEntity getTrackedTarget(Minecraft minecraft) {
        return ClientSkillTargeting.lookedAt();
    }

    public static void onInteractionKeyMapping(InputEvent.InteractionKeyMappingTriggered event) {
    }

    public static void clear() {
    }
}
