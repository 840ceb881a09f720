package com.elneren.megacore.network;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;

public record PartyStatusEffect(ResourceLocation id, int amplifier, int duration,
                                boolean ambient) {

    public PartyStatusEffect {
        // The amplifier is kept within 0 to 255. Any duration below -1 becomes -1, which means
        // infinite.
        amplifier = Math.clamp(amplifier, 0, 255);
        duration = Math.max(-1, duration);
    }

    public static PartyStatusEffect snapshot(MobEffectInstance effect) {
        return new PartyStatusEffect(
            BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value()),
            effect.getAmplifier(), effect.getDuration(), effect.isAmbient());
    }

    /**
     * Field order here must match decode.
     */
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeResourceLocation(id);
        buffer.writeVarInt(amplifier);
        buffer.writeVarInt(duration);
        buffer.writeBoolean(ambient);
    }

    public static PartyStatusEffect decode(RegistryFriendlyByteBuf buffer) {
        return new PartyStatusEffect(buffer.readResourceLocation(),
            buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean());
    }

    /**
     * The remaining duration after the given elapsed ticks. An infinite effect
     * (-1) stays infinite; a finite one stops at zero.
     */
    public int remainingDuration(int elapsedTicks) {
        // Example: duration 200 with 50 elapsed leaves 150; with 300 elapsed it leaves 0. A
        // negative elapsed value counts as zero.
        return duration == -1 ? -1 : Math.max(0, duration - Math.max(0, elapsedTicks));
    }

    /**
     * Builds a display-only instance with particles hidden and the icon shown.
     * Empty when the effect ID is unknown or no duration remains.
     */
    public Optional<MobEffectInstance> displayInstance(int elapsedTicks) {
        int remaining = remainingDuration(elapsedTicks);
        // Expired effects drop out here. An infinite duration (-1) passes through.
        if (remaining == 0) {
            return Optional.empty();
        }
        return BuiltInRegistries.MOB_EFFECT.getHolder(id).map(effect ->
            new MobEffectInstance(effect, remaining, amplifier, ambient,
                false, true));
    }
}
