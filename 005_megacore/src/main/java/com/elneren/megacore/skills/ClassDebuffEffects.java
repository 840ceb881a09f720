/*
 * Registers four marker mob effects with no behaviour of their own and keeps them on entities as
 * visible mirrors of state held elsewhere: marked shot, bleeding and the two armed skills. Each
 * sync removes the marker and re-adds it with the current remaining duration, so the server-side
 * state decides what the client sees. When a living entity joins a server level, all markers are
 * rebuilt from that state. Markers show an icon but no particles.
 */
package com.elneren.megacore.skills;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "megacore")
public final class ClassDebuffEffects {
    public static final ResourceKey<MobEffect> MARKED_SHOT = key("marked_shot");
    public static final ResourceKey<MobEffect> BLEEDING = key("bleeding");
    public static final ResourceKey<MobEffect> BLOODLETTING_ARMED = key("bloodletting_armed");
    public static final ResourceKey<MobEffect> BARBED_SHOT_ARMED = key("barbed_shot_armed");

    private static final int MARKED_SHOT_COLOR = 0xD6B547;
    private static final int BLEEDING_COLOR = 0xB51F33;
    private static final int BLOODLETTING_ARMED_COLOR = 0xD12659;
    private static final int BARBED_SHOT_ARMED_COLOR = 0x6FAE47;

    private ClassDebuffEffects() {
    }

    /**
     * Registered by key during the effect registry's RegisterEvent; the lazy suppliers create the
     * effects only then.
     */
    public static void registerEffects(final RegisterEvent event) {
        event.register(
                Registries.MOB_EFFECT,
                MARKED_SHOT.location(),
                () -> new MarkerMobEffect(MobEffectCategory.HARMFUL, MARKED_SHOT_COLOR)
        );
        event.register(
                Registries.MOB_EFFECT,
                BLEEDING.location(),
                () -> new MarkerMobEffect(MobEffectCategory.HARMFUL, BLEEDING_COLOR)
        );
        event.register(
                Registries.MOB_EFFECT,
                BLOODLETTING_ARMED.location(),
                () -> new MarkerMobEffect(MobEffectCategory.BENEFICIAL, BLOODLETTING_ARMED_COLOR)
        );
        event.register(
                Registries.MOB_EFFECT,
                BARBED_SHOT_ARMED.location(),
                () -> new MarkerMobEffect(MobEffectCategory.BENEFICIAL, BARBED_SHOT_ARMED_COLOR)
        );
    }

    @SubscribeEvent
    public static void restoreAuthoritativeState(final EntityJoinLevelEvent event) {
        // Client-side joins are ignored; only the server holds the state being mirrored.
        if (!(event.getLevel() instanceof ServerLevel) || !(event.getEntity() instanceof LivingEntity target)) {
            return;
        }
        syncMarkedShot(target, ArcherSkillService.markedShotRemainingTicks(target));
        syncBleeding(
                target,
                BleedingService.bleedingRemainingTicks(target),
                BleedingService.bleedingSourceCount(target)
        );
        // Armed markers exist only for players, since arming state is per player.
        if (target instanceof ServerPlayer player) {
            syncArmed(player, BleedingSkillService.armedSkillId(player), BleedingSkillService.armedRemainingTicks(player));
        }
    }

    static void syncMarkedShot(final LivingEntity target, final int remainingTicks) {
        replaceMarker(target, MARKED_SHOT, remainingTicks);
    }

    static void syncBleeding(final LivingEntity target, final int remainingTicks, final int sourceCount) {
        // Amplifier is source count minus one: three sources give amplifier 2, while zero or one
        // give 0.
        replaceMarker(target, BLEEDING, remainingTicks, Math.max(0, sourceCount - 1));
    }

    static void syncArmed(
            final ServerPlayer player,
            final ResourceLocation skillId,
            final int remainingTicks
    ) {
        // Both armed markers are removed first, so disarming or switching skill leaves no stale
        // icon; a null skill or zero ticks just clears them.
        removeMarker(player, BLOODLETTING_ARMED);
        removeMarker(player, BARBED_SHOT_ARMED);
        if (remainingTicks <= 0 || skillId == null) {
            return;
        }
        // Skill ids other than Bloodletting and Barbed Shot get no marker.
        final var effectKey = skillId.equals(ClassSkillIds.BLOODLETTING)
                ? BLOODLETTING_ARMED
                : skillId.equals(ClassSkillIds.BARBED_SHOT)
                        ? BARBED_SHOT_ARMED
                        : null;
        if (effectKey != null) {
            replaceMarker(player, effectKey, remainingTicks);
        }
    }

    private static void replaceMarker(
            final LivingEntity target,
            final ResourceKey<MobEffect> effectKey,
            final int remainingTicks
    ) {
        replaceMarker(target, effectKey, remainingTicks, 0);
    }

    private static void replaceMarker(
            final LivingEntity target,
            final ResourceKey<MobEffect> effectKey,
            final int remainingTicks,
            final int amplifier
    ) {
        // Throws if the effect isn't registered yet, so syncs must run after registration.
        final Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(effectKey);
        // Removing first lets a shorter duration or lower amplifier replace the old instance
        // instead of being merged into it; dead targets only lose the marker.
        target.removeEffect(effect);
        if (remainingTicks <= 0 || !target.isAlive()) {
            return;
        }
        target.addEffect(new MobEffectInstance(
                effect,
                remainingTicks,
                Math.clamp(amplifier, 0, 255),
                false,
                false,
                true
        ));
    }

    private static void removeMarker(
            final LivingEntity target,
            final ResourceKey<MobEffect> effectKey
    ) {
        target.removeEffect(BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(effectKey));
    }

    private static ResourceKey<MobEffect> key(final String path) {
        return ResourceKey.create(
                Registries.MOB_EFFECT,
                ResourceLocation.fromNamespaceAndPath("megacore", path)
        );
    }

    /**
     * Overrides nothing, so the effect does nothing on its own beyond showing an icon and colour.
     */
    private static final class MarkerMobEffect extends MobEffect {
        private MarkerMobEffect(final MobEffectCategory category, final int color) {
            super(category, color);
        }
    }
}
