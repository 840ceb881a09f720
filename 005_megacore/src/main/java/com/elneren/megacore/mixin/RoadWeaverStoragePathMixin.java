/*
 * Redirects the getWorldPath call inside FileStoragePathResolver.root to a helper. The helper
 * builds the path from the server's LevelStorageAccess, which it obtains through
 * MinecraftServerStorageAccessor, so RoadWeaver's storage root is resolved without calling
 * MinecraftServer's own method.
 */
package com.elneren.megacore.mixin;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * With require and allow both set to 1, the mixin fails to apply unless root contains exactly one
 * such call.
 */
@Mixin(targets = "net.shiroha233.roadweaver.persistence.files.FileStoragePathResolver",
        remap = false)
public abstract class RoadWeaverStoragePathMixin {
    /**
     * Resolves the resource directly against the level directory of the server's storage
     * source instead of calling
     * {@link net.minecraft.server.MinecraftServer#getWorldPath(LevelResource)}.
     */
    @Redirect(method = "root",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/MinecraftServer;getWorldPath(Lnet/minecraft/world/level/storage/LevelResource;)Ljava/nio/file/Path;"),
            require = 1, allow = 1, remap = false)
    private static Path megacore$resolveWorldPathWithoutMutableCache(
            final MinecraftServer server,
            final LevelResource resource) {
        // The cast relies on MinecraftServerStorageAccessor being applied to MinecraftServer to
        // reach its storage source.
        final LevelStorageSource.LevelStorageAccess storage =
                ((MinecraftServerStorageAccessor) server).megacore$getStorageSource();
        // The path is computed afresh on each call, and nothing is stored between calls.
        return storage.getLevelDirectory().resourcePath(resource);
    }
}
