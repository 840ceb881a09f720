/*
 * Runs a one-shot in-server smoke test, enabled only by the system property
 * megacataclysm.partyInstanceSmoke. It checks that two party members share instanced dungeon
 * allocations, may build freely, share boss ownership and containment, and get the right behaviour
 * when returning after death. register hooks server start to force-load three fixture chunks in
 * the spider lair instance dimension, then polls each server tick until all of them are
 * entity-ticking before calling started once. started injects two fake players into the player
 * list, runs four scenarios and collects every failed check in the static FAILURES list. Its
 * finally block removes the fake players, logs PASS or FAIL with the labels, releases the forced
 * chunks and halts the server.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.BossRewardChests;
import com.elneren.megacore.quest.QuestArenaContainmentService;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestRewardChestService;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.QuestTargetingService;
import com.elneren.megacore.quest.api.OwnedInstanceEntry;
import com.elneren.megacore.quest.api.OwnedInstanceRegistry;
import com.elneren.megacore.testing.ManaSkillsSmoke;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class PartyInstanceSmoke {
    /**
     * Holds the labels of failed checks and the messages of scenario errors for the whole run; the
     * final log reports PASS only when it is empty.
     */
    private static final List<String> FAILURES = new ArrayList<>();
    /**
     * Quest whose progress is forged for both fake players and whose boss binding, containment and
     * reward logic the scenarios exercise.
     */
    private static final ResourceLocation QUEST = ResourceLocation.parse(
        "megacore:missing_watch_10_mother_spider");

    /**
     * Server captured at start that is waiting for its fixture chunks; it is set to null once the
     * run begins or gives up, so the tick listener acts on it only once.
     */
    private static MinecraftServer pendingServer;
    /**
     * Counts ticks spent waiting for fixture chunks; it is never reset, since the wait happens
     * once per server.
     */
    private static int waitingTicks;

    private PartyInstanceSmoke() {
    }

    /**
     * Unforces each fixture chunk that the start listener forced; called both on the timeout path
     * and at the end of started.
     */
    private static void releaseChunks(ServerLevel level) {
        for (BlockPos position : ACTIVE_POSITIONS) {
            ChunkPos chunk = new ChunkPos(position);
            level.setChunkForced(chunk.x, chunk.z, false);
        }
    }

    /**
     * Registers no listeners unless the JVM system property is "true", so ordinary servers skip
     * the smoke entirely.
     */
    public static void register() {
        if (!Boolean.getBoolean("megacataclysm.partyInstanceSmoke")) {
            return;
        }

        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> {
            pendingServer = event.getServer();
            // Assumes the spider lair instance dimension exists; a null level here would throw at
            // setChunkForced.
            ServerLevel level = pendingServer.getLevel(ResourceKey.create(
                Registries.DIMENSION, ResourceLocation.parse("megabic:spider_lair_instance")));
            for (BlockPos position : ACTIVE_POSITIONS) {
                ChunkPos chunk = new ChunkPos(position);
                level.setChunkForced(chunk.x, chunk.z, true);
                // Loads the chunk right away, besides forcing it, so that it can reach the
                // entity-ticking state.
                level.getChunkAt(position);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            // Compares by identity, so only the server captured at start is handled, and once
            // pendingServer is null after the run or a give-up, every later tick returns here.
            if (pendingServer != event.getServer()) {
                return;
            }
            ServerLevel level = pendingServer.getLevel(ResourceKey.create(
                Registries.DIMENSION, ResourceLocation.parse("megabic:spider_lair_instance")));
            // Scenarios run only once all fixture chunks tick entities; give up after 200 ticks.
            if (!ACTIVE_POSITIONS.stream().allMatch(level::isPositionEntityTicking)) {
                // Pre-increment: waiting ticks 1 to 199 return early, and on the 200th the run is
                // logged as failed and the server halts.
                if (++waitingTicks < 200) {
                    return;
                }
                MegaCore.LOGGER.error("B02_SMOKE FAIL fixture chunks did not become entity-ticking");
                releaseChunks(level);
                pendingServer.halt(false);
                pendingServer = null;
                return;
            }
            MinecraftServer server = pendingServer;
            // Cleared before the run, so later ticks cannot start it a second time.
            pendingServer = null;
            started(server);
        });
    }

    /**
     * Records a failure without throwing, so the remaining checks in the same scenario still run.
     */
    private static void check(boolean value, String label) {
        if (!value) {
            FAILURES.add(label);
            MegaCore.LOGGER.error("B02_SMOKE FAIL {}", label);
        }
    }

    /**
     * Isolates each scenario: any Throwable, including reflection failures from call or type,
     * becomes a single failure entry and the next scenario still runs.
     */
    private static void scenario(String label, Runnable action) {
        try {
            action.run();
            MegaCore.LOGGER.info("B02_SMOKE checked {}", label);
        } catch (Throwable error) {
            FAILURES.add(label + ": " + error);
            MegaCore.LOGGER.error("B02_SMOKE ERROR " + label, error);
        }
    }

    /**
     * Invokes a method chosen by name and argument count only; parameter types are ignored.
     * Passing a Class calls a static method with a null receiver. Declared methods are searched
     * before public inherited ones and the first match wins, so among overloads of equal arity the
     * choice follows reflection order. A missing method raises NoSuchElementException from
     * orElseThrow rather than IllegalStateException.
     */
    private static Object call(Object owner, String method, Object... args) {
        try {
            Class<?> type = owner instanceof Class<?> asClass ? asClass : owner.getClass();
            Method selected = Stream.concat(
                Arrays.stream(type.getDeclaredMethods()),
                Arrays.stream(type.getMethods()))
                .filter(candidate -> candidate.getName().equals(method)
                    && candidate.getParameterCount() == args.length)
                .findFirst().orElseThrow();
            // Required to call non-public members of classes in other packages and modules.
            selected.setAccessible(true);
            // Exceptions thrown by the target arrive wrapped in InvocationTargetException and are
            // rethrown as IllegalStateException carrying the method name.
            return selected.invoke(owner instanceof Class<?> ? null : owner, args);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(method, error);
        }
    }

    /**
     * Resolves a class by its fully qualified name; an absent class surfaces as
     * IllegalStateException, which scenario records as a failure.
     */
    private static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Reads the static RUNTIME field of the named stage class. For example, "SunkenCity" reads
     * com.elneren.megacataclysm.quest.SunkenCityStage.RUNTIME.
     */
    private static Object runtime(String stage) {
        try {
            Field field = type("com.elneren.megacataclysm.quest." + stage + "Stage")
                .getDeclaredField("RUNTIME");
            // The RUNTIME field may be non-public, so access checks are turned off before reading
            // it.
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Replaces the player's whole quest progress tag with one ACTIVE entry for QUEST at data
     * version 12, then runs party migration, and only after that sets the hunt anchor.
     */
    private static void active(FakePlayer player, QuestTarget anchor) {
        CompoundTag root = new CompoundTag();
        root.putInt("data_version", 12);
        CompoundTag entries = new CompoundTag();
        CompoundTag state = new CompoundTag();
        state.putString("status", "ACTIVE");
        entries.put(QUEST.toString(), state);
        root.put("entries", entries);
        player.getPersistentData().put("megacore:quest_progress", root);
        QuestProgress.migratePartyProgress(player);
        QuestProgress.setHuntAnchor(player, QUEST, anchor);
    }

    /**
     * Runs on the server thread inside a tick event; the finally block halts the server whatever
     * fails.
     */
    private static void started(MinecraftServer server) {
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.parse("megabic:spider_lair_instance")));
        // Fixed UUIDs give the two fake players the same identities on every run.
        FakePlayer first = FakePlayerFactory.get(level, new GameProfile(
            UUID.fromString("b0200000-0000-4000-8000-000000000001"), "B02First"));
        FakePlayer second = FakePlayerFactory.get(level, new GameProfile(
            UUID.fromString("b0200000-0000-4000-8000-000000000002"), "B02Second"));
        // Attaches the first player's connection to an in-memory Netty channel, which is released
        // in finally.
        EmbeddedChannel transport = new EmbeddedChannel(first.connection.getConnection());
        // Both players are registered with the party context before any lookup, because the
        // scenarios compare allocations and owners keyed by PartyContext.partyId for both.
        PartyContext.register(first);
        PartyContext.register(second);
        // These stay null until reflection succeeds, so finally only removes entries from
        // collections that were actually obtained.
        List<ServerPlayer> online = null;
        Map<UUID, ServerPlayer> byUuid = null;
        try {
            // Register the fake players as online so server-side lookups find them.
            Field listField = PlayerList.class.getDeclaredField("players");
            Field mapField = PlayerList.class.getDeclaredField("playersByUUID");
            listField.setAccessible(true);
            mapField.setAccessible(true);
            online = (List<ServerPlayer>) listField.get(server.getPlayerList());
            byUuid = (Map<UUID, ServerPlayer>) mapField.get(server.getPlayerList());
            online.addAll(List.of(first, second));
            byUuid.put(first.getUUID(), first);
            byUuid.put(second.getUUID(), second);
            // The level's own player list is also extended, so level-scoped queries such as
            // occupancy can see the fake players.
            level.players().addAll(List.of(first, second));
            // Both players stand near z -4.5, one block apart, next to the fixture position (0,
            // 81, -5).
            first.setPos(0.5, 81.0, -4.5);
            second.setPos(1.5, 81.0, -4.5);
            // The anchor sits at (0, 81, 40), the boss fixture position in this dimension.
            QuestTarget anchor = new QuestTarget(level.dimension().location(), 0, 81, 40);

            // Every dungeon kind's origin lookup is called for both players and must return equal
            // origins, so the party shares one instance. The spider allocation data is then saved
            // and reloaded: next_slot must be 1, meaning exactly one slot was handed out, and the
            // reloaded data must map both party ids to the same slot.
            scenario("shared allocations and persistence", () -> {
                Class<?> spider = type("com.elneren.megabic.quest.SpiderLairLocationProvider");
                Object spiderOrigin = call(spider, "instanceOrigin", first, true);
                check(spiderOrigin.equals(call(spider, "instanceOrigin", second, true)),
                    "spider same physical origin");
                Class<?> types = type("com.elneren.megabic.quest.InstancedDungeonType");
                Class<?> builder = type("com.elneren.megabic.quest.InstancedDungeonBuildService");
                // Iterates every constant of the dungeon type enum, so a newly added dungeon type
                // is covered without changing this loop.
                for (Object dungeon : types.getEnumConstants()) {
                    Object origin = call(builder, "originTarget", first, dungeon, true);
                    check(origin.equals(call(builder, "originTarget", second, dungeon, true)),
                        "BIC shared " + dungeon);
                }
                for (String owner : List.of("SoulForge", "VoidCitadel", "AshenArena")) {
                    Class<?> service = type("com.elneren.megacataclysm.quest." + owner + "InstanceService");
                    check(call(service, "origin", first).equals(call(service, "origin", second)),
                        "Cat shared " + owner);
                }
                for (String stage : List.of("MechanicalFactory", "SunkenCity", "CursedPyramid",
                    "FrostedPrison", "Acropolis")) {
                    Object service = runtime(stage);
                    check(call(service, "origin", first).equals(call(service, "origin", second)),
                        "Cat shared " + stage);
                }
                Object data = call(type("com.elneren.megabic.quest.SpiderLairInstanceData"), "get", level);
                CompoundTag saved = ((SavedData) data).save(new CompoundTag(), level.registryAccess());
                check(saved.getInt("next_slot") == 1, "one spider allocation, including after reload");
                // load is invoked statically on the data class with the saved tag, standing in for
                // a reload from disk.
                Object reloaded = call(data.getClass(), "load", saved, level.registryAccess());
                check(call(reloaded, "slotFor", PartyContext.partyId(first))
                    .equals(call(data, "slotFor", PartyContext.partyId(second))),
                    "saved session retains slot");
            });

            // Occupancy at the anchor must be 2 with both players nearby and 1 once the second
            // player moves to x 193. Then, in three instance dimensions, a non-creative fake
            // player right-clicks stone at y 219 holding each of four block items. The click must
            // not deny item use, and the follow-up placement event must not be cancelled.
            scenario("occupancy and unrestricted building", () -> {
                check(OwnedInstanceEntry.occupancy(level, anchor) == 2, "two players inside");
                // x 193 is the second fixture position, lying in a neighbouring cell outside the
                // anchor's.
                second.setPos(193.0, 81.0, 0.0);
                check(OwnedInstanceEntry.occupancy(level, anchor) == 1, "neighbor excluded");
                // The original position is restored because later scenarios expect both players
                // inside the cell.
                second.setPos(1.5, 81.0, -4.5);
                for (String dimension : List.of(
                    "megabic:spider_lair_instance",
                    "megabic:authored_dungeon_instance",
                    "megacataclysm:soul_forge_instance")) {
                    ServerLevel target = server.getLevel(ResourceKey.create(
                        Registries.DIMENSION, ResourceLocation.parse(dimension)));
                    // A missing dimension throws, which ends this scenario as one failure entry.
                    if (target == null) {
                        throw new IllegalStateException("Missing " + dimension);
                    }
                    FakePlayer actor = FakePlayerFactory.get(target,
                        new GameProfile(UUID.randomUUID(), "B02Torch"));
                    // Turns off creative building, so the permission handlers see the actor as a
                    // survival player.
                    actor.getAbilities().instabuild = false;
                    BlockPos pos = new BlockPos(0, 220, 0);
                    target.getChunkAt(pos);
                    target.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
                    for (Item item : List.of(Items.TORCH, Items.SOUL_TORCH,
                        Items.REDSTONE_TORCH, Items.STONE)) {
                        actor.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
                        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos.below()),
                            Direction.UP, pos.below(), false);
                        PlayerInteractEvent.RightClickBlock interaction =
                            new PlayerInteractEvent.RightClickBlock(
                                actor, InteractionHand.MAIN_HAND, pos.below(), hit);
                        NeoForge.EVENT_BUS.post(interaction);
                        // Only TriState.FALSE counts as an explicit deny; DEFAULT and TRUE both
                        // pass.
                        check(interaction.getUseItem() != TriState.FALSE,
                            dimension + " item " + item);
                        // The block is placed directly before the place event is posted, so the
                        // snapshot captures the already-placed block; the cast holds because every
                        // listed item is a BlockItem.
                        target.setBlockAndUpdate(pos,
                            ((BlockItem) item).getBlock().defaultBlockState());
                        BlockEvent.EntityPlaceEvent placement = new BlockEvent.EntityPlaceEvent(
                            BlockSnapshot.create(target.dimension(), target, pos),
                            Blocks.STONE.defaultBlockState(), actor);
                        NeoForge.EVENT_BUS.post(placement);
                        check(!placement.isCanceled(), dimension + " placement " + item);
                    }
                }
            });

            // Both players get the active quest anchored at the boss fixture. The first player
            // binds a freshly spawned mother spider; the second must recognize it, and after the
            // second also binds it, the owner must still be the first player's party. Containment
            // is checked twice: a boss near the entrance is left alone, and a boss moved into the
            // neighbouring cell is pulled back inside the anchor's bounds. The scenario ends with
            // a portal refusal, ownership passing to a replacement entity, and a reward chest that
            // blocks a repeat encounter.
            scenario("shared boss and whole-cell containment", () -> {
                active(first, anchor);
                active(second, anchor);
                QuestDefinition definition = QuestRepository.get(QUEST).orElseThrow();
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(
                    ResourceLocation.parse("born_in_chaos_v1:mother_spider"));
                // The cast assumes that the registry entry exists and creates a LivingEntity.
                LivingEntity boss = (LivingEntity) type.create(level);
                boss.setPos(0.5, 81.0, 40.5);
                check(level.addFreshEntity(boss), "fixture boss admitted");
                check(level.getEntity(boss.getUUID()) == boss, "fixture boss visible to server lookup");
                // Binds the boss to the first player's quest; the method is reached by name
                // through reflection.
                call(QuestTargetingService.class, "bindWithoutSending", first, definition, boss);
                check(QuestTargetingService.isOwnedQuestBoss(second, QUEST, boss),
                    "second recognizes same boss");
                call(QuestTargetingService.class, "bindWithoutSending", second, definition, boss);
                check(PartyContext.partyId(first).equals(QuestTargetingService.ownedQuestOwnerId(boss)),
                    "binding preserves world encounter owner");

                second.tickCount = 20;
                first.tickCount = 20;
                // Moves the boss to z -4.5, 45 blocks from the anchor at z 40; the check below
                // expects containment to leave it there.
                boss.setPos(0.5, 81.0, -4.5);
                QuestArenaContainmentService.tick(second);
                check(boss.getZ() == -4.5, "boss remains by portal beyond old 13-block radius");
                // Lays a 9 by 9 stone floor at y 80 around the anchor (x -4 to 4, z 36 to 44),
                // where the boss is expected to be restored.
                for (int x = -4; x <= 4; x++) {
                    for (int z = 36; z <= 44; z++) {
                        level.setBlockAndUpdate(new BlockPos(x, 80, z), Blocks.STONE.defaultBlockState());
                    }
                }
                // x 193 places the boss in the neighbouring cell, outside the anchor's cell.
                boss.setPos(193.0, 81.0, 40.0);
                check(QuestTargetingService.isOwnedQuestBoss(second, QUEST, boss),
                    "escape retains shared identity");
                // Logs every input that containment reads, so a failing restore check can be
                // diagnosed from the log alone.
                MegaCore.LOGGER.info("B02_SMOKE containment inputs status={} bound={} dim={} anchor={} lookup={} alive={} owned={}",
                    QuestProgress.status(second, QUEST),
                    QuestProgress.targetEntityUuid(second, QUEST),
                    QuestProgress.targetEntityDimension(second, QUEST),
                    QuestProgress.huntAnchor(second, QUEST),
                    level.getEntity(boss.getUUID()) == boss,
                    boss.isAlive(),
                    QuestTargetingService.isOwnedQuestBoss(second, QUEST, boss));
                QuestArenaContainmentService.tick(second);
                check(OwnedInstanceRegistry.bounds(level, anchor).contains(boss.position()),
                    "outer-cell escape restored");
                // Asks the spider rift portal for the boss's destination from a point at z -10;
                // null means it will not teleport.
                check(((Portal) BuiltInRegistries.BLOCK.get(ResourceLocation.parse("megabic:spider_rift")))
                    .getPortalDestination(level, boss, new BlockPos(0, 81, -10)) == null,
                    "boss cannot travel through player portal");

                // A plain spider stands in for the boss's next-phase entity; it is never added to
                // the level.
                Spider replacement = EntityType.SPIDER.create(level);
                check(QuestTargetingService.inheritOwnedQuestBoss(boss, replacement)
                    && QuestTargetingService.isOwnedQuestBoss(second, QUEST, replacement),
                    "phase replacement retains party identity");

                // Gets the quest's chest key for the anchor position, then adopts a standard loot
                // chest there, which should mark the encounter as already won.
                String key = (String) call(BossRewardChests.get(level), "questKey", QUEST,
                    new BlockPos(0, 81, 40));
                BossRewardChests.adopt(level, key, new BlockPos(0, 81, 40),
                    BossRewardChests.STANDARD_LOOT, "B02", Direction.NORTH, true);
                check((Boolean) call(QuestRewardChestService.class, "encounterAlreadyWon",
                    second, definition, anchor), "physical victory blocks later duplicate encounter");
                // Both entities are discarded so they do not outlive this scenario.
                boss.discard();
                replacement.discard();
            });

            // A new FakePlayer in the overworld with the first player's profile plays the
            // respawned player. A Clone event with death set to true must carry over the instance
            // death-return tag, and respawn must fill mana while the player stays in the
            // overworld. Then, with the first player's UUID mapped to the new entity,
            // restoreReturn must move it to block (0, 81, -4), consume the tag, and send a
            // position packet.
            scenario("clone, deferred respawn and full mana", () -> {
                FakePlayer respawned = new FakePlayer(server.overworld(), first.getGameProfile());
                List<Packet<?>> packets = new ArrayList<>();
                // Capture outgoing packets instead of writing them to the connection.
                respawned.connection = new ServerGamePacketListenerImpl(server,
                    first.connection.getConnection(), respawned,
                    CommonListenerCookie.createInitial(first.getGameProfile(), false)) {
                    @Override
                    public void send(Packet<?> packet) {
                        packets.add(packet);
                    }

                    @Override
                    public void send(Packet<?> packet, PacketSendListener listener) {
                        packets.add(packet);
                    }
                };
                // The true flag marks this clone as following a death.
                NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, first, true));
                check(respawned.getPersistentData().contains("megacore:instance_death_return"),
                    "clone keeps instance destination");
                boolean fullMana = ManaSkillsSmoke.respawnFillsMana(respawned);
                check(respawned.serverLevel() == server.overworld(), "return waits for native respawn completion");
                check(fullMana, "resource owner fills mana");
                try {
                    // Maps the first player's UUID to the respawned entity while restoreReturn
                    // runs, and points it back at first afterwards.
                    Field map = PlayerList.class.getDeclaredField("playersByUUID");
                    map.setAccessible(true);
                    ((Map<UUID, ServerPlayer>) map.get(server.getPlayerList()))
                        .put(first.getUUID(), respawned);
                    call(OwnedInstanceRegistry.class, "restoreReturn", respawned);
                    check(respawned.serverLevel() == level
                        && respawned.blockPosition().equals(new BlockPos(0, 81, -4)),
                        "same instance entrance after death");
                    check(!respawned.getPersistentData().contains("megacore:instance_death_return"),
                        "return consumed once");
                    check(packets.stream().anyMatch(packet -> packet instanceof ClientboundPlayerPositionPacket),
                        "native return publishes position packet");
                    ((Map<UUID, ServerPlayer>) map.get(server.getPlayerList()))
                        .put(first.getUUID(), first);
                    // Removes the respawned entity from the level's players in case the return
                    // added it; remove does nothing if it is absent.
                    level.players().remove(respawned);
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException(error);
                }
            });
        } catch (Throwable error) {
            // Errors outside any scenario, such as failed PlayerList reflection, are recorded as
            // one failure.
            FAILURES.add(error.toString());
            MegaCore.LOGGER.error("B02_SMOKE SETUP", error);
        } finally {
            // Cleanup removes only what setup actually added, and runs whether or not setup
            // succeeded.
            if (online != null) {
                online.removeAll(List.of(first, second));
            }
            if (byUuid != null) {
                byUuid.remove(first.getUUID());
                byUuid.remove(second.getUUID());
            }
            level.players().removeAll(List.of(first, second));
            transport.finishAndReleaseAll();
            MegaCore.LOGGER.info("B02_SMOKE {} failures={}",
                FAILURES.isEmpty() ? "PASS" : "FAIL", FAILURES);
            releaseChunks(level);
            server.halt(false);
        }
    }

    /**
     * Fixture positions: the boss anchor, the neighbouring cell at x 193, and the entrance area at
     * z -5.
     */
    private static final List<BlockPos> ACTIVE_POSITIONS = List.of(
        new BlockPos(0, 81, 40),
        new BlockPos(193, 81, 40),
        new BlockPos(0, 81, -5));
}
