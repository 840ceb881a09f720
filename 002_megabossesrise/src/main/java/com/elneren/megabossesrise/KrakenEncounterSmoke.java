/*
 * Runs, only when a system property is set, a smoke test of the Kraken ship encounter inside a
 * running server, driven one server tick at a time as a staged state machine. The start handler
 * preloads chunks around the planned ship. The tick handler then moves `stage` from 0 to 4: it
 * spawns fake players and twenty crew, checks crew deaths and an overboard survivor, checks
 * cinematic damage and knockback protection (including a late joiner), spawns the boss and damages
 * its cannon tentacles, and finally checks delayed deaths and an NBT round trip. Static fields
 * carry state between ticks, and any recorded failure is thrown at the end, before the server
 * halts.
 */
package com.elneren.megabossesrise;

import com.elneren.megabossesrise.mixin.KrakenSpawnerAccess;
import com.elneren.megacore.cinematic.CinematicParticipation;
import com.elneren.megacore.combat.WildHostileCombatPolicy;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.testing.SmokeActions;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.unusual.block_factorys_bosses.block.entity.KrakenSpawnerBlockEntity;
import net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenCinematicEntity;
import net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenEntity;
import net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenTentacleEntity;
import net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenTentacleEntityPart;
import net.unusual.block_factorys_bosses.entity.decoration.CannonEntity;
import net.unusual.block_factorys_bosses.init.BossesRiseEntities;
import net.unusual.block_factorys_bosses.util.SpatialUtil;

/** Real-arena smoke: preparation, native survivors, cinematic protection, and delayed tentacle death. */
final class KrakenEncounterSmoke {
    /**
     * Null until start runs; tick does nothing while it is null, so no stage can begin before the
     * chunk preload exists.
     */
    private static AuthoredLocationChunkService.PreloadHandle preload;
    /**
     * One embedded channel per fake player; all are drained by finishAndReleaseAll during final
     * cleanup.
     */
    private static final List<EmbeddedChannel> channels = new ArrayList<>();
    /**
     * Every fake player made by player(), including the late arrival added in stage 2, so later
     * loops over this list cover three players.
     */
    private static final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Crew in spawn order: indices 0 to 16 are killed on deck, 17 is the overboard survivor, 18
     * dies underwater and 19 is left alive.
     */
    private static final List<Mob> crew = new ArrayList<>();
    private static AuthoredLocationRecord ship;
    private static KrakenEntity boss;
    private static KrakenCinematicEntity scene;
    private static Mob overboard;
    /**
     * Empty until stage 3 fills it with the two cannon tentacles that stage 4 waits on.
     */
    private static List<KrakenTentacleEntity> cannonTargets = List.of();
    private static float overboardHp;
    /**
     * stage runs 0 to 4, and 99 means finished; started is the tick used for the overall timeout;
     * phaseStart is the tick when the current stage began; checks counts every assertion made.
     */
    private static int stage, started, phaseStart, checks;
    private static final List<String> failures = new ArrayList<>();

    static void register() {
        // Without this boolean system property no listener is registered, so a normal server never
        // runs the smoke.
        if (!Boolean.getBoolean("megabossesrise.krakenEncounterSmoke")) return;
        NeoForge.EVENT_BUS.addListener(KrakenEncounterSmoke::start);
        NeoForge.EVENT_BUS.addListener(KrakenEncounterSmoke::tick);
    }
    /**
     * A failed check does not stop the run: the message is logged at once and collected, and the
     * collected failures are thrown together at the end of stage 4.
     */
    private static void check(boolean ok, String message) {
        checks++;
        if (!ok) { failures.add(message); LogUtils.getLogger().error("KRAKEN_ENCOUNTER_SMOKE FAIL {}", message); }
    }

