/*
 * Runs a two-launch persistence smoke test of dungeon and tower populations, but only when the
 * megabic.dungeonPopulationSmoke system property is set. Startup force-loads the test chunks, and
 * forty server ticks later one phase runs. The fresh phase builds each dungeon type, the spider
 * lair and both towers in every rotation, checks their defender rosters, kills one defender per
 * roster and stores the rest in a SavedData snapshot, then probes the spawn-policy rules. The
 * resume phase, chosen by megabic.dungeonPopulationSmokeResume, reloads that snapshot and compares
 * it with the restored world. Both phases add to shared static counters and a failure list, and
 * each ends by logging a verdict and halting the server.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.world.DungeonPopulationPolicy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Verifies rosters for every authored dungeon and both authored towers across
 * a fresh launch followed by a relaunch from disk. The resume phase checks that
 * the killed body stays gone, the survivor set persists, and that running the
 * fixtures again never replenishes the encounter.
 */
public final class DungeonPopulationSmoke {
    /**
     * Messages from every failed check and every scenario that threw; both phases add to it and
     * finish prints it.
     */
    private static final List<String> failures = new ArrayList<>();
    /**
     * Read once at class load: false selects the fresh phase, true the resume phase, which expects
     * the snapshot a fresh run saved.
     */
    private static final boolean resume = Boolean.getBoolean(
            "megabic.dungeonPopulationSmokeResume");
    /**
     * checks counts every call to check, passing or not; ticks counts post-tick events only while
     * pending is set.
     */
    private static int checks, ticks;
    /**
     * Set by start and cleared by the tick that runs a phase, so a launch runs its phase once.
     */
    private static boolean pending;

    private DungeonPopulationSmoke() {
    }

    /**
     * Without the property neither listener is added, so normal launches are unaffected.
     */
    public static void register() {
        if (!Boolean.getBoolean("megabic.dungeonPopulationSmoke")) {
            return;
        }
        NeoForge.EVENT_BUS.addListener(DungeonPopulationSmoke::start);
        NeoForge.EVENT_BUS.addListener(DungeonPopulationSmoke::tick);
    }

    /**
     * Catches Throwable, so an exception or error in one scenario is recorded under its name and
     * the later scenarios still run; checks already made inside it keep their results.
     */
    private static void scenario(String name, Scenario action) {
        try {
            action.run();
        } catch (Throwable error) {
            failures.add(name + ": " + error);
            MegaBornInChaos.LOGGER.error("DUNGEON_POPULATION_SMOKE " + name, error);
        }
    }

    private static void check(boolean condition, String message) {
        checks++;
        if (!condition) {
            failures.add(message);
            MegaBornInChaos.LOGGER.error("DUNGEON_POPULATION_SMOKE FAIL {}", message);
        }
    }

    /**
     * An unknown dimension id makes requireNonNull throw. Inside a scenario that is recorded as a
     * failure, but start calls this outside any scenario, so there it escapes.
     */
    private static ServerLevel level(MinecraftServer server, String id) {
        return Objects.requireNonNull(server.getLevel(ResourceKey.create(
                Registries.DIMENSION, ResourceLocation.parse(id))));
    }

    /**
     * Test sites sit 512 blocks apart along x at y 96, z 0; index 3 gives x = 1024 + 1536 = 2560.
     * Low indices serve dungeon types by ordinal, 5 to 12 serve the towers, and 0 is used again in
     * the spider level.
     */
    private static BlockPos origin(int index) {
        return new BlockPos(1_024 + index * 512, 96, 0);
    }

    /**
     * Box in which residents are counted: 55 blocks either side in x, 55 behind to 110 ahead in z,
     * and 20 below to 85 above. At the 512 spacing, boxes of neighbouring sites never overlap.
     */
    private static AABB bounds(BlockPos origin) {
        return new AABB(origin.getX() - 55, origin.getY() - 20, origin.getZ() - 55,
                origin.getX() + 55, origin.getY() + 85, origin.getZ() + 110);
    }

