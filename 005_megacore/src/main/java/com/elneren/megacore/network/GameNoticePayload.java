/*
 * Wraps one GameNotice in a custom packet payload and serializes its eight fields in a fixed
 * order: event id, kind, subject, title, detail, icon, portrait and a first-victory flag.
 */
package com.elneren.megacore.network;

import com.elneren.megacore.notification.GameNotice;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GameNoticePayload(GameNotice notice)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<GameNoticePayload>
            TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.parse("megacore:game_notice"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GameNoticePayload>
            STREAM_CODEC = StreamCodec.of(
            GameNoticePayload::encode,
            GameNoticePayload::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static GameNoticePayload decode(
            RegistryFriendlyByteBuf buffer
    ) {
        // Reads fields in the order encode writes them. Each readUtf limit equals the matching
        // writeUtf limit, so a string that encodes also fits when decoded, while a longer string
        // fails with an exception.
        return new GameNoticePayload(new GameNotice(
                buffer.readUtf(128),
                buffer.readEnum(GameNotice.Kind.class),
                buffer.readUtf(256),
                buffer.readUtf(8192),
                buffer.readUtf(8192),
                buffer.readUtf(256),
                buffer.readUtf(256),
                buffer.readBoolean()));
    }

    private static void encode(
            RegistryFriendlyByteBuf buffer,
            GameNoticePayload payload
    ) {
        GameNotice notice = payload.notice;
        buffer.writeUtf(notice.eventId(), 128);
        // writeEnum sends the Kind's ordinal as a VarInt, so reordering or inserting Kind
        // constants changes what an already-encoded value decodes to.
        buffer.writeEnum(notice.kind());
        buffer.writeUtf(notice.subject(), 256);
        buffer.writeUtf(notice.title(), 8192);
        buffer.writeUtf(notice.detail(), 8192);
        buffer.writeUtf(notice.icon(), 256);
        buffer.writeUtf(notice.portrait(), 256);
        buffer.writeBoolean(notice.firstVictory());
    }
}
