package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elneren.megacore.client.ClientEvents;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps reserved hotbar keys away from vanilla key handling: every queued
 * click of a reserved key is drained and false is returned, so vanilla does
 * not act on it.
 */
@Mixin(Minecraft.class)
public abstract class OwnedSkillHotbarKeyMixin {
    @WrapOperation(method = "handleKeybinds",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/KeyMapping;consumeClick()Z"))
    private boolean megacore$skillSlot(KeyMapping key, Operation<Boolean> original) {
        // Keys that are not reserved get exactly one vanilla consumeClick per call.
        if (!ClientEvents.reservesHotbarKey(key)) return original.call(key);
        // Empties the click queue so no reserved click is left queued for a later tick.
        while (original.call(key)) {
            // Drain every queued click.
        }
        // False ends vanilla's click loop for this key.
        return false;
    }
}
