/*
 * Runs a scripted self-test: one dragon per encounter profile goes through flight, landing,
 * resting, occlusion and departure scenarios, and each outcome is passed to the check callback as
 * a pass flag and a label. It first clears a 65 by 35 by 65 air box near the origin above a stone
 * floor at y 240. For each profile it forces the world data to that roster index, spawns a dragon
 * and steps it by hand, advancing game time and ticking the entity. The scenarios reuse one dragon
 * and one DragonWorldData in order, so later checks depend on earlier phase changes, and a failed
 * landing skips the rest for that profile. Each dragon is discarded and the event aborted in
 * finally. The saved dragon index is restored by reflection at the end, even after a failure.
 */
package com.elneren.megadragons.runtime;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.elneren.megadragons.MegaDragons;

import java.lang.reflect.Field;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

final class DragonFlightAuthoritySmoke {
    private DragonFlightAuthoritySmoke() {
    }

    static void run(
            ServerLevel level,
            ServerPlayer actor,
            BiConsumer<Boolean, String> check
    ) {
        for (BlockPos pos : BlockPos.betweenClosed(
                -32, 241, -32, 32, 275, 32
        )) {
            // Flag 2 sends the change to clients without neighbour updates, so clearing the box
            // triggers no block reactions.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
        for (BlockPos pos : BlockPos.betweenClosed(
                -32, 240, -32, 32, 240, 32
        )) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
        }
        DragonWorldData data = DragonWorldData.get(level);
        // Remembered so the outer finally can put the real roster position back after the fixture
        // has overwritten it.
        int savedIndex = data.currentDragonIndex();
        try {
            for (DragonEncounterProfile profile
                    : DragonEncounterProfile.values()) {
                // Forces currentProfile to match the profile about to be spawned, so the event
                // code reads the right profile.
                fixtureProfile(data, profile.rosterIndex());
                actor.setPos(24.5D, 241.0D, 0.5D);
                // Spawns ten blocks above the floor at the origin, with the actor 24 blocks east
                // on the floor.
                DragonBaseEntity dragon =
                        (DragonBaseEntity) IceAndFireDragonAdapter.spawn(
                                level, actor, new BlockPos(0, 250, 0),
                                profile, 1, 1.0F, true
                        );
                if (dragon == null) {
                    check.accept(false, "Flight body spawn " + profile);
                    continue;
                }
                try {
                    // This fixture isolates movement physics.
                    data.beginWorldEvent(
                            dragon.getUUID(), actor.getUUID(),
                            actor.blockPosition(), false
                    );
                    data.beginCombatPhase(
                            DragonCombatCadence.Phase.AIR_ATTACK, null
                    );
                    // Aggression is suspended so flyToward alone drives the movement measured
                    // below.
                    IceAndFireDragonAdapter.suspendAggression(dragon);
                    Vec3 from = dragon.position();
                    // The destination is 20 blocks east at the same height, so a pass means level
                    // flight.
                    Vec3 end = from.add(20.0D, 0.0D, 0.0D);
                    double minY = from.y;
                    for (int tick = 0; tick < 80; tick++) {
                        advance(level);
                        IceAndFireDragonAdapter.flyToward(
                                dragon, end, 1.0D
                        );
                        level.tickNonPassenger(dragon);
                        minY = Math.min(minY, dragon.getY());
                    }
                    // Passes only if the dragon never sank more than one block below its start,
                    // ends within one block of the start height and of the destination, and is
                    // airborne.
                    check.accept(
                            minY >= from.y - 1.0D
                            && Math.abs(dragon.getY() - from.y) < 1.0D
                            && dragon.position().distanceTo(end) < 1.0D
                            && !dragon.onGround(),
                            "Level flight retains altitude and reaches "
                                    + "destination " + profile
                    );
                    MegaDragons.LOGGER.info(
                            "B16_FLIGHT_AUTHORITY profile={} levelMinY={} "
                                    + "end={}",
                            profile, minY, dragon.position()
                    );

                    // The flight action is cancelled before the dragon is teleported onto the
                    // floor at x -20.5 with no motion. The actor is placed at the origin, so the
                    // landing approach starts 21 blocks away.
                    DragonCombatBrain.cancel(
                            dragon, "flight_fixture_landing"
                    );
                    dragon.setPos(-20.5D, 241.0D, 0.5D);
                    dragon.setOnGround(true);
                    dragon.setDeltaMovement(Vec3.ZERO);
                    actor.setPos(0.5D, 241.0D, 0.5D);
                    // A null landing fails the check, and continue then skips the remaining
                    // scenarios; the finally below still cleans up.
                    BlockPos landing = DragonLandingPlanner.select(
                            level, dragon, actor, actor.blockPosition(),
                            false
                    );
                    check.accept(
                            landing != null,
                            "Low approach has reachable landing " + profile
                    );
                    if (landing == null) {
                        continue;
                    }
                    data.beginCombatPhase(
                            DragonCombatCadence.Phase.LANDING, landing
                    );
                    // Both flags start true and can only be cleared by the &= updates in the loop.
                    boolean liftedFirst = true;
                    boolean locked = true;
                    Vec3 approachStart = dragon.position();
                    // Runs up to 200 ticks, stopping early once the phase leaves LANDING.
                    for (
                            int tick = 0;
                            tick < 200
                            && data.combatPhase()
                            == DragonCombatCadence.Phase.LANDING;
                            tick++
                    ) {
                        advance(level);
                        DragonEventService.tickCombatCadence(
                                level, data, dragon, actor,
                                actor.blockPosition(), profile, false
                        );
                        level.tickNonPassenger(dragon);
                        data.tickEvent();
                        // While the dragon is below 246.9 and still within five blocks
                        // horizontally of its start, it must stay within one block. A dragon at y
                        // 243 that has drifted three blocks sideways therefore fails, because it
                        // should climb almost straight up before moving out.
                        if (
                                dragon.getY() < 246.9D
                                && dragon.position()
                                        .subtract(approachStart)
                                        .horizontalDistance() < 5.0D
                        ) {
                            liftedFirst &= dragon.position()
                                    .subtract(approachStart)
                                    .horizontalDistance() < 1.0D;
                        }
                        if (
                                data.combatPhase()
                                == DragonCombatCadence.Phase.LANDING
                        ) {
                            // The landing waypoint must stay the chosen point on every tick spent
                            // in LANDING.
                            locked &= landing.equals(
                                    data.combatWaypoint()
                            );
                        }
                    }
                    // Also requires the phase to have reached GROUND and the body to have arrived
                    // at the bottom centre of the landing block.
                    check.accept(
                            liftedFirst
                            && locked
                            && data.combatPhase()
                            == DragonCombatCadence.Phase.GROUND
                            && DragonLandingPlanner.arrived(
                                    dragon, Vec3.atBottomCenterOf(landing)
                            ),
                            "Low approach climbs, keeps point and physically "
                                    + "lands " + profile
                    );

                    DragonCombatBrain.cancel(dragon, "flight_fixture_rest");
                    IceAndFireDragonAdapter.holdGrounded(dragon);
                    Vec3 landed = dragon.position();
                    // The actor stands 20 blocks east of the landed dragon.
                    actor.setPos(landed.x + 20.0D, landed.y, landed.z);
                    // Drops the stored combat data so the rest state starts from scratch.
                    // rest_until 500 ticks ahead keeps the dragon resting through the 70 + 20 + 45
                    // ticks of scenarios that follow.
                    dragon.getPersistentData()
                            .remove("megadragons_combat");
                    // Yaw 90 faces west, away from the actor; the check below expects about -90,
                    // which faces east toward him.
                    dragon.setYRot(90.0F);
                    dragon.yBodyRot = 90.0F;
                    dragon.setYHeadRot(90.0F);
                    DragonCombatBrain.state(dragon).putLong(
                            "rest_until", level.getGameTime() + 500L
                    );
                    data.beginCombatPhase(
                            DragonCombatCadence.Phase.GROUND,
                            dragon.blockPosition()
                    );
                    // largestTurn records the biggest single-tick yaw change. With a limit of 3.1
                    // degrees, the 180-degree turn needs at least 58 of the 70 ticks.
                    float largestTurn = 0.0F;
                    for (int tick = 0; tick < 70; tick++) {
                        advance(level);
                        float previousYaw = dragon.getYRot();
                        dragon.getSensing().tick();
                        DragonCombatBrain.tick(
                                dragon, actor,
                                dragon.getSensing()
                                        .hasLineOfSight(actor),
                                true, false
                        );
                        level.tickNonPassenger(dragon);
                        largestTurn = Math.max(
                                largestTurn,
                                Math.abs(Mth.wrapDegrees(
                                        dragon.getYRot() - previousYaw
                                ))
                        );
                    }
                    // Also requires the head to line up with the body within one degree,
                    // horizontal drift under half a block (0.25 squared) and no busy action.
                    check.accept(
                            Math.abs(Mth.wrapDegrees(
                                    dragon.yBodyRot + 90.0F
                            )) < 5.0F
                            && largestTurn <= 3.1D
                            && Math.abs(Mth.wrapDegrees(
                                    dragon.getYHeadRot()
                                            - dragon.yBodyRot
                            )) < 1.0F
                            && dragon.position()
                                    .subtract(landed)
                                    .horizontalDistanceSqr() < 0.25D
                            && !DragonCombatBrain.busy(dragon),
                            "Resting landed body faces player with bounded "
                                    + "turns " + profile
                    );

                    // lastSeen and yaw are recorded before the actor moves 22 blocks south behind
                    // a 17-wide, 19-tall stone wall built 10 blocks south of the dragon.
                    Vec3 seen = DragonCombatBrain.lastSeen(dragon);
                    float beforeCover = dragon.getYRot();
                    actor.setPos(
                            landed.x, landed.y, landed.z + 22.0D
                    );
                    BlockPos wall = BlockPos.containing(
                            landed.x, landed.y, landed.z + 10.0D
                    );
                    for (BlockPos pos : BlockPos.betweenClosed(
                            wall.offset(-8, 0, 0),
                            wall.offset(8, 18, 0)
                    )) {
                        level.setBlock(
                                pos, Blocks.STONE.defaultBlockState(), 2
                        );
                    }
                    boolean concealed = true;
                    for (int tick = 0; tick < 20; tick++) {
                        advance(level);
                        dragon.getSensing().tick();
                        boolean visible =
                                dragon.getSensing()
                                        .hasLineOfSight(actor);
                        // concealed stays true only if line of sight is absent on all 20 ticks.
                        // The pass also needs lastSeen unchanged and the yaw within five degrees
                        // of its value before the wall went up.
                        concealed &= !visible;
                        DragonCombatBrain.tick(
                                dragon, actor, visible, true, false
                        );
                        level.tickNonPassenger(dragon);
                    }
                    check.accept(
                            concealed
                            && seen.equals(
                                    DragonCombatBrain.lastSeen(dragon)
                            )
                            && Math.abs(Mth.wrapDegrees(
                                    dragon.getYRot() - beforeCover
                            )) < 5.0F,
                            "Resting dragon does not track player through cover "
                                    + profile
                    );

                    // Removing the wall restores sight so the dragon can react to the actor again.
                    for (BlockPos pos : BlockPos.betweenClosed(
                            wall.offset(-8, 0, 0),
                            wall.offset(8, 18, 0)
                    )) {
                        level.setBlock(
                                pos, Blocks.AIR.defaultBlockState(), 2
                        );
                    }
                    for (int tick = 0; tick < 45; tick++) {
                        advance(level);
                        dragon.getSensing().tick();
                        DragonCombatBrain.tick(
                                dragon, actor,
                                dragon.getSensing()
                                        .hasLineOfSight(actor),
                                true, false
                        );
                        level.tickNonPassenger(dragon);
                    }
                    // Yaw near 0 faces south, toward the actor now 22 blocks in that direction.
                    check.accept(
                            Math.abs(Mth.wrapDegrees(
                                    dragon.yBodyRot
                            )) < 5.0F,
                            "Resting dragon turns when player reappears "
                                    + profile
                    );

                    // A null target drives the world attack into departure; the check expects
                    // retreating with the reason recorded as target_invalid.
                    DragonEventService.tickWorldAttack(
                            level, data, dragon, null
                    );
                    check.accept(
                            data.retreating()
                            && dragon.getPersistentData()
                                    .getString(
                                            "megadragons_departure_reason"
                                    )
                                    .equals("target_invalid"),
                            "Departure records actual trigger " + profile
                    );
                    Vec3 departureStart = dragon.position();
                    // Until the dragon is 5.9 blocks above its departure point it must stay within
                    // one block horizontally. After 120 ticks it must be at least six blocks up
                    // and more than six blocks out.
                    boolean roseFirst = true;
                    for (int tick = 0; tick < 120; tick++) {
                        advance(level);
                        DragonEventService.tickWorldAttack(
                                level, data, dragon, null
                        );
                        level.tickNonPassenger(dragon);
                        if (
                                dragon.getY()
                                < departureStart.y + 5.9D
                        ) {
                            roseFirst &= dragon.position()
                                    .subtract(departureStart)
                                    .horizontalDistance()
                                    < 1.0D;
                        }
                    }
                    check.accept(
                            roseFirst
                            && dragon.getY()
                            >= departureStart.y + 6.0D
                            && dragon.position()
                                    .subtract(departureStart)
                                    .horizontalDistance() > 6.0D,
                            "Departure climbs before horizontal flight "
                                    + profile
                    );
                    MegaDragons.LOGGER.info(
                            "B16_FLIGHT_AUTHORITY profile={} landed={} "
                                    + "idleMaxTurn={} departed={}",
                            profile, landed, largestTurn,
                            dragon.position()
                    );
                } catch (Throwable failure) {
                    check.accept(
                            false,
                            "Flight authority " + profile + ": " + failure
                    );
                    MegaDragons.LOGGER.error(
                            "B16_FLIGHT_AUTHORITY profile=" + profile,
                            failure
                    );
                } finally {
                    // Always removes the test dragon and ends the event without recording
                    // progress, whether the scenarios passed, skipped or threw.
                    dragon.discard();
                    data.abortActiveWithoutProgress();
                }
            }
        } finally {
            // Restores the saved index even when the profile loop throws.
            fixtureProfile(data, savedIndex);
        }
    }

    /**
     * Writes the private currentDragonIndex field directly through reflection; a missing or
     * inaccessible field surfaces as IllegalStateException.
     */
    static void fixtureProfile(DragonWorldData data, int index) {
        try {
            Field field =
                    DragonWorldData.class
                            .getDeclaredField("currentDragonIndex");
            field.setAccessible(true);
            field.setInt(data, index);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Adds one to the overworld game time without running a server tick, so timers based on
     * getGameTime, such as rest_until and combat cadence, advance with the manual steps.
     */
    private static void advance(ServerLevel level) {
        level.getServer().getWorldData().overworldData()
                .setGameTime(level.getGameTime() + 1L);
    }
}
