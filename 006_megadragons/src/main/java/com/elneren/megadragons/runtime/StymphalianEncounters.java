/*
 * Runs one Stymphalian bird encounter at a time, tracked through a single bird UUID in
 * StymphalianEncounterData. tickServer runs every 20 ticks and spawns a bird in one of two ways:
 * near placed bait, or, once the cooldown reaches zero, near an eligible player under open sky.
 * After a bird exists, tickBird runs each tick to advance its StymphalianEncounterState phase
 * machine, which is saved in the bird's persistent data. It also re-picks the target player,
 * consumes bait, deals damage and steers the bird by setting its motion directly. finish and
 * killed release the reservation and set the next cooldown.
 */
package com.elneren.megadragons.runtime;

import com.iafenvoy.iceandfire.entity.StymphalianBirdEntity;
import com.iafenvoy.uranus.animation.IAnimatedEntity;
import com.elneren.megacore.audio.AudioDiagnostics;
import com.elneren.megacore.combat.CreativeAggroService;
import com.elneren.megadragons.content.MegaDragonContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class StymphalianEncounters {
    /**
     * Resolved through the entity registry on each spawn, so a missing or different entity type
     * makes spawn return false.
     */
    private static final ResourceLocation TYPE =
            ResourceLocation.fromNamespaceAndPath("iceandfire", "stymphalian_bird");
    /**
     * Keys in the bird's persistent data: the target player's UUID, the saved phase state, whether
     * creative players may be targeted, and the bait position packed into a long.
     */
    private static final String TARGET = "megadragons_bird_target";
    private static final String STATE = "megadragons_bird_state";
    private static final String CREATIVE_TEST = "megadragons_bird_creative_test";
    private static final String BAIT = "megadragons_bird_bait";

    private StymphalianEncounters() {
    }

    /**
     * Returns the recorded bird only while it is loaded, alive and in a phase before DEPART, so
     * callers treat a leaving or finished bird as absent.
     */
    public static Entity activeBird(final ServerPlayer player) {
        final var server = player.getServer();
        final StymphalianEncounterData data = StymphalianEncounterData.get(player.serverLevel());
        final Entity bird = findBird(server, data);
        if (bird == null || !bird.isAlive()) return null;
        final var phase = StymphalianEncounterState.load(bird.getPersistentData()
                .getCompound(STATE)).phase();
        return phase == StymphalianEncounterState.Phase.DEPART
                || phase == StymphalianEncounterState.Phase.DONE ? null : bird;
    }

    /**
     * The modulo-20 check makes everything below run once a second; the modulo-200 check further
     * down passes on every tenth of those runs.
     */
    public static void tickServer(final MinecraftServer server) {
        if (server.getTickCount() % 20 != 0) return;
        // Stops when no living, non-spectator player is in any level, so elapse and spawning are
        // held while the server is empty.
        boolean present = false;
        for (final ServerLevel candidateLevel : server.getAllLevels()) {
            if (candidateLevel.players().stream()
                    .anyMatch(candidatePlayer -> candidatePlayer.isAlive() && !candidatePlayer.isSpectator())) {
                present = true;
                break;
            }
        }
        if (!present) return;
        final ServerLevel level = server.overworld();
        final StymphalianEncounterData data = StymphalianEncounterData.get(level);
        data.elapse();
        // While a bird is recorded, this pass only tracks it: a live bird refreshes the stored
        // position, a loaded dead one is handled as a kill, and an unfound one is reported to
        // missing along with whether its last known chunk has entities loaded.
        if (data.bird != null) {
            final Entity bird = findBird(server, data);
            if (bird != null && bird.isAlive()) {
                data.seen(bird.blockPosition());
            } else if (bird != null) {
                killed(bird);
            } else {
                data.missing(data.birdPosition != null
                        && level.areEntitiesLoaded(ChunkPos.asLong(data.birdPosition)));
            }
            return;
        }
        // Bait spawns pick the nearest allowed player within 64 blocks of the bait (4096 squared).
        // They use targetAllowed rather than eligible, so invisibility, sky and the mob-spawning
        // rule do not block them.
        if (validBait(level, data)) {
            if (server.getTickCount() % 200 != 0) return;
            ServerPlayer target = null;
            double distance = 64 * 64;
            for (final ServerPlayer candidate : level.players()) {
                final double candidateDistance =
                        candidate.position().distanceToSqr(Vec3.atCenterOf(data.bait));
                if (targetAllowed(candidate, false) && candidateDistance < distance) {
                    target = candidate;
                    distance = candidateDistance;
                }
            }
            if (target != null) spawn(target, null, false);
            return;
        }
        // With at least one eligible player but every spawn failing, cooldown becomes 200 so
        // elapse must run it down before the next try. With no eligible player the cooldown stays
        // zero and the next pass tries again.
        if (data.cooldown != 0) return;
        boolean eligibleTarget = false;
        for (final ServerPlayer candidate : level.players()) {
            if (eligible(candidate)) {
                eligibleTarget = true;
                if (spawn(candidate, null, false)) return;
            }
        }
        if (!eligibleTarget) return;
        data.cooldown = 200;
        data.setDirty();
    }

    /**
     * Searches every level because the bird may sit in any dimension; returns null when it is not
     * loaded anywhere.
     */
    private static Entity findBird(final MinecraftServer server,
                                   final StymphalianEncounterData data) {
        if (data.bird == null) return null;
        for (final ServerLevel candidateLevel : server.getAllLevels()) {
            final Entity candidate = candidateLevel.getEntity(data.bird);
            if (candidate != null) return candidate;
        }
        return null;
    }

    /**
     * Because && binds tighter than ||, an existing bait record blocks placement unless its chunk
     * is loaded and the block there is no longer bait. A recorded bait in an unloaded chunk
     * therefore returns false.
     */
    public static boolean canPlaceBait(final ServerPlayer player, final BlockPos pos) {
        final ServerLevel level = player.serverLevel();
        if (level.dimension() != Level.OVERWORLD
                || level.getDifficulty() == Difficulty.PEACEFUL
                || !level.canSeeSky(pos) || !level.getFluidState(pos).isEmpty()) return false;
        final StymphalianEncounterData data = StymphalianEncounterData.get(level);
        return data.bait == null
                || level.hasChunkAt(data.bait)
                && !level.getBlockState(data.bait).is(MegaDragonContent.BIRD_BAIT.get());
    }

    /**
     * A live bird that is not leaving is redirected to the new bait: its phase resets to APPROACH
     * with zeroed counters, while warningTicks and age carry over. A new bird is spawned only when
     * no bird is recorded, and creative players may test it with their own bait.
     */
    public static void placeBait(final ServerPlayer player, final BlockPos pos) {
        final ServerLevel level = player.serverLevel();
        final StymphalianEncounterData data = StymphalianEncounterData.get(level);
        data.bait = pos.immutable();
        data.placed = true;
        data.setDirty();
        StymphalianBirdQuests.baitPlaced(player);
        final Entity currentBird = findBird(level.getServer(), data);
        if (currentBird instanceof StymphalianBirdEntity current) {
            final var currentState =
                    StymphalianEncounterState.load(current.getPersistentData().getCompound(STATE));
            if (currentState.phase() == StymphalianEncounterState.Phase.DEPART
                    || currentState.phase() == StymphalianEncounterState.Phase.DONE) return;
            current.getPersistentData().putLong(BAIT, pos.asLong());
            current.getPersistentData().put(STATE, new StymphalianEncounterState(
                    StymphalianEncounterState.Phase.APPROACH, 0, 0, 0,
                    currentState.warningTicks(), currentState.age()).save());
            return;
        }
        if (data.bird == null) spawn(player, null, player.isCreative());
    }

    /**
     * An unloaded bait chunk keeps the record and only returns false. A loaded position whose
     * block is no longer bait clears the record. Lost sky access fails the check without clearing
     * it.
     */
    private static boolean validBait(final ServerLevel level,
                                     final StymphalianEncounterData data) {
        if (data.bait == null || level.dimension() != Level.OVERWORLD
                || !level.hasChunkAt(data.bait)) return false;
        if (!level.getBlockState(data.bait).is(MegaDragonContent.BIRD_BAIT.get())) {
            data.bait = null;
            StymphalianEncounterData.get(level).setDirty();
            return false;
        }
        return level.canSeeSky(data.bait);
    }

    /**
     * Ambient spawns add extra rules on top of targetAllowed: not invisible, mob spawning on, open
     * sky above the head, and not under water.
     */
    private static boolean eligible(final ServerPlayer player) {
        final ServerLevel level = player.serverLevel();
        return targetAllowed(player, false)
                && !player.isInvisible()
                && level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)
                && level.canSeeSky(player.blockPosition().above())
                && !player.isUnderWater();
    }

    /**
     * Null returns false, which lets validTarget and selectTarget pass a missing current target.
     * Creative players qualify only as combat test players or when this encounter was authorised
     * for creative testing.
     */
    private static boolean targetAllowed(final ServerPlayer player,
                                         final boolean creativeTestAuthorized) {
        return player != null
                && player.serverLevel().dimension() == Level.OVERWORLD
                && player.isAlive()
                && !player.isSpectator()
                && !player.isSleeping()
                && (!player.gameMode.isCreative()
                || CreativeAggroService.isCombatTestPlayer(player)
                || creativeTestAuthorized)
                && player.serverLevel().getDifficulty() != Difficulty.PEACEFUL;
    }

    /**
     * Limits targets to the bird's level and a 96-block radius (9216 squared).
     */
    private static boolean validTarget(final StymphalianBirdEntity bird,
                                       final ServerPlayer candidate,
                                       final boolean creativeTestAuthorized) {
        return targetAllowed(candidate, creativeTestAuthorized)
                && candidate.level() == bird.level()
                && bird.distanceToSqr(candidate) < 96 * 96;
    }

    /**
     * Needs an eye-to-eye ray with no block colliders, over loaded chunks only.
     */
    private static boolean visibleTarget(final StymphalianBirdEntity bird,
                                         final ServerPlayer candidate) {
        return !candidate.isInvisible()
                && clearRay((ServerLevel) bird.level(), bird.getEyePosition(),
                candidate.getEyePosition(), bird);
    }

    /**
     * Keeps the current target while it stays valid and visible. Otherwise it takes the nearest
     * valid, visible player. If none is found, it falls back to a current target that is still
     * valid but hidden, else null.
     */
    private static ServerPlayer selectTarget(final StymphalianBirdEntity bird,
                                             final ServerPlayer current,
                                             final boolean creativeTestAuthorized) {
        if (validTarget(bird, current, creativeTestAuthorized) && visibleTarget(bird, current)) {
            return current;
        }
        ServerPlayer selected = null;
        double selectedDistance = 96 * 96;
        for (final ServerPlayer candidate : ((ServerLevel) bird.level()).players()) {
            final double candidateDistance = bird.distanceToSqr(candidate);
            if (candidateDistance < selectedDistance
                    && validTarget(bird, candidate, creativeTestAuthorized)
                    && visibleTarget(bird, candidate)) {
                selected = candidate;
                selectedDistance = candidateDistance;
            }
        }
        if (selected != null) return selected;
        return validTarget(bird, current, creativeTestAuthorized) ? current : null;
    }

    /**
     * Fails without side effects if the target is not allowed or a bird is already recorded, which
     * keeps the encounter to one bird.
     */
    public static boolean spawn(final ServerPlayer target, final Vec3 requestedPosition,
                                final boolean creativeTestAuthorized) {
        final ServerLevel level = target.serverLevel();
        if (!targetAllowed(target, creativeTestAuthorized)) return false;
        final StymphalianEncounterData data = StymphalianEncounterData.get(level);
        if (data.bird != null) return false;
        final Entity created = BuiltInRegistries.ENTITY_TYPE.get(TYPE).create(level);
        if (!(created instanceof final StymphalianBirdEntity bird)) return false;
        final boolean feeding = validBait(level, data);
        // Feeding spawns centre on the bait block's bottom centre, and other spawns centre on the
        // player.
        final Vec3 reference = feeding ? Vec3.atBottomCenterOf(data.bait) : target.position();
        // Without a requested position it tries 8 points 45 degrees apart, starting 90 degrees
        // from the player's yaw. For example, yaw 0 gives cos 0 and sin 1, so the first point is
        // (0, 16, 24) from the player, or (0, 10, 14) from the bait. A requested position gets a
        // single try.
        for (int attempt = 0; attempt < (requestedPosition == null ? 8 : 1); attempt++) {
            final double angle = Math.toRadians(target.getYRot() + 90)
                    + attempt * Math.PI / 4;
            final Vec3 position = requestedPosition == null
                    ? reference.add(Math.cos(angle) * (feeding ? 14 : 24),
                    feeding ? 10 : 16, Math.sin(angle) * (feeding ? 14 : 24))
                    : requestedPosition;
            final BlockPos pos = BlockPos.containing(position);
            // Each point must be loaded and inside bounds with open sky, have a clear ray to one
            // block above the bait or to the player's eyes, and leave the bird's box, grown by
            // 0.25, free of collisions.
            if (!loadedClear(level, pos) || !level.canSeeSky(pos)
                    || !clearRay(level, position,
                    feeding ? reference.add(0, 1, 0) : target.getEyePosition(), bird)) continue;
            bird.moveTo(position.x, position.y, position.z, target.getYRot(), 0);
            if (!level.noCollision(bird, bird.getBoundingBox().inflate(0.25))) continue;
            bird.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.EVENT, null);
            final var spawnedData = bird.getPersistentData();
            spawnedData.putBoolean("MegaPackAuthorizedExternalEntity", true);
            // Starting with no current target picks the nearest visible valid player, and the
            // requesting player is used when none qualifies.
            ServerPlayer spawnedTarget = selectTarget(bird, null, creativeTestAuthorized);
            if (spawnedTarget == null) spawnedTarget = target;
            spawnedData.putUUID(TARGET, spawnedTarget.getUUID());
            spawnedData.putBoolean(CREATIVE_TEST, creativeTestAuthorized);
            if (feeding) spawnedData.putLong(BAIT, data.bait.asLong());
            // The first argument to begin is 100 to 200 inclusive.
            spawnedData.put(STATE,
                    StymphalianEncounterState.begin(100 + level.random.nextInt(101)).save());
            bird.setPersistenceRequired();
            bird.setFlying(true);
            bird.setNoGravity(true);
            // Reserves the UUID before adding the entity so tickBird's ownership check passes. A
            // refused reservation aborts every remaining attempt. A refused add releases it with a
            // 200 cooldown and moves on to the next point.
            if (!data.reserve(bird.getUUID(), pos)) return false;
            if (level.addFreshEntity(bird)) return true;
            data.release(bird.getUUID(), 200);
        }
        return false;
    }

    /**
     * Order matters: dead birds go through killed, birds not owned by the encounter data are
     * discarded, and leaving the overworld ends the encounter before any state is touched.
     */
    public static void tickBird(final StymphalianBirdEntity bird) {
        final ServerLevel level = (ServerLevel) bird.level();
        final var data = bird.getPersistentData();
        if (!bird.isAlive()) {
            killed(bird);
            return;
        }
        final StymphalianEncounterData encounterData = StymphalianEncounterData.get(level);
        if (!encounterData.owns(bird.getUUID())) {
            bird.discard();
            return;
        }
        if (level.dimension() != Level.OVERWORLD) {
            finish(bird);
            bird.discard();
            return;
        }

        // The stored target counts only if that UUID belongs to a player loaded in this level.
        final ServerPlayer current = data.hasUUID(TARGET)
                && level.getPlayerByUUID(data.getUUID(TARGET)) instanceof final ServerPlayer candidate
                ? candidate : null;
        final var oldState = StymphalianEncounterState.load(data.getCompound(STATE));
        final boolean departing = oldState.phase() == StymphalianEncounterState.Phase.DEPART
                || oldState.phase() == StymphalianEncounterState.Phase.DONE;
        ServerPlayer target = current;
        // Re-targeting is frozen once DEPART or DONE is reached, so the escape direction stays
        // relative to the same player.
        if (!departing) {
            target = selectTarget(bird, current, data.getBoolean(CREATIVE_TEST));
            if (target != null && target != current)
                data.putUUID(TARGET, target.getUUID());
        }
        final boolean valid = validTarget(bird, target, data.getBoolean(CREATIVE_TEST));
        final boolean visible = valid && visibleTarget(bird, target);
        // Contact means visible and within 2.5 blocks eye to eye (6.25 squared).
        final boolean contact =
                visible && bird.getEyePosition().distanceToSqr(target.getEyePosition()) <= 6.25;
        final var bait = data.contains(BAIT) ? BlockPos.of(data.getLong(BAIT)) : null;
        final boolean baitValid = bait != null && level.hasChunkAt(bait)
                && level.getBlockState(bait).is(MegaDragonContent.BIRD_BAIT.get());
        // Stale bait is dropped from the bird's own data here, while the world record is handled
        // by validBait.
        if (bait != null && !baitValid) data.remove(BAIT);
        final Vec3 patrol = valid ? orbit(target, oldState.age(), 12) : bird.position();
        final Vec3 baitPosition = baitValid ? Vec3.atBottomCenterOf(bait).add(0, 0.02, 0)
                : patrol;
        final boolean closeEnough;
        if (!valid) {
            closeEnough = false;
        } else if (baitValid) {
            // At bait, arrival needs a squared 3D distance under 0.3 to a point 0.02 above the
            // block bottom, plus a vertical gap under 0.3. Without bait, being within 16 blocks
            // (256 squared) of a point 12 above the target counts as close enough.
            closeEnough = bird.position().distanceToSqr(baitPosition) < 0.3
                    && Math.abs(bird.getY() - baitPosition.y) < 0.3;
        } else {
            closeEnough = bird.position().distanceToSqr(target.position().add(0, 12, 0)) < 256;
        }

        final boolean recoil = bird.hurtTime > 0;
        final var state = oldState.step(valid, visible, closeEnough, contact,
                baitValid, recoil);
        // Logs the first tick and each phase change, throttled through AudioDiagnostics.allow with
        // a key per bird.
        if (oldState.age() == 0 || oldState.phase() != state.phase()) {
            if (AudioDiagnostics.allow("bird-phase/" + bird.getUUID(), 12)) {
                AudioDiagnostics.log("bird-phase", "entity=" + bird.getId()
                        + " phase=" + oldState.phase() + "->" + state.phase()
                        + " age=" + state.age()
                        + " silent=" + bird.isSilent()
                        + " alive=" + bird.isAlive()
                        + " visible=" + visible
                        + " targetDistance=" + (target == null ? "no-player"
                        : bird.distanceTo(target)));
            }
        }
        data.put(STATE, state.save());
        // The encounter quest fires once per encounter data, on the first tick the bird has a
        // valid, visible target; the placed flag tells it whether bait was used.
        if (valid && visible && !encounterData.announced) {
            encounterData.announced = true;
            encounterData.setDirty();
            StymphalianBirdQuests.encounter(target, encounterData.placed);
        }

        // Bait is eaten on the FEED to DIVE transition, and only if it is still in place.
        if (oldState.phase() == StymphalianEncounterState.Phase.FEED
                && state.phase() == StymphalianEncounterState.Phase.DIVE && baitValid) {
            consumeBait(level, data, encounterData);
        }
        if (state.phase() == StymphalianEncounterState.Phase.DEPART
                && oldState.phase() != state.phase()) {
            // Cooldown is set once, on entering DEPART, from the policy and whether the encounter
            // was announced.
            encounterData.cooldown = StymphalianEncounterPolicy.afterEncounter(encounterData.announced);
            encounterData.setDirty();
        }
        // Vanilla targeting and pathfinding are cleared every tick because steer sets motion
        // directly and would otherwise fight them.
        bird.setTarget(null);
        bird.getNavigation().stop();
        final boolean feeding = state.phase() == StymphalianEncounterState.Phase.FEED;
        // Gravity and flying are turned off only while feeding, so the bird rests on the bait.
        bird.setFlying(!feeding);
        bird.setNoGravity(!feeding);
        if (state.phase() == StymphalianEncounterState.Phase.DONE) {
            finish(bird);
            bird.discard();
            return;
        }
        if (state.phase() == StymphalianEncounterState.Phase.WARNING && state.ticks() % 60 == 0) {
            bird.playAmbientSound();
        }
        // Switching to NO_ANIMATION and tick 0 first restarts the peck even if it is already
        // playing. It fires on entering PECK and every 20 state ticks while feeding.
        if (state.phase() == StymphalianEncounterState.Phase.PECK
                && oldState.phase() != state.phase()
                || feeding && state.ticks() % 20 == 0) {
            bird.setAnimation(IAnimatedEntity.NO_ANIMATION);
            bird.setAnimationTick(0);
            bird.setAnimation(StymphalianBirdEntity.ANIMATION_PECK);
        }
        StymphalianBirdSounds.onPhase(bird, oldState.phase(), state.phase());
        if (state.canDamage(visible, contact)) {
            target.hurt(level.damageSources().mobAttack(bird),
                    (float) bird.getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
        final Vec3 destination;
        final double speed;
        switch (state.phase()) {
            // Feeding holds the bird still and skips steer entirely.
            case FEED -> {
                bird.setDeltaMovement(Vec3.ZERO);
                return;
            }
            case APPROACH -> {
                destination = baitPosition;
                speed = baitValid ? 0.48 : 0.4;
            }
            case DIVE, PECK -> {
                destination = target.getEyePosition()
                        .add(0, -bird.getEyeHeight(), 0);
                speed = state.phase() == StymphalianEncounterState.Phase.PECK ? 0.1 : 0.55;
            }
            case DEPART -> {
                // The escape heading is computed once on entering DEPART: horizontally away from
                // the target, or +X when there is no valid target or it is within one block. It is
                // stored so later ticks keep it.
                if (oldState.phase() != state.phase()) {
                    Vec3 away = valid
                            ? bird.position().subtract(target.position()).multiply(1, 0, 1)
                            : new Vec3(1, 0, 0);
                    if (away.lengthSqr() < 1) away = new Vec3(1, 0, 0);
                    away = away.normalize();
                    data.putDouble("bird_depart_x", away.x);
                    data.putDouble("bird_depart_z", away.z);
                }
                // Each tick aims 8 blocks further along the heading and 3 up from the current
                // position, so the bird never arrives and keeps leaving until steer removes it.
                destination = bird.position().add(data.getDouble("bird_depart_x") * 8,
                        3, data.getDouble("bird_depart_z") * 8);
                speed = 0.45;
            }
            case RECOVER -> {
                destination = orbit(target, state.age(), 8);
                speed = 0.4;
            }
            default -> {
                destination = patrol;
                speed = 0.4;
            }
        }
        steer(bird, destination, speed, state.phase() == StymphalianEncounterState.Phase.DEPART);
    }

    /**
     * Angle grows 0.025 radians per tick of age, so one lap on the 9-block circle takes about 251
     * ticks. Age 0 gives an offset of (9, height, 0).
     */
    private static Vec3 orbit(final ServerPlayer player, final int age, final int height) {
        final double angle = age * 0.025;
        return player.position().add(Math.cos(angle) * 9, height, Math.sin(angle) * 9);
    }

    /**
     * Speed is capped by the remaining distance, and within 0.2 blocks (0.04 squared) the bird
     * stops. For example, 3 blocks at speed 0.4 gives velocity 0.4 and a look-ahead of min(4, 7.5)
     * = 4 ticks, or 1.6 blocks.
     */
    private static void steer(final StymphalianBirdEntity bird, final Vec3 destination,
                              final double speed, final boolean resumeOnImportantChunk) {
        final ServerLevel level = (ServerLevel) bird.level();
        final Vec3 toDestination = destination.subtract(bird.position());
        Vec3 velocity = toDestination.lengthSqr() < 0.04 ? Vec3.ZERO
                : toDestination.normalize().scale(Math.min(speed, toDestination.length()));
        // The 0.0001 floor avoids dividing by zero; with zero velocity the look-ahead is zero
        // anyway.
        final Vec3 lookAhead = velocity.scale(Math.min(4,
                toDestination.length() / Math.max(0.0001, velocity.length())));
        final BlockPos ahead = BlockPos.containing(bird.position().add(lookAhead));
        // A departing bird whose look-ahead point is no longer entity-ticking is ended and removed
        // instead of flying into unloaded terrain.
        if (resumeOnImportantChunk && !level.isPositionEntityTicking(ahead)) {
            finish(bird);
            bird.discard();
            return;
        }
        if (!loadedClear(level, ahead)
                || !level.noCollision(bird, bird.getBoundingBox().expandTowards(lookAhead))) {
            velocity = cheapCollisionResponse(level, bird, velocity);
        }
        // Blends 35% of the old motion with 65% of the new, which smooths sudden turns.
        bird.setDeltaMovement(bird.getDeltaMovement().scale(0.35).add(velocity.scale(0.65)));
        if (velocity.horizontalDistanceSqr() > 0.001) {
            // Converts radians to degrees and subtracts 90 to get Minecraft yaw: velocity (0, 0,
            // 1) gives 90 - 90 = 0, facing +Z. The turn is then eased 30% toward that yaw.
            final float yaw = (float) (Mth.atan2(velocity.z, velocity.x)
                    * 57.29577951308232) - 90;
            bird.setYRot(Mth.rotLerp(0.3F, bird.getYRot(), yaw));
            bird.setYBodyRot(bird.getYRot());
            bird.setYHeadRot(bird.getYRot());
        }
    }

    /**
     * The only obstacle response is to climb 0.3 per tick, when two blocks up is loaded and in
     * bounds and the box moved up 1.2 is free. Otherwise the bird halts.
     */
    private static Vec3 cheapCollisionResponse(final ServerLevel level,
                                               final StymphalianBirdEntity bird,
                                               final Vec3 velocity) {
        final Vec3 up = new Vec3(0, 0.3, 0);
        if (loadedClear(level, bird.blockPosition().above(2))
                && level.noCollision(bird, bird.getBoundingBox().move(0, 1.2, 0))) {
            return up;
        }
        return Vec3.ZERO;
    }

    /**
     * Keeps a margin of 2 blocks above the build floor and 3 below the ceiling. It also needs the
     * world border plus loaded chunks at the point and at the four corners 2 blocks away
     * diagonally.
     */
    private static boolean loadedClear(final ServerLevel level, final BlockPos pos) {
        return pos.getY() >= level.getMinBuildHeight() + 2
                && pos.getY() < level.getMaxBuildHeight() - 3
                && level.getWorldBorder().isWithinBounds(pos)
                && level.hasChunkAt(pos)
                && level.hasChunkAt(pos.offset(-2, 0, -2))
                && level.hasChunkAt(pos.offset(2, 0, 2))
                && level.hasChunkAt(pos.offset(-2, 0, 2))
                && level.hasChunkAt(pos.offset(2, 0, -2));
    }

    /**
     * Checks every chunk in the segment's X/Z bounding box first; >> 4 turns block coordinates
     * into chunk coordinates, so x from 15.5 to 16.5 covers chunks 0 and 1. One missing chunk
     * fails the ray before clip runs, and fluids never block it.
     */
    private static boolean clearRay(final ServerLevel level, final Vec3 origin,
                                    final Vec3 end, final Entity entity) {
        final int minX = Mth.floor(Math.min(origin.x, end.x)) >> 4;
        final int maxX = Mth.floor(Math.max(origin.x, end.x)) >> 4;
        final int minZ = Mth.floor(Math.min(origin.z, end.z)) >> 4;
        final int maxZ = Mth.floor(Math.max(origin.z, end.z)) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.hasChunk(x, z)) return false;
            }
        }
        return level.clip(new ClipContext(origin, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).getType()
                == HitResult.Type.MISS;
    }

    /**
     * Only the owning bird on the server updates the stored last position used by tickServer's
     * missing check.
     */
    public static void recordPosition(final StymphalianBirdEntity bird) {
        if (!(bird.level() instanceof final ServerLevel level)) return;
        final StymphalianEncounterData data = StymphalianEncounterData.get(level);
        if (data.owns(bird.getUUID())) data.seen(bird.blockPosition());
    }

    /**
     * Releases the reservation with the current cooldown, ending the encounter without kill
     * rewards.
     */
    public static void finish(final Entity entity) {
        if (!(entity instanceof StymphalianBirdEntity)
                || !(entity.level() instanceof final ServerLevel level)) return;
        final StymphalianEncounterData data = StymphalianEncounterData.get(level);
        data.release(entity.getUUID(), data.cooldown);
    }

    public static void killed(final Entity entity) {
        if (!(entity instanceof final StymphalianBirdEntity bird)
                || !(entity.level() instanceof final ServerLevel level)) return;
        final var data = bird.getPersistentData();
        final StymphalianEncounterData encounterData = StymphalianEncounterData.get(level);
        // Birds that do not own the encounter are ignored. A bird killed mid-feed still uses up
        // its bait.
        if (!encounterData.owns(bird.getUUID())) return;
        if (StymphalianEncounterState.load(data.getCompound(STATE)).phase()
                == StymphalianEncounterState.Phase.FEED) {
            consumeBait(level, data, encounterData);
        }
        final boolean recorded = encounterData.release(
                bird.getUUID(),
                StymphalianEncounterPolicy.afterKill(level.random));
        // Quest credit requires release to report the kill as recorded and the kill credit to
        // belong to a server player.
        if (recorded && bird.getKillCredit() instanceof final ServerPlayer killer) {
            StymphalianBirdQuests.killed(killer);
        }
    }

    /**
     * Always drops the bird's bait key, but removes the block only if it is loaded and still bait.
     * The world record is cleared only when it names the same position, so newer bait placed
     * elsewhere survives.
     */
    private static void consumeBait(final ServerLevel level,
                                    final CompoundTag data,
                                    final StymphalianEncounterData encounterData) {
        if (!data.contains(BAIT)) return;
        final BlockPos used = BlockPos.of(data.getLong(BAIT));
        if (level.hasChunkAt(used)
                && level.getBlockState(used).is(MegaDragonContent.BIRD_BAIT.get())) {
            level.removeBlock(used, false);
        }
        if (used.equals(encounterData.bait)) encounterData.bait = null;
        data.remove(BAIT);
        StymphalianEncounterData.get(level).setDirty();
    }
}
