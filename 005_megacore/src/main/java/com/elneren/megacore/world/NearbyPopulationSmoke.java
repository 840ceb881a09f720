/*
 * Drives the nearby-spawn rules through a fixed scenario: two flat stone platforms and a roofed
 * cave under the first, a fixed random seed, and manual spawn rounds over 25 chunks. Census frames
 * from WorldSpawnSmoke are rebuilt after each change and checked against exact targets for day,
 * night, dawn, a moved player, and a cave filled beside a full surface. Held refill slots are also
 * saved to NBT and loaded back. The steps build on each other's mobs, so their order matters, and
 * every hostile mob in BOUNDS is discarded at the end.
 */
package com.elneren.megacore.world;

import com.elneren.megacore.MegaCore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

final class NearbyPopulationSmoke {
    /**
     * X and Z centre the first platform, Y is the surface floor, and MOVE is how far east the
     * second surface platform lies.
     */
    private static final int X = 1024, Z = 1024, Y = 220, MOVE = 128;
    /**
     * Covers both surface platforms at x 976..1072 and 1104..1200, and the cave floor at Y - 20 =
     * 200 up to the surface air, so residents() sees every fixture mob.
     */
    private static final AABB BOUNDS = new AABB(960, 188, 960, 1216, 232, 1088);

    private NearbyPopulationSmoke() {
    }

    static void verify(ServerLevel level, List<ServerPlayer> actors) throws Exception {
        var first = actors.getFirst();
        var last = actors.getLast();
        // Parks the last player far off so the early phases, which pass only the first player, are
        // not affected by it.
        last.setPos(1536.0, 221, 1536.0);
        first.setPos(X, 221, Z);
        platform(level, X, false);
        platform(level, X + MOVE, false);
        platform(level, X, true);
        // Seeding the level random makes the spawn attempts repeat from run to run.
        level.random.setSeed(924612L);
        var caves = new ArrayList<Mob>();
        // Seventy AI-less zombies packed on the cave floor at Y - 19, ten per row 0.2 blocks
        // apart, form a full cave layer before any surface spawning.
        for (int i = 0; i < 70; i++) { Zombie zombie = EntityType.ZOMBIE.create(level); zombie.setPos(X + i % 10 * .2, Y - 19, Z + i / 10 * .2); zombie.setNoAi(true); WorldSpawnSmoke.check(level.addFreshEntity(zombie), "cave resident fixture rejected"); caves.add(zombie); }
        // Builds the frame with a chunk count of 289 rather than the 25 used elsewhere.
        time(level, 6000); var frame = frame(level, List.of(first), 289);
        WorldSpawnSmoke.check(frame.ordinaryPopulation.count(false) == 70, "cave census did not contain seventy ordinary residents");
        // The cave spot must have no ordinary room left, while a surface spot 70 blocks away must
        // still have room.
        WorldSpawnSmoke.check(!frame.ordinaryRoom(new BlockPos(X, Y - 19, Z)) && frame.ordinaryRoom(new BlockPos(X + 70, Y + 1, Z)), "full cave still blocks surface ordinary budget");
        fill(level, List.of(first), first, 6, true, "day", 25); time(level, 18000); fill(level, List.of(first), first, 12, true, "night", 25); var night = nearby(level, List.of(first), true);
        // 2304 is 48 squared, the radius reported in the final log line.
        WorldSpawnSmoke.check(night.stream().allMatch(m -> m.blockPosition().distSqr(first.blockPosition()) <= 2304), "night encounters exceeded agreed radius on flat ground");
        // Day time 24000 is the next dawn; after 60 more rounds the surface must still hold
        // exactly 12 and every night resident must be alive.
        time(level, 24000); advance(level, List.of(first), first, 60, 25); WorldSpawnSmoke.check(nearby(level, List.of(first), true).size() == 12 && night.stream().allMatch(LivingEntity::isAlive), "dawn deleted residents or spawned above daytime target");
        // After the player moves 128 blocks, the old residents must fall out of the nearby set
        // before the new platform is filled to 12.
        time(level, 18000); first.setPos(X + MOVE, 221, Z); WorldSpawnSmoke.check(nearby(level, List.of(first), true).isEmpty(), "movement retained old nearby residents"); fill(level, List.of(first), first, 12, true, "moved", 25);
        // With the cave emptied, the last player stands in the cave under the first, so the cave
        // fills to 10 while the full surface above must stay at 12.
        caves.forEach(Mob::discard); first.setPos(X, 221, Z); last.setPos(X, Y - 19, Z); fill(level, actors, last, 10, false, "cave-with-full-surface", 25); WorldSpawnSmoke.check(nearby(level, actors, true).size() == 12, "cave refill changed full surface population");
        var cave = nearby(level, actors, false); frame = frame(level, actors, 25); WorldSpawnSmoke.check(frame.nearbyPopulation.count(true) == 12 && frame.nearbyPopulation.count(false) == 10, "native census rebuild lost independent populations");
        // Holds a refill slot for one cave resident that expires 400 ticks from now.
        var died = cave.getFirst(); var ledger = new SpawnRefillDelays(); ledger.hold(new SpawnRefillDelays.Slot(died.getUUID(), died.blockPosition(), SpawnEcology.Pool.NEARBY, false, level.getGameTime() + 400));
        // The held slot goes through an NBT save and load before the resident is discarded, so the
        // check that follows covers both the serialization and the pause.
        var restored = SpawnRefillDelays.load(ledger.save(new CompoundTag(), level.registryAccess()), level.registryAccess()); died.discard(); frame = frame(level, actors, 25); frame.applyDelays(restored.activeSlots(level.getGameTime()), p -> {});
        // The held slot must keep the cave count at 10 after the death, and must no longer be
        // active 400 ticks later.
        WorldSpawnSmoke.check(frame.nearbyPopulation.count(true) == 12 && frame.nearbyPopulation.count(false) == 10 && restored.activeSlots(level.getGameTime() + 400).isEmpty(), "cave death pause lost layer or expiry on serialization");
        residents(level).forEach(Mob::discard);
        MegaCore.LOGGER.info("NEARBY_SMOKE completed dayTarget=6 nightTarget=12 movedTarget=12 caveTarget=10 chunks=25 radius=48");
    }

