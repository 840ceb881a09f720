// Stand-in for Minecraft's Level: keeps block states, block entities and entities in maps.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class Level implements LevelAccessor {

    public static final net.minecraft.resources.ResourceKey<Level> OVERWORLD = net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.ResourceLocation.withDefaultNamespace("overworld"));
    public static final net.minecraft.resources.ResourceKey<Level> NETHER = net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.ResourceLocation.withDefaultNamespace("the_nether"));
    public static final net.minecraft.resources.ResourceKey<Level> END = net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.ResourceLocation.withDefaultNamespace("the_end"));
    public final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    protected long gameTime;
    public final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();

    public net.minecraft.util.RandomSource getRandom() { return random; }

    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();

    /** A level's own scoreboard; server levels share their server's. */
    public net.minecraft.world.scores.Scoreboard getScoreboard() { return scoreboard; }

    protected Level(boolean clientSide) {
        this.isClientSide = clientSide;
    }

    @Override
    public boolean isClientSide() { return isClientSide; }

    /** Build range of the overworld: y -64 up to 319. */
    @Override
    public int getMinBuildHeight() { return -64; }

    @Override
    public int getHeight() { return 384; }

    @Override
    public net.minecraft.world.level.chunk.ChunkAccess getChunk(int x, int z,
            net.minecraft.world.level.chunk.status.ChunkStatus status, boolean requireChunk) {
        return getChunkSource().getChunk(x, z, status, requireChunk);
    }

    /** Only server levels have a generator with a biome source. */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        throw new IllegalStateException("This level has no biome source");
    }

    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();

    public net.minecraft.world.level.border.WorldBorder getWorldBorder() { return worldBorder; }

    /** Inside the build height and the horizontal limit of 30,000,000 blocks. */
    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -30000000 && pos.getZ() >= -30000000
                && pos.getX() < 30000000 && pos.getZ() < 30000000;
    }

    /** A plain level keeps its blocks without chunks, so no chunk reads as loaded; a server level has real chunks. */
    public net.minecraft.world.level.chunk.ChunkSource getChunkSource() {
        return new net.minecraft.world.level.chunk.ChunkSource() {
            @Override
            public net.minecraft.world.level.chunk.ChunkAccess getChunk(int x, int z,
                    net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) {
                return null;
            }

            @Override
            public net.minecraft.world.level.chunk.LevelChunk getChunkNow(int x, int z) {
                return null;
            }
        };
    }

    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
        return new net.minecraft.world.level.lighting.LevelLightEngine(this);
    }

    /** The set blocks that give off light (the generated ground gives off none), listed on first need. */
    private java.util.Set<BlockPos> lightSources;

    /**
     * No sky light reaches a dimension without a sky; block light is spread only where a block that gives off light
     * was set within 14 steps (else it is the block's own).
     */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return !dimensionType().hasSkyLight() ? 0 : LevelAccessor.super.getBrightness(layer, pos);
        if (lightSources == null) {
            lightSources = java.util.concurrent.ConcurrentHashMap.newKeySet();
            blocks.forEach((at, state) -> { if (state.getLightEmission() > 0) lightSources.add(at); });
        }
        for (BlockPos source : lightSources) if (source.distManhattan(pos) < 15) return LevelAccessor.super.getBrightness(layer, pos);
        return getBlockState(pos).getLightEmission();
    }

    /** The nether has a ceiling and no sky light, the end neither; every other dimension is like the overworld. */
    public net.minecraft.world.level.dimension.DimensionType dimensionType() {
        ResourceKey<Level> key = dimension();
        boolean nether = key.equals(NETHER);
        boolean sky = !nether && !key.equals(END);
        return new net.minecraft.world.level.dimension.DimensionType(sky, nether, getHeight());
    }

    @Override
    public long getGameTime() { return gameTime; }

    /** Game events have no listeners in the stand-in world, so nothing hears them. */
    public void gameEvent(@Nullable net.minecraft.world.entity.Entity entity, net.minecraft.world.level.gameevent.GameEvent event, BlockPos pos) {
    }

    public void gameEvent(net.minecraft.world.level.gameevent.GameEvent event, BlockPos pos, net.minecraft.world.level.gameevent.GameEvent.Context context) {
    }

    /** The dimension of this level; the single level a client holds here is the overworld. */
    public ResourceKey<Level> dimension() { return OVERWORLD; }

    public RegistryAccess registryAccess() { return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY); }

    private net.minecraft.world.damagesource.DamageSources damageSources;

    public net.minecraft.world.damagesource.DamageSources damageSources() {
        if (damageSources == null) damageSources = new net.minecraft.world.damagesource.DamageSources(registryAccess());
        return damageSources;
    }

    private final net.minecraft.world.item.crafting.RecipeManager clientRecipes = new net.minecraft.world.item.crafting.RecipeManager();

    /** The server's recipes; a client level keeps the ones it was sent. */
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return getServer() != null ? getServer().getRecipeManager() : clientRecipes;
    }

    /** A sound for players near pos; nothing is played by this stand-in. */
    public void playSound(@Nullable Player except, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        playSound(except, BlockPos.containing(x, y, z), sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player except, double x, double y, double z, net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        playSound(except, BlockPos.containing(x, y, z), sound.value(), source, volume, pitch);
    }

    /** A client-side particle; nothing draws here. */
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed) {
    }

    /** The first non-air block on the ray (sampled every tenth of a block), or a miss at the end point. */
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
        net.minecraft.world.phys.Vec3 from = context.getFrom();
        net.minecraft.world.phys.Vec3 to = context.getTo();
        net.minecraft.world.phys.Vec3 delta = to.subtract(from);
        int steps = Math.max(1, (int) Math.ceil(delta.length() * 10.0D));
        BlockPos previous = BlockPos.containing(from);
        for (int i = 0; i <= steps; i++) {
            net.minecraft.world.phys.Vec3 point = from.add(delta.scale(i / (double) steps));
            BlockPos pos = BlockPos.containing(point);
            if (!getBlockState(pos).isAir()) {
                return new net.minecraft.world.phys.BlockHitResult(point, face(previous, pos, delta), pos, i == 0);
            }
            previous = pos;
        }
        return net.minecraft.world.phys.BlockHitResult.miss(to, face(previous, BlockPos.containing(to), delta), BlockPos.containing(to));
    }

    private static net.minecraft.core.Direction face(BlockPos from, BlockPos into, net.minecraft.world.phys.Vec3 delta) {
        if (from.getX() != into.getX()) return into.getX() > from.getX() ? net.minecraft.core.Direction.WEST : net.minecraft.core.Direction.EAST;
        if (from.getZ() != into.getZ()) return into.getZ() > from.getZ() ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.SOUTH;
        return delta.y > 0 ? net.minecraft.core.Direction.DOWN : net.minecraft.core.Direction.UP;
    }

    /** What an explosion may do to blocks. */
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    private final GameRules gameRules = new GameRules();

    public GameRules getGameRules() { return gameRules; }

    private final net.minecraft.world.TickRateManager tickRateManager = new net.minecraft.world.TickRateManager();

    public net.minecraft.world.TickRateManager tickRateManager() { return tickRateManager; }

    /** The time of day; a plain level's day runs with its game time (a server level keeps its own). */
    public long getDayTime() { return gameTime; }

    private int skyDarken;

    /** How far the sky light is dimmed, 0 by day up to 11 at night, as of the last updateSkyBrightness. */
    public int getSkyDarken() { return skyDarken; }

    /** Day runs from 23000 through 12999 of each 24000-tick day; the rest is night. */
    public void updateSkyBrightness() {
        long time = Math.floorMod(getDayTime(), 24000L);
        skyDarken = time >= 13000L && time < 23000L ? 11 : 0;
    }

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    /** The closest player within the distance (any distance when negative). */
    @Nullable
    public Player getNearestPlayer(net.minecraft.world.entity.Entity entity, double distance) {
        Player nearest = null;
        double best = distance < 0.0D ? Double.MAX_VALUE : distance * distance;
        for (Player player : players()) {
            double d = player.distanceToSqr(entity);
            if (player.isSpectator() || d > best) continue;
            best = d;
            nearest = player;
        }
        return nearest;
    }

    /** Experimental features are never on here: only the vanilla set. */
    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() { return net.minecraft.world.flag.FeatureFlagSet.VANILLA; }

    public Explosion explode(@Nullable net.minecraft.world.entity.Entity source, double x, double y, double z, float radius,
            ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    /**
     * Finds the blocks within the radius and the entities within twice the radius, lets
     * ExplosionEvent.Detonate trim them, then hurts the entities (less with distance) and breaks
     * the blocks unless the interaction is NONE.
     */
    public Explosion explode(@Nullable net.minecraft.world.entity.Entity source, double x, double y, double z, float radius,
            boolean fire, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire);
        if (isClientSide) return explosion;
        List<BlockPos> blocks = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        BlockPos center = BlockPos.containing(x, y, z);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            BlockPos pos = center.offset(dx, dy, dz);
            if (dx * dx + dy * dy + dz * dz <= radius * radius && !getBlockState(pos).isAir()) blocks.add(pos);
        }
        double reach = radius * 2.0D;
        List<net.minecraft.world.entity.Entity> entities = new ArrayList<>(getEntities(source,
                new net.minecraft.world.phys.AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach),
                entity -> true));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.ExplosionEvent.Detonate(this, explosion, blocks, entities));
        net.minecraft.world.phys.Vec3 origin = explosion.center();
        for (net.minecraft.world.entity.Entity entity : entities) {
            double distance = Math.sqrt(entity.distanceToSqr(origin)) / reach;
            if (distance > 1.0D) continue;
            float damage = (float) ((1.0D - distance) * 7.0D * reach + 1.0D);
            entity.hurt(entity.damageSources().explosion(source, explosion.getIndirectSourceEntity()), damage);
        }
        if (interaction != ExplosionInteraction.NONE) {
            for (BlockPos pos : blocks) setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        }
        return explosion;
    }

    /** The server running this level; a client level has none. */
    @Nullable
    public MinecraftServer getServer() { return null; }

    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? generatedState(pos) : state;
    }

    /** What stands where no block was set: air here; a server level's generated ground. */
    protected BlockState generatedState(BlockPos pos) {
        return Blocks.AIR.defaultBlockState();
    }

    /** Heights lately read, per column (by heightmap type); a column's are dropped when a block in it is set. */
    protected final Map<Long, int[]> columnHeights = new java.util.concurrent.ConcurrentHashMap<>();

    /** First free Y above the highest block the heightmap counts in the column, kept until a block there is set. */
    @Override
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        if (columnHeights.size() > 1 << 18) columnHeights.clear();
        int[] heights = columnHeights.computeIfAbsent(BlockPos.asLong(x, 0, z), key -> new int[net.minecraft.world.level.levelgen.Heightmap.Types.values().length]);
        if (heights[type.ordinal()] == 0) heights[type.ordinal()] = LevelAccessor.super.getHeight(type, x, z) - getMinBuildHeight() + 1;
        return heights[type.ordinal()] + getMinBuildHeight() - 1;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        columnHeights.remove(BlockPos.asLong(pos.getX(), 0, pos.getZ()));
        if (lightSources != null && state.getLightEmission() > 0) lightSources.add(pos); else if (lightSources != null) lightSources.remove(pos);
        if (state.isAir() && generatedState(pos).isAir()) blocks.remove(pos); else blocks.put(pos, state);
        if (old.getBlock() != state.getBlock()) {
            old.onRemove(this, pos, state, false);
        }
        BlockEntity existing = blockEntities.get(pos);
        if (existing != null && (!state.hasBlockEntity() || old.getBlock() != state.getBlock())) {
            removeBlockEntity(pos);
            existing = null;
        }
        if (state.hasBlockEntity()) {
            if (existing == null) {
                BlockEntity created = state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock eb ? eb.newBlockEntity(pos, state) : null;
                if (created != null) setBlockEntity(created);
            } else {
                existing.setBlockState(state);
            }
        }
        if (old.getBlock() != state.getBlock()) {
            state.onPlace(this, pos, old, false);
        }
        if (state.isAir()) {
            for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                if (isWaterSource(pos.relative(side))) waterChecks.add(pos);
            }
        } else if (isWaterSource(pos)) {
            for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) waterChecks.add(pos.relative(side));
            waterChecks.add(pos.above());
        }
        return true;
    }

    /** Air cells beside water, looked at on the next tick: water's spreading is kept to where it makes a new source. */
    private final java.util.Set<BlockPos> waterChecks = new java.util.LinkedHashSet<>();

    private boolean isWaterSource(BlockPos pos) {
        net.minecraft.world.level.material.FluidState fluid = getFluidState(pos);
        return fluid.isSource() && fluid.is(net.minecraft.world.level.material.Fluids.WATER);
    }

    /** An air cell with water sources on two sides and solid ground or a water source below becomes water. */
    private void tickWater() {
        List<BlockPos> due = new ArrayList<>(waterChecks);
        waterChecks.clear();
        for (BlockPos pos : due) {
            if (!getBlockState(pos).isAir() || !(getBlockState(pos.below()).isSolid() || isWaterSource(pos.below()))) continue;
            int sources = 0;
            for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                if (isWaterSource(pos.relative(side))) sources++;
            }
            if (sources >= 2) setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
        }
    }

    /** The blocks set over the generated ground, by position: what this level's chunks save and load. */
    public Map<BlockPos, BlockState> placedBlocks() { return blocks; }

    public net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** This in-memory level has every chunk loaded. */
    public boolean hasChunkAt(BlockPos pos) { return true; }

    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    public boolean areEntitiesLoaded(long chunkPos) { return true; }

    /** A sound or particle effect for clients near pos; nothing is shown here. */
    public void levelEvent(int type, BlockPos pos, int data) {
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    @Override
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos));
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos().immutable();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos);
        if (old != null) old.setRemoved();
    }

    public Map<BlockPos, BlockEntity> blockEntities() { return blockEntities; }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** True when no block with a collision shape overlaps the box. */
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos max = BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            net.minecraft.world.phys.shapes.VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
            if (!shape.isEmpty() && shape.bounds().move(pos).intersects(box)) return false;
        }
        return true;
    }

    public boolean noCollision(AABB box) { return noCollision(null, box); }

    /** True when any block the box touches holds a fluid. */
    public boolean containsAnyLiquid(AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(net.minecraft.util.Mth.floor(box.minX), net.minecraft.util.Mth.floor(box.minY),
                net.minecraft.util.Mth.floor(box.minZ), net.minecraft.util.Mth.ceil(box.maxX) - 1, net.minecraft.util.Mth.ceil(box.maxY) - 1,
                net.minecraft.util.Mth.ceil(box.maxZ) - 1)) {
            if (!getBlockState(pos).getFluidState().isEmpty()) return true;
        }
        return false;
    }

    /** The overworld's sea level, the one level kind kept here. */
    public int getSeaLevel() { return 63; }

    public boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }

    /** Adds the entity unless its spawn was cancelled or a listener of NeoForge's EntityJoinLevelEvent cancels it. */
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity, false);
    }

    /** Adds an entity, fresh or read back from the level's storage (as EntityJoinLevelEvent tells its listeners). */
    public boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (!loadedFromDisk && entity instanceof net.minecraft.world.entity.Mob mob && mob.isSpawnCancelled()) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()) return false;
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Called by Entity when it is removed, so the maps forget it. */
    public void forgetEntity(Entity entity) {
        boolean present = entities.remove(entity.getId()) != null;
        entitiesByUuid.remove(entity.getUUID(), entity);
        if (present) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(entity, this));
        }
    }

    @Nullable
    public Entity getEntity(int id) { return entities.get(id); }

    @Nullable
    public Entity getEntity(UUID uuid) { return entitiesByUuid.get(uuid); }

    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities.values())) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    /** The entities in the box, then the parts of multipart entities in it. */
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntitiesOfClass(Entity.class, box, filter)) if (e != except) out.add(e);
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e.isRemoved() || !e.isMultipartEntity()) continue;
            for (Entity part : e.getParts()) if (part != except && part.getBoundingBox().intersects(box) && filter.test(part)) out.add(part);
        }
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> true); }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> void tickBlockEntity(
            @Nullable net.minecraft.world.level.block.entity.BlockEntityTicker<T> ticker, BlockEntity be, BlockState state) {
        if (ticker != null) ticker.tick(be.getLevel(), be.getBlockPos(), state, (T) be);
    }

    /** Advances game time and ticks block entities and entities once. */
    public void tickLevel() {
        gameTime++;
        tickWater();
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved() || be.getLevel() != this) continue;
            BlockState state = be.getBlockState();
            if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock eb) {
                tickBlockEntity(eb.getTicker(this, state, be.getType()), be, state);
            }
        }
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!isClientSide && !e.isRemoved()) e.checkDespawn();
            if (!e.isRemoved()) {
                e.tickCount++;
                if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                        new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(e)).isCanceled()) continue;
                e.tick();
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(e));
            }
        }
    }
}
