/*
 * Exposes the Kraken spawner block entity's pirateList of UUIDs and a setter for its
 * spawnedPiratesFlag, for code outside the boss mod.
 */
package com.elneren.megabossesrise.mixin;

import java.util.List;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.unusual.block_factorys_bosses.block.entity.KrakenSpawnerBlockEntity")
public interface KrakenSpawnerAccess {
    @Accessor(value = "pirateList", remap = false)
    List<UUID> megabossesrise$pirates();

    @Accessor(value = "spawnedPiratesFlag", remap = false)
    void megabossesrise$setSpawnedPirates(boolean spawned);
}
