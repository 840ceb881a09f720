/*
 * Registers the mod's two client-bound payloads with NeoForge under protocol version "4" and sends
 * each one to the client bestiary. A snapshot is passed to DragonBestiaryClient.apply, and an open
 * request calls DragonBestiaryClient.open. Neither handler reads the payload context.
 */
package com.elneren.megadragons.network;

import com.elneren.megadragons.client.DragonBestiaryClient;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class DragonNetwork {
    private DragonNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string is compared between the two sides when the channel is negotiated.
        PayloadRegistrar registrar = event.registrar("4");
        registrar.playToClient(DragonBestiarySnapshotPayload.TYPE, DragonBestiarySnapshotPayload.STREAM_CODEC, DragonNetwork::handleSnapshot);
        registrar.playToClient(OpenDragonBestiaryPayload.TYPE, OpenDragonBestiaryPayload.STREAM_CODEC, DragonNetwork::handleOpen);
    }

    private static void handleSnapshot(DragonBestiarySnapshotPayload payload, IPayloadContext context) { DragonBestiaryClient.apply(payload); }

    private static void handleOpen(OpenDragonBestiaryPayload payload, IPayloadContext context) { DragonBestiaryClient.open(); }
}
