/*
 * Runs a one-shot in-game check of the starter manor after the server starts, when a system
 * property selects fresh or resume mode. Startup preloads the starter chunks; the post-tick
 * handler waits for that preload, then checks generation, NPC placement and saved state, doors and
 * walkable routes, login arrival, restart persistence and fast travel, recording each section it
 * passes. If nothing failed it moves into a 1000-tick phase that samples NPC action clips. finish
 * then writes a JSON report, unforces chunks, releases the preload and halts the server. All state
 * lives in static fields, so start must run before the main tick check. Fresh mode writes the
 * signature and player files that resume mode reads back.
 */
package com.elneren.megastart.shelter;

import com.google.gson.JsonObject;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.network.CloseNpcDialoguePayload;
import com.elneren.megacore.npc.NpcActionSet;
import com.elneren.megacore.npc.NpcContent;
import com.elneren.megacore.npc.NpcDialogueBodyRegistry;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.npc.NpcRoleRegistry;
import com.elneren.megacore.npc.NpcWorkAnimation;
import com.elneren.megacore.npc.NpcWorkplace;
import com.elneren.megacore.npc.SurvivorNpcEntity;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.travel.FastTravelService;
import com.elneren.megacore.travel.TravelItems;
import com.elneren.megacore.tree.TreeProvenance;
import com.elneren.megacore.world.NearbySpawnSites;
import com.elneren.megastart.MegaStart;
import com.elneren.megastart.api.StarterShelterApi;

import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Smoke test for the surface manor shelter, enabled by the {@code megastart.manorSmoke} property. */
public final class SurfaceManorSmoke {
    /**
     * Empty when the property is unset, which makes register do nothing. Any value other than
     * fresh or resume throws at registration.
     */
    private static final String MODE = System.getProperty("megastart.manorSmoke", "");
    /**
     * Keys are layout point names passed to shelter.point and shelter.workplace. Values are role
     * ids, parsed as ResourceLocations to find the live entity with that dialogue role.
     */
    private static final Map<String, String> ROLES = Map.of(
            "smith", "megabic:town_smith", "commander", "megabic:watch_commander",
            "healer", "megabic:healer_eira", "gnome_master", "megabic:gnome_master",
            "scout", "megamining:mine_foreman");
    /**
     * Failure messages collected across all phases. The run counts as PASS only while this stays
     * empty, and observation starts only if it is empty after the main check.
     */
    private static final List<String> failures = new ArrayList<>();
    /**
     * Section names are appended as each stage finishes. finish subtracts them from the full list
     * to report which sections were blocked.
     */
    private static final List<String> completedSections = new ArrayList<>();
    private static int checkCount;
    /**
     * Assigned in start, and tick stays idle while it is null. finish releases it back to the
     * chunk service.
     */
    private static AuthoredLocationChunkService.PreloadHandle preload;
    /**
     * Server tick count at startup. It is used to wait 140 ticks before checking and to time the
     * preload out after 2400 ticks.
     */
    private static int startTick;
    /**
     * Set before the main check begins, so the check runs at most once even if it throws.
     */
    private static boolean complete;
    /**
     * -1 means not observing. From 0 upward it counts observed ticks, and while it is non-negative
     * every tick goes to observeActions.
     */
    private static int observationTicks = -1;
    /**
     * Holds only the chunks this class forced itself. finish unforces just these and leaves chunks
     * that were already forced by something else.
     */
    private static final Set<ChunkPos> forcedActorChunks = new HashSet<>();
    /**
     * For each role id, the distinct action clip ids seen during observation.
     */
    private static final Map<String, Set<String>> observedClips = new HashMap<>();
    /**
     * Role ids seen at least once in a resting state: no clip for humans, or a negative action for
     * the gnome.
     */
    private static final Set<String> observedRests = new HashSet<>();

    private SurfaceManorSmoke() {}

    /**
     * Hooks start and tick into the NeoForge bus only when the property is set, so a normal server
     * never runs any of this.
     */
    public static void register() {
        if (MODE.isEmpty()) return;
        if (!Set.of("fresh", "resume").contains(MODE)) {
            throw new IllegalArgumentException("manorSmoke must be fresh/resume");
        }
        NeoForge.EVENT_BUS.addListener(SurfaceManorSmoke::start);
        NeoForge.EVENT_BUS.addListener(SurfaceManorSmoke::tick);
    }

    /**
     * The starter chunk comes from the level's random state, and each offset from chunkOffsets is
     * added to it. For example, starter chunk (10, -4) with offset (1, 2) preloads chunk (11, -2).
     */
    private static void start(ServerStartedEvent event) {
        SmokeActions.prepareWorld(event.getServer());
        ServerLevel level = event.getServer().overworld();
        ChunkPos start = StarterSpawnRegion.starterChunk(
                level.getChunkSource().randomState());
        preload = AuthoredLocationChunkService.preload(level,
                StarterSpawnRegion.chunkOffsets().stream()
                        .map(offset -> new ChunkPos(start.x + offset.x(), start.z + offset.z()))
                        .toList());
        startTick = event.getServer().getTickCount();
        MegaStart.LOGGER.info("B18_SMOKE setup mode={} chunks={}", MODE, preload.chunks().size());
    }

