/*
 * Carries an inventory slot index and a material id as a custom payload. The codec writes the slot
 * as a var-int and then the id, and reads them back in that order. Any int slot value passes
 * construction; only a missing id is rejected.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Creative-screen request to apply the carried material item to the weapon in an inventory slot. */
public record CreativeWeaponMaterialPayload(int inventorySlot, ResourceLocation materialId)
        implements CustomPacketPayload {
    public static final Type<CreativeWeaponMaterialPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "creative_weapon_material"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CreativeWeaponMaterialPayload> STREAM_CODEC =
            StreamCodec.of((buffer, value) -> {
                buffer.writeVarInt(value.inventorySlot());
                // Written after the slot; the decoder reads the var-int first, so this order must
                // stay.
                buffer.writeResourceLocation(value.materialId());
            }, buffer -> new CreativeWeaponMaterialPayload(buffer.readVarInt(), buffer.readResourceLocation()));

    public CreativeWeaponMaterialPayload {
        // Runs for payloads built by the sender and for decoded ones alike.
        if (materialId == null) throw new IllegalArgumentException("Missing material id");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
