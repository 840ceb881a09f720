/*
 * Registers thirteen music track names under the "cataclysm" key in megacore's shared boss music
 * table.
 */
package com.elneren.megacataclysm.client;

import com.elneren.megacore.boss.BossMusicTracks;

public final class CataclysmBossMusic {
    private CataclysmBossMusic() {}

    /**
     * Called once from the mod constructor, before its other registration hooks.
     */
    public static void register() {
        BossMusicTracks.register("cataclysm", new String[] {
                "monstrosity_music", "enderguardian_music_1", "enderguardian_music_2",
                "ignis_music_1", "ignis_music_2", "ignis_music_3", "harbinger_music",
                "leviathan_music", "leviathan_music_1", "leviathan_music_2",
                "remnant_music", "maledictus_music", "scylla_music"
        });
    }
}
