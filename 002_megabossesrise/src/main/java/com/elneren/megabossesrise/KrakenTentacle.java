/*
 * Exposes a tentacle's identifier and its owner's UUID.
 */
package com.elneren.megabossesrise;

import java.util.UUID;

public interface KrakenTentacle {
    String getTentacleId();
    UUID getOwnerUUID();
}
