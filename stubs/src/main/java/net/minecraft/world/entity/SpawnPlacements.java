// Stand-in for Minecraft's SpawnPlacements: the placement and spawn rule registered per mob kind.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

public final class SpawnPlacements {
    private static final Map<EntityType<?>, Data> DATA = new ConcurrentHashMap<>();

    private SpawnPlacements() {
    }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random);
    }

    private record Data(SpawnPlacementType placement, Heightmap.Types heightmap, SpawnPredicate<?> predicate) {
    }

    static {
        // The game's own kinds that its biomes list: monsters in the dark on the ground, the drowned in water, animals on the ground.
        for (EntityType<? extends net.minecraft.world.entity.monster.Monster> type : java.util.List.of(EntityType.ZOMBIE,
                EntityType.SKELETON, EntityType.SPIDER, EntityType.WITCH, EntityType.HUSK, EntityType.STRAY)) {
            register(type, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    net.minecraft.world.entity.monster.Monster::checkMonsterSpawnRules);
        }
        register(EntityType.DROWNED, SpawnPlacementTypes.IN_WATER, Heightmap.Types.OCEAN_FLOOR,
                net.minecraft.world.entity.monster.Monster::checkMonsterSpawnRules);
        register(EntityType.COW, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules);
        register(EntityType.PIG, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules);
    }

    /** Registers a mob kind's placement, as the spawn placement event does; the first registration stays. */
    public static <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placement,
            Heightmap.Types heightmap, SpawnPredicate<T> predicate) {
        DATA.putIfAbsent(type, new Data(placement, heightmap, predicate));
    }

    /** Sets a mob kind's placement, over any earlier one (the spawn placement event's REPLACE). */
    public static <T extends Entity> void replace(EntityType<T> type, SpawnPlacementType placement,
            Heightmap.Types heightmap, SpawnPredicate<T> predicate) {
        DATA.put(type, new Data(placement, heightmap, predicate));
    }

    /** The registered spawn rule of a mob kind, or null. */
    @SuppressWarnings("unchecked")
    @javax.annotation.Nullable
    public static <T extends Entity> SpawnPredicate<T> predicate(EntityType<T> type) {
        Data data = DATA.get(type);
        return data == null ? null : (SpawnPredicate<T>) data.predicate();
    }

    /** Registered placement; unregistered water mobs spawn in water and others on the ground. */
    public static SpawnPlacementType getPlacementType(EntityType<?> type) {
        Data data = DATA.get(type);
        if (data != null) return data.placement();
        MobCategory category = type.getCategory();
        return category == MobCategory.WATER_CREATURE || category == MobCategory.WATER_AMBIENT
                || category == MobCategory.UNDERGROUND_WATER_CREATURE || category == MobCategory.AXOLOTLS
                ? SpawnPlacementTypes.IN_WATER : SpawnPlacementTypes.ON_GROUND;
    }

    public static boolean isSpawnPositionOk(EntityType<?> type, net.minecraft.world.level.LevelReader level, BlockPos pos) {
        return getPlacementType(type).isSpawnPositionOk(level, pos, type);
    }

    /**
     * The kind's spawn rule (its placement where none is registered), after SpawnPlacementCheck: a listener's SUCCEED
     * or FAIL decides instead.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.MobSpawnEvent.SpawnPlacementCheck(type, level, reason, pos, random));
        if (event.getResult() != net.neoforged.neoforge.event.entity.living.MobSpawnEvent.SpawnPlacementCheck.Result.DEFAULT) {
            return event.getResult() == net.neoforged.neoforge.event.entity.living.MobSpawnEvent.SpawnPlacementCheck.Result.SUCCEED;
        }
        Data data = DATA.get(type);
        if (data == null) return getPlacementType(type).isSpawnPositionOk(level, pos, type);
        return ((SpawnPredicate<T>) data.predicate()).test(type, level, reason, pos, random);
    }
}
