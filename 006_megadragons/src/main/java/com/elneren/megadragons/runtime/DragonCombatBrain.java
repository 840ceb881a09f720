/*
 * Runs a server-side attack state machine for managed Ice and Fire dragons, keeping all per-dragon
 * combat state in one CompoundTag inside the entity's persistent data. tick is the per-game-tick
 * entry point: it records sightings, holds facing, and then either advances the running attack
 * through execute or, when idle and rested, picks an attack with choose and begins it with start.
 * execute counts elapsed ticks, fires the attack's effect at its impact tick, and ends through
 * finish or cancel, both of which run cleanup and set a rest deadline. travelTackle,
 * restoreAttackPose and restoreFacing let outside movement and rotation code re-apply the dash
 * motion, tackle pose and stored yaw and pitch. emitting reports whether this class is currently
 * spawning a breath or charge on the calling thread.
 */
package com.elneren.megadragons.runtime;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.iafenvoy.iceandfire.entity.util.dragon.IafDragonAttacks;
import com.iafenvoy.uranus.animation.Animation;
import com.iafenvoy.uranus.animation.IAnimatedEntity;
import com.elneren.megadragons.MegaDragons;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class DragonCombatBrain {
    /**
     * visibleRecently treats a sighting as current for fewer than this many ticks after seen_at.
     */
    public static final int CONTACT_MEMORY_TICKS = 60;

    public static final int MINIMUM_GROUND_TICKS = 120;

    /**
     * start sets tackle_ready to now plus this value, and choose refuses TACKLE until that game
     * time.
     */
    private static final int TACKLE_COOLDOWN_TICKS = 240;

    /**
     * Name of the sub-tag in the entity's persistent data that holds every combat field used
     * below.
     */
    private static final String KEY = "megadragons_combat";

    /**
     * Set only around createCharge and breathAttack and removed in a finally block, so emitting is
     * true only during those calls on the same thread.
     */
    private static final ThreadLocal<DragonBaseEntity> EMITTER = new ThreadLocal<>();

    private DragonCombatBrain() {
    }

    /**
     * Every hook and tick checks this first: it is true only on the server, for managed dragons
     * that are neither wandering raiders nor left to native AI.
     */
    public static boolean owns(Mob dragon) {
        return !dragon.level().isClientSide && IceAndFireDragonAdapter.isManaged(dragon)
                && !IceAndFireDragonAdapter.isWanderingRaid(dragon)
                && !DragonCombatPresets.nativeAI(dragon);
    }

    /**
     * Creates the sub-tag on first use and returns the stored compound, so writes to it persist
     * with the entity.
     */
    static CompoundTag state(Mob dragon) {
        CompoundTag root = dragon.getPersistentData();
        if (!root.contains(KEY)) root.put(KEY, new CompoundTag());
        return root.getCompound(KEY);
    }

    public static boolean emitting(DragonBaseEntity dragon) {
        return EMITTER.get() == dragon;
    }

    /**
     * Returns false to leave travel to the caller; while a tackle runs it takes over. Before the
     * impact tick it applies zero motion, so the dragon hangs in place. After release it moves
     * toward the dash end, or stops and cancels if the corridor is blocked.
     */
    public static boolean travelTackle(DragonBaseEntity dragon) {
        if (!owns(dragon) || attack(dragon) != DragonAttackChoice.TACKLE) return false;

        CompoundTag s = state(dragon);
        // elapsed is advanced by execute, so release happens on the same tick that execute treats
        // as impact.
        boolean released = s.getInt("elapsed") >= DragonAttackChoice.TACKLE.impactTick;
        Vec3 end = vec(s, "dash");
        if (released && !DragonFlightNavigation.clearCorridor((ServerLevel) dragon.level(), dragon, end)) {
            dragon.setDeltaMovement(Vec3.ZERO);
            cancel(dragon, "tackle_corridor_blocked");
            return true;
        }

        dragon.setFlying(true);
        dragon.setHovering(false);
        dragon.usingGroundAttack = false;
        // The dash only moves the dragon once the wind-up reaches the impact tick.
        dragon.setTackling(released);
        Vec3 delta = end.subtract(dragon.position());
        // Motion is capped at 0.9 per tick. A remaining distance of 3 gives 0.9, while 0.5 gives
        // exactly 0.5 and lands on the end without overshoot. Below about 0.0316 the motion is
        // zero, so a near-zero vector is never normalized.
        Vec3 motion = released && delta.lengthSqr() >= 0.001
                ? delta.normalize().scale(Math.min(0.9, delta.length()))
                : Vec3.ZERO;
        dragon.setDeltaMovement(motion);
        dragon.move(MoverType.SELF, motion);
        dragon.calculateEntityAnimation(false);
        return true;
    }

    /**
     * An attack is in progress while the attack key exists; cleanup removes it.
     */
    static boolean busy(Mob dragon) {
        return owns(dragon) && state(dragon).contains("attack");
    }

    /**
     * Runs the same selection as tick in air mode without starting anything. choose only reads the
     * combat fields, though state may create the empty tag.
     */
    static boolean airAttackAvailable(Mob dragon, ServerPlayer target) {
        return dragon instanceof DragonBaseEntity nativeDragon
                && choose(nativeDragon, target, false) != null;
    }

    /**
     * Mirrors travelTackle: the tackling flag is true only for a TACKLE that has reached its
     * impact tick.
     */
    public static void restoreAttackPose(DragonBaseEntity dragon) {
        if (!owns(dragon)) return;
        dragon.setTackling(attack(dragon) == DragonAttackChoice.TACKLE && state(dragon).getInt("elapsed")
                >= DragonAttackChoice.TACKLE.impactTick);
    }

    /**
     * An empty name means no attack. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static DragonAttackChoice attack(Mob dragon) {
        String name = state(dragon).getString("attack");
        return name.isEmpty() ? null : DragonAttackChoice.valueOf(name);
    }

    /**
     * Only visible sightings overwrite the record, so while the target is hidden lastSeen keeps
     * its last known eye position.
     */
    static void observe(Mob dragon, ServerPlayer target, boolean visible) {
        CompoundTag s = state(dragon);
        if (visible) {
            putVec(s, "seen", target.getEyePosition());
            s.putLong("seen_at", dragon.level().getGameTime());
            s.putUUID("seen_target", target.getUUID());
        }
    }

    /**
     * Before any sighting the dragon's own position is returned.
     */
    static Vec3 lastSeen(Mob dragon) {
        CompoundTag s = state(dragon);
        return s.contains("seen_x") ? vec(s, "seen") : dragon.position();
    }

    /**
     * With seen_at 1000, game time 1059 is still recent and 1060 is not.
     */
    static boolean visibleRecently(Mob dragon) {
        CompoundTag s = state(dragon);
        return s.contains("seen_at") && dragon.level().getGameTime() - s.getLong("seen_at") < CONTACT_MEMORY_TICKS;
    }

    /**
     * Returns the player the current attack is committed to, if it is still alive and not spectating.
     */
    static ServerPlayer lockedTarget(ServerLevel level, Mob dragon) {
        if (!owns(dragon)) return null;
        CompoundTag s = state(dragon);
        if (!busy(dragon) || !s.hasUUID("target")) return null;
        // Prefer the mob's current target before looking the UUID up in the level.
        if (dragon.getTarget() instanceof ServerPlayer current && current.getUUID().equals(s.getUUID("target"))
                && current.isAlive() && !current.isSpectator() && current.level() == level) return current;
        // The lookup searches only the given level, so a player elsewhere yields null.
        Entity entity = level.getEntity(s.getUUID("target"));
        return entity instanceof ServerPlayer player && player.isAlive() && !player.isSpectator()
                ? player : null;
    }

    /**
     * ground selects ground-mode facing and eligibility, and allowNew gates new attacks only,
     * never a running one.
     */
    static void tick(Mob mob, ServerPlayer target, boolean visible, boolean ground, boolean allowNew) {
        if (!(mob instanceof DragonBaseEntity dragon) || !owns(dragon)) return;

        CompoundTag s = state(dragon);
        long now = dragon.level().getGameTime();
        // The stored game time makes repeat calls within one tick no-ops; restoreFacing also reads
        // it to judge how fresh the stored facing is.
        if (s.contains("tick") && s.getLong("tick") == now) return;
        s.putLong("tick", now);
        observe(dragon, target, visible);
        dragon.airAttack = IafDragonAttacks.Air.SCORCH_STREAM;

        // Outside ground mode, and when no flight motion controller is active, the dragon is
        // forced into plain flight.
        if (!ground && !DragonFlightMotion.active(dragon)) {
            dragon.usingGroundAttack = false;
            dragon.setFlying(true);
            dragon.setHovering(false);
        }

        // A running attack is cancelled if its target changed, died, became a spectator or left
        // the level; otherwise it advances. Either way no new attack can start this tick.
        if (busy(dragon)) {
            if (!s.hasUUID("target") || !s.getUUID("target").equals(target.getUUID()) || !target.isAlive()
                    || target.isSpectator() || target.level() != dragon.level()) cancel(dragon, "target_invalid");
            else execute(dragon, target, visible);
            return;
        }

        dragon.setBreathingFire(false);
        // In ground mode, facing a target it has seen, the dragon first re-applies last tick's
        // stored facing and then turns at most 3 degrees toward the last sighting. The result is
        // stored, so the heading converges over several ticks.
        if (ground && s.hasUUID("seen_target") && s.getUUID("seen_target").equals(target.getUUID())) {
            if (s.getBoolean("facing_owned")) {
                applyFacing(dragon, s);
            }
            turn(dragon, lastSeen(dragon));
            s.putFloat("yaw", dragon.getYRot());
            s.putFloat("pitch", dragon.getXRot());
            s.putBoolean("facing_owned", true);
        } else {
            s.putBoolean("facing_owned", false);
        }
        // rest_until reads 0 when absent, so a fresh dragon may attack at once; finish and cancel
        // push it forward by the attack's recovery.
        if (now < s.getLong("rest_until") || !allowNew || !visible) return;

        DragonAttackChoice selected = choose(dragon, target, ground);
        if (selected != null) start(dragon, target, selected);
    }

    /**
     * Each eligible choice gets a score and the highest wins. Because the comparison is strict, a
     * tie keeps the earlier enum constant. Null means nothing is eligible.
     */
    static DragonAttackChoice choose(DragonBaseEntity dragon, ServerPlayer target, boolean ground) {
        CompoundTag s = state(dragon);
        double reach = meleeReach(dragon);
        boolean close = dragon.distanceToSqr(target) <= reach * reach;
        double dot = facing(dragon, target.position());
        boolean rangedReady = !DragonBreathCooldown.cooling(dragon.getPersistentData(), dragon.level().getGameTime(), burst(dragon));
        Vec3 end = tackleEnd(dragon, target.position().add(0, 0.25, 0));
        // Squared bounds 36 and 1600 mean 6 to 40 blocks. A dot above 0.7 means the target lies
        // within about 45 degrees of the heading. The corridor is checked to a point 4 blocks past
        // the target.
        boolean tackle = dragon.distanceToSqr(target) >= 36 && dragon.distanceToSqr(target) <= 1600
                && dot > 0.7 && dragon.level().getGameTime() >= s.getLong("tackle_ready")
                && DragonFlightNavigation.clearCorridor((ServerLevel) dragon.level(), dragon, end);

        DragonAttackChoice best = null;
        int bestScore = Integer.MIN_VALUE;
        for (DragonAttackChoice choice : DragonAttackChoice.values()) {
            if (!choice.eligible(ground, close, dot, canGrab(dragon, target), rangedReady, tackle)) continue;
            // GRAB has its own 500-tick cooldown, set in start.
            if (choice == DragonAttackChoice.GRAB && dragon.level().getGameTime() < s.getLong("grab_ready")) continue;
            // The score uses how often this choice has been used, the sequence number of its last
            // use, the current sequence, the profile bonus, and whether it was the previous
            // attack.
            int score = DragonAttackChoice.score(s.getInt("uses_" + choice), s.getInt("last_" + choice),
                    s.getInt("sequence"), preference(IceAndFireDragonAdapter.profile(dragon), choice),
                    choice.name().equals(s.getString("previous")));
            if (score > bestScore) {
                best = choice;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Bonus by encounter behavior; for example a DIVER adds 24 to TACKLE. A null profile or any
     * other behavior gives 0.
     */
    private static int preference(DragonEncounterProfile profile, DragonAttackChoice choice) {
        if (profile == null) return 0;
        return switch (profile.behavior()) {
            case HUNTER -> choice == DragonAttackChoice.BITE || choice == DragonAttackChoice.GRAB ? 18 : 0;
            case ARTILLERY -> choice == DragonAttackChoice.CHARGE ? 18 : 0;
            case SENTINEL -> choice == DragonAttackChoice.TAIL || choice == DragonAttackChoice.WINGS ? 18 : 0;
            case DIVER -> choice == DragonAttackChoice.TACKLE ? 24 : 0;
            case SCOUT -> choice == DragonAttackChoice.BREATH ? 12 : 0;
            default -> 0;
        };
    }

    /**
     * Records the attack and resets its per-attack flags. The sequence is bumped and stamped on
     * the choice, so with sequence 4 a BITE makes sequence 5 and last_BITE 5.
     */
    static void start(DragonBaseEntity dragon, ServerPlayer target, DragonAttackChoice choice) {
        CompoundTag s = state(dragon);
        s.putString("attack", choice.name());
        s.putUUID("target", target.getUUID());
        s.putInt("elapsed", 0);
        s.putBoolean("performed", false);
        s.putBoolean("hit", false);
        s.putInt("sequence", s.getInt("sequence") + 1);
        s.putInt("last_" + choice, s.getInt("sequence"));
        s.putInt("uses_" + choice, s.getInt("uses_" + choice) + 1);
        // Aim and dash come from the last sighting, not the live position. The dash drops the
        // eye-level point to 0.25 above the feet and extends it past the target.
        putVec(s, "aim", lastSeen(dragon));
        putVec(s, "dash", tackleEnd(dragon, lastSeen(dragon).subtract(0, target.getEyeHeight() - 0.25, 0)));
        s.putFloat("yaw", dragon.getYRot());
        s.putFloat("pitch", dragon.getXRot());
        s.putBoolean("facing_owned", true);
        if (choice == DragonAttackChoice.GRAB) s.putLong("grab_ready", dragon.level().getGameTime() + 500);
        if (choice == DragonAttackChoice.TACKLE) s.putLong("tackle_ready", dragon.level().getGameTime() + TACKLE_COOLDOWN_TICKS);

        // Stopping navigation keeps pathing from fighting the attack's own movement and facing.
        dragon.getNavigation().stop();
        dragon.setBreathingFire(choice == DragonAttackChoice.BREATH);
        dragon.setAnimation(animation(choice));
        log(dragon, choice, "started", "selected");
    }

    private static void execute(DragonBaseEntity dragon, ServerPlayer target, boolean visible) {
        CompoundTag s = state(dragon);
        DragonAttackChoice choice = attack(dragon);
        // start stores 0, so the first execute sees elapsed 1.
        int elapsed = s.getInt("elapsed") + 1;
        s.putInt("elapsed", elapsed);
        // A breath lasts the wind-up plus the profile's burst length; every other attack uses its
        // fixed duration.
        int duration = choice == DragonAttackChoice.BREATH
                ? choice.impactTick + burst(dragon) : choice.duration;
        Animation animation = animation(choice);
        // If other code replaced the animation, it is restored and resumed at the current elapsed
        // tick, but only before the attack's duration ends.
        if (animation != IAnimatedEntity.NO_ANIMATION && dragon.getAnimation() != animation
                && elapsed < choice.duration) {
            dragon.setAnimation(animation);
            dragon.setAnimationTick(elapsed);
        }
        // True once a grab has seated the target on the dragon.
        boolean holdingPrey = choice == DragonAttackChoice.GRAB && target.getVehicle() == dragon;
        // The aim follows the visible target each tick, except during tackles, whose dash point is
        // fixed, and while prey is held.
        if (visible && choice != DragonAttackChoice.TACKLE && !holdingPrey) putVec(s, "aim", target.getEyePosition());

        // Restoring the stored rotation first discards any rotation applied elsewhere since last
        // tick, so turning always continues from this class's own value.
        dragon.setYRot(s.getFloat("yaw"));
        dragon.setXRot(s.getFloat("pitch"));
        // A tackle keeps turning toward its dash point until release, then locks its yaw.
        if (choice == DragonAttackChoice.TACKLE && elapsed <= choice.impactTick) {
            turn(dragon, vec(s, "dash"));
        } else if (choice == DragonAttackChoice.TAIL || choice == DragonAttackChoice.TACKLE || holdingPrey) {
            // Tail swings, released dashes and held prey keep the stored yaw.
            dragon.setYRot(s.getFloat("yaw"));
            dragon.yBodyRot = dragon.getYRot();
        } else {
            turn(dragon, vec(s, "aim"));
        }
        // Saved for the next execute and for restoreFacing.
        s.putFloat("yaw", dragon.getYRot());
        s.putFloat("pitch", dragon.getXRot());

        if (choice == DragonAttackChoice.BREATH) {
            dragon.setBreathingFire(true);
            // Fire is emitted on every tick from impactTick up to, but not including, duration.
            if (elapsed >= choice.impactTick && elapsed < duration) {
                Vec3 head = dragon.getHeadPosition();
                // The breath goes along the dragon's current rotation, at the distance of the aim
                // point, and stops at the first block hit on the way.
                Vec3 aim = aimedPoint(dragon, head, vec(s, "aim"));
                BlockHitResult hit = dragon.level().clip(new ClipContext(head, aim,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, dragon));
                if (hit.getType() != HitResult.Type.MISS) aim = hit.getLocation();
                // Rises by one each breath tick, starting at 1 on the impact tick, and is capped
                // at 40.
                dragon.burnProgress = Math.min(40, elapsed - choice.impactTick + 1);
                emitNative(dragon, aim, false);
                performed(dragon, choice);
            }
        } else if (choice == DragonAttackChoice.CHARGE && elapsed == choice.impactTick) {
            Vec3 head = dragon.getHeadPosition();
            Vec3 aim = aimedPoint(dragon, head, vec(s, "aim"));
            Vec3 direction = aim.subtract(head);
            EMITTER.set(dragon);
            try {
                Entity charge = dragon.createCharge(direction.x, direction.y, direction.z);
                charge.setPos(head);
                if (dragon.level().addFreshEntity(charge)) performed(dragon, choice);
            } finally {
                EMITTER.remove();
            }
        } else if (choice == DragonAttackChoice.TACKLE && elapsed >= choice.impactTick) {
            Vec3 end = vec(s, "dash");
            if (!DragonFlightNavigation.clearCorridor((ServerLevel) dragon.level(), dragon, end)) {
                cancel(dragon, "tackle_corridor_blocked");
                return;
            }
            IceAndFireDragonAdapter.flyToward(dragon, end, 1.15);
            dragon.setTackling(true);
            performed(dragon, choice);
            if (!s.getBoolean("hit") && dragon.getBoundingBox().inflate(0.75).intersects(target.getBoundingBox())
                    && dragon.hasLineOfSight(target)) hit(dragon, target, choice);
            if (dragon.position().distanceToSqr(end) < 4 || elapsed >= duration) finish(dragon, choice, "dash_finished");
        } else if (choice == DragonAttackChoice.GRAB && elapsed == choice.impactTick) {
            if (canGrab(dragon, target) && inReach(dragon, target) && facing(dragon, target.position()) > 0.25
                    && target.startRiding(dragon, true)) {
                performed(dragon, choice);
                s.putBoolean("hit", true);
            } else {
                log(dragon, choice, "miss", "grab_out_of_reach");
            }
        } else if ((choice == DragonAttackChoice.BITE || choice == DragonAttackChoice.TAIL
                || choice == DragonAttackChoice.WINGS) && elapsed == choice.impactTick) {
            performed(dragon, choice);
            double dot = facing(dragon, target.position());
            if (!inReach(dragon, target) || !dragon.hasLineOfSight(target)
                    || (choice == DragonAttackChoice.TAIL && dot >= 0.5)
                    || (choice != DragonAttackChoice.TAIL && choice != DragonAttackChoice.WINGS && dot <= 0.1)) {
                log(dragon, choice, "miss", "contact_not_in_arc");
            } else {
                hit(dragon, target, choice);
            }
        }

        // The busy check skips finishing when the attack already finished or was cancelled this
        // tick. An attack with no effect ends with reason miss.
        if (busy(dragon) && elapsed >= duration) finish(dragon, choice, s.getBoolean("performed") ? "action_finished" : "miss");
    }

    /**
     * hit is set even when attackTarget refuses damage. For tail and wings, the knockback
     * direction is the dragon minus the target, which pushes the target away from the dragon.
     */
    private static void hit(DragonBaseEntity dragon, ServerPlayer target, DragonAttackChoice choice) {
        boolean damage = dragon.logic.attackTarget(target, null, (float) dragon.getAttributeValue(Attributes.ATTACK_DAMAGE));
        state(dragon).putBoolean("hit", true);
        if (choice == DragonAttackChoice.TAIL || choice == DragonAttackChoice.WINGS)
            target.knockback(0.6, dragon.getX() - target.getX(), dragon.getZ() - target.getZ());
        log(dragon, choice, "contact", damage ? "damage_accepted" : "damage_guard");
    }

    /**
     * The performed flag makes the counter rise at most once per attack, even though breath calls
     * this every tick.
     */
    private static void performed(DragonBaseEntity dragon, DragonAttackChoice choice) {
        CompoundTag s = state(dragon);
        if (s.getBoolean("performed")) return;
        s.putBoolean("performed", true);
        s.putInt("performed_" + choice, s.getInt("performed_" + choice) + 1);
        log(dragon, choice, "executed", "native_effect");
    }

    /**
     * Recording previous lets choose penalize an immediate repeat; rest_until then blocks new
     * attacks for the choice's recovery.
     */
    private static void finish(DragonBaseEntity dragon, DragonAttackChoice choice, String reason) {
        CompoundTag s = state(dragon);
        s.putInt("completed_" + choice, s.getInt("completed_" + choice) + 1);
        s.putString("previous", choice.name());
        s.putLong("rest_until", dragon.level().getGameTime() + choice.recovery);
        log(dragon, choice, "completed", reason);
        cleanup(dragon);
    }

    /**
     * Does nothing when idle. Unlike finish, it records neither a completion nor previous, but
     * still applies the recovery rest.
     */
    static void cancel(Mob mob, String reason) {
        if (!(mob instanceof DragonBaseEntity dragon) || !busy(dragon)) return;
        DragonAttackChoice c = attack(dragon);
        log(dragon, c, "cancelled", reason);
        state(dragon).putLong("rest_until", dragon.level().getGameTime() + c.recovery);
        cleanup(dragon);
    }

    /**
     * Iterates over a copy because stopRiding changes the passenger list. Only the attack's target
     * is dismounted, and removing attack ends busy.
     */
    private static void cleanup(DragonBaseEntity dragon) {
        CompoundTag s = state(dragon);
        for (Entity passenger : List.copyOf(dragon.getPassengers()))
            if (s.hasUUID("target") && passenger.getUUID().equals(s.getUUID("target"))) passenger.stopRiding();
        s.remove("attack");
        s.remove("target");
        dragon.setBreathingFire(false);
        dragon.setTackling(false);
        dragon.setAnimation(IAnimatedEntity.NO_ANIMATION);
    }

    /**
     * BREATH and TACKLE map to NO_ANIMATION, so execute never re-applies an animation for them.
     */
    private static Animation animation(DragonAttackChoice action) {
        return switch (action) {
            case BITE -> DragonBaseEntity.ANIMATION_BITE;
            case TAIL -> DragonBaseEntity.ANIMATION_TAILWHACK;
            case WINGS -> DragonBaseEntity.ANIMATION_WINGBLAST;
            case GRAB -> DragonBaseEntity.ANIMATION_SHAKEPREY;
            case CHARGE -> DragonBaseEntity.ANIMATION_FIRECHARGE;
            default -> IAnimatedEntity.NO_ANIMATION;
        };
    }

    private static int burst(DragonBaseEntity dragon) {
        return DragonBreathCooldown.burstTicks(IceAndFireDragonAdapter.profile(dragon), false);
    }

    static void emitNative(DragonBaseEntity dragon, Vec3 aim, boolean charge) {
        EMITTER.set(dragon);
        try {
            dragon.breathAttack(aim.x, aim.y, aim.z, charge);
        } finally {
            EMITTER.remove();
        }
    }

    /**
     * Projects along the current look direction, at least 1 block out; an aim 10 blocks from the
     * head yields a point 10 blocks along the heading.
     */
    private static Vec3 aimedPoint(DragonBaseEntity dragon, Vec3 head, Vec3 target) {
        return head.add(Vec3.directionFromRotation(dragon.getXRot(), dragon.getYRot()).scale(Math.max(1.0, head.distanceTo(target))));
    }

    /**
     * Yaw is measured from the body position and pitch from the head. Each call moves at most 3
     * degrees, so correcting a 30-degree error takes 10 calls.
     */
    private static void turn(DragonBaseEntity dragon, Vec3 target) {
        Vec3 head = target.subtract(dragon.getHeadPosition());
        Vec3 body = target.subtract(dragon.position());
        // The subtraction of 90 converts the atan2 angle into Minecraft yaw, where 0 faces
        // positive z.
        float yaw = (float) (Mth.atan2(body.z, body.x) * 180.0 / Math.PI) - 90;
        float pitch = (float) (-Mth.atan2(head.y, Math.sqrt(head.horizontalDistanceSqr())) * 180.0 / Math.PI);
        dragon.setYRot(Mth.approachDegrees(dragon.getYRot(), yaw, 3));
        dragon.yBodyRot = dragon.getYRot();
        dragon.setYHeadRot(dragon.getYRot());
        dragon.setXRot(Mth.approachDegrees(dragon.getXRot(), pitch, 3));
    }

    /**
     * Re-applies the stored facing when it was written this tick or the previous one,
     * while an attack runs or the dragon holds its ground position.
     */
    public static void restoreFacing(DragonBaseEntity dragon) {
        if (!owns(dragon)) return;
        CompoundTag s = state(dragon);
        // An age of 0 or 1 means tick stored the facing this game tick or the previous one.
        long age = dragon.level().getGameTime() - s.getLong("tick");
        if (s.getBoolean("facing_owned") && age >= 0 && age <= 1
                && (busy(dragon) || DragonEventService.holdsGroundPosition(dragon))) {
            applyFacing(dragon, s);
        }
    }

    /**
     * Head and body yaw are set too, so the rendered model agrees with the stored heading.
     */
    private static void applyFacing(DragonBaseEntity dragon, CompoundTag s) {
        dragon.setYRot(s.getFloat("yaw"));
        dragon.setXRot(s.getFloat("pitch"));
        dragon.yBodyRot = dragon.getYRot();
        dragon.setYHeadRot(dragon.getYRot());
    }

    /**
     * Horizontal cosine between the heading (pitch ignored) and the target: 1 ahead, 0 beside, -1
     * behind. A target straight above normalizes to zero and gives 0.
     */
    private static double facing(DragonBaseEntity dragon, Vec3 target) {
        Vec3 forward = Vec3.directionFromRotation(0, dragon.getYRot());
        return forward.dot(target.subtract(dragon.position()).multiply(1, 0, 1).normalize());
    }

    /**
     * Grows with render size; a render size of 10 gives 7.148 blocks.
     */
    private static double meleeReach(DragonBaseEntity dragon) {
        return dragon.getRenderSize() * 0.5148 + 2.0;
    }

    private static boolean inReach(DragonBaseEntity dragon, ServerPlayer target) {
        double reach = meleeReach(dragon);
        return dragon.distanceToSqr(target) <= reach * reach;
    }

    /**
     * Requires a stage above 1, a target narrower than half the dragon's width, neither already
     * riding or carrying, and line of sight.
     */
    private static boolean canGrab(DragonBaseEntity dragon, ServerPlayer target) {
        return dragon.getDragonStage() > 1 && target.getBbWidth() < dragon.getBbWidth() * 0.5
                && !target.isPassenger() && dragon.getPassengers().isEmpty() && dragon.hasLineOfSight(target);
    }

    /**
     * The unit direction includes height, so the horizontal extension is exactly 4 only on level
     * ground and shorter on a slope; the end keeps the target's height.
     */
    private static Vec3 tackleEnd(DragonBaseEntity dragon, Vec3 target) {
        Vec3 direction = target.subtract(dragon.position()).normalize();
        return target.add(direction.multiply(4.0, 0.0, 4.0));
    }

    /**
     * Stored as three doubles; lastSeen checks for the seen_x key to tell whether a sighting
     * exists.
     */
    private static void putVec(CompoundTag s, String key, Vec3 v) {
        s.putDouble(key + "_x", v.x);
        s.putDouble(key + "_y", v.y);
        s.putDouble(key + "_z", v.z);
    }

    /**
     * Missing keys read as 0, so an unset vector is the origin.
     */
    private static Vec3 vec(CompoundTag s, String key) {
        return new Vec3(s.getDouble(key + "_x"), s.getDouble(key + "_y"), s.getDouble(key + "_z"));
    }

    /**
     * The target and elapsed are read after any state change, so after cleanup the target logs as
     * null.
     */
    private static void log(DragonBaseEntity dragon, DragonAttackChoice action, String transition, String reason) {
        MegaDragons.LOGGER.info("DRAGON_COMBAT dragon={} attack={} transition={} reason={} target={} elapsed={}",
                dragon.getUUID(), action, transition, reason,
                state(dragon).hasUUID("target") ? state(dragon).getUUID("target") : null,
                state(dragon).getInt("elapsed"));
    }
}
