/*
 * Implemented by objects that report a tentacle identifier as a string.
 */
package com.elneren.megabossesrise;

public interface KrakenRespawnTimer {
    String tentacleId();
}