    private static void time(ServerLevel level, long time) { level.setDayTime(time); level.updateSkyBrightness(); }
    /**
     * Alive mobs inside BOUNDS whose type SpawnEcology counts as hostile.
     */
    private static List<Mob> residents(ServerLevel level) { return level.getEntitiesOfClass(Mob.class, BOUNDS, m -> m.isAlive() && SpawnEcology.hostile(m.getType())); }
    private static SpawnEcology.Frame frame(ServerLevel level, List<ServerPlayer> actors, int chunks) throws Exception { return ((SpawnEcology.State) WorldSpawnSmoke.census(level, actors, residents(level), chunks)).megacore$ecology(); }
    /**
     * Keeps residents the frame counts as nearby and whose block lies on the asked layer: surface
     * when true, below it when false.
     */
    private static List<Mob> nearby(ServerLevel level, List<ServerPlayer> actors, boolean surface) throws Exception { var frame = frame(level, actors, 25); return residents(level).stream().filter(m -> frame.nearbyResident(m) && frame.aboveGround(m.blockPosition()) == surface).toList(); }

    private static void fill(ServerLevel level, List<ServerPlayer> actors, ServerPlayer center, int target, boolean surface, String phase, int chunks) throws Exception {
        // Runs single rounds until the target is reached, up to 240 of them, then 40 more, so an
        // overshoot shows up in the exact check that follows.
        int rounds = 0; while (rounds < 240 && nearby(level, actors, surface).size() < target) { advance(level, actors, center, 1, chunks); rounds++; } advance(level, actors, center, 40, chunks); var actual = nearby(level, actors, surface);
        WorldSpawnSmoke.check(actual.size() == target, "native " + phase + " target=" + target + " actual=" + actual.size());
        MegaCore.LOGGER.info("NEARBY_SMOKE phase={} expected={} actual={} rounds={} chunks={} species={}", phase, target, actual.size(), rounds, chunks, actual.stream().map(m -> BuiltInRegistries.ENTITY_TYPE.getKey(m.getType())).distinct().toList());
    }

    static void advance(ServerLevel level, List<ServerPlayer> actors, ServerPlayer center, int rounds, int chunks) throws Exception {
        for (int round = 0; round < rounds; round++) {
            // Moves game time forward one tick before each round, so holds and timers that depend
            // on game time can expire.
            level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 1);
            NaturalSpawner.SpawnState state = WorldSpawnSmoke.census(level, actors, residents(level), chunks);
            ChunkPos chunk = center.chunkPosition();
            // Spawns only enemies, over the 5 by 5 chunks around the centre player, which gives
            // the 25 chunks passed to the census.
            for (int x = chunk.x - 2; x <= chunk.x + 2; x++) for (int z = chunk.z - 2; z <= chunk.z + 2; z++) NaturalSpawner.spawnForChunk(level, level.getChunk(x, z), state, false, true, false);
        }
    }

    private static void platform(ServerLevel level, int centerX, boolean cave) {
        // The cave floor sits 20 blocks below the surface floor, so its air and ceiling at floor +
        // 5 stay below the surface platform.
        int floor = cave ? Y - 20 : Y;
        for (int x = centerX - 48; x <= centerX + 48; x++) for (int z = Z - 48; z <= Z + 48; z++) {
            level.setBlock(new BlockPos(x, floor, z), Blocks.STONE.defaultBlockState(), 2);
            // Clears four blocks of air above every floor block so a mob has room to stand there.
            for (int y = floor + 1; y <= floor + 4; y++) level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            if (cave) level.setBlock(new BlockPos(x, floor + 5, z), Blocks.STONE.defaultBlockState(), 2);
        }
    }
}
