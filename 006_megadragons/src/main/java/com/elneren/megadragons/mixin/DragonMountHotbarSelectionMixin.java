package com.elneren.megadragons.mixin;

import com.elneren.megadragons.client.DragonMountSkillControlBridge;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * While mounted, a held hotbar key 1 to 3 that DragonMountSkillControlBridge gives to a dragon skill
 * selects no hotbar slot: its queued clicks are drained and vanilla sees none.
 */
@Mixin(Minecraft.class)
public abstract class DragonMountHotbarSelectionMixin {
    @WrapOperation(method = "handleKeybinds",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/KeyMapping;consumeClick()Z"))
    private boolean megadragons$dragonSkillSlot(KeyMapping key, Operation<Boolean> original) {
        Minecraft minecraft = (Minecraft) (Object) this;
        int slot = -1;
        for (int i = 0; i < minecraft.options.keyHotbarSlots.length; i++) {
            if (minecraft.options.keyHotbarSlots[i] == key) slot = i;
        }
        if (!DragonMountSkillControlBridge.suppressesHotbarSelection(minecraft, slot)) return original.call(key);
        while (original.call(key)) {
            // Drain every queued click of the held key.
        }
        return false;
    }
}
