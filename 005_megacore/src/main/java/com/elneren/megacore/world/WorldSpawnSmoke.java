/*
 * When the system property megacore.worldSpawnSmoke is true, this runs one spawn test pass after
 * the server starts and then halts the server. It puts two fake survival players into the
 * overworld's player list and runs a fixed order of scenarios, or only the nearby-elite resume
 * scenario when the resume property is set. Each assertion goes through check, which counts the
 * case and records any failed message. Each scenario is wrapped so a thrown exception becomes a
 * failure and later scenarios still run. Non-public parts of the game are reached by reflection:
 * the mob goal selector, PartyQuestData.load, the mixin census hook and
 * SpawnState.canSpawnForCategory.
 */
package com.elneren.megacore.world;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elneren.megacore.MegaCore;
import com.elneren.megacore.mixin.SpawnPlayersAccessor;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.PartyQuestData;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestProgressScope;
import com.elneren.megacore.quest.QuestRepository;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LocalMobCapCalculator;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class WorldSpawnSmoke {
    /**
     * Holds failure messages from both check and scenario for the summary that start logs; start
     * clears it so each run reports only its own failures.
     */
    private static final List<String> FAILURES = new ArrayList<>();
    /**
     * Goes up once per check call, passed or failed; an exception caught by scenario adds a
     * failure but does not add a case.
     */
    private static int cases;
    /**
     * Reference position for difficulty lookups, policy checks and chunk tests; new ChunkPos(SITE)
     * is chunk (16,16), because 256 / 16 = 16.
     */
    private static final BlockPos SITE = new BlockPos(256, 220, 256);

    private WorldSpawnSmoke() {
    }

    /**
     * Boolean.getBoolean is true only when the property text is "true", ignoring case, so any
     * other value leaves the listener unregistered.
     */
    public static void register() {
        if (Boolean.getBoolean("megacore.worldSpawnSmoke")) NeoForge.EVENT_BUS.addListener(WorldSpawnSmoke::start);
    }

    static void check(boolean result, String message) {
        cases++;
        if (!result) {
            FAILURES.add(message);
            MegaCore.LOGGER.error("B05_SMOKE FAIL {}", message);
        }
    }

    /**
     * Catches Throwable, not just Exception, so assertion errors and reflective
     * InvocationTargetExceptions are recorded as well; the stored text is the throwable's toString
     * prefixed by the scenario name.
     */
    private static void scenario(String name, Scenario action) {
        try {
            action.run();
        } catch (Throwable t) {
            FAILURES.add(name + ": " + t);
            MegaCore.LOGGER.error("B05_SMOKE " + name, t);
        }
    }

    /**
     * nameUUIDFromBytes derives the UUID only from the name, so the same name gives the same
     * profile on every run; y 221 puts the player one block above the SITE layer.
     */
    private static ServerPlayer actor(ServerLevel level, String name, int x) {
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(
                StandardCharsets.UTF_8)), name));
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(x, 221, 272);
        return player;
    }

    /**
     * Scenarios share the two actors and the level, so their order matters: restrictions expects
     * elites to be locked, and eliteProgression unlocks them for the scenarios that follow.
     */
    private static void start(ServerStartedEvent event) {
        FAILURES.clear();
        cases = 0;
        ServerLevel level = event.getServer().overworld();
        // Sets the time of day to 6000, which is midday.
        level.setDayTime(6000);
        ServerPlayer a = actor(level, "B05First", 216), b = actor(level, "B05Second", 344);
        List<ServerPlayer> actors = List.of(a, b);
        // Adding the fake players straight to the level's player list makes level-wide player
        // queries see them; the finally block removes them before the server halts.
        level.players().addAll(actors);
        try {
            if (Boolean.getBoolean("megacore.worldSpawnSmoke.resume"))
                scenario("nearby elite restart", () -> NearbyEliteSmoke.resume(level, actors));
            else {
                scenario("creation restrictions", () -> restrictions(level, a));
                scenario("elite world progression", () -> eliteProgression(level, actors));
                scenario("native wildlife", () -> wildlife(level, actors));
                scenario("overlap", () -> overlap(level, actors));
                scenario("nearby day/night movement and independent caves",
                        () -> NearbyPopulationSmoke.verify(level, actors));
                scenario("nearby elite native replenishment", () -> NearbyEliteSmoke.verify(level, actors));
            }
        } finally {
            level.players().removeAll(actors);
        }
        MegaCore.LOGGER.info(
            "B05_SMOKE {} cases={} failures={}", FAILURES.isEmpty() ? "PASS" : "FAIL", cases, FAILURES
        );
        // halt(false) stops the server without waiting, so the test run ends once the summary line
        // is logged.
        event.getServer().halt(false);
    }

    /**
     * Runs while elite spawning is still locked: vexes must be refused as natural additions,
     * evokers still admitted. Each approved elite type must be refused for NATURAL and
     * CHUNK_GENERATION, by the daytime policy and by addFreshEntity, yet stay allowed for SPAWNER,
     * STRUCTURE and SPAWN_EGG.
     */
    private static void restrictions(ServerLevel level, ServerPlayer actor) throws Exception {
        Vex vex = EntityType.VEX.create(level);
        vex.setPos(256, 224, 256);
        check(!level.addFreshEntity(vex), "native add admitted vex");
        vex.discard();
        Evoker evoker = EntityType.EVOKER.create(level);
        evoker.setPos(256, 224, 256);
        // Gives the evoker a target, so a summon goal that refuses to start is refused for a
        // reason other than having nothing to attack.
        evoker.setTarget(actor);
        check(level.addFreshEntity(evoker), "evoker removed with vex");
        // goalSelector is a protected field of Mob, so reflection is the way to read the evoker's
        // registered goals from here.
        Field goals = Mob.class.getDeclaredField("goalSelector");
        goals.setAccessible(true);
        Set<WrappedGoal> available = ((GoalSelector) goals.get(evoker)).getAvailableGoals();
        List<Goal> summons = available.stream()
                .map(WrappedGoal::getGoal)
                .filter(g -> g.getClass().getName().contains("EvokerSummonSpellGoal"))
                .toList();
        // The summon goal must still be registered exactly once but refuse to start.
        check(
            summons.size() == 1 && !summons.getFirst().canUse(),
            "native evoker still starts empty summon"
        );
        check(
            available.stream().anyMatch(g -> g.getGoal().getClass().getName().contains("EvokerAttackSpellGoal")),
            "evoker lost native fang attack"
        );
        evoker.discard();
        List<EntityType<?>> elites = BuiltInRegistries.ENTITY_TYPE.stream().filter(SpawnEcology::elite).toList();
        // The elite catalog is expected to hold exactly 20 registered entity types; the message
        // logs the real count.
        check(elites.size() == 20, "approved elite catalog is incomplete: " + elites.size());
        for (EntityType<?> type : elites) {
            for (MobSpawnType reason : List.of(MobSpawnType.NATURAL, MobSpawnType.CHUNK_GENERATION)) {
                check(
                    !DaytimeHostilePolicy.check(type, level, reason, SITE, () -> true),
                    "natural elite placement admitted " + type + "/" + reason
                );
                Mob mob = (Mob) type.create(level);
                mob.setPos(256, 224, 256);
                // finalizeSpawn with the natural reason marks the mob as a natural spawn before
                // addFreshEntity sees it.
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(SITE), reason, null);
                check(!level.addFreshEntity(mob), "natural elite add admitted " + type + "/" + reason);
                mob.discard();
            }
            for (MobSpawnType reason : List.of(
                MobSpawnType.SPAWNER,
                MobSpawnType.STRUCTURE,
                MobSpawnType.SPAWN_EGG
            )) {
                check(
                    !WorldMobRestrictions.blocked(type, reason, level),
                    "scripted/spawner elite disabled " + type + "/" + reason
                );
            }
        }
    }

    /**
     * Reads the unlock quest and the next quest from system properties; a missing property throws
     * from requireNonNull, and scenario records that as a failure. It checks the unlock quest is
     * the next quest's prerequisite and is party scoped. Then it forces that quest's state by
     * rewriting saved party quest data and expects natural elites to open only once the quest is
     * COMPLETED.
     */
    private static void eliteProgression(ServerLevel level, List<ServerPlayer> actors) throws Exception {
        ResourceLocation quest = ResourceLocation.parse(Objects.requireNonNull(
            System.getProperty("megacore.worldSpawnSmoke.unlockQuest"), "Missing scenario unlock quest"
        ));
        QuestDefinition firstActTwo = QuestRepository.get(ResourceLocation.parse(Objects.requireNonNull(
            System.getProperty("megacore.worldSpawnSmoke.nextQuest"), "Missing scenario next quest"
        ))).orElseThrow();
        check(
            quest.equals(firstActTwo.prerequisite()),
            "elite milestone differs from actual Act II prerequisite"
        );
        check(
            QuestRepository.get(quest).orElseThrow().progressScope() == QuestProgressScope.PARTY,
            "elite milestone is not world-party scoped"
        );
        UUID party = PartyContext.partyId(level);
        check(party.equals(PartyContext.partyId(actors.get(1))), "world party differs for second player");
        PartyQuestData data = PartyQuestData.get(level);
        // Saves the current party quest data to NBT, adds an ACTIVE entry with current 1 for the
        // unlock quest under this party's id, and reloads it, so the gate sees an open but
        // unfinished milestone.
        CompoundTag saved = data.save(new CompoundTag(), level.registryAccess());
        CompoundTag parties = saved.getCompound("parties");
        CompoundTag partyTag = parties.getCompound(party.toString());
        CompoundTag entries = partyTag.getCompound("entries");
        CompoundTag entry = new CompoundTag();
        entry.putString("status", "ACTIVE");
        entry.putInt("current", 1);
        entries.put(quest.toString(), entry);
        partyTag.put("entries", entries);
        parties.put(party.toString(), partyTag);
        saved.put("parties", parties);
        // load is not public, so it is reached through reflection; invoke(null, ...) calls it as a
        // static method, and the result replaces the stored data under "megacore_party_quests".
        Method load = PartyQuestData.class.getDeclaredMethod(
            "load", CompoundTag.class, HolderLookup.Provider.class
        );
        load.setAccessible(true);
        level.getDataStorage().set(
            "megacore_party_quests",
            (PartyQuestData) load.invoke(null, saved, level.registryAccess())
        );
        check(
            !SpawnEcology.naturalElitesEnabled(level),
            "objective done but unreported opened elites"
        );
        // Changes entry in place and loads saved again; this relies on entry still being the tag
        // held inside saved.
        entry.putString("status", "COMPLETED");
        level.getDataStorage().set(
            "megacore_party_quests",
            (PartyQuestData) load.invoke(null, saved, level.registryAccess())
        );
        check(SpawnEcology.naturalElitesEnabled(level), "completed world milestone did not open elites");
        // Saves and reloads the now-completed data once more, so the unlock must survive a full
        // save and load of quest data, not just the injected tag.
        data = PartyQuestData.get(level);
        level.getDataStorage().set(
            "megacore_party_quests",
            (PartyQuestData) load.invoke(null, data.save(new CompoundTag(), level.registryAccess()), level.registryAccess())
        );
        check(SpawnEcology.naturalElitesEnabled(level), "elite unlock lost after quest data reload");
        // Marks the replaced data dirty so storage treats the forced quest state as changed.
        PartyQuestData.get(level).setDirty();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE.stream().filter(SpawnEcology::elite).toList()) {
            for (MobSpawnType reason : List.of(MobSpawnType.NATURAL, MobSpawnType.CHUNK_GENERATION)) {
                check(
                    !WorldMobRestrictions.blocked(type, reason, level),
                    "Act II gate still blocks " + type + "/" + reason
                );
            }
            Mob mob = (Mob) type.create(level);
            // Places each elite one block above SITE and finalizes it as NATURAL; after the
            // unlock, addFreshEntity must admit every elite type.
            mob.setPos(SITE.getX(), SITE.getY() + 1, SITE.getZ());
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(SITE), MobSpawnType.NATURAL, null);
            check(
                level.addFreshEntity(mob),
                "native entity addition blocked after Act II: " + type
            );
            mob.discard();
        }
        // Picks the first elite whose category is WATER_CREATURE; orElseThrow fails the scenario
        // when the catalog has none.
        EntityType<?> fish = BuiltInRegistries.ENTITY_TYPE.stream()
            .filter(SpawnEcology::elite)
            .filter(type -> type.getCategory() == MobCategory.WATER_CREATURE)
            .findFirst()
            .orElseThrow();
        NaturalSpawner.SpawnState state = census(level, actors, List.of());
        SpawnEcology.Frame frame = ((SpawnEcology.State) state).megacore$ecology();
        Method can = NaturalSpawner.SpawnState.class.getDeclaredMethod(
            "canSpawnForCategory", MobCategory.class, ChunkPos.class
        );
        can.setAccessible(true);
        // The try-with-resources closes the ELITE pass scope even if a check throws. Inside it,
        // the water category may spawn in chunk (16,16) at first. After one aquatic elite is
        // counted, both MONSTER and the water category must be refused, because all elites share
        // one slot across categories.
        try (DaytimeHostilePolicy.Scope pass = SpawnEcology.pass(frame, SpawnEcology.Pool.ELITE)) {
            check(
                (boolean) can.invoke(state, fish.getCategory(), new ChunkPos(SITE)),
                "native aquatic category cannot enter elite pass"
            );
            Entity resident = fish.create(level);
            resident.setPos(SITE.getX(), SITE.getY() + 1, SITE.getZ());
            frame.countElite(resident);
            check(
                !(boolean) can.invoke(state, MobCategory.MONSTER, new ChunkPos(SITE)),
                "aquatic elite did not occupy shared land slot"
            );
            check(
                !(boolean) can.invoke(state, fish.getCategory(), new ChunkPos(SITE)),
                "second aquatic elite bypassed shared slot"
            );
            resident.discard();
        }
    }

    /**
     * run may throw checked exceptions, so reflective scenarios can be passed as lambdas.
     */
    @FunctionalInterface
    private interface Scenario {
        void run() throws Exception;
    }

    /**
     * Stands in for the game's mob cap calculator, built with a null chunk map: it only reports
     * which actors are near a chunk and records nothing. Example: chunk (16,16) has middle block x
     * 264 and z 264, so actors at x 216 and 344 (z 272) are 48 and 80 away on x and both count as
     * near.
     */
    private static final class Players extends LocalMobCapCalculator implements SpawnPlayersAccessor {
        private final List<ServerPlayer> actors;

        Players(List<ServerPlayer> actors) {
            super(null);
            this.actors = actors;
        }

        @Override
        public List<ServerPlayer> megacore$playersNear(ChunkPos chunk) {
            // Nearness is a square test: at most 128 blocks on x and on z separately, not a
            // circular distance.
            return actors.stream()
                .filter(player -> Math.abs(player.getBlockX() - chunk.getMiddleBlockX()) <= 128
                    && Math.abs(player.getBlockZ() - chunk.getMiddleBlockZ()) <= 128)
                .toList();
        }

        @Override
        public void addMob(ChunkPos chunk, MobCategory category) {
        }

        /**
         * Any category may spawn in a chunk as long as at least one actor is near it.
         */
        public boolean canSpawn(MobCategory category, ChunkPos chunk) {
            return !megacore$playersNear(chunk).isEmpty();
        }
    }

    public static NaturalSpawner.SpawnState census(
        ServerLevel level,
        List<ServerPlayer> actors,
        List<? extends Entity> entities
    ) throws Exception {
        // Uses 578 as the loaded chunk count when the caller gives none.
        return census(level, actors, entities, 578);
    }

    static NaturalSpawner.SpawnState census(
        ServerLevel level,
        List<ServerPlayer> actors,
        List<? extends Entity> entities,
        int loadedChunks
    ) throws Exception {
        // Loads the chunk under each actor before the census so the getter below finds them.
        for (ServerPlayer actor : actors) {
            level.getChunkAt(actor.blockPosition());
        }
        // Calls the census hook that the mixin adds to the chunk source.
        Method method = Arrays.stream(level.getChunkSource().getClass()
            .getDeclaredMethods())
            .filter(m -> m.getName().contains("megacore$census") && m.getParameterCount() == 5)
            .findFirst()
            .orElseThrow();
        method.setAccessible(true);
        // The getter unpacks the long chunk key into x and z and hands that chunk to the consumer.
        NaturalSpawner.ChunkGetter getter = (key, consumer) -> consumer.accept(level.getChunk(
            ChunkPos.getX(key), ChunkPos.getZ(key)
        ));
        // Passed as the original operation, so the hook can fall back to vanilla
        // NaturalSpawner.createState with the first four arguments.
        Operation<NaturalSpawner.SpawnState> nativeCensus = args -> NaturalSpawner.createState(
            (Integer) args[0],
            (Iterable) args[1],
            (NaturalSpawner.ChunkGetter) args[2],
            (LocalMobCapCalculator) args[3]
        );
        return (NaturalSpawner.SpawnState) method.invoke(
                level.getChunkSource(),
                loadedChunks,
                entities,
                getter,
                new Players(actors),
                nativeCensus
            );
    }

    /**
     * Box from 240 to 304 on x and z and 220 to 228 on y; it covers the 256..287 grass patch with
     * margin and holds only mobs whose type counts as wildlife.
     */
    private static List<Mob> patchAnimals(ServerLevel level) {
        return level.getEntitiesOfClass(
            Mob.class,
            new AABB(240, 220, 240, 304, 228, 304),
            m -> SpawnEcology.wildlife(m.getType())
        );
    }

    /**
     * Builds a 32 by 32 grass patch at SITE with four air layers above it, then checks the
     * wildlife rules. A far-away herd must not block local spawning. Natural spawning must refill
     * the empty patch far enough from players. A death must hold a refill vacancy that survives
     * serialization and later expires. Persistent farm animals must count against the local room.
     */
    private static void wildlife(ServerLevel level, List<ServerPlayer> actors) throws Exception {
        for (int x = 256; x < 288; x++) {
            for (int z = 256; z < 288; z++) {
                // Flag 2 sends the change to clients without updating neighbour blocks.
                level.setBlock(new BlockPos(x, 220, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
                for (int y = 221; y < 225; y++)
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            }
        }
        List<Entity> remote = new ArrayList<>();
        // Thirty no-AI cows at x 600..629, z 600, far outside the 128-block reach of both actors,
        // fill the creature count without being near the patch.
        for (int i = 0; i < 30; i++) {
            Cow cow = EntityType.COW.create(level);
            cow.setPos(600 + i, 221, 600);
            cow.setNoAi(true);
            level.addFreshEntity(cow);
            remote.add(cow);
        }
        NaturalSpawner.SpawnState state = census(level, actors, remote);
        check(
            state.getMobCategoryCounts().getInt(MobCategory.CREATURE) >= 30,
            "fixture did not fill remote native creature budget"
        );
        SpawnEcology.Frame frame = ((SpawnEcology.State) state).megacore$ecology();
        check(
            frame.wildlifeRoom(new ChunkPos(SITE)),
            "remote native population blocks local wildlife"
        );
        // Seeds the level random so the spawn attempts repeat the same way on each run.
        level.random.setSeed(5020L);
        // Up to 30 rounds, stopping at the first round that leaves any wildlife in the patch.
        // Chunks 16..17 on x and z cover blocks 256..287, the grass patch.
        for (int round = 0; round < 30 && patchAnimals(level).isEmpty(); round++) {
            for (int x = 16; x <= 17; x++) {
                for (int z = 16; z <= 17; z++) {
                    NaturalSpawner.spawnForChunk(
                        level,
                        level.getChunk(x, z),
                        state,
                        true,
                        false,
                        true
                    );
                }
            }
        }
        List<Mob> spawned = patchAnimals(level);
        MegaCore.LOGGER.info(
            "B05_SMOKE wildlife count={} species={} biome={}",
            spawned.size(),
            spawned.stream().map(m -> BuiltInRegistries.ENTITY_TYPE.getKey(m.getType())).toList(),
            level.getBiome(SITE).unwrapKey()
        );
        check(!spawned.isEmpty(), "native spawning failed to replenish empty grass habitat");
        for (Mob animal : spawned) {
            check(animal.getSpawnType() == MobSpawnType.NATURAL, "wildlife bypassed native finalization");
            // 1024.0 is 32 squared, so each new animal must be at least 32 blocks from every
            // actor.
            check(
                actors.stream().allMatch(p -> p.distanceToSqr(animal) >= 1024.0),
                "wildlife created too close to player"
            );
        }
        if (!spawned.isEmpty()) {
            Mob killed = spawned.getFirst();
            BlockPos death = killed.blockPosition();
            killed.remove(Entity.RemovalReason.KILLED);
            List<Entity> rest = new ArrayList<>(remote);
            rest.addAll(patchAnimals(level));
            // Runs a new census with the far herd plus the animals still alive in the patch. The
            // killed animal's place must show as a held peaceful slot, with no wildlife room at
            // the death position.
            frame = ((SpawnEcology.State) census(level, actors, rest)).megacore$ecology();
            check(
                frame.held(SpawnEcology.Pool.PEACEFUL) > 0 && !frame.wildlifeRoom(death),
                "animal death vacancy missing from loaded-player census"
            );
            // Round-trips the refill delays through NBT. The killed animal's record must be active
            // now and gone 6001 ticks later.
            SpawnRefillDelays delays = SpawnRefillDelays.get(level);
            SpawnRefillDelays restored = SpawnRefillDelays.load(
                delays.save(new CompoundTag(), level.registryAccess()),
                level.registryAccess()
            );
            check(
                restored.activeSlots(level.getGameTime()).stream().anyMatch(
                    s -> s.entity().equals(killed.getUUID())
                ),
                "animal refill record lost during serialization"
            );
            check(
                restored.activeSlots(level.getGameTime() + 6001L).stream().noneMatch(
                    s -> s.entity().equals(killed.getUUID())
                ),
                "animal refill never expires"
            );
        }
        for (Mob animal : patchAnimals(level)) animal.discard();
        List<Entity> farms = new ArrayList<>(remote);
        // Ten persistent, no-AI cows in a 2 by 5 block at x 270..271, z 270..274 (i % 2 and i /
        // 2), inside chunk (16,16).
        for (int i = 0; i < 10; i++) {
            Cow cow = EntityType.COW.create(level);
            cow.setPos(270 + i % 2, 221, 270 + i / 2);
            cow.setPersistenceRequired();
            cow.setNoAi(true);
            level.addFreshEntity(cow);
            farms.add(cow);
        }
        state = census(level, actors, farms);
        frame = ((SpawnEcology.State) state).megacore$ecology();
        check(
            !frame.wildlifeRoom(new ChunkPos(SITE)),
            "native census ignored persistent farm animals"
        );
        // Ten spawn rounds must leave exactly the ten farm cows in the patch, with nothing added
        // and nothing removed.
        for (int round = 0; round < 10; round++) {
            for (int x = 16; x <= 17; x++) {
                for (int z = 16; z <= 17; z++) {
                    NaturalSpawner.spawnForChunk(level, level.getChunk(x, z), state, true, false, true);
                }
            }
        }
        check(patchAnimals(level).size() == 10, "repopulation overfilled or removed the farm");
        // farms also holds the 30 remote cows, so this discards every cow the scenario added.
        for (Entity entity : farms) entity.discard();
    }

    /**
     * Moves the actors and builds frames directly, without a census; the new positions stay in
     * place for the scenarios that run after it.
     */
    private static void overlap(ServerLevel level, List<ServerPlayer> actors) throws Exception {
        ServerPlayer a = actors.getFirst(), b = actors.getLast();
        a.setPos(256, 221, 256);
        b.setPos(336, 221, 256);
        for (ServerPlayer actor : actors) {
            level.getChunkAt(actor.blockPosition());
        }
        level.getChunkAt(new BlockPos(216, 221, 256));
        level.getChunkAt(new BlockPos(296, 221, 256));
        // Counts one unadded zombie at x 216 six times, which is 40 blocks from the first actor
        // and 120 from the second. The point at x 296, 40 blocks from both actors, must then have
        // no nearby room.
        SpawnEcology.Frame frame = new SpawnEcology.Frame(level, 578, new Players(actors));
        Zombie resident = EntityType.ZOMBIE.create(level);
        resident.setPos(216, 221, 256);
        for (int i = 0; i < 6; i++)
            frame.countNearby(resident);
        check(
            frame.nearbyPopulation.count() == 6,
            "overlap fixture did not establish six loaded nearby residents"
        );
        check(
            !frame.nearbyRoom(new BlockPos(296, 221, 256)),
            "second actor bypassed full first actor cap"
        );
        // With actors at x 276 and 216 and a fresh frame holding no residents, x 256 is 20 blocks
        // from the nearest actor and must still be refused.
        a.setPos(276, 221, 256);
        b.setPos(216, 221, 256);
        frame = new SpawnEcology.Frame(level, 578, new Players(actors));
        check(
            !frame.nearbyRoom(new BlockPos(256, 221, 256)),
            "second actor bypassed nearest-player distance"
        );
        resident.discard();
    }

}
