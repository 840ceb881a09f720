/*
 * Runs the yeti island content on the overworld from server event hooks. Each second, `tick`
 * builds the next piece of island content, checks the tracked boss, and places or removes the
 * hunter and partner NPCs. It then walks each player through the expedition and the AWAKEN and
 * FIGHT quest triggers. All progress lives in the persistent `YetiWorldData`, which `materialize`,
 * `spawnBoss`, `reconcileBoss` and the native boss callbacks `nativeAwakened` and `nativeVictory`
 * share. `joined` cancels partner NPCs that would appear away from the partner's current home.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationBeginResult;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.npc.NpcService;
import com.elneren.megacore.npc.SurvivorNpcEntity;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megastart.api.OffshoreIsland;
import com.elneren.megastart.api.OffshoreIslandRegistry;
import com.elneren.megastart.api.StarterShelterApi;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.unusual.block_factorys_bosses.configuration.ServerConfiguration;

public final class YetiRuntime {
    /**
     * Structure template that `nativeTemplate` loads, both to place the arena and to spawn the
     * arena's entities.
     */
    private static final ResourceLocation TEMPLATE =
            ResourceLocation.parse("block_factorys_bosses:yeti_arena");
    /**
     * Persistent-data flag put on the yeti spawned here; the boss lookup and both native callbacks
     * ignore living entities without it.
     */
    private static final String OWNED = "megabossesrise:owned_yeti";

    private YetiRuntime() {}

    /**
     * Turns off the boss library's `CAN_USE_ROLL` setting, then gives an existing island location
     * record its missing safe-arrival anchor.
     */
    static void serverStarted(ServerStartedEvent event) {
        ServerConfiguration.CAN_USE_ROLL.set(false);
        upgradeIslandArrival(event.getServer().overworld());
    }

    /**
     * The saved `partnerReturned` flag wins. Otherwise a live check needs a ready shelter and a
     * test player in this level who has completed FIGHT and stands within 48 blocks of the
     * hunter's home.
     */
    static boolean returned(ServerLevel level) {
        if (YetiWorldData.get(level).partnerReturned) return true;
        StarterShelterApi.Shelter shelter = StarterShelterApi.readyShelter(level).orElse(null);
        return shelter != null && level.getServer().getPlayerList().getPlayers()
                .stream().anyMatch(player -> YetiQuest.test(player)
                        && QuestService.isCompleted(player, YetiQuest.FIGHT)
                        && player.serverLevel() == level
                        && near(player, YetiQuest.hunterHome(shelter), 48));
    }

    /**
     * Returns the shelter-based home once `returned` holds, or null if no shelter is ready then;
     * before that it returns the partner's camp position on the island.
     */
    static BlockPos partnerHome(ServerLevel level, OffshoreIsland site) {
        if (returned(level)) {
            return StarterShelterApi.readyShelter(level)
                    .map(YetiQuest::returnedPartnerHome).orElse(null);
        }
        return YetiQuest.partner(site);
    }

    static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once per second.
        if (server.getTickCount() % 20 != 0) return;
        ServerLevel level = server.overworld();
        OffshoreIsland site = OffshoreIslandRegistry.find(level, YetiQuest.ISLAND).orElse(null);
        if (site == null) return;
        YetiWorldData data = YetiWorldData.get(level);
        // Content is built before the boss is checked, so the arena flag read just after is
        // already current for this tick.
        materialize(level, site, data);
        reconcileBoss(level, site, data);
        // The reward approach is taken 20 blocks along +Z and one block up from the arena;
        // `rewardReady` later gates whether the boss may spawn.
        BlockPos rewardApproach = IslandPlaces.bossApproach(site, YetiQuest.arena(site).offset(0, 1, 20));
        boolean rewardReady = ExpeditionBossRewards.island(level, ExpeditionBossRewards.Boss.SKOR,
                rewardApproach, YetiQuest.arena(site), data.arenaPlaced, data.defeated);
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        boolean eligible = players.stream().anyMatch(YetiQuest::unlocked);
        // This latch is set once any player has unlocked the quest without being a test player,
        // and it is never cleared here.
        if (!data.hunterArrived && players.stream().anyMatch(
                p -> YetiQuest.unlocked(p) && !YetiQuest.test(p))) {
            data.hunterArrived = true;
            data.setDirty();
        }
        StarterShelterApi.readyShelter(level).ifPresent(shelter -> {
            BlockPos home = YetiQuest.hunterHome(shelter);
            // The saved return flag is only set after a rescue, when a non-test player who has
            // completed FIGHT is within 48 blocks of the hunter's home.
            if (data.rescued && !data.partnerReturned && players.stream().anyMatch(
                    p -> !YetiQuest.test(p)
                            && QuestService.isCompleted(p, YetiQuest.FIGHT)
                            && p.serverLevel() == level && near(p, home, 48))) {
                data.partnerReturned = true;
                data.setDirty();
            }
            // The hunter is removed only while he has not arrived and no online player has the
            // quest unlocked; otherwise the role is kept at the shelter.
            if (!data.hunterArrived && !eligible) {
                removeLoadedRole(level, YetiQuest.HUNTER, home, null);
            } else {
                NpcService.ensureRole(level, YetiQuest.HUNTER, home,
                        shelter.workplace("hunter"));
            }
        });
        BlockPos partnerHome = partnerHome(level, site);
        if (partnerHome != null) {
            // Partners found near the island camp or the shelter home are discarded unless they
            // stand within 4 blocks of the current home, so only one spot keeps a partner.
            removeLoadedRole(level, YetiQuest.PARTNER, YetiQuest.partner(site), partnerHome);
            StarterShelterApi.readyShelter(level).ifPresent(s ->
                    removeLoadedRole(level, YetiQuest.PARTNER,
                            YetiQuest.returnedPartnerHome(s), partnerHome));
            if (returned(level)) {
                StarterShelterApi.readyShelter(level).ifPresent(s -> NpcService.ensureRole(level,
                        YetiQuest.PARTNER, partnerHome, s.workplace("hunter_partner")));
            }
            else if (data.partnerCampPlaced) {
                // Before the return, the partner is only placed once its camp has been marked
                // placed, and it uses the float overload of `ensureRole` instead of a workplace.
                NpcService.ensureRole(level, YetiQuest.PARTNER, partnerHome, 225.0F);
            }
        }
        for (ServerPlayer player : players) {
            if (player.serverLevel() != level) continue;
            IslandExpeditionFlow.tick(player, site, IslandExpeditionFlow.NORTH, partnerHome);
            if (!YetiQuest.needsEncounter(player)) continue;
            // After a persistent defeat, players who still need the encounter get AWAKEN (if
            // active) and FIGHT fired at once, so late players catch up without a boss.
            if (data.defeated) {
                if (YetiQuest.active(player, YetiQuest.AWAKEN)) {
                    QuestService.onExternalTrigger(player, YetiQuest.AWAKEN);
                }
                QuestService.onExternalTrigger(player, YetiQuest.FIGHT);
                continue;
            }
            // The boss spawns only with the reward ready, the arena placed, no boss tracked and
            // this player within 40 blocks. The filtered set always holds this player, so
            // `allMatch` is true only if every nearby player needing the encounter is a test
            // player.
            if (rewardReady && data.arenaPlaced && data.boss == null
                    && near(player, YetiQuest.arena(site), 40)) {
                data.testEncounter = players.stream().filter(p -> p.serverLevel() == level
                        && YetiQuest.needsEncounter(p) && near(p, YetiQuest.arena(site), 40))
                        .allMatch(YetiQuest::test);
                spawnBoss(level, site, data);
            }
            if (YetiQuest.active(player, YetiQuest.AWAKEN)
                    && data.boss != null && data.awakened) {
                QuestService.onExternalTrigger(player, YetiQuest.AWAKEN);
            }
            // A non-test player coming within 128 blocks of a live boss clears the test flag, so
            // the coming victory counts as a persistent defeat.
            if (data.boss != null && data.testEncounter && !YetiQuest.test(player)
                    && near(player, YetiQuest.arena(site), 128)) {
                data.testEncounter = false;
                data.setDirty();
            }
        }
    }

    /**
     * Compares squared distance to the block centre, so no square root is taken; radius 48 gives a
     * limit of 2304.
     */
    private static boolean near(Entity entity, BlockPos pos, int radius) {
        return entity.distanceToSqr(pos.getCenter()) <= (double) radius * radius;
    }

    private static void arrive(ServerPlayer player, ResourceLocation quest,
                               BlockPos pos, int radius) {
        if (YetiQuest.active(player, quest) && near(player, pos, radius)) {
            QuestService.onExternalTrigger(player, quest);
        }
    }

    /**
     * Does nothing unless the chunk at `old` is loaded. It scans an 8-block box around `old` for
     * NPCs of the role and discards those more than 4 blocks from `desired`; with a null `desired`
     * it discards every match.
     */
    private static void removeLoadedRole(ServerLevel level, ResourceLocation role,
                                         BlockPos old, BlockPos desired) {
        if (!level.hasChunkAt(old)) return;
        for (SurvivorNpcEntity npc : level.getEntitiesOfClass(SurvivorNpcEntity.class,
                new AABB(old).inflate(8.0), e -> role.equals(e.roleId()))) {
            if (desired == null || !near(npc, desired, 4)) npc.discard();
        }
    }

    /**
     * Runs as entities join a server level. A partner NPC joining more than 4 blocks from the
     * current partner home is cancelled, so a stale copy saved at an old spot cannot come back.
     */
    static void joined(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        OffshoreIsland site = OffshoreIslandRegistry.find(level, YetiQuest.ISLAND).orElse(null);
        if (site == null) return;
        if (event.getEntity() instanceof SurvivorNpcEntity npc
                && YetiQuest.PARTNER.equals(npc.roleId())) {
            BlockPos desired = partnerHome(level, site);
            if (desired != null && !near(npc, desired, 4)) event.setCanceled(true);
        }
    }

    /**
     * Adds SAFE_ARRIVAL at the entrance position only when it is absent, and throws with the given
     * message if the map has no ENTRANCE. The result is an unmodifiable copy.
     */
    static Map<ResourceLocation, BlockPos> withSafeArrival(
            Map<ResourceLocation, BlockPos> existing) {
        LinkedHashMap<ResourceLocation, BlockPos> upgraded =
                new LinkedHashMap<>(existing);
        upgraded.putIfAbsent(LocationAnchorRole.SAFE_ARRIVAL,
                Objects.requireNonNull(existing.get(LocationAnchorRole.ENTRANCE),
                        "Island landing is required"));
        return Map.copyOf(upgraded);
    }

    static Map<ResourceLocation, BlockPos> anchors(OffshoreIsland site) {
        // The primary anchor is one block above the arena and the entrance is the island landing,
        // so safe arrival ends up at the landing.
        return withSafeArrival(Map.of(LocationAnchorRole.PRIMARY, YetiQuest.arena(site).above(),
                LocationAnchorRole.ENTRANCE, site.landing()));
    }

    /**
     * Only records that lack SAFE_ARRIVAL are upgraded, and the record's own key and revision are
     * passed along with the upgraded anchors.
     */
    private static void upgradeIslandArrival(ServerLevel level) {
        AuthoredLocationAuthority.record(level.getServer(),
                        LocationKey.worldSingleton(YetiQuest.ISLAND))
                .filter(record -> !record.anchors().containsKey(LocationAnchorRole.SAFE_ARRIVAL))
                .ifPresent(record -> AuthoredLocationAuthority.upgradeAnchorSchema(
                        level, YetiQuest.ISLAND, record.key(), record.revision(),
                        withSafeArrival(record.anchors())));
    }

    /**
     * The location record is created only for template islands, and only while the landing chunk
     * is loaded and no record exists yet. Because of the else-if chain, at most one of arena,
     * wrecked camp or partner camp is built per call, and each only once its chunk is loaded.
     */
    private static void materialize(ServerLevel level, OffshoreIsland site,
                                    YetiWorldData data) {
        long started = System.nanoTime();
        String phase = null;
        if (site.templateId() != null && level.hasChunkAt(site.landing())) {
            Optional<AuthoredLocationRecord> record = AuthoredLocationAuthority.record(
                    level.getServer(), LocationKey.worldSingleton(YetiQuest.ISLAND));
            if (record.isEmpty()) {
                AuthoredLocationBeginResult begun =
                        AuthoredLocationAuthority.beginWorldSingleton(
                                level, YetiQuest.ISLAND, YetiQuest.ISLAND, anchors(site));
                AuthoredLocationAuthority.commit(level, YetiQuest.ISLAND,
                        begun.record().key(), anchors(site));
            }
        }
        if (!data.arenaPlaced && level.hasChunkAt(YetiQuest.arena(site))) {
            // The location is begun before the template is placed and committed only after
            // placement and the entity spawn succeed.
            AuthoredLocationBeginResult begun = AuthoredLocationAuthority.beginWorldSingleton(
                    level, YetiQuest.ISLAND, YetiQuest.ISLAND, anchors(site));
            // Shifting by -7 centres the 15-wide template on the arena, covering -7..+7. The box
            // ends 14 along X and Z and 7 up, which matches the 15x8x15 size that `nativeTemplate`
            // enforces.
            BlockPos origin = YetiQuest.arena(site).offset(-7, 0, -7);
            StructureTemplate template = nativeTemplate(level);
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .setIgnoreEntities(true)
                    .addProcessor(BlockIgnoreProcessor.STRUCTURE_AND_AIR)
                    .setBoundingBox(new BoundingBox(origin.getX(), origin.getY(), origin.getZ(),
                            origin.getX() + 14, origin.getY() + 7, origin.getZ() + 14));
            // Flag 2 sends the block changes to clients without neighbour updates. A failed
            // placement throws before any flag is set, so the next tick tries again.
            if (!template.placeInWorld(level, origin, origin, settings, level.random, 2)) {
                throw new IllegalStateException("Native yeti arena placement failed");
            }
            // Only the non-boss entities are spawned here; the yeti comes later from `spawnBoss`,
            // when a player arrives.
            spawnTemplateEntities(level, template, origin, false);
            data.arenaPlaced = true;
            data.setDirty();
            phase = "native_arena";
            AuthoredLocationAuthority.commit(level, YetiQuest.ISLAND,
                    begun.record().key(), anchors(site));
        } else if (!data.campPlaced && level.hasChunkAt(YetiQuest.camp(site))) {
            // On template islands the camps already exist, so the flag is set without building
            // anything.
            if (site.templateId() == null) camp(level, YetiQuest.camp(site), false);
            data.campPlaced = true;
            data.setDirty();
            phase = "wrecked_camp";
        } else if (!data.partnerCampPlaced && level.hasChunkAt(YetiQuest.partner(site))) {
            if (site.templateId() == null) camp(level, YetiQuest.partner(site), true);
            data.partnerCampPlaced = true;
            data.setDirty();
            phase = "hunter_shelter";
        }
        if (phase != null) {
            LogUtils.getLogger().info("YETI_CONTENT phase={} durationMs={} requestedChunks=0",
                    phase, (System.nanoTime() - started) / 1_000_000);
        }
    }

    /**
     * Throws if the template is missing or its size is no longer 15x8x15, since the placement
     * bounds above depend on that size.
     */
    private static StructureTemplate nativeTemplate(ServerLevel level) {
        StructureTemplate template = level.getStructureManager().get(TEMPLATE)
                .orElseThrow(() -> new IllegalStateException("Missing pinned native yeti template"));
        if (!template.getSize().equals(new Vec3i(15, 8, 15))) {
            throw new IllegalStateException("Native yeti template changed; re-audit its placement bounds");
        }
        return template;
    }

    /**
     * Lays a 7x7 spruce floor one block below the centre and clears four layers of air above it.
     * It adds two 3-high log posts at x=±3, z=-3 and a slab roof at height 3 over z from -3 to 0.
     */
    private static void camp(ServerLevel level, BlockPos center, boolean shelter) {
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            level.setBlock(center.offset(x, -1, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), 2);
            for (int y = 0; y <= 3; y++) {
                level.setBlock(center.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            }
        }
        for (int x : new int[]{-3, 3}) for (int y = 0; y < 3; y++) {
            level.setBlock(center.offset(x, y, -3), Blocks.SPRUCE_LOG.defaultBlockState(), 2);
        }
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 0; z++) {
            // A shelter gets a full roof. A wrecked camp skips cells where (x+z)%3 is 0: x=1,z=-1
            // is skipped, while x=2,z=-1 gives 1 and is roofed, and Java's negative remainder
            // keeps x=0,z=-1 roofed.
            if (shelter || (x + z) % 3 != 0) {
                level.setBlock(center.offset(x, 3, z), Blocks.SPRUCE_SLAB.defaultBlockState(), 2);
            }
        }
        // The shelter's campfire stays lit and the wrecked camp's is set unlit.
        level.setBlock(center.offset(-2, 0, 2), shelter
                ? Blocks.CAMPFIRE.defaultBlockState()
                : Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, false), 2);
        level.setBlock(center.offset(2, 0, -2), Blocks.BARREL.defaultBlockState(), 2);
        level.setBlock(center.offset(0, 0, -2), Blocks.WHITE_CARPET.defaultBlockState(), 2);
    }

    /**
     * Returns early unless the arena chunk and its entities are loaded. An owned living entity
     * within 128 blocks whose saved `State` is not DEATH is adopted as the tracked boss rather
     * than spawning a duplicate.
     */
    private static void spawnBoss(ServerLevel level, OffshoreIsland site, YetiWorldData data) {
        if (!level.hasChunkAt(YetiQuest.arena(site))
                || !level.areEntitiesLoaded(new ChunkPos(YetiQuest.arena(site)).toLong())) {
            return;
        }
        List<LivingEntity> existing = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(YetiQuest.arena(site)).inflate(128.0), e ->
                        e.getPersistentData().getBoolean(OWNED)
                                && !"DEATH".equals(e.saveWithoutId(new CompoundTag()).getString("State")));
        if (!existing.isEmpty()) {
            data.boss = existing.getFirst().getUUID();
            data.bossPosition = existing.getFirst().blockPosition();
            data.setDirty();
            return;
        }
        spawnTemplateEntities(level, nativeTemplate(level),
                YetiQuest.arena(site).offset(-7, 0, -7), true);
        // `spawnTemplateEntities` records the boss through `YetiWorldData.get(level)`, so this
        // check relies on that returning the same data object passed in.
        if (data.boss == null) {
            throw new IllegalStateException("Native template did not provide the yeti");
        }
    }

    /**
     * Reads the template's saved entity list, where list types 10, 6 and 5 are the NBT compound,
     * double and float tag ids. It spawns either only the yeti or everything except the yeti, each
     * at the origin plus its stored offset.
     */
    private static void spawnTemplateEntities(ServerLevel level, StructureTemplate template,
                                              BlockPos origin, boolean bossOnly) {
        CompoundTag saved = template.save(new CompoundTag());
        for (Tag raw : saved.getList("entities", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            CompoundTag nbt = entry.getCompound("nbt").copy();
            boolean boss = nbt.getString("id").equals(YetiQuest.YETI.toString());
            if (boss != bossOnly) continue;
            // Dropping the stored UUID lets each spawn get a fresh id, so repeated spawns do not
            // clash.
            nbt.remove("UUID");
            ListTag position = entry.getList("pos", 6);
            double x = origin.getX() + position.getDouble(0);
            double y = origin.getY() + position.getDouble(1);
            double z = origin.getZ() + position.getDouble(2);
            ListTag rotation = nbt.getList("Rotation", 5);
            Entity entity = EntityType.loadEntityRecursive(nbt, level, e -> {
                e.moveTo(x, y, z, rotation.getFloat(0), rotation.getFloat(1));
                return e;
            });
            if (entity == null) {
                throw new IllegalStateException("Cannot load native arena entity " + nbt.getString("id"));
            }
            // Mobs are finalized as structure spawns and made persistent, so arena mobs do not
            // despawn.
            if (entity instanceof Mob mob) {
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(entity.blockPosition()),
                        MobSpawnType.STRUCTURE, null);
                mob.setPersistenceRequired();
            }
            // A non-boss is skipped when an entity of the same type is already within a block of
            // its spot, which keeps re-placement from stacking copies.
            if (!boss && !level.getEntities(entity,
                    new AABB(entity.blockPosition()).inflate(1.0),
                    existing -> existing.getType() == entity.getType()).isEmpty()) {
                continue;
            }
            // The boss is flagged and recorded with `awakened` reset before it is added, so
            // `reconcileBoss` and the callbacks can recognise it.
            if (boss) {
                entity.getPersistentData().putBoolean(OWNED, true);
                YetiWorldData data = YetiWorldData.get(level);
                data.boss = entity.getUUID();
                data.bossPosition = entity.blockPosition();
                data.awakened = false;
                data.setDirty();
            }
            if (!level.addFreshEntity(entity)) {
                throw new IllegalStateException("Could not add native arena entity");
            }
        }
    }

    /**
     * Called when the native boss awakens. Calls for entities without the flag, or for any entity
     * other than the tracked boss, are ignored. It then fires AWAKEN for active players within 128
     * blocks.
     */
    public static void nativeAwakened(LivingEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)
                || !boss.getPersistentData().getBoolean(OWNED)) return;
        YetiWorldData data = YetiWorldData.get(level);
        if (!boss.getUUID().equals(data.boss)) return;
        data.awakened = true;
        data.setDirty();
        for (ServerPlayer player : level.players()) {
            if (YetiQuest.active(player, YetiQuest.AWAKEN) && near(player, boss.blockPosition(), 128)) {
                QuestService.onExternalTrigger(player, YetiQuest.AWAKEN);
            }
        }
    }

    /**
     * Calls from other threads are re-queued on the server thread. The victory is confirmed to
     * `BossVictoryBridge` for any boss, before the ownership check.
     */
    public static void nativeVictory(LivingEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)) return;
        if (!level.getServer().isSameThread()) {
            level.getServer().execute(() -> nativeVictory(boss));
            return;
        }
        BossVictoryBridge.confirm(boss);
        if (!boss.getPersistentData().getBoolean(OWNED)) return;
        YetiWorldData data = YetiWorldData.get(level);
        if (!boss.getUUID().equals(data.boss)) return;
        // 16,384 is 128 squared, so participants are players who still need the fight and are
        // within 128 blocks of the boss.
        List<ServerPlayer> participants = level.players().stream()
                .filter(p -> YetiQuest.needsFight(p)
                        && p.distanceToSqr(boss) <= 16_384.0)
                .toList();
        // A fight with only test players clears the boss without setting `defeated`, so the boss
        // can spawn again for a real encounter.
        if (!data.testEncounter || participants.stream().anyMatch(
                p -> !YetiQuest.test(p))) {
            data.defeated = true;
        }
        data.boss = null;
        data.setDirty();
        for (ServerPlayer player : participants) {
            QuestService.onExternalTrigger(player, YetiQuest.FIGHT);
        }
        LogUtils.getLogger().info("YETI_VICTORY nativeState=DEATH participants={} persistentVictory={}",
                participants.size(), data.defeated);
    }

    /**
     * For a loaded boss, a positive `is_enraged` tag triggers a missed awakening and a `State` of
     * DEATH runs the victory; otherwise the missing count is reset and the saved position follows
     * the boss.
     */
    private static void reconcileBoss(ServerLevel level, OffshoreIsland site,
                                      YetiWorldData data) {
        if (data.boss == null) return;
        Entity entity = level.getEntity(data.boss);
        if (entity != null) {
            if (entity instanceof LivingEntity living
                    && entity.saveWithoutId(new CompoundTag()).getInt("is_enraged") > 0
                    && !data.awakened) {
                nativeAwakened(living);
            }
            if (entity instanceof LivingEntity living
                    && "DEATH".equals(entity.saveWithoutId(new CompoundTag()).getString("State"))) {
                nativeVictory(living);
                return;
            }
            data.missingBossSeconds = 0;
            // The data is marked dirty only when the boss has actually moved.
            if (!entity.blockPosition().equals(data.bossPosition)) {
                data.bossPosition = entity.blockPosition();
                data.setDirty();
            }
            return;
        }
        // Without a saved position the arena is used. If that chunk's entities are not loaded, the
        // count is reset, so a boss is only forgotten while its area is loaded and it is absent.
        BlockPos last = data.bossPosition == null ? YetiQuest.arena(site) : data.bossPosition;
        if (!level.areEntitiesLoaded(new ChunkPos(last).toLong())) {
            data.missingBossSeconds = 0;
            return;
        }
        // Forget the boss once it has been missing from loaded chunks for ten seconds.
        if (++data.missingBossSeconds >= 10) {
            data.boss = null;
            data.missingBossSeconds = 0;
            data.setDirty();
        }
    }
}
