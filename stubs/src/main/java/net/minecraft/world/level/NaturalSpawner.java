// Stand-in for Minecraft's NaturalSpawner: counts the mobs around loaded chunks and spawns biome mobs.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public final class NaturalSpawner {
    /** Mobs of a category allowed per loaded chunk, summed over the spawnable chunks. */
    private static final int MAX_PER_CHUNK = 70;
    private static final int CHUNK_AREA = 17 * 17;

    private NaturalSpawner() {
    }

    @FunctionalInterface
    public interface ChunkGetter {
        void query(long chunkKey, Consumer<LevelChunk> consumer);
    }

    @FunctionalInterface
    public interface SpawnPredicate {
        boolean test(EntityType<?> type, BlockPos pos, ChunkAccess chunk);
    }

    @FunctionalInterface
    public interface AfterSpawnCallback {
        void run(Mob mob, ChunkAccess chunk);
    }

    public static SpawnState createState(int spawnableChunkCount, Iterable<Entity> entities, ChunkGetter getter,
            LocalMobCapCalculator calculator) {
        Object2IntOpenHashMap<MobCategory> counts = new Object2IntOpenHashMap<>();
        for (Entity entity : entities) {
            MobCategory category = entity.getType().getCategory();
            if (category == MobCategory.MISC) continue;
            BlockPos pos = entity.blockPosition();
            getter.query(ChunkPos.asLong(pos), chunk -> {
                counts.addTo(category, 1);
                calculator.addMob(new ChunkPos(pos), category);
            });
        }
        return new SpawnState(spawnableChunkCount, counts, calculator);
    }

    public static void spawnForChunk(ServerLevel level, LevelChunk chunk, SpawnState state, boolean friendly,
            boolean monster, boolean rare) {
        for (MobCategory category : MobCategory.values()) {
            if (category == MobCategory.MISC) continue;
            boolean hostile = category == MobCategory.MONSTER;
            if ((hostile ? monster : friendly) && state.canSpawnForCategory(category, chunk.getPos())) {
                spawnCategoryForChunk(category, level, chunk, state::canSpawn, state::afterSpawn);
            }
        }
    }

    public static void spawnCategoryForChunk(MobCategory category, ServerLevel level, LevelChunk chunk,
            SpawnPredicate predicate, AfterSpawnCallback callback) {
        int x = chunk.getPos().getMinBlockX() + level.random.nextInt(16);
        int z = chunk.getPos().getMinBlockZ() + level.random.nextInt(16);
        int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1;
        int y = level.getMinBuildHeight() + level.random.nextInt(Math.max(1, top - level.getMinBuildHeight() + 1));
        spawnCategoryForPosition(category, level, chunk, new BlockPos(x, y, z), predicate, callback);
    }

    /** One mob from the biome's spawn list at the position, when it stands in air on solid ground, finalised as a natural spawn. */
    public static void spawnCategoryForPosition(MobCategory category, ServerLevel level, ChunkAccess chunk,
            BlockPos pos, SpawnPredicate predicate, AfterSpawnCallback callback) {
        if (!level.getBlockState(pos).isAir() || level.getBlockState(pos.below()).isAir()) return;
        Holder<Biome> biome = level.getBiome(pos);
        Optional<MobSpawnSettings.SpawnerData> data = biome.value().getMobSettings().getMobs(category).getRandom(level.random);
        if (data.isEmpty() || !predicate.test(data.get().type, pos, chunk)) return;
        if (!(data.get().type.create(level) instanceof Mob mob)) return;
        mob.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, level.random.nextFloat() * 360.0F, 0.0F);
        net.neoforged.neoforge.event.EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos),
                net.minecraft.world.entity.MobSpawnType.NATURAL, null);
        if (!mob.isSpawnCancelled() && level.addFreshEntity(mob)) callback.run(mob, chunk);
    }

    public static class SpawnState {
        private final int spawnableChunkCount;
        private final Object2IntOpenHashMap<MobCategory> mobCategoryCounts;
        private final LocalMobCapCalculator localMobCapCalculator;

        SpawnState(int spawnableChunkCount, Object2IntOpenHashMap<MobCategory> mobCategoryCounts,
                LocalMobCapCalculator localMobCapCalculator) {
            this.spawnableChunkCount = spawnableChunkCount;
            this.mobCategoryCounts = mobCategoryCounts;
            this.localMobCapCalculator = localMobCapCalculator;
        }

        public int getSpawnableChunkCount() {
            return spawnableChunkCount;
        }

        public Object2IntMap<MobCategory> getMobCategoryCounts() {
            return mobCategoryCounts;
        }

        private boolean canSpawnForCategory(MobCategory category, ChunkPos pos) {
            int cap = MAX_PER_CHUNK * spawnableChunkCount / CHUNK_AREA;
            return mobCategoryCounts.getInt(category) < cap && localMobCapCalculator.canSpawn(category, pos);
        }

        private boolean canSpawn(EntityType<?> type, BlockPos pos, ChunkAccess chunk) {
            return true;
        }

        private void afterSpawn(Mob mob, ChunkAccess chunk) {
            MobCategory category = mob.getType().getCategory();
            mobCategoryCounts.addTo(category, 1);
            localMobCapCalculator.addMob(new ChunkPos(mob.blockPosition()), category);
        }
    }
}
