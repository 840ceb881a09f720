/*
 * Registers the volcano island and its template, loads tower decoration entities from the island
 * manifest, and runs the Ashlord boss encounter from a server tick that acts on one tick in 20.
 * Shared state lives in AshlordWorldData: the bound boss UUID and last position, the latched
 * researcher and arena flags, the finish and defeat state, and the set of decoration indices
 * already placed. tryStart is reached from the arena spawner's own tick or from the server tick.
 * The boss's end is handled by nativeVictory, reached from both the tick and the death event. The
 * join event turns away owned dragons that the world data does not accept. register must run
 * first, since decorate only places what it loaded.
 */
package com.elneren.megabossesrise;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elneren.megacore.boss.BossEncounterPhases;
import com.elneren.megacore.npc.NpcLocationData;
import com.elneren.megacore.npc.NpcService;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megastart.api.OffshoreIsland;
import com.elneren.megastart.api.OffshoreIslandRegistry;
import com.elneren.megastart.api.OffshoreIslandTemplate;
import com.elneren.megastart.api.StarterShelterApi;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.unusual.block_factorys_bosses.block.BossSpawnerBlock;
import net.unusual.block_factorys_bosses.block.entity.BossSpawnerBlockEntity;
import net.unusual.block_factorys_bosses.entity.boss.dragon.boss.InfernalDragonEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Single live native boss binding plus authored volcano composition. */
public final class AshlordRuntime {
    /**
     * Persistent-data flag set on dragons this runtime spawns. Rebinding, world-data updates on
     * death and join filtering all require it.
     */
    public static final String OWNED = "megabossesrise:owned_ashlord";
    private static final Logger LOG = LoggerFactory.getLogger(AshlordRuntime.class);
    /**
     * x and z are offsets that decorate adds to an origin derived from the island center; y is
     * used as an absolute height.
     */
    private record Decoration(double x, double y, double z, CompoundTag nbt) {}
    /**
     * Filled by register, and each call appends. An entry's index is the key stored in
     * data.populated and is part of its derived UUID, so manifest order must stay stable.
     */
    private static final List<Decoration> DECORATIONS = new ArrayList<>();

    static void register() {
        OffshoreIslandTemplate.register(MegaBossesRise.id("volcano_v1"),
                path -> MegaBossesRise.class.getResourceAsStream(path));
        OffshoreIslandRegistry.register(new OffshoreIslandRegistry.Definition(
                AshlordQuest.ISLAND, Direction.WEST, 240, 70,
                ResourceLocation.withDefaultNamespace("jungle"),
                MegaBossesRise.id("volcano_v1")));
        // A missing resource (via requireNonNull), malformed JSON or bad SNBT all end up as an
        // IllegalStateException, failing registration as a whole.
        try (InputStream in = MegaBossesRise.class.getResourceAsStream(
                "/data/megabossesrise/islands/volcano_v1/manifest.json");
             InputStreamReader reader = new InputStreamReader(Objects.requireNonNull(in),
                     StandardCharsets.UTF_8)) {
            for (JsonElement raw : JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonArray("native_entities")) {
                JsonObject json = raw.getAsJsonObject();
                JsonArray pos = json.getAsJsonArray("pos");
                DECORATIONS.add(new Decoration(pos.get(0).getAsDouble(), pos.get(1).getAsDouble(),
                        pos.get(2).getAsDouble(), TagParser.parseTag(json.get("snbt").getAsString())));
            }
        } catch (Exception failure) {
            throw new IllegalStateException("Invalid native tower decorations", failure);
        }
    }

    /**
     * Requires both the block chunk and its entity section to be loaded, because entity lookups
     * and spawns near the position are unreliable otherwise.
     */
    static boolean ready(ServerLevel level, BlockPos pos) {
        return level.hasChunkAt(pos) && level.areEntitiesLoaded(new ChunkPos(pos).toLong());
    }

    /** True when the position is the volcano arena's boss spawner. */
    public static boolean ownsSpawner(Level level, BlockPos pos) {
        // Only an exact match with the arena marker in the overworld counts.
        return level instanceof ServerLevel server && server.dimension() == Level.OVERWORLD
                && AshlordQuest.island(server) instanceof OffshoreIsland site
                && site.marker("arena").equals(pos);
    }

