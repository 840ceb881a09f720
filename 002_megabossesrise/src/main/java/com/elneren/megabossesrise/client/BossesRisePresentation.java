/*
 * At client setup, registers a native boss HUD entry with the shared registry. It is given an ID,
 * a predicate deciding which boss bar UUIDs it claims, and the resource IDs of five bosses from
 * the boss library.
 */
package com.elneren.megabossesrise.client;

import com.elneren.megabossesrise.MegaBossesRise;
import com.elneren.megacore.client.NativeBossHudRegistry;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.unusual.block_factorys_bosses.util.BossHandling;

@EventBusSubscriber(modid = "megabossesrise", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class BossesRisePresentation {
    private BossesRisePresentation() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // `enqueueWork` runs the registration on the main thread after the parallel setup phase.
        event.enqueueWork(() -> NativeBossHudRegistry.register(MegaBossesRise.id("native_boss_hud"),
                BossesRisePresentation::ownsBar,
                Set.of("yeti", "infernal_dragon", "sandworm", "underworld_knight", "kraken").stream()
                        .map(name -> ResourceLocation.fromNamespaceAndPath("block_factorys_bosses", name))
                        .collect(Collectors.toUnmodifiableSet())));
    }

    private static boolean ownsBar(UUID id) {
        BossHandling.TrackedBoss boss = BossHandling.TRACKED_BOSSES.get(id);
        // Claims a bar only for a tracked boss whose type is 3 to 9 inclusive; an untracked UUID
        // gives false.
        return boss != null && boss.type() >= 3 && boss.type() <= 9;
    }
}
