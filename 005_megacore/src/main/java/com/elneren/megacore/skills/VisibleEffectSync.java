/*
 * Pushes a narrow set of mob effects to the other players who can see an entity: any harmful
 * effect, plus glowing and berserk. Callers report effect changes through updated and removed,
 * which broadcast to players tracking the target. startTracking sends the effects already running
 * when a player first starts tracking a living entity, so a late viewer still sees them. Each of
 * the three paths applies the same visible test.
 */
package com.elneren.megacore.skills;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Sends visible effects (harmful, glowing, berserk) to every player tracking the entity. */
@EventBusSubscriber(modid = "megacore")
public final class VisibleEffectSync {
    private VisibleEffectSync() {
    }

    /**
     * An effect qualifies if its category is harmful or it is one of the two named effects; other
     * beneficial and neutral effects are never sent by this class.
     */
    private static boolean visible(Holder<MobEffect> effect) {
        return effect.value().getCategory() == MobEffectCategory.HARMFUL
                || effect.equals(MobEffects.GLOWING)
                || effect.is(ActiveSkillEffects.BERSERK);
    }

    public static void updated(LivingEntity target, MobEffectInstance effect) {
        // Acts only on the server side, because client-side levels fail the ServerLevel check.
        if (target.level() instanceof ServerLevel level && visible(effect.getEffect())) {
            level.getChunkSource().broadcast(target, new ClientboundUpdateMobEffectPacket(
                    target.getId(), effect, false));
        }
    }

    public static void removed(LivingEntity target, MobEffectInstance effect) {
        if (target.level() instanceof ServerLevel level && visible(effect.getEffect())) {
            level.getChunkSource().broadcast(target, new ClientboundRemoveMobEffectPacket(
                    target.getId(), effect.getEffect()));
        }
    }

    @SubscribeEvent
    public static void startTracking(PlayerEvent.StartTracking event) {
        // Only a server player who starts watching a living entity needs this catch-up.
        if (!(event.getEntity() instanceof ServerPlayer observer)
                || !(event.getTarget() instanceof LivingEntity target)) {
            return;
        }
        // These packets go to the new observer alone rather than as a broadcast, because players
        // already tracking the target received each change through updated when it happened.
        for (MobEffectInstance effect : target.getActiveEffects()) {
            if (visible(effect.getEffect())) {
                observer.connection.send(new ClientboundUpdateMobEffectPacket(
                        target.getId(), effect, false));
            }
        }
    }
}
