/*
 * Gives a sound instance a way to expose its ambient episode number and its trace flag.
 */
package com.elneren.megacore.client;

public interface AmbientEpisodeAccess {
    long megacore$ambientEpisode();

    boolean megacore$traceAmbientEpisode();
}