    /** Tries to start the encounter from the arena spawner's tick. */
    public static void spawnerTick(BossSpawnerBlockEntity spawner) {
        if (spawner.getLevel() instanceof ServerLevel level
                && AshlordQuest.island(level) instanceof OffshoreIsland site) tryStart(level, site,
                AshlordWorldData.get(level), spawner);
    }

    private static void tryStart(ServerLevel level, OffshoreIsland site,
                                 AshlordWorldData data,
                                 BossSpawnerBlockEntity spawner) {
        // A finished encounter or an already bound boss blocks any new spawn. Every later early
        // return leaves state untouched, so the attempt simply repeats on a later call.
        if (data.finished() || data.boss != null || !ready(level, spawner.getBlockPos())) return;
        // Eligible starters are alive, non-spectating players with FIGHT active within 8 blocks
        // (distance squared below 64) of the spawner's bottom center.
        List<ServerPlayer> nearby = level.players().stream()
                .filter(ServerPlayer::isAlive).filter(player -> !player.isSpectator())
                .filter(player -> AshlordQuest.active(player, AshlordQuest.FIGHT))
                .filter(player -> player.distanceToSqr(spawner.getBlockPos().getBottomCenter()) < 64.0)
                .toList();
        if (nearby.isEmpty()) return;
        BlockPos origin = site.marker("tower_origin");
        // Requires the whole tower footprint to be loaded: from origin minus 16 to origin plus 63
        // on x and z (80 blocks each way) and 144 blocks upward.
        if (!level.hasChunksAt(origin.offset(-16, 0, -16), origin.offset(63, 143, 63))) return;
        // The reward is authored in its undefeated state first; if that fails, the start is
        // abandoned.
        if (!ExpeditionBossRewards.authored(level, ExpeditionBossRewards.Boss.ASHLORD,
                site.marker("reward"), false)) return;
        // An owned dragon already within 160 blocks of the tower origin is rebound instead of
        // spawning a second one.
        List<InfernalDragonEntity> existing = level.getEntitiesOfClass(InfernalDragonEntity.class,
                new AABB(origin).inflate(160.0),
                entity -> entity.getPersistentData().getBoolean(OWNED));
        if (!existing.isEmpty()) { bind(data, existing.getFirst()); return; }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(AshlordQuest.BOSS);
        Entity entity = type.create(level);
        if (entity instanceof InfernalDragonEntity boss) {
            BlockPos pos = spawner.getBlockPos();
            boss.setPos(pos.getX(), pos.getY(), pos.getZ());
            boss.setPersistenceRequired();
            boss.getPersistentData().putBoolean(OWNED, true);
            // Only a test encounter if every starting player is in test scope; one normal player
            // makes it real.
            data.testEncounter = nearby.stream().allMatch(AshlordQuest::test);
            // Bound before addFreshEntity, so the join event fired during the add finds this UUID
            // already recorded.
            bind(data, boss);
            // On failure the binding is cleared and saved before throwing, so world data is not
            // left pointing at an absent entity.
            if (!level.addFreshEntity(boss)) {
                data.boss = null;
                data.setDirty();
                throw new IllegalStateException("Cannot add native Ashlord");
            }
            boss.onBossSpawnerSpawn(spawner);
            // The spawner block is removed after the spawn; the later data.boss check keeps the
            // encounter from restarting.
            level.removeBlock(pos, false);
            BossEncounterPhases.begin(boss, "ashlord-native-spawner");
            LOG.info("Ashlord encounter started: boss={}, arena={}, test={}",
                    boss.getUUID(), pos, data.testEncounter);
            return;
        }
        // Reached when the registered boss type no longer creates an InfernalDragonEntity.
        throw new IllegalStateException("Native Ashlord type changed");
    }

