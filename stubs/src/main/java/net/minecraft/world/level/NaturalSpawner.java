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
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.LevelEvent;
import javax.annotation.Nullable;

public final class NaturalSpawner {
    /** The spawnable chunks around one player, over which a category's cap is counted. */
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

    /** Counts the entities by spawn category, each in the chunk the getter finds loaded at its position; mobs that persist are left out. */
    public static SpawnState createState(int spawnableChunkCount, Iterable<Entity> entities, ChunkGetter getter,
            LocalMobCapCalculator calculator) {
        Object2IntOpenHashMap<MobCategory> counts = new Object2IntOpenHashMap<>();
        for (Entity entity : entities) {
            if (entity instanceof Mob mob && (mob.isPersistenceRequired() || mob.requiresCustomPersistence())) continue;
            MobCategory category = entity.getClassification(true);
            if (category == MobCategory.MISC) continue;
            getter.query(ChunkPos.asLong(entity.blockPosition()), chunk -> {
                counts.addTo(category, 1);
                calculator.addMob(entity.chunkPosition(), category);
            });
        }
        return new SpawnState(spawnableChunkCount, counts, calculator);
    }

    /** Monsters when monster is set; other categories when friendly is, animals (creatures) only when rare is too. */
    public static void spawnForChunk(ServerLevel level, LevelChunk chunk, SpawnState state, boolean friendly,
            boolean monster, boolean rare) {
        for (MobCategory category : MobCategory.values()) {
            if (category == MobCategory.MISC) continue;
            boolean wanted = category == MobCategory.MONSTER ? monster : friendly && (rare || category != MobCategory.CREATURE);
            if (wanted && state.canSpawnForCategory(category, chunk.getPos())) {
                spawnCategoryForChunk(category, level, chunk, state::canSpawn, state::afterSpawn);
            }
        }
    }

    /** One try at a random position of the chunk (any height: the ground is read only where mobs are listed). */
    public static void spawnCategoryForChunk(MobCategory category, ServerLevel level, LevelChunk chunk,
            SpawnPredicate predicate, AfterSpawnCallback callback) {
        int x = chunk.getPos().getMinBlockX() + level.random.nextInt(16);
        int z = chunk.getPos().getMinBlockZ() + level.random.nextInt(16);
        int y = level.getMinBuildHeight() + level.random.nextInt(level.getHeight());
        spawnCategoryForPosition(category, level, chunk, new BlockPos(x, y, z), predicate, callback);
    }

    /**
     * A group of one kind from the mobs listed at the position, unless it is solid, each member near the first: where
     * its placement is right, the state has room (the predicate), its spawn rules hold (SpawnPlacementCheck) and, made and put there,
     * its position passes (PositionCheck); it is finalised as a natural spawn and counted (the callback).
     */
    public static void spawnCategoryForPosition(MobCategory category, ServerLevel level, ChunkAccess chunk,
            BlockPos pos, SpawnPredicate predicate, AfterSpawnCallback callback) {
        Optional<MobSpawnSettings.SpawnerData> data = mobsAt(level, level.structureManager(),
                level.getChunkSource().getGenerator(), category, pos, null).getRandom(level.random);
        if (data.isEmpty() || level.getBlockState(pos).isSolid()) return;
        EntityType<?> type = data.get().type;
        int count = data.get().minCount + level.random.nextInt(1 + data.get().maxCount - data.get().minCount);
        for (int i = 0; i < count; i++) {
            BlockPos at = i == 0 ? pos : pos.offset(level.random.nextInt(6) - level.random.nextInt(6), 0,
                    level.random.nextInt(6) - level.random.nextInt(6));
            if (!SpawnPlacements.isSpawnPositionOk(type, level, at) || !predicate.test(type, at, chunk)
                    || !SpawnPlacements.checkSpawnRules(type, level, MobSpawnType.NATURAL, at, level.random)) continue;
            if (!(type.create(level) instanceof Mob mob)) return;
            mob.moveTo(at.getX() + 0.5D, at.getY(), at.getZ() + 0.5D, level.random.nextFloat() * 360.0F, 0.0F);
            if (!EventHooks.checkSpawnPosition(mob, level, MobSpawnType.NATURAL)) continue;
            EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(at), MobSpawnType.NATURAL, null);
            if (!mob.isSpawnCancelled() && level.addFreshEntity(mob)) callback.run(mob, chunk);
        }
    }

    /** The biome's mobs of the category at the position, as PotentialSpawns listeners leave them. */
    private static WeightedRandomList<MobSpawnSettings.SpawnerData> mobsAt(ServerLevel level, StructureManager structures,
            ChunkGenerator generator, MobCategory category, BlockPos pos, @Nullable Holder<Biome> biome) {
        WeightedRandomList<MobSpawnSettings.SpawnerData> listed = (biome != null ? biome : level.getBiome(pos)).value()
                .getMobSettings().getMobs(category);
        LevelEvent.PotentialSpawns event = NeoForge.EVENT_BUS.post(new LevelEvent.PotentialSpawns(level, category, pos, listed));
        return WeightedRandomList.create(event.getSpawnerDataList());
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
            int cap = category.getMaxInstancesPerChunk() * spawnableChunkCount / CHUNK_AREA;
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
