/*
 * On each resource reload, checks the skin texture of every NPC role that uses a player skin. Each
 * texture is opened and decoded as a native image. Its size and a pixel reader go to
 * NpcSkinValidation, together with one map shared by every role in the same pass. A read or decode
 * failure aborts the reload with an IllegalStateException that names the texture.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.npc.NpcAppearance;
import com.elneren.megacore.npc.NpcRoleRegistry;
import com.elneren.megacore.npc.NpcSkinValidation;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Validates the player-style skin of every NPC role on resource reload.
 */
public final class NpcSkinResources implements ResourceManagerReloadListener {
    @Override
    public void onResourceManagerReload(ResourceManager resources) {
        // A new map for each reload, handed to every validation call of that pass, so nothing
        // carries over from earlier reloads.
        var seen = new HashMap<String, ResourceLocation>();
        for (var role : NpcRoleRegistry.roles()) {
            if (!role.usesPlayerSkin()) {
                continue;
            }
            var texture = NpcAppearance.of(role).texture();
            // try-with-resources closes both the stream and the native image, even when validation
            // throws.
            try (InputStream input = resources.open(texture);
                    NativeImage image = NativeImage.read(input)) {
                NpcSkinValidation.accept(
                        seen,
                        role.id(),
                        image.getWidth(),
                        image.getHeight(),
                        image::getPixelRGBA);
            } catch (IOException error) {
                throw new IllegalStateException(
                        "Missing or invalid individual NPC skin: " + texture,
                        error);
            }
        }
    }
}
