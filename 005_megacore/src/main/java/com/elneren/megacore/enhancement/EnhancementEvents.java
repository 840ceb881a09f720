/*
 * Links enhancement to game events on the NeoForge bus. Incoming damage from enhanced weapons is
 * scaled up, and players holding high-level weapons get a periodic particle aura. register also
 * adds the enhance commands and the armor modifier hook, so the other parts of the enhancement
 * package take effect only after register has run.
 */
package com.elneren.megacore.enhancement;

import com.elneren.megacore.quest.CampaignPowerService;
import com.elneren.megacore.trophy.ActiveTrophyDamageContext;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class EnhancementEvents {
    private EnhancementEvents() {
    }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        // LOW priority runs this after listeners at normal priority, so the multiplier applies to
        // the amount they leave behind.
        bus.addListener(EventPriority.LOW, false, EnhancementEvents::onIncomingDamage);
        bus.addListener(EnhancementEvents::onPlayerTick);
        bus.addListener(EnhancementCommands::register);
        // LOWEST priority lets the armor bonus be computed from flat modifiers that listeners at
        // higher priority have already added.
        bus.addListener(EventPriority.LOWEST, false, ArmorEnhancement::addModifiers);
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Damage dealt while a trophy damage context is active for this source is left unchanged.
        if (ActiveTrophyDamageContext.isActiveFor(event.getSource())) {
            return;
        }
        // Damage is only scaled on the server side.
        if (!(event.getEntity().level() instanceof ServerLevel)) {
            return;
        }
        // Only direct hits or projectiles from a player, never thorns
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)
                || event.getSource().is(DamageTypes.THORNS)
                || (!event.getSource().isDirect() && !(event.getSource().getDirectEntity() instanceof Projectile))) {
            return;
        }
        // getWeaponItem can be null, for example when the damage source carries no weapon stack.
        ItemStack weapon = event.getSource().getWeaponItem();
        if (weapon == null || !EnhancementService.isEnhanceableWeapon(weapon)) {
            return;
        }
        // The effective level comes from the campaign service and is used in place of the stored
        // level. Zero or less means no bonus.
        int enhancementLevel = CampaignPowerService.effectiveEnhancementLevel(attacker, weapon);
        if (enhancementLevel <= 0) {
            return;
        }
        // Example: level 20 gives 1 + 20 * 0.05 = 2.0, so 7 damage becomes 14.
        event.setAmount((float) (event.getAmount() * EnhancementRules.damageMultiplier(enhancementLevel)));
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs on every tenth tick of each server player. At 20 ticks per second, that is twice a
        // second.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) {
            return;
        }
        // Uses the higher effective level of the two hands. A hand that holds no enhanceable
        // weapon counts as 0.
        int level = Math.max(
                EnhancementService.isEnhanceableWeapon(player.getMainHandItem())
                        ? CampaignPowerService.effectiveEnhancementLevel(player, player.getMainHandItem())
                        : 0,
                EnhancementService.isEnhanceableWeapon(player.getOffhandItem())
                        ? CampaignPowerService.effectiveEnhancementLevel(player, player.getOffhandItem())
                        : 0);
        // Levels below 15 show no aura.
        if (level < 15) {
            return;
        }
        // At MAX_LEVEL each pulse sends two END_ROD particles; at levels 15 to 19 it sends one
        // ENCHANT particle.
        player.serverLevel().sendParticles(
                level >= EnhancementRules.MAX_LEVEL ? ParticleTypes.END_ROD : ParticleTypes.ENCHANT,
                player.getX(), player.getEyeY() - 0.35D, player.getZ(),
                level >= EnhancementRules.MAX_LEVEL ? 2 : 1, 0.25D, 0.20D, 0.25D, 0.015D);
    }
}
