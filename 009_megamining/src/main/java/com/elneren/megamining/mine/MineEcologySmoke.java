/*
 * Checks natural spawning inside every mine interior from MineChunkWorldgen, and runs only when
 * the system property megamining.mineEcologySmoke is true. For each plan it loads and lights the
 * layout's chunks, then checks the biome, its monster roster, the portal exclusion, arrival
 * lighting and the count of dark floor cells. It then drives spawn rounds with two fake players,
 * kills one natural mob and expects a refill slot. The killed id goes into the caller's saved tag,
 * so a later call with reload true can confirm the delay survived a restart. Each mine's failure
 * is added to the shared list as a string instead of stopping the run.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.world.DaytimeHostilePolicy;
import com.elneren.megacore.world.NearbySpawnSites;
import com.elneren.megacore.world.SpawnEcology;
import com.elneren.megacore.world.SpawnEcologyConfig;
import com.elneren.megacore.world.SpawnRefillDelays;
import com.elneren.megacore.world.WorldSpawnSmoke;
import com.elneren.megamining.MegaMining;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.block.Blocks;

final class MineEcologySmoke {

    private MineEcologySmoke() {
    }

    static void verify(
            net.minecraft.server.MinecraftServer server,
            boolean reload,
            net.minecraft.nbt.CompoundTag saved,
            List<String> failures) {
        if (!Boolean.getBoolean("megamining.mineEcologySmoke")) return;
        // Marks where this call's failures start, so the PASS or FAIL verdict and the logged slice
        // cover only this call.
        int before = failures.size();
        for (MineChunkWorldgen.Plan plan : MineChunkWorldgen.plans(server)) {
            try {
                verify(server, plan, reload, saved);
            } catch (Throwable error) {
                failures.add(plan.mine().id() + " ecology: " + error);
                MegaMining.LOGGER.error("MINE_ECOLOGY_SMOKE " + plan.mine().id(), error);
            }
        }
        MegaMining.LOGGER.info("MINE_ECOLOGY_SMOKE {} phase={} failures={}",
                failures.size() == before ? "PASS" : "FAIL", reload ? "reload" : "fresh",
                failures.subList(before, failures.size()));
    }

    private static void verify(
            net.minecraft.server.MinecraftServer server,
            MineChunkWorldgen.Plan plan,
            boolean reload,
            net.minecraft.nbt.CompoundTag saved) throws Exception {
        AuthoredMineDefinition mine = plan.mine();
        ServerLevel level = MineRenewalService.level(server, mine);
        MegaMining.LOGGER.info("MINE_ECOLOGY_SMOKE begin mine={} phase={}",
                mine.path(), reload ? "reload" : "fresh");
        net.minecraft.core.BlockPos arrival =
                MinePortalLayout.arrival(plan.surface(), plan.facing(), true);
        // legacyOldIron selects which layout builder produces the placements; both yield the same
        // Placement type.
        List<OldIronMineLayout.Placement> layout = mine.legacyOldIron()
                ? OldIronMineLayout.createGeometry(plan.interior(), plan.facing()).placements()
                : CatalogMineLayout.createGeometry(
                        mine, plan.interior(), plan.facing()).placements();
        net.minecraft.world.level.levelgen.structure.BoundingBox bounds =
                AuthoredCaveLayout.bounds(layout);
        // Bounds hold inclusive block coordinates, so 1 is added to each maximum to make the box
        // cover the last blocks.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX() + 1.0D, bounds.maxY() + 1.0D, bounds.maxZ() + 1.0D);
        List<net.minecraft.world.level.ChunkPos> chunks = AuthoredCaveLayout.chunks(layout);
        // Every layout chunk is loaded before lighting is requested and awaited, so the brightness
        // checks below read settled light.
        for (net.minecraft.world.level.ChunkPos chunk : chunks) level.getChunk(chunk.x, chunk.z);
        java.util.concurrent.CompletableFuture<Void> lighting =
                java.util.concurrent.CompletableFuture.allOf(chunks.stream()
                        .map(chunk -> level.getChunkSource().getLightEngine()
                                .lightChunk(level.getChunk(chunk.x, chunk.z), false))
                        .toArray(java.util.concurrent.CompletableFuture[]::new));
        awaitLighting(server, level, lighting);

        String refillKey = "ecology_refill_" + mine.path();
        if (reload) {
            // In the reload phase, the id saved by the fresh phase must still hold an active
            // refill slot at the current game time.
            check(saved.hasUUID(refillKey)
                            && SpawnRefillDelays.get(level).activeSlots(level.getGameTime()).stream()
                            .anyMatch(slot -> slot.entity().equals(saved.getUUID(refillKey))),
                    "refill delay lost on actual restart");
        }

        // The natural monster list must equal this set exactly; the nether drift has its own list.
        Set<String> roster = mine == AuthoredMineDefinition.NETHER_ORE_DRIFT
                ? Set.of("born_in_chaos_v1:bone_imp", "minecraft:magma_cube",
                        "minecraft:skeleton")
                : Set.of("minecraft:zombie", "minecraft:skeleton",
                        "minecraft:spider", "born_in_chaos_v1:decaying_zombie",
                        "born_in_chaos_v1:decrepit_skeleton");
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome =
                level.getBiome(arrival);
        String expected = mine == AuthoredMineDefinition.NETHER_ORE_DRIFT
                ? "nether_mines" : "abandoned_mines";
        check(biome.is(ResourceLocation.parse("megamining:" + expected)),
                "wrong generated biome: " + biome.unwrapKey());
        List<net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData> entries =
                biome.value().getMobSettings()
                        .getMobs(net.minecraft.world.entity.MobCategory.MONSTER).unwrap();
        // The size check adds to set equality by also failing when one type appears in more than
        // one entry.
        check(entries.stream()
                        .map(e -> net.minecraft.core.registries.BuiltInRegistries
                                .ENTITY_TYPE.getKey(e.type).toString())
                        .collect(java.util.stream.Collectors.toSet()).equals(roster)
                        && entries.size() == roster.size(),
                "effective roster changed by third-party biome modifiers");
        check(entries.stream().allMatch(e -> e.minCount == 1 && e.maxCount <= 2),
                "oversized native group");

        // The arrival must both be protected and be refused by NearbySpawnSites.allowed, showing
        // that the exclusion added in MineEcology.register is active.
        check(MineEcology.protectedArrival(level, arrival)
                        && !NearbySpawnSites.allowed(level, arrival),
                "arrival has no spawn exclusion");
        check(level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, arrival) > 0,
                "arrival is not lit");
        // Dark floor cells are placements with air at feet and head, a collidable block below,
        // block light 0 and a permitted spawn site; distinct drops repeated positions.
        List<net.minecraft.core.BlockPos> floors = layout.stream()
                .map(OldIronMineLayout.Placement::position)
                .filter(p -> level.getBlockState(p).isAir()
                        && level.getBlockState(p.above()).isAir()
                        && !level.getBlockState(p.below())
                                .getCollisionShape(level, p.below()).isEmpty()
                        && level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, p)
                                == 0
                        && NearbySpawnSites.allowed(level, p))
                .distinct().toList();
        check(floors.size() >= 30, "too few dark walkable floor cells: " + floors.size());
        // Each roster type must pass native placement and spawn rules on at least one dark floor,
        // or it could never appear naturally.
        for (net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData entry
                : entries) {
            boolean found = false;
            for (net.minecraft.core.BlockPos pos : floors) {
                if (net.minecraft.world.entity.SpawnPlacements
                        .isSpawnPositionOk(entry.type, level, pos)
                        && net.minecraft.world.entity.SpawnPlacements.checkSpawnRules(
                                entry.type, level, MobSpawnType.NATURAL, pos,
                                level.random)) {
                    found = true;
                    break;
                }
            }
            check(found, "native placement rejects every actual floor: "
                    + net.minecraft.core.registries.BuiltInRegistries
                            .ENTITY_TYPE.getKey(entry.type));
            // Each type must be refused at the lit arrival even when the supplied fallback answers
            // true.
            check(!DaytimeHostilePolicy.check(entry.type, level,
                    MobSpawnType.NATURAL, arrival, () -> true),
                    "light ignored by " + entry.type);
        }

        // Two players stand on the same spot so the census can show that overlapping players do
        // not raise the nearby cap.
        net.neoforged.neoforge.common.util.FakePlayer playerA =
                new net.neoforged.neoforge.common.util.FakePlayer(level,
                        new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(),
                                "MineEcologyA"));
        net.neoforged.neoforge.common.util.FakePlayer playerB =
                new net.neoforged.neoforge.common.util.FakePlayer(level,
                        new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(),
                                "MineEcologyB"));
        List<net.neoforged.neoforge.common.util.FakePlayer> actors =
                List.of(playerA, playerB);
        actors.forEach(p -> p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL));
        // Adding the fake players to the level's player list makes the census see them; the
        // finally block removes them.
        level.players().addAll(actors);
        // Game time is stepped during the rounds and restored to this value in the finally block.
        long time = server.getWorldData().overworldData().getGameTime();
        try {
            // The route keeps only dark floor cells; the second stop is its middle entry, e.g.
            // index 4 of 9.
            List<net.minecraft.core.BlockPos> walk =
                    AuthoredCaveLayout.walk(plan.surface(), plan.facing()).stream()
                    .filter(floors::contains).toList();
            check(!walk.isEmpty(), "no dark authored route");
            java.util.HashSet<String> seen = new java.util.HashSet<>();
            for (net.minecraft.core.BlockPos stop : List.of(arrival,
                    walk.get(walk.size() / 2))) {
                for (net.neoforged.neoforge.common.util.FakePlayer actor : actors)
                    actor.moveTo(stop.getX() + 0.5, stop.getY(), stop.getZ() + 0.5);
                int count = 0;
                // Up to 160 rounds, each one tick past the saved time, stopping early once three
                // or more natural mobs are inside the box.
                for (int round = 0; round < 160; round++) {
                    server.getWorldData().overworldData().setGameTime(time + round);
                    // The census gets a copy of the actor list and the mobs currently inside the
                    // layout box.
                    NaturalSpawner.SpawnState state = WorldSpawnSmoke.census(
                            level, new ArrayList<>(actors), mobs(level, box));
                    SpawnEcology.Frame frame =
                            ((SpawnEcology.State) state).megacore$ecology();
                    // A missing frame, or a stop judged above ground, means the mine is not being
                    // counted as a cave.
                    check(frame != null && !frame.aboveGround(stop),
                            "mine is outside shared cave census");
                    for (net.minecraft.world.level.ChunkPos chunk : chunks) {
                        // The spawner runs over every layout chunk with this round's census state.
                        NaturalSpawner.spawnForChunk(level,
                                level.getChunk(chunk.x, chunk.z), state, false, true, false);
                    }
                    List<Mob> nearby = mobs(level, box).stream()
                            .filter(m -> m.getSpawnType() == MobSpawnType.NATURAL).toList();
                    // The nearby count is compared with the single-player cap, so two overlapping
                    // players must not double it.
                    check(frame.nearbyPopulation.count() <= SpawnEcologyConfig.nearbyCap(false),
                            "overlapping players multiplied nearby cap");
                    for (Mob mob : nearby) {
                        seen.add(net.minecraft.core.registries.BuiltInRegistries
                                .ENTITY_TYPE.getKey(mob.getType()).toString());
                        check(roster.contains(net.minecraft.core.registries
                                        .BuiltInRegistries.ENTITY_TYPE
                                        .getKey(mob.getType()).toString()),
                                "unapproved natural mob");
                        check(!MineEcology.protectedArrival(level, mob.blockPosition()),
                                "natural mob spawned at portal");
                        check(level.getBrightness(
                                        net.minecraft.world.level.LightLayer.BLOCK,
                                        mob.blockPosition()) == 0,
                                "natural mob spawned on lit floor");
                    }
                    // count holds only the latest round's total, so the check after the loop reads
                    // the final round.
                    count = nearby.size();
                    if (count >= 3) break;
                }
                check(count > 0, "no native encounters along actual route at " + stop);
                // Only a natural mob without persistence can be chosen; with none, orElseThrow
                // ends this mine's check.
                Mob killed = mobs(level, box).stream()
                        .filter(m -> m.getSpawnType() == MobSpawnType.NATURAL
                                && !m.isPersistenceRequired()
                                && !m.requiresCustomPersistence())
                        .findFirst().orElseThrow();
                java.util.UUID killedId = killed.getUUID();
                // Removal with the KILLED reason must reserve a refill slot tied to this mob's id
                // at the current game time.
                killed.remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
                check(SpawnRefillDelays.get(level)
                                .activeSlots(level.getGameTime()).stream()
                                .anyMatch(slot -> slot.entity().equals(killedId)),
                        "natural death did not reserve refill slot in mine dimension");
                // The second stop overwrites the first, so the midpoint kill is the one the reload
                // phase checks.
                saved.putUUID(refillKey, killedId);
                // Clearing natural mobs gives the next stop and the torch check an empty box.
                for (Mob mob : mobs(level, box)) {
                    if (mob.getSpawnType() == MobSpawnType.NATURAL) mob.discard();
                }
            }

            // A torch on the first dark floor must light the cave enough to refuse every roster
            // type; the old block is restored in the finally block.
            net.minecraft.core.BlockPos torch = floors.getFirst();
            net.minecraft.world.level.block.state.BlockState previous =
                    level.getBlockState(torch);
            // Flag 3 both updates neighbours and sends the change to clients.
            level.setBlock(torch, Blocks.TORCH.defaultBlockState(), 3);
            try {
                java.util.concurrent.CompletableFuture<net.minecraft.world.level.chunk.ChunkAccess> relight =
                        level.getChunkSource().getLightEngine()
                                .lightChunk(level.getChunkAt(torch), false);
                awaitLighting(server, level, relight);
                for (net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData entry : entries) {
                    check(!DaytimeHostilePolicy.check(entry.type, level,
                            MobSpawnType.NATURAL, torch, () -> true),
                            "player torch did not protect cave against " + entry.type);
                }
            } finally {
                level.setBlock(torch, previous, 3);
            }
            MegaMining.LOGGER.info("MINE_ECOLOGY_SMOKE mine={} phase={} darkFloors={} seen={} nativePredicates={} sharedPlayers=2",
                    mine.path(), reload ? "reload" : "fresh", floors.size(), seen,
                    roster.size());
        } finally {
            // Cleanup runs even on failure: game time is restored, the fake players are removed
            // and discarded, and natural mobs in the box are cleared.
            server.getWorldData().overworldData().setGameTime(time);
            level.players().removeAll(actors);
            playerA.discard();
            playerB.discard();
            for (Mob mob : mobs(level, box)) {
                if (mob.getSpawnType() == MobSpawnType.NATURAL) mob.discard();
            }
        }
    }

    private static void awaitLighting(
            net.minecraft.server.MinecraftServer server,
            ServerLevel level,
            java.util.concurrent.CompletableFuture<?> lighting) {
        // Lighting gets 30 seconds of wall-clock time.
        long deadline = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(30);
        // managedBlock keeps the server processing tasks while waiting, and each poll schedules
        // light updates so the requested chunks can finish.
        server.managedBlock(() -> {
            level.getChunkSource().getLightEngine().tryScheduleUpdate();
            return lighting.isDone() || System.nanoTime() >= deadline;
        });
        // A timeout fails the check; otherwise join rethrows any error the lighting work raised.
        check(lighting.isDone(), "lighting did not finish in " + level.dimension().location());
        lighting.join();
    }

    private static List<Mob> mobs(ServerLevel level, net.minecraft.world.phys.AABB box) {
        return level.getEntitiesOfClass(Mob.class, box);
    }

    private static void check(boolean condition, String message) {
        // The IllegalStateException is caught by the per-plan loop in verify and recorded as that
        // mine's failure.
        if (!condition) throw new IllegalStateException(message);
    }
}