    /**
     * Chunk coordinates come from shifting block coordinates right by 4, with one extra chunk on
     * every side; for example, minX 100 and maxX 130 give 6 - 1 = 5 through 8 + 1 = 9, so chunk
     * columns 5 to 9.
     */
    private static void start(ServerStartedEvent event) {
        SmokeActions.prepareWorld(event.getServer());
        ServerLevel level = event.getServer().overworld();
        BoundingBox box = PreparedLocationWorldgen.plan(level, KrakenQuest.SHIP).orElseThrow()
                .start().getBoundingBox();
        List<ChunkPos> chunks = new ArrayList<>();
        for (int x = (box.minX() >> 4) - 1; x <= (box.maxX() >> 4) + 1; x++)
            for (int z = (box.minZ() >> 4) - 1; z <= (box.maxZ() >> 4) + 1; z++) chunks.add(new ChunkPos(x, z));
        preload = AuthoredLocationChunkService.preload(level, chunks);
        // Server tick count at start; tick throws once more than 3600 ticks have passed since this
        // point.
        started = event.getServer().getTickCount();
    }

    private static ServerPlayer player(ServerLevel level, String name, Vec3 pos) {
        // The UUID is derived from the name bytes, so the same name always yields the same player
        // identity.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, profile, ClientInformation.createDefault());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        channels.add(new EmbeddedChannel(connection));
        player.connection = new ServerGamePacketListenerImpl(level.getServer(), connection, player,
                CommonListenerCookie.createInitial(profile, false)) {
            // Both send overloads drop every packet, because no real client sits behind the
            // connection.
            @Override public void send(Packet<?> packet) {}
            @Override public void send(Packet<?> packet, PacketSendListener listener) {}
        };
        // No gravity keeps the player at the exact position it was placed, such as the
        // safe-arrival anchor or next to a cannon.
        player.setGameMode(GameType.SURVIVAL); player.setNoGravity(true); player.setPos(pos);
        level.addNewPlayer(player); players.add(player);
        // Run the fake player through its first real ticks before it is used.
        for (int i = 0; i < 65; i++) player.tick();
        return player;
    }