    /**
     * Counts every assertion for the report and records the failing ones with an error log. A
     * failed check never stops the run.
     */
    private static void check(boolean valid, String message) {
        checkCount++;
        if (!valid) {
            failures.add(message);
            MegaStart.LOGGER.error("B18_SMOKE FAIL {}", message);
        }
    }

    /**
     * Drives the whole run from server post-ticks. It routes to observation while that phase is
     * active; otherwise it runs the single main check once the preload has finished.
     */
    private static void tick(ServerTickEvent.Post event) {
        if (observationTicks >= 0) {
            observeActions(event.getServer());
            return;
        }
        if (complete || preload == null) return;
        MinecraftServer server = event.getServer();
        // Waits 140 ticks after server start before checking anything.
        if (server.getTickCount() - startTick < 140) return;
        if (!preload.future().isDone()) {
            // If the preload is still pending 2400 ticks after start, that is recorded as a
            // failure and the run ends.
            if (server.getTickCount() - startTick > 2400) {
                failures.add("Chunk preload timeout");
                finish(server);
            }
            return;
        }
        // Set before any work, so an exception below still prevents a second attempt on later
        // ticks.
        complete = true;
        ServerLevel level = server.overworld();
        try {
            // The future is already done here, so join does not block. It rethrows any preload
            // failure into the catch below.
            preload.future().join();
            StarterShelterApi.Shelter shelter = StarterShelterApi.readyShelter(level).orElseThrow(
                    () -> new IllegalStateException("Manor is not WORLDGEN_READY"));
            BlockPos anchor = shelter.anchor();
            // Force-loads the chunk of each NPC home so the NPCs stay loaded through the later
            // phases. Chunks that were already forced are left alone and are not recorded.
            for (String point : ROLES.keySet()) {
                ChunkPos chunk = new ChunkPos(shelter.point(point));
                if (!level.getForcedChunks().contains(chunk.toLong())) {
                    level.setChunkForced(chunk.x, chunk.z, true);
                    forcedActorChunks.add(chunk);
                }
            }
            // The layout validator returns its own failure messages. They are added directly and
            // do not raise the check count.
            failures.addAll(SurfaceManorLayout.validate(
                    level, anchor));
            check(level.getSharedSpawnPos().equals(shelter.point("arrival")),
                    "World spawn differs from indoor arrival");
            verifyGeneration(level, anchor);
            var canonical = AuthoredLocationAuthority.current(server, FastTravelService.SHELTER_ID)
                    .orElseThrow();
            check(canonical.requireAnchor(LocationAnchorRole.SAFE_ARRIVAL)
                    .equals(shelter.point("arrival")), "Fast travel has stale arrival");
            check(canonical.requireAnchor(LocationAnchorRole.APPROACH)
                    .equals(shelter.point("road")), "Map/road approach differs from east gate");
            check(canonical.structureBounds().isPresent(),
                    "Manor volume was not reserved against road construction");
            // Starts with the anchor, then gains one line per matched NPC: role, UUID, home and
            // saved workplace. Fresh mode stores this text and resume mode compares it exactly.
            StringBuilder signature = new StringBuilder().append(anchor.asLong()).append('\n');
            // Groups every living entity that has a dialogue body by its role id. A missing or
            // duplicated NPC then shows as a list size other than 1.
            HashMap<ResourceLocation, List<net.minecraft.world.entity.Entity>> all = new HashMap<>();
            for (net.minecraft.world.entity.Entity e : level.getAllEntities()) {
                if (e.isAlive() && NpcDialogueBodyRegistry.supports(e)) {
                    all.computeIfAbsent(NpcDialogueBodyRegistry.roleId(e), ignored -> new ArrayList<>()).add(e);
                }
            }
            // Iterating a TreeMap gives sorted key order, so the signature text comes out in the
            // same order on every run.
            for (Map.Entry<String, String> entry : new TreeMap<>(ROLES).entrySet()) {
                ResourceLocation id = ResourceLocation.parse(entry.getValue());
                List<net.minecraft.world.entity.Entity> matches = all.getOrDefault(id, List.of());
                check(matches.size() == 1, entry.getKey() + " live NPC count=" + matches.size());
                BlockPos home = shelter.point(entry.getKey());
                if (matches.size() == 1) {
                    net.minecraft.world.entity.Entity e = matches.getFirst();
                    // A squared distance of 16 or less allows the NPC to stand up to 4 blocks from
                    // its authored home.
                    check(e.blockPosition().distSqr(home) <= 16.0,
                            entry.getKey() + " is not near authored home");
                    // The gnome saves its home under its own NBT key, so its persistence is
                    // checked separately from the human NPCs.
                    if (entry.getKey().equals("gnome_master")) {
                        var saved = e.saveWithoutId(new CompoundTag());
                        check(saved.contains("MegaCompanionsNpcHome")
                                        && BlockPos.of(saved.getLong("MegaCompanionsNpcHome")).equals(home),
                                "Gnome entity did not persist its authored home");
                    }
                    var saved = e.saveWithoutId(new CompoundTag());
                    NpcWorkplace work = shelter.workplace(entry.getKey());
                    // The gnome's work target is stored as a packed long. Other roles store a
                    // whole NpcWorkplace compound, and its target is compared instead.
                    BlockPos target = entry.getKey().equals("gnome_master")
                            ? BlockPos.of(saved.getLong("MegaCompanionsNpcWorkTarget"))
                            : NpcWorkplace.load(saved.getCompound("MegaCoreNpcWorkplace")).target();
                    check(target.equals(work.target()), entry.getKey() + " work target not persisted");
                    if (e instanceof SurvivorNpcEntity human) {
                        check(work.equals(human.workplace()), entry.getKey() + " authored workplace not attached");
                        // The smith must hold the smith hammer; other humans must hold their
                        // registered role's held item. find throws if the role is not registered,
                        // which the outer catch records.
                        Item expected = entry.getKey().equals("smith")
                                ? NpcContent.SMITH_HAMMER.get()
                                : NpcRoleRegistry.find(id).orElseThrow().heldItem().getItem();
                        check(human.getMainHandItem().is(expected),
                                entry.getKey() + " identity equipment replaced");
                        check(human.activeWorkAnimation() == work.animation(),
                                entry.getKey() + " work animation inactive");
                    }
                    // The entity must stand within 0.02 of the floor height computed for its home
                    // block.
                    check(Math.abs(e.getY() - NpcWorkplace.feetY(level, home)) < 0.02,
                            entry.getKey() + " floats above its floor");
                    // wrapDegrees folds the yaw difference into -180..180. For example, a yaw of
                    // 359 against a work yaw of 0.5 gives -1.5 and passes the under-2 limit.
                    check(Math.abs(Mth.wrapDegrees(e.getYRot() - work.yaw(home))) < 2.0F,
                            entry.getKey() + " does not face its work block");
                    signature.append(id).append('=').append(e.getUUID()).append('@')
                            .append(home.asLong()).append(':').append(work.save()).append('\n');
                }
            }
            BlockState table = level.getBlockState(shelter.point("healing_table"));
            check(BuiltInRegistries.BLOCK.getKey(table.getBlock()).toString()
                    .equals("megacore:apothecary_table"), "Communal apothecary table missing");
            // The arrival point must be a spot where NearbySpawnSites refuses spawns.
            check(!NearbySpawnSites.allowed(level, shelter.point("arrival")),
                    "Hostile spawning allowed in the courtyard");
            completedSections.add("world_and_npcs");
            // Walks template x offsets 34 to 73 along a fixed row at y 14, z 27. Each cell must be
            // dirt path, or stone bricks where a door stands directly above it.
            for (int x = 34; x <= 73; x++) {
                BlockPos path = SurfaceManorLayout.templateOrigin(anchor).offset(x, 14, 27);
                boolean threshold = level.getBlockState(path.above()).getBlock() instanceof net.minecraft.world.level.block.DoorBlock;
                check(level.getBlockState(path).is(threshold
                        ? net.minecraft.world.level.block.Blocks.STONE_BRICKS
                        : net.minecraft.world.level.block.Blocks.DIRT_PATH),
                        "Courtyard lane or stable door threshold changed at " + path);
                // A player-sized box, 0.6 wide and 1.8 tall, standing at the path's feet height
                // must meet no block collisions.
                double feet = NpcWorkplace.feetY(level, path.above());
                check(!level.getBlockCollisions(null, new net.minecraft.world.phys.AABB(
                        path.getX() + 0.2, feet, path.getZ() + 0.2,
                        path.getX() + 0.8, feet + 1.8, path.getZ() + 0.8)).iterator().hasNext(),
                        "Courtyard lane obstructed at " + path);
            }
            verifyWorkplaces(level, shelter);
            verifyDoorsAndRoutes(level, anchor);
            completedSections.add("routes");
            java.nio.file.Path directory = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT);
            java.nio.file.Path record = directory.resolve("b18-manor-signature.txt");
            // A fixed UUID gives the fake player the same identity in fresh and resume runs, so
            // the saved player file applies to the same player.
            ServerPlayer actor = SmokeActions.preparePlayer(level,
                    UUID.fromString("bb180000-0000-4000-8000-000000000015"), "ManorSmoke");
            PartyContext.register(actor);
            // Swaps in a packet listener that drops all outgoing packets. The embedded channel
            // below wraps the connection and is released in the finally block.
            nativeHandler(actor);
            EmbeddedChannel transport = new EmbeddedChannel(actor.connection.getConnection());
            try {
                java.nio.file.Path actorFile = directory.resolve("b18-player.nbt");
                // Fresh run: place the player at the road, fire the login event, and expect the
                // player moved to the indoor arrival with a manor respawn point. The player NBT
                // and the signature are then saved for the resume run.
                if (MODE.equals("fresh")) {
                    actor.setPos(shelter.point("road").getX() + 0.5, anchor.getY(),
                            shelter.point("road").getZ() + 0.5);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(actor));
                    check(actor.blockPosition().equals(shelter.point("arrival")),
                            "First login did not arrive inside the main hall");
                    check(shelter.point("arrival").equals(actor.getRespawnPosition()),
                            "Forced respawn does not use the manor");
                    try (java.io.OutputStream stream = Files.newOutputStream(actorFile)) {
                        NbtIo.writeCompressed(actor.saveWithoutId(new CompoundTag()), stream);
                    }
                    // CREATE_NEW throws if the signature file already exists, so a second fresh
                    // run in the same world fails instead of overwriting it.
                    Files.writeString(record, signature, java.nio.file.StandardOpenOption.CREATE_NEW);
                } else {
                    // Resume run: the live signature must match the stored one exactly. A changed
                    // anchor, NPC UUID, home or workplace, or an extra NPC line, all change the
                    // text.
                    check(Files.readString(record).equals(signature.toString()),
                            "Restart changed anchor/NPC UUID/home or duplicated NPCs");
                    try (java.io.InputStream stream = Files.newInputStream(actorFile)) {
                        // Loads the player saved by the fresh run, with a 16 MiB limit on the NBT
                        // read.
                        actor.load(NbtIo.readCompressed(stream, NbtAccounter.create(16777216L)));
                    }
                    // A returning player who logs in at the road must stay there, so the
                    // first-login move must not repeat.
                    BlockPos away = shelter.point("road");
                    actor.setPos(away.getX() + 0.5, away.getY(), away.getZ() + 0.5);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(actor));
                    check(actor.blockPosition().equals(away),
                            "Returning player was sent back to first-login spawn");
                    ServerPlayer clone = SmokeActions.preparePlayer(level,
                            UUID.fromString("bb180000-0000-4000-8000-000000000016"), "ManorClone");
                    // Posts a clone event with the death flag set. The clone must inherit the
                    // arrival-done flag from the persistent data.
                    NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(clone, actor, true));
                    check(clone.getPersistentData().getBoolean("megastart.shelter_arrival_done"),
                            "Death clone lost arrival completion");
                }
                // After login sync, the NPC location store must hold each role at its authored
                // home.
                for (Map.Entry<String, String> entry : ROLES.entrySet()) {
                    com.elneren.megacore.npc.NpcLocationData.Location stored =
                            com.elneren.megacore.npc.NpcLocationData.get(level)
                                    .location(ResourceLocation.parse(entry.getValue())).orElse(null);
                    check(stored != null && stored.position().equals(shelter.point(entry.getKey())),
                            entry.getKey() + " saved quest/NPC home mismatch after login sync");
                }
                // Uses the entity map gathered earlier, so only NPCs that matched exactly once are
                // checked.
                verifyWorkConversations(level, shelter, all, actor);
                completedSections.add("login_and_persistence");
                // Fast travel section: the inventory holds exactly one teleport stone and
                // instabuild is off. Travelling from the road must land within 4 blocks of the
                // arrival and leave no stone behind.
                FastTravelService.initializePlayer(actor);
                actor.getAbilities().instabuild = false;
                actor.getInventory().clearContent();
                actor.getInventory().add(new ItemStack(TravelItems.TELEPORT_STONE_1.get()));
                BlockPos departure = shelter.point("road");
                actor.setPos(departure.getX() + 0.5, departure.getY(), departure.getZ() + 0.5);
                FastTravelService.travel(actor, FastTravelService.SHELTER_ID);
                check(actor.blockPosition().distSqr(shelter.point("arrival")) <= 16.0,
                        "Real fast travel did not reach safe manor arrival");
                check(actor.getInventory().countItem(TravelItems.TELEPORT_STONE_1.get()) == 0,
                        "Fast travel did not consume exactly one stone");
                completedSections.add("fast_travel");
            } finally {
                transport.finishAndReleaseAll();
            }
        } catch (Throwable error) {
            failures.add(error.toString());
            MegaStart.LOGGER.error("B18_SMOKE ERROR", error);
        }
        // Observation runs only after a completely clean main check; otherwise the run ends here.
        if (failures.isEmpty()) {
            observationTicks = 0;
            MegaStart.LOGGER.info("B18_SMOKE observing finite NPC actions for 1000 ticks");
        } else {
            finish(server);
        }
    }

    /**
     * Called once per tick while observing. Each call samples every working NPC, and the call that
     * reaches 1000 evaluates the samples and finishes the run.
     */
    private static void observeActions(MinecraftServer server) {
        try {
            for (net.minecraft.world.entity.Entity entity : server.overworld().getAllEntities()) {
                // Humans with a workplace: a null action clip counts as a rest, otherwise the clip
                // id is added under the role.
                if (entity instanceof SurvivorNpcEntity npc && npc.workplace() != null) {
                    String key = npc.roleId().toString();
                    var clip = npc.actionClip();
                    if (clip == null) observedRests.add(key);
                    else observedClips.computeIfAbsent(key, k -> new HashSet<>()).add(clip.id());
                }
            }
            // The gnome is matched by dialogue role rather than by class, and its action is read
            // through a public npcAction method by reflection. A negative value is a rest; for
            // example, 3 is recorded as gnome_3.
            for (net.minecraft.world.entity.Entity entity : server.overworld().getAllEntities()) {
                if (NpcDialogueBodyRegistry.supports(entity)
                        && ResourceLocation.parse(ROLES.get("gnome_master"))
                        .equals(NpcDialogueBodyRegistry.roleId(entity))) {
                    String key = ROLES.get("gnome_master");
                    int action = ((Number) entity.getClass().getMethod("npcAction").invoke(entity)).intValue();
                    if (action < 0) observedRests.add(key);
                    else observedClips.computeIfAbsent(key, k -> new HashSet<>()).add("gnome_" + action);
                }
            }
            // The pre-increment means evaluation happens on the 1000th sampled tick, after that
            // tick's sample has been taken.
            if (++observationTicks < 1000) return;
            // Over the window, the gnome needs at least two distinct actions and at least one
            // rest.
            check(observedClips.getOrDefault(ROLES.get("gnome_master"), Set.of()).size() >= 2,
                    "Gnome has no action variation");
            check(observedRests.contains(ROLES.get("gnome_master")), "Gnome never rests");
            for (net.minecraft.world.entity.Entity entity : server.overworld().getAllEntities()) {
                if (entity instanceof SurvivorNpcEntity npc && npc.workplace() != null) {
                    NpcWorkAnimation work = npc.workplace().animation();
                    // Work animations with no action set are skipped, since they have no clips
                    // that could vary.
                    if (NpcActionSet.forWork(work) == null) continue;
                    String key = npc.roleId().toString();
                    check(observedClips.getOrDefault(key, Set.of()).size() >= 2,
                            key + " has no action variation");
                    check(observedRests.contains(key), key + " never rests");
                    if (work == NpcWorkAnimation.HAMMER) {
                        // Applies to hammer workers only: the work sound counter must still be
                        // zero at the end.
                        check(npc.workSoundCount() == 0,
                                "Smith emitted a muted ambient forge sound");
                    }
                    // The saved NBT must contain the action start key, so the phase survives a
                    // save.
                    check(npc.saveWithoutId(new CompoundTag()).contains("NpcActionStart"),
                            key + " action phase not persisted");
                }
            }
            completedSections.add("finite_npc_actions");
            MegaStart.LOGGER.info("B18_SMOKE observed clips={} rests={}", observedClips, observedRests);
        } catch (Throwable error) {
            failures.add("NPC action observation: " + error);
        }
        // Reset before finish, so no later tick enters observation again, even after an error.
        observationTicks = -1;
        finish(server);
    }

    /**
     * Replaces the player's listener with one whose two send overloads do nothing. Login, dialogue
     * and travel code can then run without a real client.
     */
    private static void nativeHandler(ServerPlayer actor) {
        actor.connection = new ServerGamePacketListenerImpl(actor.getServer(),
                actor.connection.getConnection(), actor, CommonListenerCookie.createInitial(
                actor.getGameProfile(), false)) {
            public void send(net.minecraft.network.protocol.Packet<?> packet) {}
            public void send(net.minecraft.network.protocol.Packet<?> packet,
                             net.minecraft.network.PacketSendListener listener) {}
        };
    }

    /**
     * For each layout point that has workplace data, three things must hold: the held item is
     * registered, the block under the home matches the JSON floor id, and the target block matches
     * the station block named by the JSON target.
     */
    private static void verifyWorkplaces(ServerLevel level, StarterShelterApi.Shelter shelter) {
        for (Map.Entry<String, BlockPos> entry : SurfaceManorLayout.allPoints().entrySet()) {
            JsonObject work = SurfaceManorLayout.workplaceData(entry.getKey());
            if (work == null) continue;
            BlockPos home = shelter.point(entry.getKey());
            BlockPos target = shelter.workplace(entry.getKey()).target();
            check(BuiltInRegistries.ITEM.containsKey(shelter.workplace(entry.getKey()).heldItem()),
                    entry.getKey() + " has an unregistered role prop");
            check(BuiltInRegistries.BLOCK.getKey(level.getBlockState(home.below()).getBlock()).toString()
                            .equals(work.get("floor").getAsString()),
                    entry.getKey() + " original floor replaced");
            check(BuiltInRegistries.BLOCK.getKey(level.getBlockState(target).getBlock()).toString()
                            .equals(SurfaceManorLayout.stationBlock(work.get("target").getAsString())),
                    entry.getKey() + " work object missing");
        }
    }

    /**
     * For each NPC that matched exactly once, moves the actor one block off on x and z and opens
     * dialogue. The NPC must be idle with no action clip. After close, it must face its work block
     * again and resume its work animation. The actor's position is restored at the end.
     */
    private static void verifyWorkConversations(ServerLevel level, StarterShelterApi.Shelter shelter,
                                                Map<ResourceLocation, List<net.minecraft.world.entity.Entity>> all,
                                                ServerPlayer actor) {
        Vec3 before = actor.position();
        for (Map.Entry<String, String> entry : ROLES.entrySet()) {
            ResourceLocation id = ResourceLocation.parse(entry.getValue());
            List<net.minecraft.world.entity.Entity> matches = all.getOrDefault(id, List.of());
            if (matches.size() != 1) continue;
            net.minecraft.world.entity.Entity e = matches.getFirst();
            actor.setPos(e.getX() + 1.0, e.getY(), e.getZ() + 1.0);
            NpcInteractionService.open(actor, e);
            if (e instanceof SurvivorNpcEntity human) {
                check(human.activeWorkAnimation() == NpcWorkAnimation.IDLE,
                        entry.getKey() + " keeps working during dialogue");
            }
            if (e instanceof SurvivorNpcEntity human) {
                check(human.actionClip() == null,
                        entry.getKey() + " action continued in conversation");
            }
            // Turning the NPC 90 degrees away makes the later check prove that close restores its
            // facing, not that the facing merely stayed put.
            e.setYRot(shelter.workplace(entry.getKey()).yaw(shelter.point(entry.getKey())) + 90.0F);
            NpcInteractionService.close(actor, new CloseNpcDialoguePayload(e.getId(), id.toString()));
            NpcWorkplace work = shelter.workplace(entry.getKey());
            check(Math.abs(Mth.wrapDegrees(e.getYRot() - work.yaw(shelter.point(entry.getKey())))) < 2.0F,
                    entry.getKey() + " did not return to work after dialogue");
            if (e instanceof SurvivorNpcEntity human) {
                check(human.activeWorkAnimation() == work.animation(),
                        entry.getKey() + " work loop did not resume");
            }
        }
        actor.setPos(before);
    }

    /**
     * Collects the lower halves of doors in the box from anchor offset (-32,0,-20) to (41,8,20).
     * Each must start closed and unpowered, and exactly 9 are expected.
     */
    private static void verifyDoorsAndRoutes(ServerLevel level, BlockPos anchor) {
        LinkedHashMap<BlockPos, BlockState> doors = new LinkedHashMap<>();
        for (BlockPos p : BlockPos.betweenClosed(anchor.offset(-32, 0, -20), anchor.offset(41, 8, 20))) {
            BlockState state = level.getBlockState(p);
            if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock
                    && state.getValue(net.minecraft.world.level.block.DoorBlock.HALF)
                    == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER) {
                // immutable is needed because betweenClosed reuses one mutable position across
                // iterations.
                doors.put(p.immutable(), state);
                check(!state.getValue(net.minecraft.world.level.block.DoorBlock.OPEN),
                        "Door initially open: " + p);
                check(!state.getValue(net.minecraft.world.level.block.DoorBlock.POWERED),
                        "Door initially powered: " + p);
            }
        }
        check(doors.size() == 9, "Unexpected manor door count: " + doors.size());
        try {
            // Opens every non-iron door so the route search can pass through doorways. Iron doors
            // are left as they are.
            doors.forEach((p, state) -> {
                if (!state.is(net.minecraft.world.level.block.Blocks.IRON_DOOR)) {
                    ((net.minecraft.world.level.block.DoorBlock) state.getBlock())
                            .setOpen(null, level, state, p, true);
                }
            });
            verifyRoutes(level, anchor);
        } finally {
            doors.forEach((p, state) -> ((net.minecraft.world.level.block.DoorBlock) state.getBlock())
                    .setOpen(null, level, level.getBlockState(p), p, false));
        }
    }

    /**
     * A standing spot: the block column x, z, with y at the top of the collision shape. y can be
     * fractional, for example 64.5 on a bottom slab.
     */
    private record Floor(int x, double y, int z) {}

    /**
     * Checks that generation markers and canopy are gone and the arrival has a roof. It then
     * checks that no unauthored tree blocks sit in the fully weighted footprint, and that every
     * tree producer is cancelled at the arrival and at a fringe spot.
     */
    private static void verifyGeneration(ServerLevel level, BlockPos anchor) {
        BlockPos origin = SurfaceManorLayout.templateOrigin(anchor);
        // The marker block at template offset (0,38,0) must no longer be red wool.
        check(!level.getBlockState(origin.offset(0, 38, 0))
                .is(net.minecraft.world.level.block.Blocks.RED_WOOL), "Source corner marker remains");
        int canopyRemnants = 0;
        // The 3x3x4 box at template offsets x 42-44, z 19-21, y 15-18 must be entirely air. Each
        // non-air cell adds one to the count.
        for (int x = 42; x <= 44; x++) {
            for (int z = 19; z <= 21; z++) {
                for (int y = 15; y <= 18; y++) {
                    if (!level.getBlockState(origin.offset(x, y, z)).isAir()) canopyRemnants++;
                }
            }
        }
        check(canopyRemnants == 0, "Suspended courtyard canopy remains: " + canopyRemnants);
        BlockPos arrival = SurfaceManorLayout.point(anchor, "arrival");
        check(!level.canSeeSky(arrival), "Player arrival has no house roof");
        // Reads the saved template's palette and block list. Positions whose palette state is a
        // tree block are recorded as authored, in world coordinates relative to the template
        // origin.
        CompoundTag template = level.getStructureManager().get(SurfaceManorLayout.templateId())
                .orElseThrow().save(new CompoundTag());
        // 10 is the NBT compound tag type; the 3 used for pos below is the int tag type.
        ListTag palette = template.getList("palette", 10);
        HashSet<BlockPos> authored = new HashSet<>();
        for (Tag tag : template.getList("blocks", 10)) {
            CompoundTag block = (CompoundTag) tag;
            BlockState state = net.minecraft.nbt.NbtUtils.readBlockState(
                    level.holderLookup(net.minecraft.core.registries.Registries.BLOCK),
                    palette.getCompound(block.getInt("state")));
            if (isTreeBlock(state)) {
                ListTag p = block.getList("pos", 3);
                authored.add(origin.offset(p.getInt(0), p.getInt(1), p.getInt(2)));
            }
        }
        int unexpectedTrees = 0;
        ArrayList<String> examples = new ArrayList<>();
        // Scans columns whose terrain weight is at least 1.0, at heights anchor+0 to +55. Every
        // tree block not in the template counts, and at most 8 examples go into the message.
        for (int x = -32; x <= 41; x++) {
            for (int z = -20; z <= 20; z++) {
                if (SurfaceManorLayout.terrainWeight(x, z) < 1.0) continue;
                for (int y = 0; y <= 55; y++) {
                    BlockPos p = anchor.offset(x, y, z);
                    BlockState state = level.getBlockState(p);
                    if (isTreeBlock(state) && !authored.contains(p)) {
                        unexpectedTrees++;
                        if (examples.size() < 8) examples.add(p + "=" + state);
                    }
                }
            }
        }
        check(unexpectedTrees == 0, "Natural trees overlap manor: "
                + unexpectedTrees + " " + examples);

        // Collects one configured feature per tree feature type, keyed by sorted id. putIfAbsent
        // keeps the first configured feature the registry yields for each type.
        TreeMap<String, net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> producers
                = new TreeMap<>();
        for (Map.Entry<net.minecraft.resources.ResourceKey<
                net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>>,
                net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> entry
                : level.registryAccess().registryOrThrow(
                net.minecraft.core.registries.Registries.CONFIGURED_FEATURE).entrySet()) {
            var feature = entry.getValue();
            ResourceLocation id = BuiltInRegistries.FEATURE.getKey(feature.feature());
            if (TreeProvenance.isTreeFeature(id)) producers.putIfAbsent(id.toString(), feature);
        }
        // Both the vanilla tree feature and one specific modded tree feature must be present for
        // the guard test to cover both.
        check(producers.containsKey("minecraft:tree") && producers.containsKey("malum:runewood_tree"),
                "Native tree fixture missing vanilla or modded producer: " + producers.keySet());
        // The first column in scan order (x -48..57, then z -36..36) whose weight lies in (0,
        // 0.45] becomes the fringe fixture. The labelled break leaves both loops at once.
        BlockPos fringe = null;
        search:
        for (int x = -48; x <= 57; x++) {
            for (int z = -36; z <= 36; z++) {
                double weight = SurfaceManorLayout.terrainWeight(x, z);
                if (weight > 0.0 && weight <= 0.45) {
                    fringe = anchor.offset(x, 0, z);
                    break search;
                }
            }
        }
        check(fringe != null, "No tree-exclusion fringe fixture");
        if (fringe != null) {
            for (Map.Entry<String, net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> entry
                    : producers.entrySet()) {
                // Each producer is placed at both roots with seed 42. Placement must return false
                // and raise the guard's suppression counter by exactly 1.
                for (BlockPos root : List.of(arrival, fringe)) {
                    int before = StarterMineheadTreePlacementGuard.smokeSuppressedTrees();
                    boolean placed = entry.getValue().place(level,
                            level.getChunkSource().getGenerator(), RandomSource.create(42L), root);
                    check(!placed && StarterMineheadTreePlacementGuard.smokeSuppressedTrees() == before + 1,
                            "Tree not cancelled before generation: " + entry.getKey() + " @ " + root);
                }
            }
        }
        // A point 200 blocks out on both axes must not be suppressed by the guard.
        check(!StarterMineheadTreePlacementGuard.suppressTree(level, anchor.offset(200, 0, 200)),
                "Shelter tree guard affects distant wilderness");
        MegaStart.LOGGER.info("B18_SMOKE generation canopyRemnants={} unexpectedTrees={} nativeTreeProducers={}",
                canopyRemnants, unexpectedTrees, producers.keySet());
    }

    /**
     * A tree block is anything in the leaves tag or anything TreeProvenance counts as wood.
     */
    private static boolean isTreeBlock(BlockState state) {
        return state.is(net.minecraft.tags.BlockTags.LEAVES) || TreeProvenance.isWood(state);
    }

    /**
     * Player-sized box, 0.6 by 1.8 by 0.6, centred in the column and standing at the spot's
     * height.
     */
    private static AABB body(Floor p) {
        return new AABB(p.x + 0.2, p.y, p.z + 0.2, p.x + 0.8, p.y + 1.8, p.z + 0.8);
    }

    /**
     * Runs a breadth-first search over standing spots from the arrival, then requires every
     * non-station layout point to have been reached.
     */
    private static void verifyRoutes(ServerLevel level, BlockPos anchor) {
        // Standing spots grouped by block column. ChunkPos.asLong is used only to pack the two
        // column ints into one key.
        HashMap<Long, List<Floor>> floors = new HashMap<>();
        for (int x = anchor.getX() - 32; x <= anchor.getX() + 41; x++) {
            for (int z = anchor.getZ() - 20; z <= anchor.getZ() + 20; z++) {
                for (int y = anchor.getY() - 2; y <= anchor.getY() + 6; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(p);
                    net.minecraft.world.phys.shapes.VoxelShape shape =
                            state.getCollisionShape(level, p);
                    // Blocks with no collision shape, or holding fluid, cannot be stood on.
                    if (shape.isEmpty() || !state.getFluidState().isEmpty()) continue;
                    Floor floor = new Floor(x, y + shape.max(net.minecraft.core.Direction.Axis.Y), z);
                    // A spot is kept only if a player box fits above it without collisions.
                    if (!level.getBlockCollisions(null, body(floor)).iterator().hasNext()) {
                        floors.computeIfAbsent(net.minecraft.world.level.ChunkPos.asLong(x, z),
                                ignored -> new ArrayList<>()).add(floor);
                    }
                }
            }
        }
        BlockPos arrival = SurfaceManorLayout.point(anchor, "arrival");
        Floor start = new Floor(arrival.getX(), arrival.getY(), arrival.getZ());
        HashSet<Floor> seen = new HashSet<>();
        ArrayDeque<Floor> queue = new ArrayDeque<>();
        seen.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            Floor p = queue.removeFirst();
            // Tries the four horizontal neighbours. A step may rise or drop at most 1.001, one
            // full block plus rounding, and the box swept over both columns from the higher floor
            // must be clear. For example, 64.0 to 64.5 passes with a sweep from 64.5 to 66.3.
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                for (Floor next : floors.getOrDefault(
                        net.minecraft.world.level.ChunkPos.asLong(p.x + d[0], p.z + d[1]), List.of())) {
                    if (Math.abs(p.y - next.y) > 1.001 || seen.contains(next)) continue;
                    double top = Math.max(p.y, next.y);
                    AABB sweep = new AABB(Math.min(p.x, next.x) + 0.2, top,
                            Math.min(p.z, next.z) + 0.2, Math.max(p.x, next.x) + 0.8,
                            top + 1.8, Math.max(p.z, next.z) + 0.8);
                    if (!level.getBlockCollisions(null, sweep).iterator().hasNext()) {
                        seen.add(next);
                        queue.addLast(next);
                    }
                }
            }
        }
        for (Map.Entry<String, BlockPos> entry : SurfaceManorLayout.allPoints().entrySet()) {
            if (SurfaceManorLayout.isStation(entry.getKey())) continue;
            BlockPos p = anchor.offset(entry.getValue());
            // Matched by record equality, so feetY must equal the shape top recorded for that spot
            // during the scan.
            check(seen.contains(new Floor(p.getX(), NpcWorkplace.feetY(level, p), p.getZ())),
                    "Native route blocked: " + entry.getKey());
        }
        MegaStart.LOGGER.info("B18_SMOKE nativeRoutes reachable={}", seen.size());
    }

    /**
     * Writes b18-manor-report.json to the working directory, listing sections never completed as
     * blocked. It then logs the result, unforces this class's chunks, releases the preload and
     * halts the server.
     */
    private static void finish(MinecraftServer server) {
        complete = true;
        try {
            ArrayList<String> blocked = new ArrayList<>(List.of("world_and_npcs", "routes",
                    "login_and_persistence", "fast_travel", "finite_npc_actions"));
            blocked.removeAll(completedSections);
            Map<String, Object> report = Map.of("mode", MODE, "status", failures.isEmpty() ? "PASS" : "FAIL",
                    "failures", failures, "checks", checkCount, "completedSections", completedSections,
                    "blockedSections", blocked);
            Files.writeString(java.nio.file.Path.of("b18-manor-report.json"),
                    new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (Exception failure) {
            // If writing the report fails, the error is added after the report was built, so it
            // appears only in the log line below.
            failures.add(failure.toString());
        }
        MegaStart.LOGGER.info("B18_SMOKE {} mode={} failures={}",
                failures.isEmpty() ? "PASS" : "FAIL", MODE, failures);
        for (ChunkPos chunk : forcedActorChunks) {
            server.overworld().setChunkForced(chunk.x, chunk.z, false);
        }
        forcedActorChunks.clear();
        if (preload != null) AuthoredLocationChunkService.release(server.overworld(), preload);
        // halt(false) stops the server without waiting for it to finish shutting down.
        server.halt(false);
    }
}
