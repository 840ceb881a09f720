/*
 * Carries a list of victory records on the megacore:personal_victories channel, each with an id,
 * title, portrait, a firstAt long and a count. The encoder writes a VarInt size and then each
 * record's fields. The decoder bounds the size, reads records in the same order and builds a
 * payload whose constructor keeps an unmodifiable copy.
 */
package com.elneren.megacore.network;

import com.elneren.megacore.notification.BossVictoryData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BossVictoryPayload(List<BossVictoryData.Victory> victories) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BossVictoryPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.parse("megacore:personal_victories"));

    public BossVictoryPayload {
        victories = List.copyOf(victories);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, BossVictoryPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeVarInt(p.victories.size());
                for (BossVictoryData.Victory v : p.victories) {
                    b.writeUtf(v.id(), 256);
                    // Titles may run to 8192 characters, while ids and portraits are capped at
                    // 256. writeUtf throws on any longer string, and the reads use matching caps.
                    b.writeUtf(v.title(), 8192);
                    b.writeUtf(v.portrait(), 256);
                    b.writeLong(v.firstAt());
                    b.writeVarInt(v.count());
                }
            },
            b -> {
                int size = b.readVarInt();
                // Rejects a negative count or one above 4096 before the read loop, so a bad count
                // fails at once instead of reading records from garbage.
                if (size < 0 || size > 4096) {
                    throw new IllegalArgumentException("Invalid personal victory count");
                }
                ArrayList<BossVictoryData.Victory> result = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    result.add(new BossVictoryData.Victory(
                            b.readUtf(256), b.readUtf(8192), b.readUtf(256),
                            b.readLong(), b.readVarInt()));
                }
                return new BossVictoryPayload(result);
            });

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