    /**
     * Force-loads a 9 by 12 chunk grid, chunk offsets -4 to 4 in x and -4 to 7 in z. Origins are
     * multiples of 16, so origin(3) at x 2560 (chunk 160) spans blocks 2496 to 2639 in x and -64
     * to 127 in z, which covers the whole bounds box.
     */
    private static void preload(ServerLevel level, BlockPos origin) {
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 7; z++) {
                level.setChunkForced((origin.getX() >> 4) + x, (origin.getZ() >> 4) + z, true);
                level.getChunk((origin.getX() >> 4) + x, (origin.getZ() >> 4) + z);
            }
        }
    }

    /**
     * Only loads chunks and arms the tick counter; the scenarios run later from tick. Its 13 sites
     * are the indices 0 to 12 that fresh uses.
     */
    private static void start(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel authored = level(server, "megabic:authored_dungeon_instance");
        ServerLevel spider = level(server, "megabic:spider_lair_instance");
        for (int i = 0; i < 13; i++) {
            preload(authored, origin(i));
        }
        preload(spider, origin(0));
        pending = true;
    }

    private static void fresh(MinecraftServer server) {
        ServerLevel authored = level(server, "megabic:authored_dungeon_instance");
        ServerLevel spider = level(server, "megabic:spider_lair_instance");
        for (InstancedDungeonType type : InstancedDungeonType.values()) {
            scenario(type.name(), () -> {
                BlockPos pos = origin(type.ordinal());
                // Block placements go down first, then the safety envelope built from a second
                // createPlacements call, then fixtures. The repeat action places fixtures again to
                // test that a reduced roster is not topped up.
                for (var placement : type.createPlacements(pos)) {
                    authored.setBlock(placement.position(), placement.state(), 2);
                }
                for (var placement : InstancedDungeonSafetyEnvelope.create(
                        type, pos, type.createPlacements(pos))) {
                    authored.setBlock(placement.position(), placement.state(), 2);
                }
                type.placeFixtures(authored, pos);
                // COUNTS is indexed by ordinal, so a type without an entry throws inside its own
                // scenario and is reported as that type's failure.
                inspect(authored, pos, type.name(), COUNTS[type.ordinal()],
                        () -> type.placeFixtures(authored, pos));
            });
        }
        scenario("spider", () -> {
            SpiderLairLocationProvider.placeSpiderInstance(spider, origin(0));
            // The spider lair expects 30 residents; its repeat reruns both the combat fixtures and
            // the guard spawn.
            inspect(spider, origin(0), "SPIDER", 30, () -> {
                SpiderLairLocationProvider.placeCombatFixtures(spider, origin(0));
                SpiderLairLocationProvider.spawnLairGuards(spider, origin(0));
            });
        });
        // Rotation ordinal r puts the lookout tower at index 5 + 2r and the dark tower at 6 + 2r.
        // NONE uses 5 and 6, and COUNTERCLOCKWISE_90 uses 11 and 12.
        for (Rotation rotation : Rotation.values()) {
            scenario("lookout " + rotation, () -> tower(authored,
                    "lookout_tower", 5 + rotation.ordinal() * 2, 12, rotation));
            scenario("dark " + rotation, () -> tower(authored,
                    "dark_tower", 6 + rotation.ordinal() * 2, 28, rotation));
        }
        // The two instance levels plus eight megacataclysm instance dimensions all get the same
        // spawn-policy probe.
        var dimensions = new ArrayList<>(List.of(
                "megabic:spider_lair_instance",
                "megabic:authored_dungeon_instance"));
        for (var name : List.of("soul_forge", "void_citadel", "ashen_arena",
                "mechanical_factory", "sunken_city", "cursed_pyramid",
                "frosted_prison", "acropolis")) {
            dimensions.add("megacataclysm:" + name + "_instance");
        }
        for (String id : dimensions) {
            scenario("spawn " + id, () -> spawnPolicy(level(server, id)));
        }
        // A natural spawn far out in the overworld must pass, showing that the policy does not
        // block everything.
        scenario("outside", () -> check(!DungeonPopulationPolicy.blocked(
                server.overworld(), new BlockPos(8_000, 200, 8_000),
                MobSpawnType.NATURAL), "overworld outside towers blocked"));
        scenario("surface tower bounds", () -> surfaceBounds(server));
        scenario("existing entity arrival", () -> existingArrival(
                server.overworld(), spider));
        // NativeSummonSmoke returns its own failure messages, which are appended directly rather
        // than through check, so they add nothing to the check count.
        scenario("native summons", () -> failures.addAll(NativeSummonSmoke.run(spider)));
        // The void altar is triggered with no entity id; the effigy first has its entity set to
        // the given id.
        scenario("void altar", () -> ritual(level(
                server, "megacataclysm:void_citadel_instance"), "altar_of_void", null));
        scenario("activated effigy", () -> ritual(level(
                server, "megacataclysm:ashen_arena_instance"), "boss_respawner", "cataclysm:ignis"));
        finish(server);
    }

    /**
     * Expected defender count per dungeon type, by ordinal.
     */
    private static final int[] COUNTS = {32, 24, 24, 28, 36};

    /**
     * Counts only mobs that carry the defender-origin tag in persistent data. Passengers are
     * skipped, so a rider on another mob is not counted as a second defender.
     */
    private static java.util.List<Mob> residents(ServerLevel level, BlockPos origin) {
        return level.getEntitiesOfClass(Mob.class, bounds(origin),
                mob -> mob.getPersistentData().contains("megabicDungeonDefenderOrigin")
                        && !mob.isPassenger());
    }

    /**
     * Checks one roster, then simulates a kill: it discards the first resident with its
     * passengers, runs repeat, and requires exactly one fewer resident. The killed UUID and the
     * survivors are stored under name together with origin and dimension, so the resume phase can
     * find the site again.
     */
    private static void inspect(ServerLevel level, BlockPos origin, String name,
            int expected, Scenario repeat) throws Exception {
        var residents = residents(level, origin);
        check(residents.size() == expected,
                name + " count " + residents.size() + " expected " + expected);
        for (Mob mob : residents) {
            check(mob.isPersistenceRequired(), name + " despawn allowed "
                    + mob.getType());
            check(level.noCollision(mob, mob.getBoundingBox()), name + " collision "
                    + mob.blockPosition());
            // Each resident is frozen without AI, gravity or damage, so positions and the roster
            // stay fixed for the rest of the run and in the saved entity data.
            mob.setNoAi(true);
            mob.setNoGravity(true);
            mob.setInvulnerable(true);
        }
        // Tests every pair of residents, n(n-1)/2 checks; 32 residents give 496 overlap checks,
        // each one counted.
        for (int i = 0; i < residents.size(); i++) {
            for (int j = i + 1; j < residents.size(); j++) {
                check(!residents.get(i).getBoundingBox()
                        .intersects(residents.get(j).getBoundingBox()),
                        name + " overlapping defenders");
            }
        }
        // An empty roster writes no snapshot entry, so the resume phase then reports a missing
        // roster.
        if (residents.isEmpty()) return;
        Mob killed = residents.getFirst();
        Snapshot snapshot = Snapshot.get(level.getServer());
        CompoundTag entry = new CompoundTag();
        entry.putUUID("killed", killed.getUUID());
        // Discard removes the body without any death handling, and passengers go with it so none
        // is left behind as a loose resident.
        killed.getSelfAndPassengers().toList().forEach(Entity::discard);
        repeat.run();
        // The comparison uses the expected size minus one, not the counted size minus one, so a
        // wrong first count fails here too.
        check(residents(level, origin).size() == expected - 1,
                name + " replenished after kill/repeat");
        entry.putLong("origin", origin.asLong());
        entry.putString("dimension", level.dimension().location().toString());
        CompoundTag survivors = new CompoundTag();
        // Survivors are recounted after repeat, so the stored set is what the repeat left. UUIDs
        // are stored as keys with a placeholder true value.
        for (Mob mob : residents(level, origin)) {
            survivors.putBoolean(mob.getStringUUID(), true);
        }
        entry.put("survivors", survivors);
        // setDirty marks the snapshot for saving; a later entry with the same name replaces an
        // earlier one.
        snapshot.data.put(name, entry);
        snapshot.setDirty();
        MegaBornInChaos.LOGGER.info("DUNGEON_POPULATION_SMOKE roster={} placed={} survivors={}",
                name, expected, survivors.size());
    }

    /**
     * Places the named structure template with entities finalized and runs TowerDefenders.prepare
     * over its box. Every mob in the box must then be persistent, no spawner block may remain, and
     * the tagged defenders must pass inspect.
     */
    private static void tower(ServerLevel level, String name, int index,
            int expected, Rotation rotation) throws Exception {
        BlockPos origin = origin(index);
        StructureTemplate template = level.getStructureManager().get(ResourceLocation.parse(
                "born_in_chaos_v1:" + name)).orElseThrow();
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setFinalizeEntities(true).setRotation(rotation);
        check(template.placeInWorld(level, origin, origin, settings, level.random, 2),
                name + " template placement failed");
        BoundingBox bb = template.getBoundingBox(settings, origin);
        TowerDefenders.prepare(level, bb);
        // Besides the tagged defenders, the box must hold at least 4 more mobs for the lookout
        // tower and 11 more for the dark tower, so 16 and 39 mobs in all.
        int extra = name.equals("dark_tower") ? 11 : 4;
        List<Mob> all = level.getEntitiesOfClass(Mob.class, AABB.of(bb));
        check(all.size() >= expected + extra, name + " native residents lost "
                + all.size());
        for (Mob mob : all) {
            check(mob.isPersistenceRequired(), name + " native resident despawns");
            mob.setNoAi(true);
            mob.setNoGravity(true);
        }
        // Scans every block of the template box, one check per position, so a spawner anywhere in
        // the structure fails.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(bb.minX(), bb.minY(), bb.minZ()),
                new BlockPos(bb.maxX(), bb.maxY(), bb.maxZ()))) {
            check(!level.getBlockState(pos).is(Blocks.SPAWNER),
                    name + " spawner remains " + pos);
        }
        // The roster name carries the rotation, as in dark_tower:CLOCKWISE_90. The resume phase
        // spots towers by the tower: part and reruns nothing for them.
        inspect(level, origin, name + ":" + rotation, expected,
                () -> TowerDefenders.prepare(level, bb));
    }

    /**
     * Tries every spawn reason with a new zombie at a fixed point. For reasons the policy calls
     * background, the spawner position check must reject, finalizing must leave the spawn type
     * unset and the add must fail; for every other reason the add must succeed.
     */
    private static void spawnPolicy(ServerLevel level) {
        BlockPos pos = new BlockPos(64, 220, 128);
        for (MobSpawnType reason : MobSpawnType.values()) {
            var mob = EntityType.ZOMBIE.create(level);
            mob.moveTo(pos, 0.0F, 0.0F);
            if (DungeonPopulationPolicy.background(reason)) {
                check(!EventHooks.checkSpawnPositionSpawner(mob, level, reason,
                        new SpawnData(), null),
                        "spawner position accepted " + reason + " "
                                + level.dimension().location());
            }
            EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos),
                    reason, null);
            if (DungeonPopulationPolicy.background(reason)) {
                check(mob.getSpawnType() == null,
                        "blocked spawn was still finalized " + reason);
            }
            boolean added = level.addFreshEntity(mob);
            check(added != DungeonPopulationPolicy.background(reason),
                    "spawn " + reason + " added=" + added + " in "
                            + level.dimension().location());
            // Only structure spawns must come out persistent.
            if (added && reason == MobSpawnType.STRUCTURE) {
                check(mob.isPersistenceRequired(), "structure resident not persistent");
            }
            mob.getSelfAndPassengers().toList().forEach(Entity::discard);
        }
        // A zombie that was never finalized carries no spawn reason and must still be accepted.
        var nativeCreation = EntityType.ZOMBIE.create(level);
        nativeCreation.moveTo(pos, 0.0F, 0.0F);
        check(level.addFreshEntity(nativeCreation), "native phase/add rejected");
        nativeCreation.discard();
    }

    /**
     * For both campaign towers, the min corner of the authored bounds must block natural spawns,
     * the block just west of it (outside the box) must not, and summons must pass inside. Together
     * these pin the restriction to the exact bounds.
     */
    private static void surfaceBounds(MinecraftServer server) {
        for (ResourceLocation id : List.of(CampaignTowerInterestPoints.LOOKOUT_TOWER,
                CampaignTowerInterestPoints.DARK_TOWER)) {
            var record = AuthoredLocationAuthority.record(
                    server, LocationKey.worldSingleton(id)).orElseThrow();
            var box = record.structureBounds().orElseThrow().toBoundingBox();
            BlockPos inside = new BlockPos(box.minX(), box.minY(), box.minZ());
            check(DungeonPopulationPolicy.blocked(server.overworld(), inside,
                    MobSpawnType.NATURAL), id + " interior permits background spawn");
            check(!DungeonPopulationPolicy.blocked(server.overworld(), inside.west(),
                    MobSpawnType.NATURAL), id + " restriction exceeds authored bounds");
            check(!DungeonPopulationPolicy.blocked(server.overworld(), inside,
                    MobSpawnType.MOB_SUMMONED), id + " blocks summons");
        }
    }

    /**
     * Moves an overworld zombie that was already added with natural provenance into the spider
     * lair instance. It must arrive as the same entity, added and not removed, in the destination
     * level.
     */
    private static void existingArrival(ServerLevel source, ServerLevel destination) {
        var mob = EntityType.ZOMBIE.create(source);
        BlockPos pos = new BlockPos(8_000, 200, 8_000);
        // The chunk at each end is loaded before the add and the transfer.
        source.getChunk(pos);
        destination.getChunk(new BlockPos(64, 220, 160));
        mob.moveTo(pos, 0.0F, 0.0F);
        EventHooks.finalizeMobSpawn(mob, source, source.getCurrentDifficultyAt(pos),
                MobSpawnType.NATURAL, null);
        check(source.addFreshEntity(mob), "outside source mob rejected");
        var arrived = mob.changeDimension(new DimensionTransition(destination,
                new Vec3(64.0, 220.0, 160.0), Vec3.ZERO, 0.0F, 0.0F,
                DimensionTransition.DO_NOTHING));
        check(arrived != null && arrived.isAddedToLevel() && !arrived.isRemoved()
                && arrived.getUUID().equals(mob.getUUID())
                && arrived.level() == destination,
                "existing entity with NATURAL provenance lost on dungeon arrival: arrived="
                        + arrived + " added=" + (arrived != null && arrived.isAddedToLevel())
                        + " lookup=" + destination.getEntity(mob.getUUID()));
        if (arrived != null) arrived.discard();
        mob.discard();
    }

    /**
     * Places a ritual block and calls its spawnMyBoss method by reflection. The call must return
     * true, at least one mob must appear within 8 blocks, and spawner-type spawns must still be
     * blocked; the bodies and the block are then removed.
     */
    private static void ritual(ServerLevel level, String block, String entity)
            throws Exception {
        BlockPos pos = new BlockPos(96, 200, 96);
        ResourceLocation key = ResourceLocation.parse("cataclysm:" + block);
        check(BuiltInRegistries.BLOCK.containsKey(key), "missing ritual block " + key);
        level.setBlock(pos, BuiltInRegistries.BLOCK.get(key).defaultBlockState(), 2);
        BlockEntity be = Objects.requireNonNull(level.getBlockEntity(pos));
        if (entity != null) {
            // getMethod finds setEntityId only if it is public, inherited ones included.
            be.getClass().getMethod("setEntityId", EntityType.class).invoke(be,
                    BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(entity)));
        }
        // getDeclaredMethod finds only a method declared on the block entity's own runtime class;
        // setAccessible lets it be called even when it is not public.
        Method method = be.getClass().getDeclaredMethod("spawnMyBoss",
                ServerLevel.class, BlockPos.class);
        method.setAccessible(true);
        check(Boolean.TRUE.equals(method.invoke(be, level, pos)),
                "native ritual rejected " + block);
        // Checked after the call returns, so whatever allowance the ritual used must not outlast
        // it.
        check(DungeonPopulationPolicy.blocked(level, pos, MobSpawnType.SPAWNER),
                "ritual scope leaked " + block);
        var bodies = level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(8.0));
        check(!bodies.isEmpty(), "ritual reported success without a body " + block);
        bodies.forEach(Entity::discard);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
    }

    /**
     * ticks grows only while pending is set, so counting starts when start arms it, and the phase
     * runs on the 40th such tick.
     */
    private static void tick(ServerTickEvent.Post event) {
        if (!pending || ++ticks < 40) {
            return;
        }
        pending = false;
        MinecraftServer server = event.getServer();
        if (!resume) {
            fresh(server);
            return;
        }
        // Resume phase: the snapshot saved by a fresh run is checked against the restored world.
        scenario("restored surface bounds", () -> surfaceBounds(server));
        Snapshot snapshot = Snapshot.get(server);
        // 14 entries are expected, one per roster the fresh phase recorded: the dungeon types, the
        // spider lair and the eight tower rotations.
        check(snapshot.data.size() == 14, "missing persisted rosters "
                + snapshot.data.getAllKeys());
        for (String name : snapshot.data.getAllKeys()) {
            scenario("restart " + name, () -> {
                CompoundTag entry = snapshot.data.getCompound(name);
                ServerLevel level = level(server, entry.getString("dimension"));
                BlockPos origin = BlockPos.of(entry.getLong("origin"));
                // Lookups by UUID see only entities loaded in the level; start force-loaded these
                // sites' chunks.
                check(level.getEntity(entry.getUUID("killed")) == null,
                        name + " killed body returned");
                CompoundTag survivors = entry.getCompound("survivors");
                for (String uuid : survivors.getAllKeys()) {
                    var entity = level.getEntity(UUID.fromString(uuid));
                    check(entity instanceof Mob mob && mob.isPersistenceRequired(),
                            name + " survivor missing after disk restart " + uuid);
                }
                // Fixtures are rerun for the spider lair and the dungeon types. Towers get no
                // repeat, but every roster must still match its saved survivor count.
                if (name.equals("SPIDER")) {
                    SpiderLairLocationProvider.placeCombatFixtures(level, origin);
                    SpiderLairLocationProvider.spawnLairGuards(level, origin);
                } else if (!name.contains("tower:")) {
                    InstancedDungeonType.valueOf(name).placeFixtures(level, origin);
                }
                check(residents(level, origin).size() == survivors.size(),
                        name + " restart/re-entry replenished group");
            });
        }
        finish(server);
    }

    /**
     * Logs the verdict with the phase and counts, then halts the server, so each launch ends after
     * one phase.
     */
    private static void finish(MinecraftServer server) {
        MegaBornInChaos.LOGGER.info(
                "DUNGEON_POPULATION_SMOKE {} phase={} checks={} failures={}",
                failures.isEmpty() ? "PASS" : "FAIL", resume ? "Resume" : "Fresh",
                checks, failures);
        server.halt(false);
    }

    private interface Scenario {
        void run() throws Exception;
    }

    /**
     * Keeps all rosters as one compound in the overworld's data storage under
     * dungeon_population_smoke. computeIfAbsent loads the stored copy when one exists and
     * otherwise creates an empty one.
     */
    private static final class Snapshot extends SavedData {
        private final CompoundTag data;

        Snapshot() {
            this(new CompoundTag());
        }

        Snapshot(CompoundTag data) {
            this.data = data;
        }

        static Snapshot get(MinecraftServer server) {
            return server.overworld().getDataStorage().computeIfAbsent(
                    new Factory<>(Snapshot::new, (tag, provider) -> new Snapshot(tag)),
                    "dungeon_population_smoke");
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            // Saves a copy of the whole roster compound and ignores the tag passed in; on load the
            // same compound is handed back to the constructor.
            return data.copy();
        }
    }
}
