// Stand-in for NeoForge's LevelEvent: a level being loaded or unloaded.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;

public abstract class LevelEvent extends Event {
    private final LevelAccessor level;

    public LevelEvent(LevelAccessor level) {
        this.level = level;
    }

    public LevelAccessor getLevel() { return level; }

    public static class Load extends LevelEvent {
        public Load(LevelAccessor level) {
            super(level);
        }
    }

    public static class Unload extends LevelEvent {
        public Unload(LevelAccessor level) {
            super(level);
        }
    }

    /** Posted when the game lists the mobs that may spawn at a place; listeners may change the list. */
    public static class PotentialSpawns extends LevelEvent {
        /**
         * In NeoForge, PotentialSpawns implements ICancellableEvent, and cancelling it leaves no
         * mob to spawn; this stub does not, so it cannot be cancelled.
         */
        private final net.minecraft.world.entity.MobCategory mobCategory;
        private final net.minecraft.core.BlockPos pos;
        private final java.util.List<net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData> list;

        public PotentialSpawns(LevelAccessor level, net.minecraft.world.entity.MobCategory category, net.minecraft.core.BlockPos pos,
                net.minecraft.util.random.WeightedRandomList<net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData> oldList) {
            super(level);
            this.mobCategory = category;
            this.pos = pos;
            this.list = new java.util.ArrayList<>(oldList.unwrap());
        }

        public net.minecraft.world.entity.MobCategory getMobCategory() { return mobCategory; }

        public net.minecraft.core.BlockPos getPos() { return pos; }

        public java.util.List<net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData> getSpawnerDataList() {
            return java.util.Collections.unmodifiableList(list);
        }

        public void addSpawnerData(net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData data) { list.add(data); }

        public boolean removeSpawnerData(net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData data) { return list.remove(data); }
    }
}
