/*
 * Before a server starts, adds small and large archery-range pieces to each of the five vanilla
 * village house pools, using weights from ArcherySettings. A zero weight skips the piece, and a
 * positive limit caps how often it spawns. Nothing happens unless register has put the listener on
 * the game bus.
 */
package com.elneren.megacore.archery;

import net.fabric_extras.structure_pool.api.StructurePoolAPI;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/** Injects the configured archery ranges into the vanilla village house pools. */
public final class ArcheryVillages {
    private ArcheryVillages() {}
    public static void register() { NeoForge.EVENT_BUS.addListener(ArcheryVillages::start); }
    private static void start(ServerAboutToStartEvent e) {
        for (String biome : new String[]{"plains","desert","savanna","taiga","snowy"}) {
            // Never null for these five names, since loading fills them in; the pool is, for
            // example, minecraft:village/plains/houses.
            var r = ArcherySettings.village(biome); ResourceLocation pool = ResourceLocation.withDefaultNamespace("village/"+biome+"/houses");
            for (boolean large : new boolean[]{false,true}) {
                int w = large ? r.largeWeight : r.smallWeight; if (w == 0) continue;
                // Piece id, e.g. megacore:village/desert/archery_range_large.
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath("megacore","village/"+biome+"/archery_range_"+(large?"large":"small"));
                StructurePoolAPI.injectIntoStructurePool(e.getServer(), pool, id, w);
                // A limit of 0 means no cap; otherwise small and large pieces are each capped
                // separately.
                if (r.limit>0) StructurePoolAPI.limitSpawn(pool,id,r.limit);
            }
        }
    }
}