    static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % 20 != 0) return;
        ServerLevel level = server.overworld();
        OffshoreIsland site = AshlordQuest.island(level);
        if (site == null) return;
        AshlordWorldData data = AshlordWorldData.get(level);
        BlockPos home = AshlordQuest.home(level);
        // Any online unlocked player is enough. researcherArrived latches to true, so the host
        // keeps being placed after that player leaves.
        boolean unlocked = server.getPlayerList().getPlayers().stream().anyMatch(AshlordQuest::unlocked);
        if (unlocked && !data.researcherArrived) {
            data.researcherArrived = true;
            data.setDirty();
        }
        // The host's location is recorded whenever a shelter point exists, but the NPC itself is
        // ensured only once its chunk and entities are loaded.
        if (home != null && (unlocked || data.researcherArrived)) {
            NpcLocationData.get(level).remember(AshlordQuest.HOST, level, home);
            if (ready(level, home)) StarterShelterApi.readyShelter(level)
                    .ifPresent(shelter -> NpcService.ensureRole(level, AshlordQuest.HOST, home,
                            shelter.workplace("ashlord")));
        }
        BlockPos arena = site.marker("arena");
        // Latches the first time the arena chunk is loaded. From then on rewards are kept in sync
        // and spawning may be attempted.
        if (ready(level, arena) && !data.arenaPlaced) {
            data.arenaPlaced = true;
            data.setDirty();
        }
        if (data.boss != null) {
            Entity body = level.getEntity(data.boss);
            if (body instanceof InfernalDragonEntity dragon) {
                // A dragon in the "dead" state is finalized here as well as through died().
                if (dragon.isState("dead")) nativeVictory(dragon);
                else {
                    data.missingSeconds = 0;
                    // The saved position is only rewritten, and marked dirty, when the dragon
                    // moves to a new block.
                    if (!body.blockPosition().equals(data.bossPosition)) {
                        data.bossPosition = body.blockPosition();
                        data.setDirty();
                    }
                    // One non-test player on FIGHT within 160 blocks turns the encounter into a
                    // real one. Only tryStart sets the flag, so it stays false for this boss.
                    if (data.testEncounter && level.players().stream().anyMatch(player ->
                            !AshlordQuest.test(player) && AshlordQuest.active(player, AshlordQuest.FIGHT)
                            && player.distanceToSqr(dragon) < 160.0 * 160.0)) {
                        data.testEncounter = false;
                        data.setDirty();
                    }
                }
            } else if (data.observeMissing(ready(level, data.bossPosition))) {
                LOG.warn("Ashlord body absent in loaded chunk; recovery allowed at {}", data.bossPosition);
            }
        }
        // Re-applied on every pass, so the reward follows data.defeated once it is set.
        if (data.arenaPlaced) ExpeditionBossRewards.authored(level, ExpeditionBossRewards.Boss.ASHLORD,
                site.marker("reward"), data.defeated);
        if (data.arenaPlaced && !data.finished() && data.boss == null && ready(level, arena)) {
            if (level.getBlockEntity(arena) instanceof BossSpawnerBlockEntity spawner) tryStart(level,
                    site, data, spawner);
            else {
                // With no spawner block entity at the arena, a detached one is built there facing
                // west so tryStart can still run.
                Block block = BuiltInRegistries.BLOCK.get(
                        ResourceLocation.parse("block_factorys_bosses:boss_spawner"));
                BlockState state = block.defaultBlockState()
                        .setValue(BossSpawnerBlock.FACING, Direction.WEST);
                BossSpawnerBlockEntity fallback = new BossSpawnerBlockEntity(arena, state);
                fallback.setLevel(level);
                tryStart(level, site, data, fallback);
            }
        }
        // Runs on every pass, placing at most four pending decorations each time.
        decorate(level, site, data);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Victory credit goes to all online players regardless of dimension; the expedition
            // flow only runs for players in the overworld.
            AshlordQuest.creditEarlierVictory(player, data.defeated);
            if (player.serverLevel() == level) IslandExpeditionFlow.tick(player, site,
                    IslandExpeditionFlow.WEST, site.marker("tower_entrance"));
        }
    }

    /**
     * Resets the absence counter so a rebound body starts fresh.
     */
    private static void bind(AshlordWorldData data, Entity entity) {
        data.boss = entity.getUUID();
        data.bossPosition = entity.blockPosition();
        data.missingSeconds = 0;
        data.setDirty();
    }

    /**
     * BossVictoryBridge is told of any dead Infernal Dragon, owned or not; world data is finished
     * only for the owned, currently bound one.
     */
    public static void nativeVictory(InfernalDragonEntity boss) {
        if (!(boss.level() instanceof ServerLevel level) || !boss.isState("dead")) return;
        BossVictoryBridge.confirm(boss);
        if (!boss.getPersistentData().getBoolean(OWNED)) return;
        AshlordWorldData data = AshlordWorldData.get(level);
        if (!boss.getUUID().equals(data.boss)) return;
        data.finish();
        LOG.info("Ashlord definitive native death: boss={}, worldVictory={}", boss.getUUID(), data.defeated);
        // Only players within 160 blocks are credited. With a world victory they get credit for
        // every active earlier stage; otherwise only test players with FIGHT active get FIGHT.
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(boss) > 160.0 * 160.0) continue;
            if (data.defeated) AshlordQuest.creditEarlierVictory(player, true);
            else if (AshlordQuest.test(player) && AshlordQuest.active(player, AshlordQuest.FIGHT))
                QuestService.onExternalTrigger(player, AshlordQuest.FIGHT);
        }
    }

    /**
     * nativeVictory runs before the corpse is recorded, so the world data is finished before
     * finishCorpse sees the UUID.
     */
    static void died(LivingDeathEvent event) {
        if (event.getEntity() instanceof InfernalDragonEntity dragon && dragon.isState("dead")) {
            nativeVictory(dragon);
            if (dragon.level() instanceof ServerLevel level
                    && dragon.getPersistentData().getBoolean(OWNED))
                AshlordWorldData.get(level).finishCorpse(dragon.getUUID());
        }
    }

    /**
     * Owned dragons entering a level are filtered. An accepted corpse passes untouched, a dragon
     * the data does not accept is cancelled, and an accepted boss is rebound, which refreshes its
     * saved position.
     */
    static void joined(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getEntity() instanceof InfernalDragonEntity dragon
                && dragon.getPersistentData().getBoolean(OWNED)) {
            AshlordWorldData data = AshlordWorldData.get(level);
            if (data.acceptsCorpse(dragon.getUUID())) return;
            if (!data.acceptsBoss(dragon.getUUID())) {
                event.setCanceled(true);
                return;
            }
            bind(data, dragon);
        }
    }

    /**
     * The origin is the island center minus 240 on x and 224 on z. For a center at (1000, 64,
     * 2000), an entry at (10.5, 80, 3) lands at (770.5, 80, 1779). An entry is placed only when
     * its chunk is loaded and a player is within 96 blocks.
     */
    private static void decorate(ServerLevel level, OffshoreIsland site, AshlordWorldData data) {
        int processed = 0;
        int x0 = site.center().getX() - 240;
        int z0 = site.center().getZ() - 224;
        for (int i = 0; i < DECORATIONS.size() && processed < 4; ++i) {
            if (data.populated.contains(i)) continue;
            Decoration decoration = DECORATIONS.get(i);
            BlockPos pos = BlockPos.containing(x0 + decoration.x, decoration.y,
                    z0 + decoration.z);
            if (!ready(level, pos) || level.players().stream().noneMatch(player ->
                    player.distanceToSqr(pos.getCenter()) < 96.0 * 96.0)) continue;
            // The UUID is derived from the island center and the index, so a copy already in the
            // level is found and not duplicated. The index is still marked populated in that case.
            UUID uuid = UUID.nameUUIDFromBytes(
                    ("ashlord-decoration:" + site.center() + ":" + i)
                            .getBytes(StandardCharsets.UTF_8));
            if (level.getEntity(uuid) == null) {
                CompoundTag tag = decoration.nbt.copy();
                tag.putUUID("UUID", uuid);
                // List type 5 is the NBT float tag; a missing rotation defaults to zero yaw and
                // pitch.
                ListTag rotation = tag.getList("Rotation", 5);
                float yaw = rotation.isEmpty() ? 0.0F : rotation.getFloat(0);
                float pitch = rotation.size() < 2 ? 0.0F : rotation.getFloat(1);
                Entity entity = EntityType.loadEntityRecursive(tag, level,
                        loaded -> {
                            loaded.moveTo(x0 + decoration.x, decoration.y, z0 + decoration.z,
                                    yaw, pitch);
                            return loaded;
                        });
                // A decoration that cannot be loaded or added aborts the tick with an exception
                // instead of being marked populated.
                if (entity == null || !level.addFreshEntity(entity)) throw new IllegalStateException(
                        "Cannot place native tower decoration " + i);
            }
            data.populated.add(i);
            data.setDirty();
            ++processed;
        }
    }
}
