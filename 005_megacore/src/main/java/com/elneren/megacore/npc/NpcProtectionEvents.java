/*
 * Registers two listeners on the NeoForge bus that cancel incoming damage and death for entities
 * the body registry marks as combat-protected, and mark those entities invulnerable.
 */
package com.elneren.megacore.npc;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Keeps combat-protected NPC bodies from taking damage or dying. */
public final class NpcProtectionEvents {
    private NpcProtectionEvents() {
    }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        // HIGHEST priority runs these before normal listeners; false means events another listener
        // has already canceled are skipped.
        bus.addListener(EventPriority.HIGHEST, false, NpcProtectionEvents::onIncomingDamage);
        bus.addListener(EventPriority.HIGHEST, false, NpcProtectionEvents::onLivingDeath);
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!NpcDialogueBodyRegistry.isCombatProtected(event.getEntity())) {
            return;
        }
        event.setCanceled(true);
        // Setting invulnerable as well as canceling keeps later damage checks from reaching the
        // body at all.
        event.getEntity().setInvulnerable(true);
    }

    private static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!NpcDialogueBodyRegistry.isCombatProtected(entity)) {
            return;
        }
        event.setCanceled(true);
        entity.setInvulnerable(true);
        // Canceling death leaves the entity's health at or below zero, so it is restored to full
        // to keep it alive.
        entity.setHealth(entity.getMaxHealth());
    }
}
