/*
 * Validates an NPC skin and rejects one whose pixels match a skin already seen. The image must be
 * 64x64, with the face and torso regions fully opaque. Pixels are packed into a buffer with fully
 * transparent ones zeroed, and the SHA-256 of that buffer goes into the caller's map, so a later
 * role with identical pixels fails.
 */
package com.elneren.megacore.npc;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.IntBinaryOperator;

import net.minecraft.resources.ResourceLocation;

public final class NpcSkinValidation {
    private NpcSkinValidation() {
    }

    public static void accept(
            Map<String, ResourceLocation> seen,
            ResourceLocation role,
            int width,
            int height,
            IntBinaryOperator pixel
    ) {
        if (width != 64 || height != 64) {
            throw new IllegalStateException("NPC skin must be 64x64: " + role);
        }

        ByteBuffer pixels = ByteBuffer.allocate(64 * 64 * 4);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                int color = pixel.applyAsInt(x, y);
                // face covers the 8x8 square starting at (8,8); torso covers the 8x12 area
                // starting at (20,20). Any alpha below 255 there is rejected.
                boolean face = x >= 8 && x < 16 && y >= 8 && y < 16;
                boolean torso = x >= 20 && x < 28 && y >= 20 && y < 32;
                if ((face || torso) && color >>> 24 != 255) {
                    throw new IllegalStateException("NPC skin has a transparent face or torso: " + role);
                }
                // Pixels with alpha 0 are stored as 0, so skins differing only in invisible RGB
                // hash the same. For example, 0x00FF0000 and 0x00000000 both store 0 and count as
                // duplicates.
                pixels.putInt(color >>> 24 == 0 ? 0 : color);
            }
        }

        try {
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pixels.array()));
            // The map persists across calls. putIfAbsent keeps the first role for a hash, and the
            // error names both roles.
            ResourceLocation duplicate = seen.putIfAbsent(hash, role);
            if (duplicate != null) {
                throw new IllegalStateException("NPCs must have different skins: " + duplicate + " and " + role);
            }
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