    private static void tick(ServerTickEvent.Post event) {
        // Once stage reaches 99 the handler returns at once, so cleanup and checks never run
        // twice.
        if (preload == null || stage == 99) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        int now = server.getTickCount();
        // The timeout includes the failures collected so far, to show how far the run got.
        if (now - started > 3600)
            throw new IllegalStateException("KRAKEN_ENCOUNTER_SMOKE timeout stage=" + stage + " failures=" + failures);
        if (stage == 0) {
            // Stage 0 may return early on many ticks; each retry repeats the worldgen request and
            // the chunk forcing until every condition holds at once.
            if (!preload.future().isDone()) return;
            preload.future().join();
            PreparedLocationWorldgen.request(level, KrakenQuest.SHIP);
            ship = KrakenQuest.site(server, KrakenQuest.SHIP);
            // Waits until the ship's location record exists and is committed.
            if (ship == null || ship.lifecycle() != LocationLifecycle.COMMITTED) return;
            for (ChunkPos chunk : preload.chunks()) {
                level.setChunkForced(chunk.x, chunk.z, true);
                // Stops at the first chunk whose entities are not loaded yet; the whole loop runs
                // again on the next tick.
                if (!level.areEntitiesLoaded(chunk.toLong())) return;
            }
            BlockPos center = ship.requireAnchor(KrakenQuest.SPAWNER);
            Vec3 pos = Vec3.atBottomCenterOf(ship.requireAnchor(LocationAnchorRole.SAFE_ARRIVAL));
            player(level, "KrakenSmokeA", pos);
            player(level, "KrakenSmokeB", pos.add(0, 0, 2));
            BlockEntity block = level.getBlockEntity(center);
            KrakenSpawnerAccess access = (KrakenSpawnerAccess) block;
            // Asks for 20 deck positions inside the ship's structure bounds around the spawner,
            // passing the current player positions; any other count aborts the run.
            List<BlockPos> slots = KrakenCrewPlacement.positions(level::getBlockState,
                    ship.structureBounds().orElseThrow().toBoundingBox(), center,
                    players.stream().map(Entity::position).toList(), 20);
            if (slots.size() != 20) throw new IllegalStateException("Fixture lacks native deck slots: " + slots.size());
            for (int i = 0; i < 20; i++) {
                // Only the type of the chosen prototype is reused; the new point's offset array
                // holds a single zero vector.
                KrakenSpawnerBlockEntity.PiratePoint<?> prototype =
                        KrakenSpawnerBlockEntity.PIRATE_POINTS[KrakenCrewPlacement.nativeTypeIndex(i)];
                KrakenSpawnerBlockEntity.PiratePoint<?> point =
                        new KrakenSpawnerBlockEntity.PiratePoint(prototype.type(), new Vec3[]{Vec3.ZERO});
                UUID id = point.trySummon(level, Vec3.atBottomCenterOf(slots.get(i)), Direction.NORTH);
                // A summon whose UUID has no entity fails here at once, instead of later as a null
                // crew member.
                Mob mob = (Mob) Objects.requireNonNull(level.getEntity(id));
                // AI is off so each pirate stays on its slot, and its id is added to the spawner's
                // pirate list through the mixin accessor.
                mob.setNoAi(true); crew.add(mob); access.megabossesrise$pirates().add(id);
            }
            KrakenRuntime.trackCrew(level, block);
            KrakenWorldData data = KrakenWorldData.get(level);
            // World data is set to the state after a finished crew spawn: prepared, with 20
            // spawned.
            data.crewPrepared = true; data.crewSpawned = 20; data.setDirty();
            // With all twenty alive, no pirate may be reported as remaining yet.
            check(KrakenRuntime.remainingCrew(level, ship).isEmpty(), "No early final-crew markers");

            // 10000 player-attack damage kills each of the first 17; the check then expects 17
            // recorded deaths and exactly 3 remaining (indices 17, 18 and 19).
            for (int i = 0; i < 17; i++) crew.get(i).hurt(level.damageSources().playerAttack(players.getFirst()), 10000F);
            check(data.deadCrew.size() == 17 && KrakenRuntime.remainingCrew(level, ship).size() == 3,
                    "Real deaths expose exactly three remaining pirates");
            // Half health is recorded so stage 1 can check that the same body comes back
            // unchanged; it is moved to y 55 with no gravity.
            overboard = crew.get(17); overboard.setHealth(overboard.getMaxHealth() / 2); overboardHp = overboard.getHealth();
            overboard.teleportTo(center.getX(), 55, center.getZ()); overboard.setNoGravity(true);
            // Index 18 dies at the same underwater spot, which raises the death count to 18 right
            // away.
            crew.get(18).teleportTo(center.getX(), 55, center.getZ()); crew.get(18).hurt(level.damageSources().playerAttack(players.getFirst()), 10000F);
            check(data.deadCrew.size() == 18, "Underwater death counted immediately");
            phaseStart = now; stage = 1;
        } else if (stage == 1 && (overboard.tickCount >= 140 || now - phaseStart >= 600)) {
            // Expects the same entity object, alive at y 64 or higher, with exactly the health
            // recorded in stage 0.
            check(overboard.isAlive() && overboard.getY() >= 64 && level.getEntity(overboard.getUUID()) == overboard
                    && overboard.getHealth() == overboardHp, "Overboard pirate returns as same living body with unchanged health: pos="
                    + overboard.position() + " hp=" + overboard.getHealth() + " expected=" + overboardHp
                    + " ticks=" + overboard.tickCount + " data=" + overboard.getPersistentData());
            check(KrakenWorldData.get(level).deadCrew.size() == 18 && !crew.get(18).isAlive(),
                    "Dead underwater pirate never respawns or double-counts");
            // All crew are removed before the cinematic so they cannot affect the player damage
            // checks.
            for (Mob mob : crew) mob.discard();
            LogUtils.getLogger().info("KRAKEN_ENCOUNTER_SMOKE crew checked entityTicks={} serverTicks={}",
                    overboard.tickCount, now - phaseStart);
            cinematic(level); phaseStart = now; stage = 2;
        } else if (stage == 2) {
            // Stage 2 acts at fixed offsets from phaseStart: 5 for the late player, 8 for the
            // blocked checks and the scene's removal, and 51 or more for expiry.
            if (now - phaseStart == 5) {
                // The late player joins the players list, so every later loop also checks it.
                ServerPlayer late = player(level, "KrakenSmokeLate", players.getFirst().position().add(2, 0, 0));
                check(CinematicParticipation.isInCinematic(late), "Late arrival protected immediately during active scene");
            }
            if (now - phaseStart == 8) {
                for (ServerPlayer player : players) blockedDamage(level, player);
                // Discarding the scene interrupts the cinematic, which the checks from offset 51
                // rely on.
                scene.discard();
            }
            // From offset 51, each participant must no longer be in the cinematic and must take
            // real damage again.
            if (now - phaseStart >= 51) {
                for (ServerPlayer player : players) {
                    player.invulnerableTime = 0; float hp = player.getHealth();
                    check(!CinematicParticipation.isInCinematic(player)
                            && player.hurt(level.damageSources().generic(), 2) && player.getHealth() < hp,
                            "Interrupted cinematic protection expires for every participant");
                }
                BlockPos center = ship.requireAnchor(KrakenQuest.SPAWNER);
                boss = new KrakenEntity(BossesRiseEntities.KRAKEN.get(), level);
                // Faces the boss along the horizontal offset from the spawner anchor to the
                // outward anchor.
                boss.setShipPosition(center, Direction.fromDelta(
                        ship.requireAnchor(KrakenQuest.OUTWARD).getX() - center.getX(), 0,
                        ship.requireAnchor(KrakenQuest.OUTWARD).getZ() - center.getZ()));
                boss.setPos(center.getCenter()); boss.setBossPhase(0); level.addFreshEntity(boss);
                phaseStart = now; stage = 3;
            }
        } else if (stage == 3 && now - phaseStart >= 10) {
            // Ten ticks after spawning, only cannon-type tentacles are kept; anything but exactly
            // two aborts the run.
            List<KrakenTentacleEntity> cannons = boss.getLoadedTentacles().stream()
                    .filter(t -> t.getTentacleType() == KrakenTentacleEntity.TentacleType.CANNON).toList();
            cannonTargets = cannons;
            if (cannons.size() != 2) throw new IllegalStateException("Native phase did not grip two actual cannons: " + cannons.size());
            for (int i = 0; i < 2; i++) {
                KrakenTentacleEntity tentacle = cannons.get(i);
                // The cannon is read as the vehicle the tentacle rides.
                CannonEntity cannon = (CannonEntity) tentacle.getVehicle();
                // Part 8 is the part expected to share the cannon's bounding box.
                KrakenTentacleEntityPart part = tentacle.getParts()[8];
                // The part must match the cannon's box and also be returned by a world entity
                // query around that box, not only through the tentacle.
                check(part.getBoundingBox().equals(cannon.getBoundingBox()) && level
                        .getEntities(players.getFirst(), cannon.getBoundingBox().inflate(.1)).contains(part),
                        "Cannon contact published through real multipart world query");
                ServerPlayer actor = players.get(i);
                // Each of the first two players stands 2 blocks on the -z side of its own cannon,
                // with base attack damage set to 20.
                actor.setPos(cannon.position().add(0, 0, -2));
                // invulnerableTime is cleared before each hit so invulnerability frames cannot
                // absorb it.
                float hp = tentacle.getHealth(); tentacle.invulnerableTime = 0;
                actor.getAttribute(Attributes.ATTACK_DAMAGE)
                        .setBaseValue(20);
                actor.attack(part);
                check(tentacle.getHealth() < hp, "Real melee attack hurts cannon tentacle: hp=" + hp
                        + " -> " + tentacle.getHealth() + " allied="
                        + WildHostileCombatPolicy.allied(tentacle));

                tentacle.invulnerableTime = 0; hp = tentacle.getHealth();
                // The arrow starts 0.4 above the actor's spot and moves 3 blocks per tick in +z,
                // toward the cannon; one manual tick must hit and kill the tentacle.
                Arrow arrow = new Arrow(level, actor, new ItemStack(Items.ARROW), null);
                arrow.setPos(cannon.position().add(0, .4, -2));
                arrow.setDeltaMovement(0, 0, 3); arrow.setBaseDamage(10_000); arrow.setNoGravity(true);
                level.addFreshEntity(arrow); arrow.tick();
                check(tentacle.getHealth() < hp && tentacle.isDeadOrDying(),
                        "Flying native arrow hits and kills cannon tentacle: hp=" + hp
                                + " -> " + tentacle.getHealth() + " arrow=" + arrow.position());
            }
            phaseStart = now; stage = 4;
        } else if (stage == 4 && (cannonTargets.stream().allMatch(Entity::isRemoved) || now - phaseStart >= 600)) {
            KrakenBattleProgress progress = KrakenBattleProgress.current(level, KrakenWorldData.get(level));
            // Expects both cannons freed, none still being freed, and no tentacles cleared; the
            // message includes each tentacle's deathTime and removal state.
            check(progress.freedCannons() == 2 && !progress.freeingCannons() && progress.clearedTentacles() == 0,
                    "Native delayed deaths free both cannons and select the six other tentacles: progress="
                            + progress + " deathTimes=" + cannonTargets.stream().map(t -> t.deathTime + "/removed="
                            + t.isRemoved()).toList());
            check(boss.getLoadedTentacles().stream().filter(t -> progress.targetsTentacle(t.getTentacleId())).count() == 6,
                    "Exactly six next-phase targets");
            // Saves the boss to NBT and loads it into a new, unadded entity; both
            // destroyed-tentacle sets must match and hold 2 entries.
            CompoundTag saved = new CompoundTag(); boss.saveWithoutId(saved);
            KrakenEntity restored = new KrakenEntity(BossesRiseEntities.KRAKEN.get(), level); restored.load(saved);
            check(((KrakenEncounter) restored).megabossesrise$destroyedTentacles()
                    .equals(((KrakenEncounter) boss).megabossesrise$destroyedTentacles())
                    && ((KrakenEncounter) restored).megabossesrise$destroyedTentacles().size() == 2,
                    "Both simultaneous deaths survive native NBT round trip");
            // Cleanup runs before the failure throw: players, channels, forced chunks and the
            // preload are released, and stage is set to 99 so later ticks do nothing.
            for (ServerPlayer player : players) player.discard(); channels.forEach(EmbeddedChannel::finishAndReleaseAll);
            for (ChunkPos chunk : preload.chunks()) level.setChunkForced(chunk.x, chunk.z, false);
            AuthoredLocationChunkService.release(level, preload); stage = 99;
            if (!failures.isEmpty()) throw new IllegalStateException("KRAKEN_ENCOUNTER_SMOKE FAIL " + failures);
            LogUtils.getLogger().info("KRAKEN_ENCOUNTER_SMOKE PASS checks={} nativeDeck=true realDamage=true lateParticipant=true; live client acceptance remains", checks);
            // Halts the server only after a pass, since failures throw first.
            server.halt(false);
        }
    }

