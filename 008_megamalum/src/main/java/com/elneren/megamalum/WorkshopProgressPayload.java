/*
 * Carries one workshop block's progress state from the server to the client. The codec writes the
 * eleven fields in declaration order and reads them back in that same order. The two shorter
 * constructors fill in defaults for the trailing fields. register binds the type and codec to a
 * play-phase, client-bound channel and passes each decoded payload to WorkshopProgressRenderer on
 * the client thread.
 */
package com.elneren.megamalum;

import com.elneren.megamalum.client.WorkshopProgressRenderer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Client-bound progress payload. Detail arrives as a component so localized
 * messages can be shown.
 */
public record WorkshopProgressPayload(
        ResourceLocation dimension,
        BlockPos pos,
        boolean active,
        float progress,
        float height,
        boolean running,
        String state,
        ItemStack result,
        float remainingTicks,
        long operation,
        Component detail) implements CustomPacketPayload
{
    /**
     * Identifier under which this payload type is registered and matched on both sides.
     */
    public static final CustomPacketPayload.Type<WorkshopProgressPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("megamalum:workshop_progress"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WorkshopProgressPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // The read lambda below consumes values in exactly this order, so any added or
                // reordered field must change both lambdas at the same position.
                buffer.writeResourceLocation(payload.dimension);
                buffer.writeBlockPos(payload.pos);
                buffer.writeBoolean(payload.active);
                buffer.writeFloat(payload.progress);
                buffer.writeFloat(payload.height);
                buffer.writeBoolean(payload.running);
                // At most 128 characters; readUtf(128) in the decoder applies the same bound, so
                // longer state keys cannot cross the wire.
                buffer.writeUtf(payload.state, 128);
                // The optional codec accepts ItemStack.EMPTY, which the shorter constructors use
                // when there is no result.
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, payload.result);
                buffer.writeFloat(payload.remainingTicks);
                buffer.writeLong(payload.operation);
                // The detail component goes last, so the payload can carry translatable text
                // rather than only a plain string.
                ComponentSerialization.STREAM_CODEC.encode(buffer, payload.detail);
            },
            buffer -> new WorkshopProgressPayload(
                    buffer.readResourceLocation(),
                    buffer.readBlockPos(),
                    buffer.readBoolean(),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readBoolean(),
                    buffer.readUtf(128),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
                    buffer.readFloat(),
                    buffer.readLong(),
                    ComponentSerialization.STREAM_CODEC.decode(buffer)));

    /**
     * Same as the canonical form, with an empty detail component.
     */
    public WorkshopProgressPayload(ResourceLocation dimension, BlockPos pos, boolean active,
                                   float progress, float height, boolean running, String state,
                                   ItemStack result, float remainingTicks, long operation) {
        this(dimension, pos, active, progress, height, running, state, result,
                remainingTicks, operation, Component.empty());
    }

    /**
     * Minimal form: running copies active, state is the "workshop.megamalum.working" key, result
     * is empty, and remainingTicks and operation are zero.
     */
    public WorkshopProgressPayload(ResourceLocation dimension, BlockPos pos, boolean active, float progress, float height) {
        this(dimension, pos, active, progress, height, active, "workshop.megamalum.working", ItemStack.EMPTY, 0.0f, 0L);
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The "workshop-2" string is the version passed to the registrar for this payload.
        event.registrar("workshop-2").playToClient(
                TYPE,
                CODEC,
                (payload, context) -> context.enqueueWork(() -> WorkshopProgressRenderer.accept(payload)));
    }
}
