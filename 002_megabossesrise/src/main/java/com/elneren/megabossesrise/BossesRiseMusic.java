/*
 * Passes six music track names, along with the block_factorys_bosses id, to the shared boss music
 * registry when register is called.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.boss.BossMusicTracks;

public final class BossesRiseMusic {
    private BossesRiseMusic() {}

    public static void register() {
        BossMusicTracks.register("block_factorys_bosses", new String[]{
                "music.helvar", "music.ashlord", "music.skor", "music.sirok",
                "music.nerakyss", "music.yeti_intro"
        });
    }
}