    /**
     * First a control hit proves each player takes damage without a scene; health and
     * invulnerability are then reset so the blocked check starts from full health.
     */
    private static void cinematic(ServerLevel level) {
        for (ServerPlayer player : players) {
            player.invulnerableTime = 0; float hp = player.getHealth();
            check(player.hurt(level.damageSources().generic(), 2) && player.getHealth() < hp,
                    "Control: real player vulnerable before cinematic");
            player.setHealth(player.getMaxHealth()); player.invulnerableTime = 0;
        }
        scene = new KrakenCinematicEntity(BossesRiseEntities.CINEMATIC_KRAKEN.get(), level);
        scene.setPos(players.getFirst().position()); level.addFreshEntity(scene);
        // The scene is placed at the first player's position and started with animation -1; all
        // players are then expected to be protected.
        scene.playAnimation(-1);
        for (ServerPlayer player : players) blockedDamage(level, player);
    }
    /**
     * A 10000-damage hit must be refused and leave health exactly unchanged. Then velocity is
     * zeroed, and both the native knockback and the Kraken push must leave it at zero.
     */
    private static void blockedDamage(ServerLevel level, ServerPlayer player) {
        player.invulnerableTime = 0; float hp = player.getHealth();
        check(CinematicParticipation.isInCinematic(player) && !player.hurt(level.damageSources().generic(), 10_000)
                && player.getHealth() == hp, "Lethal damage blocked during real scene");
        player.setDeltaMovement(Vec3.ZERO); player.knockback(2, 1, 0);
        SpatialUtil.pushEntity(player, new Vec3(1, 1, 0), 2);
        check(player.getDeltaMovement().equals(Vec3.ZERO), "Native knockback and Kraken direct impulse blocked");
    }
}
