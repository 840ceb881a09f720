/*
 * Swaps the key bindings that Ice and Fire's client tick handler reads for dragon strike, breath
 * and descent with those returned by DragonMountSkillControlBridge. Each redirect replaces the
 * static field read inside onLivingUpdate. The handler's own press and release logic stays as it
 * is but polls the bridge's mappings. With require = 1 on each redirect, loading fails if any of
 * the three field reads is missing.
 */
package com.elneren.megadragons.mixin;

import com.elneren.megadragons.client.DragonMountSkillControlBridge;

import net.minecraft.client.KeyMapping;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.iafenvoy.iceandfire.event.handler.ClientEvents", remap = false)
public abstract class IceAndFireDragonControlKeyMixin
{
    /**
     * Every read of DRAGON_STRIKE in the method goes through here, so the attack key is fetched
     * from the bridge on each call rather than cached.
     */
    @Redirect(
        method = "onLivingUpdate(Lnet/neoforged/neoforge/event/tick/EntityTickEvent$Post;)V",
        at = @At(
            value = "FIELD",
            target = "Lcom/iafenvoy/iceandfire/registry/IafKeyMappings;DRAGON_STRIKE:Lnet/minecraft/client/KeyMapping;",
            opcode = Opcodes.GETSTATIC,
            remap = false),
        require = 1,
        remap = false)
    private static KeyMapping megadragons$attackSkillKey()
    {
        return DragonMountSkillControlBridge.attackKey();
    }

    /**
     * Makes the same substitution for DRAGON_BREATH, so breath input follows the bridge's breath
     * mapping.
     */
    @Redirect(
        method = "onLivingUpdate(Lnet/neoforged/neoforge/event/tick/EntityTickEvent$Post;)V",
        at = @At(
            value = "FIELD",
            target = "Lcom/iafenvoy/iceandfire/registry/IafKeyMappings;DRAGON_BREATH:Lnet/minecraft/client/KeyMapping;",
            opcode = Opcodes.GETSTATIC,
            remap = false),
        require = 1,
        remap = false)
    private static KeyMapping megadragons$breathSkillKey()
    {
        return DragonMountSkillControlBridge.breathKey();
    }

    /**
     * Makes the same substitution for DRAGON_DOWN, the key used for descending.
     */
    @Redirect(
        method = "onLivingUpdate(Lnet/neoforged/neoforge/event/tick/EntityTickEvent$Post;)V",
        at = @At(
            value = "FIELD",
            target = "Lcom/iafenvoy/iceandfire/registry/IafKeyMappings;DRAGON_DOWN:Lnet/minecraft/client/KeyMapping;",
            opcode = Opcodes.GETSTATIC,
            remap = false),
        require = 1,
        remap = false)
    private static KeyMapping megadragons$descendSkillKey()
    {
        return DragonMountSkillControlBridge.descendKey();
    }
}
