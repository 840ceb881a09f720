/*
 * Defines the two currency packets and their handlers: the server pushes balance and revision to
 * the client, and the client sends slot clicks back. Each handler queues its work onto the main
 * thread through the context. Clicks reach the service only from a server-side player.
 */
package com.elneren.megacore.currency;

import com.elneren.megacore.client.CoinSlotClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class CurrencyNetwork {
    private CurrencyNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("currency-3");
        registrar.playToClient(Sync.TYPE, Sync.CODEC,
                (Sync payload, IPayloadContext ctx) -> ctx.enqueueWork(() -> CoinSlotClient.apply(payload)));
        registrar.playToServer(Click.TYPE, Click.CODEC,
                (Click payload, IPayloadContext ctx) -> ctx.enqueueWork(() -> {
                    Player player = ctx.player();
                    // A non-server player is ignored, since the service works only on server
                    // players.
                    if (player instanceof ServerPlayer serverPlayer) {
                        CurrencyService.click(serverPlayer, payload);
                    }
                }));
    }

    /**
     * The balance travels as decimal text because a BigInteger can exceed any fixed-width int; the
     * revision lets a later click prove it saw this state.
     */
    public record Sync(String count, int revision) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(ResourceLocation.parse("megacore:coin_slot_sync"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, Sync::count,
                        ByteBufCodecs.VAR_INT, Sync::revision, Sync::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Carries the mouse button and shift state, plus the container id, menu state id and coin
     * revision the client saw, which the server compares before moving coins.
     */
    public record Click(int button, boolean shift, int containerId, int stateId, int revision) implements CustomPacketPayload {
        public static final Type<Click> TYPE = new Type<>(ResourceLocation.parse("megacore:coin_slot_click"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Click> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, Click::button,
                        ByteBufCodecs.BOOL, Click::shift,
                        ByteBufCodecs.VAR_INT, Click::containerId,
                        ByteBufCodecs.VAR_INT, Click::stateId,
                        ByteBufCodecs.VAR_INT, Click::revision, Click::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
