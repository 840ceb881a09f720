/*
 * Registers the three payloads of the enchanting channel under protocol version enchantment-1 and
 * defines their wire formats. Knowledge carries the learned id list from server to client. Apply
 * asks the server to enchant through the player's open knowledge table. AirStep tells the server
 * to trigger the air step effect. Each handler moves its work onto the main thread with
 * enqueueWork before touching game state.
 */
package com.elneren.megacore.enchanting;

import com.elneren.megacore.client.EnchantmentClient;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class EnchantmentNetwork {
    private EnchantmentNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("enchantment-1");
        registrar.playToClient(Knowledge.TYPE, Knowledge.CODEC,
                (packet, context) -> context.enqueueWork(() -> EnchantmentClient.accept(packet.learned)));
        registrar.playToServer(Apply.TYPE, Apply.CODEC, (packet, context) -> context.enqueueWork(() -> {
            // The request is dropped unless the sender still has a KnowledgeTableMenu open with
            // the same container id, so a packet for a closed or replaced menu does nothing. The
            // revision and enchantment index are passed on unchanged to menu.apply.
            if (context.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof KnowledgeTableMenu menu
                    && menu.containerId == packet.container) {
                menu.apply(player, packet.revision, packet.enchantment);
            }
        }));
        registrar.playToServer(AirStep.TYPE, AirStep.CODEC, (packet, context) -> context.enqueueWork(() -> {
            // The packet has no fields, and this handler checks nothing beyond the sender being a
            // server player.
            if (context.player() instanceof ServerPlayer player) EnchantmentEffects.airStep(player);
        }));
    }

    public record Knowledge(List<String> learned) implements CustomPacketPayload {
        public static final Type<Knowledge> TYPE = new Type<>(ResourceLocation.parse("megacore:enchantment_knowledge"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Knowledge> CODEC = StreamCodec.of(
                (buffer, packet) -> buffer.writeCollection(packet.learned, (b, s) -> b.writeUtf(s, 128)),
                buffer -> new Knowledge(buffer.readList(b -> b.readUtf(128))));

        public Knowledge {
            // The compact constructor copies the list into an immutable one, so later changes to
            // the caller's list do not reach the packet, and null entries throw.
            learned = List.copyOf(learned);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Apply(int container, int revision, int enchantment) implements CustomPacketPayload {
        public static final Type<Apply> TYPE = new Type<>(ResourceLocation.parse("megacore:enchantment_apply"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Apply> CODEC = StreamCodec.of(
                (buffer, packet) -> {
                    // The reader below takes the three VarInts in this same order, so the two
                    // sides must change together.
                    buffer.writeVarInt(packet.container);
                    buffer.writeVarInt(packet.revision);
                    buffer.writeVarInt(packet.enchantment);
                },
                buffer -> new Apply(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record AirStep() implements CustomPacketPayload {
        public static final Type<AirStep> TYPE = new Type<>(ResourceLocation.parse("megacore:air_step"));
        /**
         * StreamCodec.unit writes no bytes and decodes to this single instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AirStep> CODEC = StreamCodec.unit(new AirStep());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
