package com.elneren.megacore.client;

/** Implemented by the client sound channel to observe a started sound's OpenAL source. */
public interface BossMusicChannelAccess {
    /**
     * Called with the sound's event id and asset path when its channel starts.
     */
    void megacore$observeBossMusic(String eventId, String assetPath);
}
