/*
 * Declares a client-to-server payload carrying a menu's container id and state id, and registers
 * its handler under version "chest-sort-1". The handler moves the work onto the main thread
 * through enqueueWork and passes both ids to ContainerSorting.request, which checks them against
 * the player's open menu.
 */
package com.elneren.megacore.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/// Network request for sorting the container menu that the player currently has
/// open. The open menu is used directly; the payload never identifies a BlockEntity.
public final class ContainerSortNetwork {
    private ContainerSortNetwork() {}

    /**
     * Both ids are VAR_INT-encoded; the sort is refused when either one no longer matches the open
     * menu.
     */
    public record Sort(int containerId, int stateId) implements CustomPacketPayload {
        public static final Type<Sort> TYPE = new Type<>(ResourceLocation.parse("megacore:sort_chest"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sort> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Sort::containerId,
                ByteBufCodecs.VAR_INT, Sort::stateId,
                Sort::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("chest-sort-1")
                .playToServer(Sort.TYPE, Sort.CODEC, (Sort payload, IPayloadContext ctx) -> ctx.enqueueWork(() -> {
                    // Players that are not ServerPlayer are ignored.
                    if (ctx.player() instanceof ServerPlayer player) {
                        ContainerSorting.request(player, payload.containerId(), payload.stateId());
                    }
                }));
    }
}
