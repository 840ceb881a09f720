/*
 * Spawns a group of hostile mobs around a dungeon origin and records success in DungeonRosterData,
 * so a later call for the same origin returns without spawning. place builds every mob first: it
 * finalizes the spawn, drops any passengers and picks a clear spot from a candidate grid built by
 * positions and reordered by spacing before each pick. Only once all spots are found are the mobs
 * added to the level, and any RuntimeException discards every prepared mob. Each defender carries
 * the origin in persistent data under ORIGIN, which reset uses to find and remove defenders.
 */
package com.elneren.megabic.world;

import com.elneren.megabic.MegaBornInChaos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public final class DungeonDefenders {
    /**
     * Persistent-data key holding the origin as a packed long; reset matches entities by the key's
     * presence alone, not by its value.
     */
    public static final String ORIGIN = "megabicDungeonDefenderOrigin";

    private DungeonDefenders() {
    }

    /**
     * Passes null for allowed, so any clear candidate may be used.
     */
    public static void place(ServerLevel level, BlockPos origin, EntityType<?> type, int count, int radius, ItemStack headArmor) {
        place(level, origin, type, count, radius, headArmor, null);
    }

    /**
     * The roster check runs before argument validation, so an origin already marked returns at
     * once. When allowed is non-null, both corners of a mob's box must lie inside it.
     */
    public static void place(ServerLevel level, BlockPos origin, EntityType<?> type, int count, int radius, ItemStack headArmor, AABB allowed) {
        DungeonRosterData roster = DungeonRosterData.get(level);
        if (roster.placed(origin)) return;
        if (type.getCategory() != MobCategory.MONSTER || count < 1 || radius < 0) {
            throw new IllegalArgumentException("Invalid dungeon defender group " + BuiltInRegistries.ENTITY_TYPE.getKey(type));
        }

        // Built lazily from the first mob, because the flying choice depends on its navigation;
        // every later mob in the group reuses this list.
        List<Vec3> candidates = null;
        List<Mob> prepared = new ArrayList<>();
        List<Mob> added = new ArrayList<>();
        try {
            for (int index = 0; index < count; index++) {
                Entity entity = type.create(level);
                if (!(entity instanceof Mob mob)) throw new IllegalStateException("Dungeon defender is not a Mob: " + type);

                // Temporary spot at the origin block's bottom centre for spawn finalization; the
                // real position is chosen below.
                mob.moveTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D, 0F, 0F);
                // Zombies get group data with the vanilla baby odds and jockey spawning disabled;
                // other mobs get null.
                SpawnGroupData spawnData = mob instanceof Zombie ? new Zombie.ZombieGroupData(Zombie.getSpawnAsBabyOdds(level.random), false) : null;
                EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(origin), MobSpawnType.STRUCTURE, spawnData);
                // toList snapshots the riders before discarding, so any passenger chain added by
                // finalization is removed without changing the list while it is walked.
                mob.getPassengers().stream().flatMap(Entity::getSelfAndPassengers).toList().forEach(Entity::discard);

                if (candidates == null) {
                    candidates = positions(level, origin, radius, mob.getNavigation() instanceof FlyingPathNavigation);
                }
                // Highest spacing first, with ties broken by x, y and z so the order is
                // deterministic. For the first mob, spacing is the negated squared distance to the
                // origin, so the nearest spot comes first. After that, the spot farthest from its
                // nearest prepared mob wins: a squared gap of 4 beats one of 1.
                candidates.sort(Comparator.comparingDouble((Vec3 pos) -> spacing(pos, prepared, origin)).reversed().thenComparingDouble(Vec3::x).thenComparingDouble(Vec3::y).thenComparingDouble(Vec3::z));
                Vec3 selected = null;
                for (Vec3 candidate : candidates) {
                    // Moving the mob first makes getBoundingBox describe the candidate spot.
                    mob.moveTo(candidate.x, candidate.y, candidate.z, 0F, 0F);
                    AABB box = mob.getBoundingBox();
                    if (allowed != null && (!allowed.contains(box.minX, box.minY, box.minZ) || !allowed.contains(box.maxX, box.maxY, box.maxZ))) continue;
                    if (!level.noCollision(mob, box) || level.containsAnyLiquid(box)) continue;
                    // Living entities already in the world block the spot; the mob itself is
                    // excluded.
                    if (!level.getEntities(mob, box, other -> other instanceof LivingEntity).isEmpty()) continue;
                    // Prepared mobs are not yet in the level, so the world checks above miss them;
                    // their boxes, widened by 0.05 horizontally, are compared directly.
                    if (prepared.stream().anyMatch(other -> other.getBoundingBox().inflate(0.05D, 0D, 0.05D).intersects(box))) continue;
                    selected = candidate;
                    break;
                }
                // Throwing here reaches the catch below, which discards the mobs prepared so far.
                if (selected == null) {
                    throw new IllegalStateException("No clear defender position for " + type + " at " + origin + " slot=" + index + " radius=" + radius + " dimensions=" + mob.getDimensions(mob.getPose()));
                }
                // Removing the chosen spot keeps later mobs from retrying it.
                candidates.remove(selected);
                // Persistence keeps the defenders from despawning, and the ORIGIN tag lets reset
                // find them.
                mob.getSelfAndPassengers().forEach(member -> {
                    if (member instanceof Mob linked) linked.setPersistenceRequired();
                    member.getPersistentData().putLong(ORIGIN, origin.asLong());
                });
                if (!headArmor.isEmpty()) {
                    // Each mob gets its own copy of the stack, and a drop chance of 0 means the
                    // helmet never drops.
                    mob.setItemSlot(EquipmentSlot.HEAD, headArmor.copy());
                    mob.setDropChance(EquipmentSlot.HEAD, 0F);
                }
                prepared.add(mob);
            }
            // Adding starts only after every mob has a spot, so a failed placement search leaves
            // nothing in the level.
            for (Mob mob : prepared) {
                // Both the return value and isAddedToLevel must confirm the add.
                if (!level.tryAddFreshEntityWithPassengers(mob) || !mob.isAddedToLevel()) {
                    throw new IllegalStateException("Dungeon defender rejected at " + mob.blockPosition());
                }
                added.add(mob);
            }
            // The roster is marked only after every mob is in the level, so a failed call can be
            // retried.
            roster.mark(origin);
            MegaBornInChaos.LOGGER.info("DUNGEON_ROSTER placed dimension={} origin={} type={} count={}", level.dimension().location(), origin, BuiltInRegistries.ENTITY_TYPE.getKey(type), added.size());
        } catch (RuntimeException exception) {
            // Discards every prepared mob, including any already added, then rethrows.
            prepared.forEach(mob -> mob.getSelfAndPassengers().toList().forEach(Entity::discard));
            throw exception;
        }
    }

    /**
     * Grid in half-block steps from minus radius to plus radius blocks around the origin block's
     * centre, over four layers from y-2 to y+1. Radius 3 gives 13 by 13 by 4, or 676 candidates.
     */
    private static List<Vec3> positions(ServerLevel level, BlockPos origin, int radius, boolean flying) {
        List<Vec3> result = new ArrayList<>();
        for (int vertical = -2; vertical <= 1; vertical++) {
            for (int xStep = -radius * 2; xStep <= radius * 2; xStep++) {
                for (int zStep = -radius * 2; zStep <= radius * 2; zStep++) {
                    double x = origin.getX() + 0.5D + xStep * 0.5D;
                    double z = origin.getZ() + 0.5D + zStep * 0.5D;
                    double y = origin.getY() + vertical;
                    // Ground mobs need a block below with a sturdy top face, or a slab or stair;
                    // flying mobs keep the raw layer height.
                    if (!flying) {
                        BlockPos support = BlockPos.containing(x, y - 1D, z);
                        BlockState state = level.getBlockState(support);
                        boolean halfBlock = state.getBlock() instanceof SlabBlock || state.getBlock() instanceof StairBlock;
                        if (!state.isFaceSturdy(level, support, Direction.UP) && !halfBlock) continue;
                        double localX = x - support.getX();
                        double localZ = z - support.getZ();
                        // Height of the tallest collision box under the point. A bottom slab gives
                        // 0.5, so y becomes support.getY()+0.5; a full block gives 1 and leaves y
                        // unchanged.
                        double supportTop = state.getCollisionShape(level, support).toAabbs().stream()
                                .filter(box -> localX >= box.minX && localX <= box.maxX && localZ >= box.minZ && localZ <= box.maxZ)
                                .mapToDouble(box -> box.maxY).max().orElse(0D);
                        // No collision box under the point means there is nothing to stand on.
                        if (supportTop <= 0D) continue;
                        y = support.getY() + supportTop;
                    }
                    result.add(new Vec3(x, y, z));
                }
            }
        }
        return result;
    }

    private static double spacing(Vec3 candidate, List<Mob> prepared, BlockPos origin) {
        // Negated squared distance to the origin's bottom centre when no mob is prepared;
        // otherwise the squared distance to the closest prepared mob.
        return prepared.isEmpty() ? -candidate.distanceToSqr(Vec3.atBottomCenterOf(origin)) : prepared.stream().mapToDouble(mob -> mob.distanceToSqr(candidate)).min().orElse(0D);
    }

    /**
     * Clears roster entries inside bounds, then discards every entity there carrying ORIGIN,
     * whatever origin it holds.
     */
    public static void reset(ServerLevel level, AABB bounds) {
        DungeonRosterData.get(level).reset(bounds);
        for (Entity entity : level.getEntities((Entity) null, bounds, entity -> entity.getPersistentData().contains(ORIGIN))) entity.discard();
    }
}
