/*
 * A three-value enum of location scopes: world, party and player.
 */
package com.elneren.megacore.location;

public enum LocationScope {
    WORLD,
    PARTY,
    PLAYER
}
