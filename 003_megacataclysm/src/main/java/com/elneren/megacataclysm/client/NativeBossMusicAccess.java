/*
 * Exposes a boss music track and a per-player check for hearing it.
 */
package com.elneren.megacataclysm.client;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;

public interface NativeBossMusicAccess {
    SoundEvent megacataclysm$musicTrack();
    boolean megacataclysm$canHearMusic(Player listener);
}
