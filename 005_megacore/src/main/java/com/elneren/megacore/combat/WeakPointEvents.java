/*
 * Wires weak-point handling into the NeoForge event bus, and register must be called for any of it
 * to run. Profiles load on each data reload, and incoming damage from eligible sources is scaled
 * by a weak-point multiplier. The per-source hit tables in WeakPointService are cleared at server
 * start and stop and aged out every tick.
 */
package com.elneren.megacore.combat;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class WeakPointEvents {
    private WeakPointEvents() { }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        // Lowest priority so the weak-spot multiplier scales the amount after other listeners.
        bus.addListener(EventPriority.LOWEST, false, WeakPointEvents::onIncomingDamage);
        bus.addListener(WeakPointEvents::onAddReloadListeners);
        bus.addListener(WeakPointEvents::onServerStarted);
        bus.addListener(WeakPointEvents::onServerStopped);
        bus.addListener(WeakPointEvents::onServerTick);
    }

    private static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener((ResourceManagerReloadListener) WeakPointProfileRepository::load);
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel)) return;
        if (!WeakPointAttackResolver.isEligible(event.getSource())
                || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) return;

        Optional<WeakPointHit> hit =
                WeakPointService.takeExplicit(event.getSource(), event.getEntity());
        // An explicit hit from a markExplicit caller takes precedence; geometry is checked only
        // when none was marked for this source and target.
        if (hit.isEmpty()) hit = WeakPointAttackResolver.resolve(event.getSource(), event.getEntity());
        if (hit.isEmpty()) return;

        // Multiplied in double and capped at Float.MAX_VALUE so a huge amount cannot become
        // infinity: 10 * 1.5 = 15.
        double changed = (double) event.getAmount() * hit.get().multiplier();
        event.setAmount((float) Math.min(Float.MAX_VALUE, changed));
        // Records the applied hit so that consumeApplied can later read it for the same source and
        // target.
        WeakPointService.markApplied(event.getSource(), event.getEntity(), hit.get());
    }

    private static void onServerStarted(ServerStartedEvent event) {
        WeakPointService.clear();
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        WeakPointProfileRepository.clear();
        WeakPointService.clear();
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // Expiry uses the overworld's game time on every post-tick.
        WeakPointService.cleanup(event.getServer().overworld().getGameTime());
    }
}
