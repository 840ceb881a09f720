/*
 * Runs a server-side smoke test of boss cinematics, but only when a system property enables it.
 * The test drives fake players over embedded connections and checks that scene participants take
 * no damage or knockback while a scene runs, and do take them once it ends. The start listener
 * creates two players. If a saved player file exists, it loads that file into the first player and
 * jumps to stage 4. The tick listener then runs a stage machine: stage 0 runs all immediate
 * checks, stages 1 to 3 wait on tick deadlines measured from `started`, and stage 99 means done.
 * Every stage shares static state: the players, the teleport ids and status payloads captured per
 * UUID, the check count and the failure list. Stage 3 writes the save file and calls `finish`,
 * which halts the server, so a later launch runs the resume path.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.cinematic.CinematicParticipation;
import com.elneren.megacore.network.CinematicStatusPayload;
import com.elneren.megacore.testing.SmokeActions;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.unusual.block_factorys_bosses.block.HugeDoorBlock;
import net.unusual.block_factorys_bosses.entity.boss.AbstractBossEntity;
import net.unusual.block_factorys_bosses.entity.boss.dragon.boss.InfernalDragonEntity;
import net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenCinematicEntity;
import net.unusual.block_factorys_bosses.entity.boss.sandworm.SandwormEntity;
import net.unusual.block_factorys_bosses.entity.boss.yeti.YetiEntity;
import net.unusual.block_factorys_bosses.init.BossesRiseEntities;
import net.unusual.block_factorys_bosses.util.SpatialUtil;

final class CinematicSafetySmoke {
  /**
   * One embedded channel per fake player's connection; `finish` releases them all.
   */
  private static final List<EmbeddedChannel> channels = new ArrayList<>();
  private static final List<ServerPlayer> players = new ArrayList<>();
  /**
   * Latest cinematic status payload sent to each player, keyed by UUID; each new payload
   * overwrites the last, so checks always see the most recent status.
   */
  private static final Map<UUID, CinematicStatusPayload> projections = new HashMap<>();
  /**
   * Latest teleport id sent to each player; `acceptTeleport` removes it, so each teleport can be
   * acknowledged only once.
   */
  private static final Map<UUID, Integer> teleports = new HashMap<>();
  /**
   * Players stand around this point, and `source` places scene entities 12 blocks further along
   * +z.
   */
  private static final Vec3 CENTER = new Vec3(8.0, 210.0, 8.0);
  /**
   * Six blocks +x of CENTER, inside chunk 0,0, which stays forced for the run.
   */
  private static final BlockPos DOOR = new BlockPos(14, 210, 8);
  /**
   * Number of checks evaluated, passed or failed, reported in the pass log.
   */
  private static int checks;
  /**
   * Server tick at which the current waiting window began; stage deadlines and the 1800-tick
   * timeout count from here.
   */
  private static int started;
  private static int stage;
  /**
   * Kraken spawned in stage 2 and discarded in stage 3, kept across ticks.
   */
  private static KrakenCinematicEntity timed;
  /**
   * True when the save file existed at startup; the pass log prints it as the mode.
   */
  private static boolean resume;
  /**
   * Messages of failed checks; if any are present, `finish` throws instead of logging a pass.
   */
  private static final List<String> failures = new ArrayList<>();

  /**
   * `Boolean.getBoolean` is false when the property is unset, so by default neither listener is
   * added and the test never runs.
   */
  static void register() {
    if (!Boolean.getBoolean("megabossesrise.cinematicSafetySmoke")) return;
    NeoForge.EVENT_BUS.addListener(CinematicSafetySmoke::start);
    NeoForge.EVENT_BUS.addListener(CinematicSafetySmoke::tick);
  }

  /**
   * Records a result without stopping, so one run reports every failing check. Each call is logged
   * as CHECK or FAIL.
   */
  private static void check(boolean ok, String message) {
    checks++;
    if (!ok) failures.add(message);
    LogUtils.getLogger().info("CINEMATIC_SAFETY_SMOKE {} {}", ok ? "CHECK" : "FAIL", message);
  }

  private static ServerPlayer player(ServerLevel level, String name, Vec3 pos) {
    GameProfile profile = new GameProfile(
        UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
    ServerPlayer player = new ServerPlayer(
        level.getServer(), level, profile, ClientInformation.createDefault());
    // The connection is wrapped in an embedded channel, so it has a pipeline with no real socket.
    Connection connection = new Connection(PacketFlow.SERVERBOUND);
    channels.add(new EmbeddedChannel(connection));
    // Both `send` overloads are replaced so outgoing packets are only inspected and never written.
    // The send listener passed to the second overload is ignored.
    player.connection = new ServerGamePacketListenerImpl(
        level.getServer(), connection, player, CommonListenerCookie.createInitial(profile, false)) {
      private void capture(Packet<?> packet) {
        // Keeps the teleport id so the test can acknowledge it later as a client would.
        if (packet instanceof ClientboundPlayerPositionPacket teleport) {
          teleports.put(player.getUUID(), teleport.getId());
        }
        if (packet instanceof ClientboundCustomPayloadPacket custom
            && custom.payload() instanceof CinematicStatusPayload status) {
          projections.put(player.getUUID(), status);
        }
      }

      @Override
      public void send(Packet<?> packet) {
        capture(packet);
      }

      @Override
      public void send(Packet<?> packet, PacketSendListener listener) {
        capture(packet);
      }
    };
    // Survival mode lets `hurt` apply damage in the `vulnerable` checks. Without gravity the
    // player stays at the chosen height instead of falling.
    player.setGameMode(GameType.SURVIVAL);
    player.setNoGravity(true);
    player.setPos(pos);
    level.addNewPlayer(player);
    players.add(player);
    // Advances each new player 65 ticks before any check runs on it; the same count follows
    // loading and each teleport.
    for (int i = 0; i < 65; i++) player.tick();
    return player;
  }

  private static void start(net.neoforged.neoforge.event.server.ServerStartedEvent event) {
    SmokeActions.prepareWorld(event.getServer());
    ServerLevel level = event.getServer().overworld();
    // Loads and force-loads chunk 0,0, which holds CENTER (8,8) and DOOR (14,8), so entities and
    // the door keep ticking.
    level.getChunk(0, 0);
    level.setChunkForced(0, 0, true);
    player(level, "CinemaSmokeA", CENTER);
    player(level, "CinemaSmokeB", CENTER.add(2.0, 0.0, 0.0));

    Path save = event.getServer().getWorldPath(LevelResource.ROOT)
        .resolve("cinematic-smoke-player.dat");
    // The file's presence alone selects resume mode.
    resume = Files.exists(save);
    if (resume) {
      try {
        // Restores the first player from the stage-3 save. A read error becomes unchecked and
        // aborts startup.
        players.getFirst().load(NbtIo.readCompressed(save, NbtAccounter.unlimitedHeap()));
      } catch (IOException exception) {
        throw new IllegalStateException(exception);
      }
      for (int i = 0; i < 65; i++) players.getFirst().tick();
      // Resume skips stages 0 to 3; stage 4 runs 10 ticks after `started`.
      stage = 4;
    }
    started = event.getServer().getTickCount();
  }

  private static Entity source(ServerLevel level, String name) {
    // Switches on the text after the last dot, so both simple and qualified class names work. For
    // example "a.b.YetiEntity" becomes "YetiEntity", and a name with no dot stays whole because
    // index -1 plus 1 is 0. Unknown names throw.
    Entity entity = switch (name.substring(name.lastIndexOf('.') + 1)) {
      case "KrakenCinematicEntity" ->
          BossesRiseEntities.CINEMATIC_KRAKEN.get().create(level);
      case "YetiEntity" -> BossesRiseEntities.YETI.get().create(level);
      case "SandwormEntity" -> BossesRiseEntities.SANDWORM.get().create(level);
      case "UnderworldKnightEntity" ->
          BossesRiseEntities.UNDERWORLD_KNIGHT.get().create(level);
      case "InfernalDragonEntity" ->
          BossesRiseEntities.INFERNAL_DRAGON.get().create(level);
      default -> throw new IllegalArgumentException(name);
    };
    // `create` may return null, so a failed creation throws here instead of later.
    Objects.requireNonNull(entity).setPos(CENTER.add(0.0, 0.0, 12.0));
    entity.setNoGravity(true);
    // With AI off, the mob neither moves nor attacks on its own; only scripted calls and ticks
    // drive it.
    if (entity instanceof Mob mob) mob.setNoAi(true);
    level.addFreshEntity(entity);
    return entity;
  }

  /**
   * Starts a scene the way each boss type does natively: the kraken plays animation -1 for "intro"
   * and 0 for anything else, other bosses take the name as their state, and the sandworm triggers
   * it on "main_controller". Any other entity throws.
   */
  private static void trigger(Entity entity, String animation) {
    if (entity instanceof KrakenCinematicEntity kraken) {
      kraken.playAnimation(animation.equals("intro") ? -1 : 0);
    } else if (entity instanceof AbstractBossEntity boss) {
      boss.setState(animation);
    } else if (entity instanceof SandwormEntity worm) {
      worm.triggerAnim("main_controller", animation);
    } else {
      throw new IllegalArgumentException(entity.toString());
    }
  }

  /**
   * Stops the triggered animation on "main_controller" without naming one. Non-sandworm entities
   * must be GeckoLib entities, or the cast throws.
   */
  private static void stop(Entity entity) {
    if (entity instanceof SandwormEntity worm) {
      worm.stopTriggeredAnim("main_controller", null);
    } else {
      ((software.bernie.geckolib.animatable.GeoEntity) entity)
          .stopTriggeredAnim("main_controller", null);
    }
  }

  private static void acceptTeleport(ServerPlayer player) {
    // Throws with the given message if no position packet was captured since the last
    // acknowledgement.
    int id = Objects.requireNonNull(
        teleports.remove(player.getUUID()), "Server did not send teleport");
    // Sends the acknowledgement a real client would, which lets the server finish its pending
    // teleport handling.
    player.connection.handleAcceptTeleportPacket(new ServerboundAcceptTeleportationPacket(id));
    check(!player.isChangingDimension(), "client acknowledged real dimension transfer");
  }

  /**
   * Passes only if the player is outside any cinematic, `hurt` accepts 2 points of damage and
   * health actually drops. Health and the damage cooldown are reset first, so a recent hit cannot
   * block the test.
   */
  private static void vulnerable(ServerLevel level, ServerPlayer player, String label) {
    player.setHealth(player.getMaxHealth());
    player.invulnerableTime = 0;
    float hp = player.getHealth();
    check(!CinematicParticipation.isInCinematic(player)
        && player.hurt(level.damageSources().generic(), 2.0F)
        && player.getHealth() < hp, label);
    CinematicStatusPayload projection = projections.get(player.getUUID());
    // A player that was never sent a status also passes; only a stale active status fails.
    check(projection == null || !projection.active(), label + " client status cleared");
    // Heals again so the next check starts at full health.
    player.setHealth(player.getMaxHealth());
    player.invulnerableTime = 0;
  }

  /**
   * Health is not reset first. A 10000-point hit would kill any normal player, so the check needs
   * `hurt` to return false and health to stay unchanged.
   */
  private static void protectedPlayer(ServerLevel level, ServerPlayer player, String label) {
    player.invulnerableTime = 0;
    float hp = player.getHealth();
    check(CinematicParticipation.isInCinematic(player)
        && !player.hurt(level.damageSources().generic(), 10_000.0F)
        && player.getHealth() == hp, label + " lethal damage");
    CinematicStatusPayload projection = projections.get(player.getUUID());
    // The last status must be active and name this level's dimension, which matters after the
    // nether teleport.
    check(projection != null && projection.active()
        && projection.dimension().equals(level.dimension().location()),
        label + " server status sent to participant");
    // Starting from zero velocity, four impulse paths are applied, and the velocity must still be
    // exactly zero.
    player.setDeltaMovement(Vec3.ZERO);
    player.knockback(2.0, 1.0, 0.0);
    player.push(1.0, 1.0, 0.0);
    SpatialUtil.pushEntity(player, new Vec3(1.0, 1.0, 0.0), 2.0);
    check(player.getDeltaMovement().equals(Vec3.ZERO), label + " vanilla and native impulses");
  }

  private static void door(ServerLevel level) {
    // Uses the first registered block of the huge-door type, so the test depends on registry order
    // only when several exist.
    Block block = BuiltInRegistries.BLOCK.stream()
        .filter(candidate -> candidate instanceof HugeDoorBlock)
        .findFirst()
        .orElseThrow();
    // Flag 3 both updates neighbours and sends the change to clients.
    level.setBlock(DOOR, block.defaultBlockState(), 3);
    // Picks the first item whose default one-item stack the door accepts as a key.
    ItemStack key = BuiltInRegistries.ITEM.stream()
        .map(ItemStack::new)
        .filter(((HugeDoorBlock) block)::isValidKeyItem)
        .findFirst()
        .orElseThrow();
    ServerPlayer player = players.getFirst();
    player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, key);
    // Drives the real block interaction instead of setting state, so the door's own key handling
    // runs.
    var result = level.getBlockState(DOOR).useItemOn(
        key,
        level,
        player,
        net.minecraft.world.InteractionHand.MAIN_HAND,
        new BlockHitResult(DOOR.getCenter(), Direction.NORTH, DOOR, false));
    // The key stack must end empty, so a one-item key is consumed, and the door must be moving.
    check(result.consumesAction() && key.isEmpty()
        && level.getBlockState(DOOR).getValue(HugeDoorBlock.MOVING),
        "door.opening real key use");
    for (ServerPlayer participant : players) protectedPlayer(level, participant, "door.opening");
  }

  private static void nativeResistance(ServerLevel level) {
    ServerPlayer actor = players.getFirst();
    // Amplifier 0 is Resistance I, lasting 600 ticks; later checks expect amplifier 0 still.
    actor.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, 0));
    YetiEntity yeti = (YetiEntity) source(level, "YetiEntity");
    yeti.finalizeSpawn(
        level, level.getCurrentDifficultyAt(yeti.blockPosition()), MobSpawnType.COMMAND, null);
    yeti.setState("IDLE");
    // At 51% health, a hit of 5% of max health would take the Yeti to about 46% before any
    // reduction.
    yeti.setHealth(yeti.getMaxHealth() * 0.51F);
    check(yeti.hurt(
        level.damageSources().playerAttack(actor), yeti.getMaxHealth() * 0.05F),
        "native Yeti rage damage trigger");
    protectedPlayer(level, actor, "Yeti freeze before camera trigger");
    // Runs 35 Yeti ticks so its scene can progress before the effect is checked again.
    for (int i = 0; i < 35; i++) yeti.tick();
    check(actor.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier() == 0,
        "Yeti camera does not overwrite ordinary resistance potion");
    protectedPlayer(level, actor, "Yeti actual rage transition");
    yeti.discard();

    InfernalDragonEntity dragon = (InfernalDragonEntity) source(level, "InfernalDragonEntity");
    dragon.setBossPhase(0);
    // At 1 health, the 10000-point player hit kills the dragon in phase 0, starting its death
    // scene.
    dragon.setHealth(1.0F);
    dragon.hurt(level.damageSources().playerAttack(actor), 10_000.0F);
    check(actor.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier() == 0,
        "dragon camera does not overwrite ordinary resistance potion");
    protectedPlayer(level, actor, "dragon actual death transition");
    dragon.discard();
    // Once the effect is gone, every player must take damage again, so no leftover scene
    // resistance remains.
    actor.removeEffect(MobEffects.DAMAGE_RESISTANCE);
    for (ServerPlayer participant : players) {
      vulnerable(level, participant, "no native cinematic resistance after interruption");
    }
  }

  /**
   * Checks the Yeti's native sweep. It must not push players while a kraken scene protects them,
   * and after that scene is removed it must push them again as a control.
   */
  private static void nativeYetiImpulse(ServerLevel level) {
    Entity guard = source(level, "KrakenCinematicEntity");
    trigger(guard, "intro");
    YetiEntity attacker = (YetiEntity) source(level, "YetiEntity");
    // The attacker sits 2 blocks -z of CENTER, close enough for its sweep to reach the players.
    attacker.setPos(CENTER.add(0.0, 0.0, -2.0));
    attacker.finalizeSpawn(
        level, level.getCurrentDifficultyAt(attacker.blockPosition()), MobSpawnType.COMMAND, null);
    Holder<Attribute> maxHealth = Attributes.MAX_HEALTH;
    HashMap<ServerPlayer, Double> previous = new HashMap<>();
    for (ServerPlayer player : players) {
      previous.put(player, player.getAttribute(maxHealth).getBaseValue());
      // Base max health is raised to 1000 so repeated sweeps cannot kill anyone. The old base
      // values are kept and restored at the end.
      player.getAttribute(maxHealth).setBaseValue(1000.0);
      player.setHealth(player.getMaxHealth());
      player.setDeltaMovement(Vec3.ZERO);
    }

    attacker.setState("SWIPE_1");
    for (int i = 0; i < 40; i++) attacker.tick();
    for (ServerPlayer player : players) {
      check(player.getDeltaMovement().equals(Vec3.ZERO),
          "native Yeti sweep cannot push cinematic participant");
    }
    guard.discard();
    attacker.setState("SWIPE_1");
    for (int i = 0; i < 40; i++) attacker.tick();
    // A squared speed above 0.01 means a speed above 0.1, proving the sweep still pushes.
    check(players.getFirst().getDeltaMovement().lengthSqr() > 0.01,
        "control: native Yeti sweep still pushes outside cinematic");
    attacker.discard();
    for (ServerPlayer player : players) {
      player.getAttribute(maxHealth).setBaseValue(previous.get(player));
      player.setHealth(player.getMaxHealth());
      // Clears freezing and motion the sweep may have left, along with the cooldown, so later
      // checks start clean.
      player.setTicksFrozen(0);
      player.setDeltaMovement(Vec3.ZERO);
      player.invulnerableTime = 0;
    }
  }

  private static void tick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
    // Does nothing before start has created players and after `finish`.
    if (stage == 99 || players.isEmpty()) return;
    net.minecraft.server.MinecraftServer server = event.getServer();
    ServerLevel level = server.overworld();
    int now = server.getTickCount();
    // At 20 ticks per second, 1800 ticks is 90 seconds of one window. Because `started` resets at
    // stage changes, the timeout applies per window.
    if (now - started > 1_800) {
      throw new IllegalStateException("Cinematic smoke timeout: " + failures);
    }
    if (stage == 0) {
      for (ServerPlayer player : players) vulnerable(level, player, "ordinary-combat");
      for (CinematicScenes.Definition definition : CinematicScenes.definitions()) {
        // The door scene is tested through real key use, and "unused" definitions are skipped.
        if (definition.trigger().equals("door.opening")
            || definition.trigger().equals("unused")) continue;
        Entity entity = source(level, definition.producer());
        // An unbound definition is triggered, but players must stay vulnerable.
        if (!definition.bound()) {
          trigger(entity, definition.trigger());
          for (ServerPlayer player : players) {
            vulnerable(level, player, "unbound camera variant " + definition.trigger());
          }
          entity.discard();
          continue;
        }
        if (entity instanceof InfernalDragonEntity dragon) {
          // Definitions whose resource names phase2 run the dragon in phase 4; all others run it
          // in phase 0.
          dragon.setBossPhase(definition.resource().contains("phase2") ? 4 : 0);
        }
        trigger(entity, definition.trigger());
        for (ServerPlayer player : players) {
          protectedPlayer(level, player, definition.resource() + ":" + definition.trigger());
        }
        // Each bound scene must end on a native stop, then again when its entity is removed
        // mid-scene.
        stop(entity);
        for (ServerPlayer player : players) {
          vulnerable(level, player, "native stop " + definition.trigger());
        }
        trigger(entity, definition.trigger());
        entity.discard();
        for (ServerPlayer player : players) {
          vulnerable(level, player, "removed source " + definition.trigger());
        }
      }
      nativeResistance(level);
      nativeYetiImpulse(level);
      // A replacement scene must survive a stop that names the replaced "intro".
      Entity one = source(level, "KrakenCinematicEntity");
      trigger(one, "intro");
      trigger(one, "phase_transition");
      ((software.bernie.geckolib.animatable.GeoEntity) one)
          .stopTriggeredAnim("main_controller", "intro");
      for (ServerPlayer player : players) {
        protectedPlayer(level, player, "old named stop cannot end replacement scene");
      }

      // This player joins during the running scene and must be protected at once. Moved 200 blocks
      // away it must be vulnerable, then it is moved back. It stays in `players` from here on.
      ServerPlayer late = player(level, "CinemaSmokeLate", CENTER.add(4.0, 0.0, 0.0));
      protectedPlayer(level, late, "late-player immediate");
      late.setPos(CENTER.add(200.0, 0.0, 0.0));
      vulnerable(level, late, "outside participant bounds");
      late.setPos(CENTER.add(4.0, 0.0, 0.0));

      Entity two = source(level, "UnderworldKnightEntity");
      trigger(two, "intro");
      // With the kraken stopped and removed, the knight's overlapping scene must still protect
      // everyone.
      stop(one);
      one.discard();
      for (ServerPlayer player : players) {
        protectedPlayer(level, player, "overlap remaining scene");
      }

      ServerPlayer actor = players.getFirst();
      float health = actor.getHealth();
      // Spawned 2 blocks -z of the actor, 0.5 above its feet, moving +z at 3 blocks per tick with
      // 1000 damage, so one tick reaches the actor.
      net.minecraft.world.entity.projectile.Arrow arrow =
          new net.minecraft.world.entity.projectile.Arrow(
              level, actor.getX(), actor.getY() + 0.5, actor.getZ() - 2.0,
              new ItemStack(net.minecraft.world.item.Items.ARROW), null);
      arrow.setNoGravity(true);
      arrow.setDeltaMovement(0.0, 0.0, 3.0);
      arrow.setBaseDamage(1000.0);
      level.addFreshEntity(arrow);
      arrow.tick();
      // An unchanged health value plus a reversed z velocity show that the arrow hit and was
      // deflected.
      check(actor.getHealth() == health && arrow.getDeltaMovement().z < 0.0,
          "real flying arrow hits and bounces during camera");
      arrow.discard();

      ServerLevel nether = Objects.requireNonNull(server.getLevel(Level.NETHER));
      nether.getChunk(0, 0);
      // A scene already runs in the nether before the actor arrives at the same coordinates.
      Entity destinationScene = source(nether, "KrakenCinematicEntity");
      trigger(destinationScene, "intro");
      actor.teleportTo(
          nether, CENTER.x, CENTER.y, CENTER.z, 0.0F, 0.0F);
      acceptTeleport(actor);
      // Ticks let the new dimension's scene pick up the arriving player before the check.
      for (int i = 0; i < 65; i++) actor.tick();
      protectedPlayer(
          nether, actor, "real dimension transfer joins destination cinematic");
      stop(destinationScene);
      destinationScene.discard();
      vulnerable(nether, actor, "destination scene ended");
      actor.teleportTo(
          level, CENTER.x, CENTER.y, CENTER.z, 0.0F, 0.0F);
      acceptTeleport(actor);
      for (int i = 0; i < 65; i++) actor.tick();
      // Back in the overworld no scene runs, so the actor must not regain protection from the
      // earlier session.
      vulnerable(level, actor, "dimension round trip cannot reattach old session");

      // Posts the events directly for the second player and the late player; each must leave the
      // player vulnerable.
      NeoForge.EVENT_BUS.post(
          new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(
              players.get(1), false));
      vulnerable(level, players.get(1), "respawn event detaches old session");
      NeoForge.EVENT_BUS.post(
          new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(late));
      vulnerable(level, late, "logout event detaches old session");
      two.discard();
      // Starts the door scene and the first waiting window.
      door(level);
      started = now;
      stage = 1;
    } else if (stage == 1 && now - started >= 160) {
      check(level.getBlockState(DOOR).getValue(HugeDoorBlock.OPEN),
          "native door opened at scheduled tick");
      for (ServerPlayer player : players) {
        protectedPlayer(level, player, "camera continues after door geometry opened");
      }
      stage = 2;
    } else if (stage == 2 && now - started >= 300) {
      for (ServerPlayer player : players) vulnerable(level, player, "door camera deadline");
      level.setBlock(DOOR, Blocks.AIR.defaultBlockState(), 3);
      // Uses the door again and removes it mid-scene; removal must end protection.
      door(level);
      level.setBlock(DOOR, Blocks.AIR.defaultBlockState(), 3);
      for (ServerPlayer player : players) vulnerable(level, player, "door removed");
      timed = (KrakenCinematicEntity) source(level, "KrakenCinematicEntity");
      trigger(timed, "phase_transition");
      started = now;
      stage = 3;
    } else if (stage == 3 && now - started >= 300) {
      for (ServerPlayer player : players) vulnerable(level, player, "entity camera deadline");
      timed.discard();
      // This scene and the door are left active on purpose, so the save captures a player inside a
      // running scene.
      Entity saving = source(level, "KrakenCinematicEntity");
      trigger(saving, "intro");
      door(level);
      protectedPlayer(level, players.getFirst(), "active scene before save-restart");
      CompoundTag tag = new CompoundTag();
      players.getFirst().saveWithoutId(tag);
      try {
        NbtIo.writeCompressed(
            tag, server.getWorldPath(LevelResource.ROOT).resolve("cinematic-smoke-player.dat"));
      } catch (IOException exception) {
        throw new IllegalStateException(exception);
      }
      // Halts the server; the written file sends the next launch into stage 4.
      finish(server, level);
    } else if (stage == 4 && now - started >= 10) {
      // The door's moving state must survive the world save and reload.
      check(level.getBlockState(DOOR).getValue(HugeDoorBlock.MOVING),
          "saved opening door is loaded");
      for (ServerPlayer player : players) {
        protectedPlayer(level, player, "resumed state-driven door camera");
      }
      // Removing the restored door must end the restored scene for everyone.
      level.setBlock(DOOR, Blocks.AIR.defaultBlockState(), 3);
      for (ServerPlayer player : players) {
        vulnerable(level, player, "save-restart no stale status after native interrupted scene");
      }
      Entity scene = source(level, "KrakenCinematicEntity");
      trigger(scene, "intro");
      for (ServerPlayer player : players) protectedPlayer(level, player, "new scene after restart");
      scene.discard();
      for (ServerPlayer player : players) vulnerable(level, player, "restart new scene cleanup");
      finish(server, level);
    }
  }

  /**
   * Discards the fake players, releases their channels and unforces the chunk. Setting stage 99
   * keeps the tick listener idle.
   */
  private static void finish(net.minecraft.server.MinecraftServer server, ServerLevel level) {
    for (ServerPlayer player : players) player.discard();
    channels.forEach(EmbeddedChannel::finishAndReleaseAll);
    level.setChunkForced(0, 0, false);
    stage = 99;
    // Failures throw before the halt, so a failing run never logs PASS.
    if (!failures.isEmpty()) {
      throw new IllegalStateException("CINEMATIC_SAFETY_SMOKE FAIL " + failures);
    }
    LogUtils.getLogger().info("CINEMATIC_SAFETY_SMOKE PASS mode={} checks={} nativeTriggers=true realDoorUse=true realDamage=true twoParticipants=true; live client acceptance pending",
        resume ? "Resume" : "Fresh",
        checks);
    // Halts the server without waiting for shutdown to complete.
    server.halt(false);
  }
}
