/*
 * Runs a one-shot, server-side smoke test of entity and quest lifecycle handling, enabled by a
 * system property. It drives real NPC dialogue, duplicate-caravan cleanup, NBT roundtrips,
 * missing-target timers, companion and dragon cleanup, combat and mine callbacks and void
 * recovery. The flow runs register, then tick, then verify, with each verify step calling check.
 * The first failed check throws; tick catches it, records it in failures and ends the run. Every
 * entity created through body is kept in the shared bodies list, and tick's finally block discards
 * them all. It then releases forced chunks, logs a PASS or FAIL line and halts the server.
 */
package com.elneren.megabic.ogre;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megacore.npc.NpcDialogueBodyRegistry;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.skills.CombatLifecycleSmoke;
import com.elneren.megacore.testing.SmokeActions;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class EntityLifecycleSmoke {
    /**
     * Set once verification starts or setup fails and never reset, so the test runs at most once
     * per server process; it also gates the teardown in tick's finally block.
     */
    private static boolean started;
    /**
     * Counts handled server ticks before the run starts; the value 0 triggers one-time setup, and
     * reaching 1000 allows the not-ready error to be thrown.
     */
    private static int ticks;
    /**
     * Only tick's catch block adds to this list, so it holds at most one entry; an empty list
     * means PASS.
     */
    private static final List<String> failures = new ArrayList<>();
    /**
     * Every entity spawned through body is recorded here, including ones the code under test later
     * removes, so teardown can discard them all.
     */
    private static final List<Entity> bodies = new ArrayList<>();
    private static final ResourceLocation FIND = OgreRoadIntroIds.FIND_MERCHANT;

    private EntityLifecycleSmoke() {}

    /**
     * Boolean.getBoolean reads a JVM system property and is true only for the text "true",
     * ignoring case; otherwise no listener is added and the class has no effect.
     */
    public static void register() {
        if (Boolean.getBoolean("megabic.entityLifecycleSmoke")) {
            NeoForge.EVENT_BUS.addListener(EntityLifecycleSmoke::tick);
        }
    }

    private static ResourceLocation id(String value) { return ResourceLocation.parse(value); }

    /**
     * Passing checks are logged by message, so the log shows how far a failed run got before the
     * exception.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
        MegaBornInChaos.LOGGER.info("ENTITY_LIFECYCLE_SMOKE CHECK {}", message);
    }

    private static void tick(ServerTickEvent.Post event) {
        // Once started is set, every later server tick returns here at once; this also covers
        // ticks posted by verify itself.
        if (started) return; MinecraftServer server = event.getServer();
        try {
            // Only the first handled tick prepares the world and force-loads chunk 0,0 in both
            // instance dimensions. verifyVoidRecovery and the finally block below release those forced chunks.
            if (ticks++ == 0) { SmokeActions.prepareWorld(server);
                for (String dimension : List.of("megabic:authored_dungeon_instance", "megabic:spider_lair_instance")) {
                    ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id(dimension)));
                    if (level == null) throw new IllegalStateException("Missing native dimension " + dimension);
                    level.setChunkForced(0, 0, true); level.getChunk(0, 0);
                }
            }
            // Waits until both shelter NPCs are loaded and the server tick count is a multiple of
            // 20. After 1000 handled ticks, any tick that misses either condition throws instead
            // of waiting.
            if (!ready(server.overworld()) || server.getTickCount() % 20 != 0) {
                if (ticks < 1_000) return; throw new IllegalStateException("SETUP_ERROR: shelter NPCs not ready");
            }
            // started is set before verify so that an exception from verify still reaches the
            // teardown in the finally block.
            started = true; verify(server);
        } catch (Throwable error) {
            // Throwable is caught so that any error, not only a failed check, produces a FAIL line
            // and a halt instead of a crashed tick.
            started = true; failures.add(error.toString());
            MegaBornInChaos.LOGGER.error("ENTITY_LIFECYCLE_SMOKE ERROR", error);
        } finally {
            // Waiting ticks leave started false and skip teardown; only the tick that ran or
            // failed cleans up.
            if (started) {
                bodies.forEach(Entity::discard);
                for (String dimension : List.of("megabic:authored_dungeon_instance", "megabic:spider_lair_instance")) {
                    ServerLevel forced = server.getLevel(ResourceKey.create(Registries.DIMENSION, id(dimension)));
                    if (forced != null) forced.setChunkForced(0, 0, false);
                }
                MegaBornInChaos.LOGGER.info("ENTITY_LIFECYCLE_SMOKE {} failures={}", failures.isEmpty() ? "PASS" : "FAIL", failures);
                // Halting ends the process after the single run; the verdict is in the log line
                // just above.
                server.halt(false);
            }
        }
    }

    /**
     * Starts with both required role ids and removes each one found on a live, registry-supported
     * entity whose id lookup returns that same instance, which shows the entity is tracked by the
     * level. Finding a role twice is harmless because removal from the set is idempotent.
     */
    private static boolean ready(ServerLevel level) {
        Set<ResourceLocation> missing = new HashSet<>(List.of(id("megabic:watch_commander"), id("megabic:town_smith")));
        for (Entity entity : level.getAllEntities()) if (entity.isAlive()
                && NpcDialogueBodyRegistry.supports(entity) && level.getEntity(entity.getId()) == entity)
            missing.remove(NpcDialogueBodyRegistry.roleId(entity));
        return missing.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private static void verify(MinecraftServer server) throws ReflectiveOperationException {
        ServerLevel level = server.overworld();
        Field listField = PlayerList.class.getDeclaredField("players"); listField.setAccessible(true);
        Field mapField = PlayerList.class.getDeclaredField("playersByUUID"); mapField.setAccessible(true);
        List<ServerPlayer> online = (List<ServerPlayer>) listField.get(server.getPlayerList());
        Map<UUID, ServerPlayer> byId = (Map<UUID, ServerPlayer>) mapField.get(server.getPlayerList());
        ArrayList<ServerPlayer> actors = new ArrayList<>(); ArrayList<EmbeddedChannel> transports = new ArrayList<>();
        try {
            // Creates three fake players that share fixed UUID high bits, with low bits 1, 2 and 3
            // and names EntitySmoke0 to EntitySmoke2.
            for (int i = 0; i < 3; i++) { FakePlayer p = FakePlayerFactory.get(level,
                    new GameProfile(new UUID(4994021710724923392L, i + 1L), "EntitySmoke" + i));
                // A connection without a channel gets an EmbeddedChannel; these channels are
                // collected so the finally block can release them.
                if (p.connection.getConnection().channel() == null)
                    transports.add(new EmbeddedChannel(p.connection.getConnection()));
                online.add(p); byId.put(p.getUUID(), p); actors.add(p); PartyContext.register(p);
            }
            // first drives every interaction, second checks that state is shared without acting,
            // and late joins quest handling only after the caravan checks.
            ServerPlayer first = actors.get(0), second = actors.get(1), late = actors.get(2);

            // Real NPC bodies and dialogue options drive acceptance.
            Entity commander = SmokeActions.requireLoadedNpc(level, id("megabic:watch_commander"));
            // Before each NPC interaction, first is moved one block along X from that NPC.
            first.setPos(commander.getX() + 1.0D, commander.getY(), commander.getZ());
            // The intro quest is activated through a world proximity intent; the chain then
            // accepts the smith quest at the commander, swears the oath at the smith and accepts
            // FIND at the commander.
            check(QuestActivationAuthority.activate(first, new QuestActivationIntent.World(
                    id("megabic:shelter_00_meet_commander"), id("megabic:shelter_commander_proximity"))), "intro activation");
            NpcInteractionService.open(first, commander);
            SmokeActions.acceptQuestAtNpc(first, commander, id("megabic:shelter_01_meet_smith"));
            Entity smith = SmokeActions.requireLoadedNpc(level, id("megabic:town_smith"));
            first.setPos(smith.getX() + 1.0D, smith.getY(), smith.getZ());
            NpcInteractionService.open(first, smith);
            NpcInteractionService.choose(first, SmokeActions.npcChoice(first, smith, "swear_oath"));
            first.setPos(commander.getX() + 1.0D, commander.getY(), commander.getZ());
            SmokeActions.acceptQuestAtNpc(first, commander, FIND);
            // second never spoke to any NPC, so an ACTIVE status here can only come from party
            // sharing.
            check(QuestProgress.status(second, FIND) == QuestStatus.ACTIVE, "actual NPC acceptance shared with second player");

            double x = commander.getX(), z = commander.getZ();
            // All three players stand at y 250 above the commander, spaced along Z by 0, 6 and 10
            // blocks.
            first.setPos(x, 250.0D, z); second.setPos(x, 250.0D, z + 6.0D); late.setPos(x, 250.0D, z + 10.0D);
            // The canonical merchant is marked as its own caravan, owned by first's FIND
            // lifecycle, and bound as FIND's target.
            Entity merchant = body(level, "kingsandmonsters:ogre_merchant", x + 3.0D, 250.0D, z);
            markMerchant(merchant, first); bind(first, merchant);
            // An unmarked zombie acts as a sentinel that no cleanup path may remove.
            Entity sentinel = body(level, "minecraft:zombie", x + 5.0D, 250.0D, z + 3.0D);
            ArrayList<Entity> duplicates = new ArrayList<>();
            // Twelve duplicate merchants are stacked on the canonical spot, each with three guard
            // zombies marked as its caravan: 12 plus 36 gives 48 entities that must be removed.
            for (int i = 0; i < 12; i++) { Entity duplicate = body(level, "kingsandmonsters:ogre_merchant", x + 3.0D, 250.0D, z);
                markMerchant(duplicate, first); duplicates.add(duplicate);
                for (int guards = 0; guards < 3; guards++) { Entity guard = body(level, "minecraft:zombie", x + 3.0D, 250.0D, z);
                    markCaravan(guard, duplicate.getUUID()); duplicates.add(guard); }
            }
            // playerTick sets tickCount to 100 before posting, so handlers that key on the player
            // tick see that value.
            playerTick(first, 100);
            check(duplicates.stream().allMatch(Entity::isRemoved), "all 12 duplicate caravans and 36 guards removed by player tick");
            check(!merchant.isRemoved() && !sentinel.isRemoved(), "canonical merchant and unrelated entity preserved");
            // Eight rounds with tick values 110, 120 and so on up to 180, ticking second before
            // first; after each round second's FIND target must still be the canonical merchant
            // UUID.
            for (int i = 0; i < 8; i++) { playerTick(second, 110 + i * 10); playerTick(first, 110 + i * 10);
                check(QuestProgress.targetEntityUuid(second, FIND).filter(merchant.getUUID()::equals).isPresent(),
                        "alternating participants retain one shared identity " + i); }
            // late is initialised in quest state only now, then ticked at 200, and must resolve
            // the same merchant instead of spawning another.
            QuestService.initializePlayer(late); playerTick(late, 200);
            check(OgreRoadIntroService.isBoundMerchant(late, merchant), "late join resolves the same merchant");

            // Saves the merchant's full data without its type id and loads it back into the same
            // entity; ownership is then checked from second's side.
            CompoundTag saved = merchant.saveWithoutId(new CompoundTag());
            merchant.load(saved);
            check(OgreRoadIntroService.isBoundMerchant(second, merchant), "merchant ownership survives native NBT roundtrip");

            // Prove the unloaded boundary at the real road destination: neither loss nor spawning occurs there.
            UUID missingId = UUID.randomUUID();
            QuestTarget unloaded = Objects.requireNonNull(OgreRoadIntroService.plannedMerchantTarget(first), "native road target");
            // Block to chunk coordinates use floorDiv so negative values round down; for example x
            // = -17 gives chunk -2, where plain division would give -1.
            int anchorX = Math.floorDiv(unloaded.x(), 16), anchorZ = Math.floorDiv(unloaded.z(), 16);
            check(!level.hasChunk(anchorX, anchorZ), "native road target starts unloaded");
            // Binds FIND to the missing UUID at the unloaded road target; ticks at 210 must keep
            // that binding and leave missing ticks at 0.
            QuestProgress.bindTargetEntity(first, FIND, missingId, OgreRoadIntroIds.OGRE_MERCHANT, unloaded);
            QuestProgress.setTarget(first, FIND, unloaded); playerTick(first, 210); playerTick(second, 210);
            check(QuestProgress.targetEntityUuid(first, FIND).filter(missingId::equals).isPresent()
                    && QuestProgress.targetEntityMissingTicks(first, FIND) == 0, "unloaded binding is retained without replacement");
            // The game time is recorded so the finally block can restore it after the timer checks
            // move it forward.
            long missingTime = level.getGameTime();
            // Force-loading the target chunk makes the position loaded while the bound entity is
            // still absent, which starts the missing timer.
            level.setChunkForced(anchorX, anchorZ, true); level.getChunk(anchorX, anchorZ);
            try {
                check(level.hasChunk(anchorX, anchorZ), "native road target is now loaded");
                // Game time is moved 10 past the recorded time and first is ticked, so missing
                // ticks should read 10. Ticking second and late in that same interval must leave
                // the count at 10; moving to +20 must give exactly 20.
                server.getWorldData().overworldData().setGameTime(missingTime + 10L); playerTick(first, 220);
                int first10 = QuestProgress.targetEntityMissingTicks(first, FIND);
                playerTick(second, 220); playerTick(late, 220);
                int duringInterval = QuestProgress.targetEntityMissingTicks(first, FIND);
                check(first10 == 10 && duringInterval == first10, "missing timer advances once per world time, not per participant: first=" + first10 + " shared=" + duringInterval);
                server.getWorldData().overworldData().setGameTime(missingTime + 20L);
                playerTick(late, 230); playerTick(second, 230); playerTick(first, 230);
                check(QuestProgress.targetEntityMissingTicks(first, FIND) == 20, "next world interval adds exactly ten missing ticks");
            } finally {
                // Runs even when a check throws, so the overworld is never left with a forced road
                // chunk or a shifted clock.
                level.setChunkForced(anchorX, anchorZ, false); server.getWorldData().overworldData().setGameTime(missingTime);
            }
            // Rebinds FIND to the real merchant and moves first next to it; opening the
            // conversation must complete the quest for the whole party.
            bind(first, merchant); first.setPos(merchant.getX() + 1.0D, merchant.getY(), merchant.getZ());
            NpcInteractionService.open(first, merchant);
            check(QuestProgress.status(second, FIND) == QuestStatus.COMPLETED, "real merchant conversation completes common quest");
            // Ticks after completion must not remove the merchant, which stays bound for second.
            playerTick(second, 240); playerTick(late, 240); playerTick(first, 240);
            check(!merchant.isRemoved() && OgreRoadIntroService.isBoundMerchant(second, merchant), "completion hands merchant to ambient dialogue for second player");

            verifyOutpostProjection(first, second, merchant);

            // Companion projections are created for real and removed by the real login and tick callbacks.
            ArrayList<Entity> companions = new ArrayList<>();
            for (int i = 0; i < 16; i++) { Entity companion = body(level, "megacompanions:gnome", x, 250.0D, z);
                companion.getPersistentData().putBoolean("megacompanions.bound_companion", true);
                companion.getPersistentData().putUUID("megacompanions.bound_companion_owner", first.getUUID());
                companion.getPersistentData().putString("megacompanions.bound_companion_definition", "megabic:bone_guardian");
                companions.add(companion); }
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(first));
            check(companions.stream().allMatch(Entity::isRemoved), "login removes all 16 persisted companion projections");
            ArrayList<Entity> dragons = new ArrayList<>();
            // Sixteen zombies tagged as dragon companions must be removed by one server tick.
            for (int i = 0; i < 16; i++) { Entity projection = body(level, "minecraft:zombie", x, 250.0D, z); projection.addTag("megadragons_companion"); dragons.add(projection); }
            // Posting the event directly runs every listener, including this class's tick, which
            // returns at once because started is already true.
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
            check(dragons.stream().allMatch(Entity::isRemoved), "server tick removes all 16 inadmissible dragon projections");
            check(!sentinel.isRemoved(), "unrelated body survives all cleanup paths");

            // Rush and bleeding damage callbacks.
            first.setPos(x, 250.0D, z + 1.0D); second.setPos(x, 250.0D, z + 7.0D);
            CombatLifecycleSmoke.verify(first, second);
            check(true, "native rush and bleeding damage callbacks tolerate lifecycle cancellation");
            verifyMineCallbacks(server, first);
            verifyVoidRecovery(server);
        } finally {
            // Removes only these exact instances from the player list and map, and releases any
            // embedded channels, even after a failure.
            online.removeAll(actors);
            actors.forEach(p -> byId.remove(p.getUUID(), p));
            transports.forEach(EmbeddedChannel::finishAndReleaseAll);
        }
    }

    /**
     * Builds a real ServerPlayer whose connection overrides both send methods with no-ops, adds it
     * to the overworld and ticks it 65 times. Twelve trolls are then marked as mining residents.
     * During one posted server tick, listeners change the entity map while resize and damage
     * callbacks run. The checks require every resident callback and attack to finish anyway.
     */
    private static void verifyMineCallbacks(MinecraftServer server, ServerPlayer reference) {
        ServerLevel level = server.overworld();
        GameProfile profile = new GameProfile(UUID.randomUUID(), "MineCallbackSmoke");
        ServerPlayer victim = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The embedded channel gives the connection a channel; it is released in the finally
        // block.
        EmbeddedChannel channel = new EmbeddedChannel(connection);
        victim.connection = new ServerGamePacketListenerImpl(server, connection, victim,
                CommonListenerCookie.createInitial(profile, false)) {
            public void send(Packet<?> packet) { }
            public void send(Packet<?> packet, PacketSendListener listener) { }
        };
        victim.setGameMode(GameType.SURVIVAL); victim.setNoGravity(true);
        victim.setPos(reference.getX() + 2.0D, 250.0D, reference.getZ());
        level.addNewPlayer(victim);
        for (int i = 0; i < 65; i++) victim.tick();

        List<Mob> residents = new ArrayList<>();
        // The array lets the lambdas count: index 0 counts resident resize events and index 1
        // counts damage events on the victim.
        int[] callbacks = new int[2];
        Consumer<EntityEvent.Size> resize = event -> {
            // Each resident resize spawns and at once discards a zombie, so the entity map changes
            // while resize callbacks run.
            if (residents.contains(event.getEntity())) { callbacks[0]++; body(level, "minecraft:zombie", reference.getX(), 250.0D, reference.getZ() + 3.0D).discard(); }
        };
        Consumer<LivingIncomingDamageEvent> damage = event -> {
            if (event.getEntity() == victim) { callbacks[1]++;
                // Each damage event on the victim spawns 16 extra zombies while the attack
                // callback runs.
                for (int i = 0; i < 16; i++) body(level, "minecraft:zombie", reference.getX(), 250.0D, reference.getZ() + 3.0D); }
        };
        try {
            for (int i = 0; i < 12; i++) {
                Mob mob = (Mob) body(level, "iceandfire:troll", victim.getX() + 1.0D, 250.0D, victim.getZ());
                mob.getPersistentData().putBoolean("MegaMiningResident", true);
                mob.getPersistentData().putString("MegaMiningArchetype", "BLIND_STONEBREAKER");
                mob.getPersistentData().putString("MegaMiningTerminal", "lifecycle-smoke-" + i);
                mob.getPersistentData().putLong("MegaMiningHome", mob.blockPosition().asLong());
                // The windup end is the current game time but at least 1; the later check expects
                // this key to be gone once each attack has finished.
                mob.getPersistentData().putLong("MegaMiningAbilityWindupEnd", Math.max(1L, level.getGameTime()));
                residents.add(mob);
            }
            // The listeners are added only after the residents spawn, so events from spawning are
            // not counted.
            NeoForge.EVENT_BUS.addListener(resize); NeoForge.EVENT_BUS.addListener(damage);
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
            check(callbacks[0] >= 12, "all resident resize callbacks finish despite entity-map mutation");
            check(callbacks[1] > 0, "native mine attack reaches actual player damage callback");
            check(residents.stream().allMatch(m -> !m.getPersistentData().contains("MegaMiningAbilityWindupEnd")),
                    "all 12 resident attacks finish despite damage-spawned entities");
        } finally {
            // Unregisters both listeners and discards the residents and the victim, even when a
            // check fails.
            NeoForge.EVENT_BUS.unregister(resize); NeoForge.EVENT_BUS.unregister(damage);
            residents.forEach(Entity::discard); victim.discard(); channel.finishAndReleaseAll();
        }
    }

    /**
     * In each instance dimension, 12 zombies are placed at y 32 inside chunk 0,0, which tick
     * force-loaded. After one posted server tick, each must be at y 64 or higher and still
     * present. The finally block discards them and releases the forced chunk for that dimension.
     */
    private static void verifyVoidRecovery(MinecraftServer server) {
        for (String dimension : List.of("megabic:authored_dungeon_instance", "megabic:spider_lair_instance")) {
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id(dimension)));
            ArrayList<Entity> falling = new ArrayList<>();
            try {
                for (int i = 0; i < 12; i++) falling.add(body(level, "minecraft:zombie", 1.0D, 32.0D, 1.0D));
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
                check(falling.stream().allMatch(e -> e.getY() >= 64.0D && !e.isRemoved()), "all 12 falling bodies recovered by native tick in " + dimension);
            } finally { falling.forEach(Entity::discard); level.setChunkForced(0, 0, false); }
        }
    }

    /**
     * Calls private static OgreRoadIntroService methods by reflection, using a null receiver.
     * first stabilises the merchant as an outpost, and second's search must return that same
     * instance. Twelve duplicates owned by first's RETURN_TO_MERCHANT lifecycle are spawned two
     * blocks along X, and cleanup run from second must remove them all while keeping the canonical
     * body.
     */
    private static void verifyOutpostProjection(ServerPlayer first, ServerPlayer second, Entity merchant)
            throws ReflectiveOperationException {
        Method stabilize = OgreRoadIntroService.class.getDeclaredMethod("stabilizeOutpostMerchant",
                ServerPlayer.class, Entity.class, BlockPos.class);
        stabilize.setAccessible(true); stabilize.invoke(null, first, merchant, merchant.blockPosition());
        Method search = OgreRoadIntroService.class.getDeclaredMethod("nearestOwnedOutpostMerchant",
                ServerPlayer.class, BlockPos.class);
        search.setAccessible(true);
        check(search.invoke(null, second, merchant.blockPosition()) == merchant,
                "outpost materialization is reusable by second participant");
        // The stored outpost owner must equal second's lifecycle owner, which shows ownership
        // belongs to the shared quest and not to one player.
        check(merchant.getPersistentData().getUUID("megabic_ogre_outpost_quest_merchant_owner")
                .equals(QuestProgress.lifecycleOwner(second, OgreRoadIntroIds.RETURN_TO_MERCHANT)),
                "outpost owner is common quest lifecycle owner");
        ArrayList<Entity> duplicates = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            Entity duplicate = body(first.serverLevel(), "kingsandmonsters:ogre_merchant",
                    merchant.getX() + 2.0D, merchant.getY(), merchant.getZ());
            duplicate.getPersistentData().putBoolean("megabic_ogre_outpost_quest_merchant", true);
            duplicate.getPersistentData().putUUID("megabic_ogre_outpost_quest_merchant_owner",
                    QuestProgress.lifecycleOwner(first, OgreRoadIntroIds.RETURN_TO_MERCHANT));
            duplicates.add(duplicate);
        }
        Method cleanup = OgreRoadIntroService.class.getDeclaredMethod("discardDuplicateOutpostMerchants",
                ServerPlayer.class, UUID.class);
        cleanup.setAccessible(true); cleanup.invoke(null, second, merchant.getUUID());
        check(duplicates.stream().allMatch(Entity::isRemoved) && !merchant.isRemoved(),
                "outpost cleanup from second participant removes all 12 duplicates and preserves canonical body");
    }

    private static Entity body(ServerLevel level, String type, double x, double y, double z) {
        // An unknown type id yields null, which the next check turns into a failure naming the
        // type.
        Entity entity = BuiltInRegistries.ENTITY_TYPE.getOptional(id(type)).map(t -> t.create(level)).orElse(null);
        check(entity != null, "native factory " + type);
        // Trolls get an authorization flag before joining the level.
        if (type.equals("iceandfire:troll"))
            entity.getPersistentData().putBoolean("MegaPackAuthorizedExternalEntity", true);
        entity.setPos(x, y, z);
        // Mobs get no AI and required persistence, so they neither move nor despawn during the
        // checks.
        if (entity instanceof Mob mob) { mob.setNoAi(true); mob.setPersistenceRequired(); }
        // The entity is recorded in bodies right after it joins, so teardown discards it even if
        // the lookup check below fails.
        check(level.addFreshEntity(entity), "body joined " + type); bodies.add(entity);
        check(level.getEntity(entity.getUUID()) == entity, "body is in tracked lookup " + type);
        return entity;
    }
    /**
     * Marks an entity as a road caravan member, keyed by the given merchant UUID.
     */
    private static void markCaravan(Entity entity, UUID merchant) {
        entity.getPersistentData().putBoolean("megabic_ogre_road_caravan", true);
        entity.getPersistentData().putUUID("megabic_ogre_road_caravan_merchant", merchant);
    }
    private static void markMerchant(Entity entity, ServerPlayer player) {
        // A merchant is marked as a caravan member of itself and owned by the player's FIND
        // lifecycle owner, matching how duplicates and guards are grouped.
        markCaravan(entity, entity.getUUID());
        entity.getPersistentData().putBoolean("megabic_ogre_quest_merchant", true);
        entity.getPersistentData().putUUID("megabic_ogre_quest_merchant_owner", QuestProgress.lifecycleOwner(player, FIND));
    }
    private static void bind(ServerPlayer player, Entity entity) {
        // The target is the entity's block position in its own dimension; both the entity binding
        // and the quest target are set to it.
        QuestTarget position = new QuestTarget(entity.level().dimension().location(), entity.getBlockX(), entity.getBlockY(), entity.getBlockZ());
        QuestProgress.bindTargetEntity(player, FIND, entity.getUUID(), OgreRoadIntroIds.OGRE_MERCHANT, position);
        QuestProgress.setTarget(player, FIND, position);
    }
    /**
     * Sets tickCount and then posts only the NeoForge post-tick event, so handlers run with the
     * chosen tick value without running the player's own tick.
     */
    private static void playerTick(ServerPlayer player, int tick) { player.tickCount = tick;
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player)); }
}
