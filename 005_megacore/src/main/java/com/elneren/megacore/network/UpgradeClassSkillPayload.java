/*
 * Payload carrying one skill id string, tagged megacore:upgrade_class_skill.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UpgradeClassSkillPayload(String skillId) implements CustomPacketPayload {
    public static final Type<UpgradeClassSkillPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("megacore", "upgrade_class_skill"));

    /**
     * The body is encoded exactly like UnlockClassSkillPayload, so on the wire only the TYPE id
     * tells an upgrade from an unlock; the two ids must stay distinct.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpgradeClassSkillPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    UpgradeClassSkillPayload::skillId,
                    UpgradeClassSkillPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
