/*
 * Generates a getter for MinecraftServer's storageSource field, so code can reach the server's
 * LevelStorageAccess by casting the server to this interface.
 */
package com.elneren.megacore.mixin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MinecraftServer.class)
public interface MinecraftServerStorageAccessor {
    @Accessor("storageSource")
    LevelStorageSource.LevelStorageAccess megacore$getStorageSource();
}
