// Stand-in for Block Factory's Bosses' BossHandling: the boss bars it tracks and the boss music it picks.
package net.unusual.block_factorys_bosses.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.BossEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;

public final class BossHandling {
    public static final Map<UUID, TrackedBoss> TRACKED_BOSSES = new ConcurrentHashMap<>();

    private BossHandling() {}

    public record TrackedBoss(int type, boolean playingMusic) {
    }

    public static void updateBossType(BossEvent bar, int type) {
        TRACKED_BOSSES.merge(bar.getId(), new TrackedBoss(type, false),
                (old, fresh) -> new TrackedBoss(type, old.playingMusic()));
    }

    public static void updatePlayingMusic(UUID id, boolean playing) {
        TRACKED_BOSSES.computeIfPresent(id, (key, old) -> new TrackedBoss(old.type(), playing));
    }

    public static final class ClientHandler {
        private static final Map<Integer, BossMusic> MUSIC = new ConcurrentHashMap<>();

        private ClientHandler() {}

        /** Picks the music of the first tracked boss that plays music. */
        public static void onMusicCheck(SelectMusicEvent event) {
            TRACKED_BOSSES.values().stream().filter(TrackedBoss::playingMusic).findFirst().ifPresent(boss ->
                    event.setMusic(MUSIC.computeIfAbsent(boss.type(), type -> new BossMusic(Holder.direct(
                            SoundEvent.createVariableRangeEvent(net.minecraft.resources.ResourceLocation
                                    .fromNamespaceAndPath("block_factorys_bosses", "music.boss_" + type)))))));
        }

        public static final class BossMusic extends Music {
            public BossMusic(Holder<SoundEvent> event) {
                super(event, 0, 0, true);
            }
        }
    }
}
