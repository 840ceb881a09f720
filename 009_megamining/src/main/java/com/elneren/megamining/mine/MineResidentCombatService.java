/*
 * Runs timed special attacks for managed mine resident mobs on every server tick. The public tick
 * visits each living managed mob whose archetype body is configured and advances a per-mob state
 * machine kept in the mob's persistent data. The mob waits for a ready time, then checks a target
 * and locks the target's position and UUID. A windup follows, with warning particles, before the
 * archetype's pattern fires and a cooldown starts. The pattern uses the locked values, not the
 * player's live position, so a player who moves away from the marked spot avoids the hit. Damage,
 * knockback and effects only reach players that pass the faction policy and that the mob can see.
 */
package com.elneren.megamining.mine;

import com.google.common.collect.ImmutableList;

import java.util.Comparator;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MineResidentCombatService {
    /**
     * These keys are stored in the mob's persistent data. READY_AT holds the game time from which
     * a new attack may begin. WINDUP_END is nonzero only while a windup is running.
     */
    private static final String READY_AT = "MegaMiningAbilityReadyAt";
    private static final String WINDUP_END = "MegaMiningAbilityWindupEnd";
    private static final String TARGET = "MegaMiningAbilityTarget";
    private static final String TARGET_X = "MegaMiningAbilityTargetX";
    private static final String TARGET_Y = "MegaMiningAbilityTargetY";
    private static final String TARGET_Z = "MegaMiningAbilityTargetZ";

    private MineResidentCombatService() {}

    public static void tick(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            // The entity list is copied first, because attacks move mobs and players while the
            // loop is still walking the level's entities.
            for (Entity entity : ImmutableList.copyOf(level.getAllEntities())) {
                if (!(entity instanceof Mob mob) || !mob.isAlive() || !MineResidentBinding.isManaged(mob)) continue;
                MineResidentArchetype archetype = MineResidentBinding.archetype(mob);
                // A mob is skipped when its archetype is unknown or its body does not match the
                // catalog's configuration.
                if (archetype != null && ExternalMineResidentCatalog.isConfiguredBody(archetype, mob)) tick(level, mob, archetype);
            }
        }
    }

    /**
     * While a windup runs, each tick draws the warning and checks whether the windup has ended.
     * Otherwise the mob waits for READY_AT and then either starts a windup or postpones the next
     * check.
     */
    private static void tick(ServerLevel level, Mob mob, MineResidentArchetype archetype) {
        CompoundTag tag = mob.getPersistentData();
        long now = level.getGameTime();
        long windupEnd = tag.getLong(WINDUP_END);
        // getLong returns 0 for a missing key, so a zero here means no windup is in progress.
        if (windupEnd > 0L) {
            telegraph(level, mob, archetype.pattern(), lockedTarget(tag), now, windupEnd);
            if (now >= windupEnd) {
                execute(level, mob, archetype, tag);
                tag.remove(WINDUP_END);
                // Clearing WINDUP_END before setting READY_AT returns the mob to the waiting
                // branch on the next tick. For example, threat weight 5 without first-mine tuning
                // gives max(70, 125 - 35) = 90 ticks.
                tag.putLong(READY_AT, now + cooldown(archetype));
            }
            return;
        }
        if (!tag.contains(READY_AT)) {
            // A mob seen for the first time waits 40 to 70 ticks, since nextInt(31) yields 0 to
            // 30. As a result, mobs first seen on the same tick get different start times.
            tag.putLong(READY_AT, now + 40L + mob.getRandom().nextInt(31));
            return;
        }
        if (now < tag.getLong(READY_AT)) return;
        ServerPlayer target = nearestTarget(level, mob);
        // When there is no target, or the pattern's condition fails, the check repeats 10 ticks
        // later instead of every tick.
        if (target != null && canStart(archetype.pattern(), mob, target)) begin(level, mob, archetype, target, tag, now);
        else tag.putLong(READY_AT, now + 10L);
    }

    /**
     * A candidate's bounding box must overlap the mob's box grown by 22 blocks on each side.
     * Boolean ordering puts false (not creative) before true. The result is null when no player
     * qualifies.
     */
    static ServerPlayer nearestTarget(ServerLevel level, Mob mob) {
        // Non-creative players first, then the closest one.
        return level.players().stream()
                .filter(MineResidentFactionPolicy::isAttackablePlayer)
                .filter(player -> mob.getBoundingBox().inflate(22.0).intersects(player.getBoundingBox()))
                .min(Comparator.comparing((ServerPlayer player) -> player.gameMode.isCreative()).thenComparingDouble(mob::distanceToSqr))
                .orElse(null);
    }

    /**
     * Every pattern needs the target within 20 blocks and in the mob's line of sight. NOISE_SLAM
     * also needs horizontal speed above 0.05 blocks per tick, because 0.05² = 0.0025. GAZE_LUNGE
     * needs the target's look vector within roughly 63 degrees of the direction to the mob's eyes,
     * since the cosine must exceed 0.45.
     */
    private static boolean canStart(MineResidentArchetype.AttackPattern pattern, Mob mob, ServerPlayer target) {
        double distance = mob.distanceTo(target);
        if (distance > 20.0 || !mob.hasLineOfSight(target)) return false;
        if (pattern == MineResidentArchetype.AttackPattern.NOISE_SLAM) {
            Vec3 movement = target.getDeltaMovement();
            return movement.x * movement.x + movement.z * movement.z > 0.0025;
        }
        if (pattern == MineResidentArchetype.AttackPattern.GAZE_LUNGE) {
            Vec3 towardMob = mob.getEyePosition().subtract(target.getEyePosition()).normalize();
            return target.getLookAngle().dot(towardMob) > 0.45;
        }
        return true;
    }

    /**
     * The target's coordinates are copied here and never refreshed, so the attack lands where the
     * player stood when the windup began. The volume is 1.8 for DEEP_WORM and 1.2 otherwise, and
     * the pitch varies between 0.8 and 1.05.
     */
    private static void begin(ServerLevel level, Mob mob, MineResidentArchetype archetype, ServerPlayer target, CompoundTag tag, long now) {
        MineResidentArchetype.AttackPattern pattern = archetype.pattern();
        tag.putUUID(TARGET, target.getUUID());
        tag.putDouble(TARGET_X, target.getX());
        tag.putDouble(TARGET_Y, target.getY());
        tag.putDouble(TARGET_Z, target.getZ());
        tag.putLong(WINDUP_END, now + windup(archetype));
        mob.setTarget(target);
        level.playSound(null, mob.blockPosition(), warningSound(pattern), SoundSource.HOSTILE,
                pattern == MineResidentArchetype.AttackPattern.DEEP_WORM ? 1.8F : 1.2F,
                0.8F + mob.getRandom().nextFloat() * 0.25F);
    }

    private static void telegraph(ServerLevel level, Mob mob, MineResidentArchetype.AttackPattern pattern,
            Vec3 target, long now, long windupEnd) {
        // Warning particles are only sent every other tick.
        if ((windupEnd - now) % 2L != 0L) return;
        ParticleOptions particle = warningParticle(pattern);
        // NOISE_SLAM draws its ring around the mob rather than the locked spot, because its damage
        // in execute is centered on the mob.
        if (pattern == MineResidentArchetype.AttackPattern.NOISE_SLAM) {
            renderNoiseSlamTelegraph(level, mob, particle);
            return;
        }
        if (isLineAttack(pattern)) {
            // The line starts at 45% of the mob's height, so it rises from the body rather than
            // from the ground.
            Vec3 start = mob.position().add(0.0, mob.getBbHeight() * 0.45, 0.0);
            Vec3 delta = target.subtract(start);
            // This gives about 1.5 points per block and never fewer than 3. A 10-block line gets
            // ceil(15) = 15 points. Index 1 is the first point drawn, so the mob's own start is
            // skipped and the locked spot is included.
            int samples = Math.max(3, Mth.ceil(delta.length() * 1.5));
            for (int index = 1; index <= samples; index++) {
                Vec3 point = start.add(delta.scale(index / (double) samples));
                level.sendParticles(particle, point.x, point.y + 0.15, point.z, 1, 0.03, 0.03, 0.03, 0.0);
            }
        } else {
            level.sendParticles(particle, target.x, target.y + 0.2, target.z, 7, 1.5, 0.15, 1.5, 0.02);
        }
    }

    /**
     * The 24 evenly spaced points on a 3.2-block circle trace the same radius that NOISE_SLAM
     * damages in execute.
     */
    private static void renderNoiseSlamTelegraph(ServerLevel level, Mob mob, ParticleOptions particle) {
        Vec3 center = mob.position();
        int samples = 24;
        for (int index = 0; index < samples; index++) {
            double angle = Math.PI * 2.0 * index / samples;
            double x = center.x + Math.cos(angle) * 3.2;
            double z = center.z + Math.sin(angle) * 3.2;
            level.sendParticles(particle, x, center.y + 0.2, z, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    /**
     * The direction is the horizontal vector from the mob to the locked spot. When that spot lies
     * within 0.1 blocks horizontally, the mob's own horizontal look is used instead.
     */
    private static void execute(ServerLevel level, Mob mob, MineResidentArchetype archetype, CompoundTag tag) {
        // origin is read before any movement. dash only sets velocity, but safeFlank can teleport
        // the mob. The flank patterns therefore read mob.position() again, centering their damage
        // where the mob ended up.
        Vec3 origin = mob.position();
        Vec3 target = lockedTarget(tag);
        Vec3 horizontal = target.subtract(origin).multiply(1.0, 0.0, 1.0);
        Vec3 direction = horizontal.lengthSqr() < 0.01
                ? mob.getLookAngle().multiply(1.0, 0.0, 1.0).normalize()
                : horizontal.normalize();
        float damage = (float) archetype.attackDamage();
        // This can be null if the locked player is no longer in this level or is no longer
        // attackable. safeFlank then works from the locked spot and the mob's own look.
        ServerPlayer lockedPlayer = lockedPlayer(level, tag);
        switch (archetype.pattern()) {
            case BURROW_CHARGE -> { dash(mob, direction, 1.35); damageLine(level, mob, origin, target, 1.8, damage, 0.85, false, false); }
            case WEB_DASH -> { dash(mob, direction, 1.15); damageLine(level, mob, origin, target, 1.4, damage, 0.55, false, false,
                    player -> player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0))); }
            case NOISE_SLAM -> damageArea(level, mob, mob.position(), 3.2, damage * 1.0F, 1.0, 0.35, false, false);
            case WALL_CHARGE -> { dash(mob, direction, 1.55); damageLine(level, mob, origin, target, 1.3, damage * 1.2F, 1.2, false, false); }
            case SONIC_DIVE -> damageArea(level, mob, target, 3.2, damage, 0.45, 0.8, false, false);
            case SHARD_FIELD -> { damageArea(level, mob, target, 4.5, damage, 0.2, 0.25, false, false);
                slowArea(level, mob, target, 4.5, 80, 1); }
            case REDSTONE_LINE -> damageLine(level, mob, origin, target, 1.35, damage * 1.35F, 0.45, false, false);
            case BURROW_FLANK -> { safeFlank(level, mob, lockedPlayer, target); damageArea(level, mob, mob.position(),
                    2.8, damage * 1.1F, 0.7, 0.3, false, false); }
            case PULL_BITE -> { pullArea(level, mob, 8.0, 0.9); damageArea(level, mob, mob.position(), 3.0, damage, 0.15, 0.1, false, false); }
            case GAZE_LUNGE -> { dash(mob, direction, 1.65); damageLine(level, mob, origin, target, 1.4, damage * 1.25F, 0.9, false, false); }
            case ICE_CHARGE -> { dash(mob, direction, 1.25); damageLine(level, mob, origin, target, 1.7, damage, 0.65, true, false); }
            case DEEP_WORM -> { safeFlank(level, mob, lockedPlayer, target); damageArea(level, mob, mob.position(), 5.2,
                    damage * 1.5F, 1.3, 0.7, false, false); }
            case VERTICAL_SONIC -> damageArea(level, mob, target, 2.7, damage * 1.15F, 0.2, 1.2, false, false);
            case HEATED_CHARGE -> { dash(mob, direction, 1.45); damageLine(level, mob, origin, target, 1.7, damage * 1.2F, 0.8, false, true); }
            case ASH_BURROW -> { safeFlank(level, mob, lockedPlayer, target); damageArea(level, mob, mob.position(), 3.6,
                    damage * 1.2F, 0.75, 0.35, false, false); darknessArea(level, mob, target, 6.0); }
        }
        // Impact particles mark the mob for NOISE_SLAM and the locked spot for every other
        // pattern, including the flank patterns that moved the mob. Deep worm archetypes emit 42
        // particles instead of 24.
        Vec3 impactCenter = archetype.pattern() == MineResidentArchetype.AttackPattern.NOISE_SLAM ? mob.position() : target;
        level.sendParticles(impactParticle(archetype.pattern()), impactCenter.x, impactCenter.y + 0.5, impactCenter.z,
                archetype.isDeepWorm() ? 42 : 24, 1.3, 0.6, 1.3, 0.08);
    }

    private static void damageLine(ServerLevel level, Mob source, Vec3 start, Vec3 end, double radius,
            float damage, double horizontalKnockback, boolean freeze, boolean ignite) {
        // The overload passes a consumer that does nothing, for line attacks with no extra on-hit
        // effect.
        damageLine(level, source, start, end, radius, damage, horizontalKnockback, freeze, ignite, player -> {});
    }

    private static void damageLine(ServerLevel level, Mob source, Vec3 start, Vec3 end, double radius,
            float damage, double horizontalKnockback, boolean freeze, boolean ignite, Consumer<ServerPlayer> onSuccessfulHit) {
        // The box around the segment is only a coarse filter. Each player must also lie within the
        // radius of the segment itself.
        AABB area = new AABB(start, end).inflate(radius + 1.0);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area, MineResidentCombatService::canDamage)) {
            if (distanceToSegment(player.position(), start, end) > radius || !source.hasLineOfSight(player)) continue;
            // When hurt returns false the damage did not apply, so knockback, effects and the
            // callback are all skipped for that player.
            if (!player.hurt(level.damageSources().mobAttack(source), damage)) continue;
            Vec3 push = player.position().subtract(source.position()).multiply(1.0, 0.0, 1.0).normalize();
            // The push points horizontally away from the mob's current position, with a fixed lift
            // of 0.25. Setting hurtMarked sends the new velocity to the client.
            player.push(push.x * horizontalKnockback, 0.25, push.z * horizontalKnockback);
            player.hurtMarked = true;
            // Math.max keeps a longer freeze or burn already on the player. A freezing line hit
            // also adds Slowness II for 60 ticks, which area hits do not.
            if (freeze) { player.setTicksFrozen(Math.max(player.getTicksFrozen(), 120));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1)); }
            if (ignite) player.setRemainingFireTicks(Math.max(player.getRemainingFireTicks(), 100));
            onSuccessfulHit.accept(player);
        }
    }

    private static void damageArea(ServerLevel level, Mob source, Vec3 center, double radius, float damage,
            double horizontalKnockback, double verticalKnockback, boolean freeze, boolean ignite) {
        // The cube is then narrowed to a sphere by comparing squared distance with radius squared.
        AABB area = new AABB(center, center).inflate(radius);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area, MineResidentCombatService::canDamage)) {
            if (player.position().distanceToSqr(center) > radius * radius || !source.hasLineOfSight(player)) continue;
            if (!player.hurt(level.damageSources().mobAttack(source), damage)) continue;
            Vec3 push = player.position().subtract(center).multiply(1.0, 0.0, 1.0).normalize();
            player.push(push.x * horizontalKnockback, verticalKnockback, push.z * horizontalKnockback);
            player.hurtMarked = true;
            if (freeze) player.setTicksFrozen(Math.max(player.getTicksFrozen(), 120));
            if (ignite) player.setRemainingFireTicks(Math.max(player.getRemainingFireTicks(), 100));
        }
    }

    /**
     * Unlike the damage helpers, there is no distance check here. The reach is the whole cube, so
     * its corners extend past the radius. SHARD_FIELD passes amplifier 1, giving Slowness II for
     * 80 ticks.
     */
    private static void slowArea(ServerLevel level, Mob source, Vec3 center, double radius, int ticks, int amplifier) {
        AABB area = new AABB(center, center).inflate(radius);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area, MineResidentCombatService::canDamage)) {
            if (!source.hasLineOfSight(player)) continue;
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, amplifier));
        }
    }

    /**
     * Darkness lasts 70 ticks for every visible attackable player in the cube around the locked
     * spot.
     */
    private static void darknessArea(ServerLevel level, Mob source, Vec3 center, double radius) {
        AABB area = new AABB(center, center).inflate(radius);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area, MineResidentCombatService::canDamage)) {
            if (!source.hasLineOfSight(player)) continue;
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 70, 0));
        }
    }

    private static void pullArea(ServerLevel level, Mob source, double radius, double force) {
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, source.getBoundingBox().inflate(radius), MineResidentCombatService::canDamage)) {
            if (!source.hasLineOfSight(player)) continue;
            // The direction is normalized in three dimensions but its y part is replaced by a
            // fixed 0.18. A player far above or below the mob therefore gets a weaker horizontal
            // pull.
            Vec3 pull = source.position().subtract(player.position()).normalize().scale(force);
            player.push(pull.x, 0.18, pull.z);
            player.hurtMarked = true;
        }
    }

    // Teleports behind the target if there is room, otherwise dashes toward it.
    private static void safeFlank(ServerLevel level, Mob mob, ServerPlayer player, Vec3 fallbackTarget) {
        // The destination is 2.7 blocks behind the player along their horizontal look. For a
        // player at (0, 64, 0) looking along +X, that is (-2.7, 64, 0).
        Vec3 look = player == null ? mob.getLookAngle() : player.getLookAngle();
        Vec3 center = player == null ? fallbackTarget : player.position();
        Vec3 desired = center.subtract(look.multiply(1.0, 0.0, 1.0).normalize().scale(2.7));
        // The mob's box is shifted to the destination before moving, so the teleport only happens
        // when the box would fit there without collision.
        AABB moved = mob.getBoundingBox().move(desired.x - mob.getX(), desired.y - mob.getY(), desired.z - mob.getZ());
        if (level.noCollision(mob, moved)) mob.moveTo(desired.x, desired.y, desired.z, mob.getYRot(), mob.getXRot());
        else dash(mob, center.subtract(mob.position()).multiply(1.0, 0.0, 1.0).normalize(), 1.1);
    }

    /**
     * The mob's velocity is replaced, not added to, with a fixed upward 0.18. Directions shorter
     * than about 0.03 are ignored.
     */
    private static void dash(Mob mob, Vec3 direction, double strength) {
        if (direction.lengthSqr() < 0.001) return;
        Vec3 normalized = direction.normalize();
        mob.setDeltaMovement(normalized.x * strength, 0.18, normalized.z * strength);
        mob.hurtMarked = true;
    }

    private static boolean canDamage(ServerPlayer player) {
        return MineResidentFactionPolicy.isAttackablePlayer(player);
    }

    /**
     * The projection is clamped to the segment's ends. With start (0,0,0), end (10,0,0) and point
     * (12,0,3), the projection 1.2 becomes 1, so the result is the distance to (10,0,0), which is
     * about 3.61. A segment shorter than 0.01 is treated as its start point.
     */
    private static double distanceToSegment(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSquared = segment.lengthSqr();
        if (lengthSquared < 0.0001) return point.distanceTo(start);
        double projection = Mth.clamp(point.subtract(start).dot(segment) / lengthSquared, 0.0, 1.0);
        return point.distanceTo(start.add(segment.scale(projection)));
    }

    /**
     * The result is null when no UUID is stored, no entity with that UUID exists in this level,
     * the entity is not a player, or it fails the faction policy.
     */
    private static ServerPlayer lockedPlayer(ServerLevel level, CompoundTag tag) {
        if (!tag.hasUUID(TARGET)) return null;
        Entity entity = level.getEntity(tag.getUUID(TARGET));
        return entity instanceof ServerPlayer player && canDamage(player) ? player : null;
    }

    /**
     * Missing keys read as 0. It is only called while WINDUP_END is set, after begin has written
     * all three coordinates.
     */
    private static Vec3 lockedTarget(CompoundTag tag) {
        return new Vec3(tag.getDouble(TARGET_X), tag.getDouble(TARGET_Y), tag.getDouble(TARGET_Z));
    }

    /**
     * Windup length is in ticks. First-mine tuning adds 10, so DEEP_WORM under that tuning waits
     * 52 ticks.
     */
    private static int windup(MineResidentArchetype archetype) {
        int base = switch (archetype.pattern()) {
            case NOISE_SLAM, PULL_BITE -> 32;
            case REDSTONE_LINE, VERTICAL_SONIC -> 36;
            case DEEP_WORM -> 42;
            default -> 26;
        };
        return FirstMineCombatTuning.appliesTo(archetype) ? base + 10 : base;
    }

    private static int cooldown(MineResidentArchetype archetype) {
        if (FirstMineCombatTuning.appliesTo(archetype)) return 150;
        // Each threat point removes 7 ticks, down to a floor of 70. Threat 7 gives 76, and threat
        // 8 or more gives 70.
        return Math.max(70, 125 - archetype.threatWeight() * 7);
    }

    /**
     * This set covers the seven patterns that call damageLine in execute, so the telegraph line
     * matches the damage shape.
     */
    private static boolean isLineAttack(MineResidentArchetype.AttackPattern pattern) {
        return switch (pattern) {
            case BURROW_CHARGE, WEB_DASH, WALL_CHARGE, REDSTONE_LINE, GAZE_LUNGE,
                    ICE_CHARGE, HEATED_CHARGE -> true;
            default -> false;
        };
    }

    /**
     * Patterns not listed warn with CRIT particles. Impact particles and warning sounds below fall
     * back to CLOUD and HOSTILE_BIG_FALL in the same way.
     */
    private static ParticleOptions warningParticle(MineResidentArchetype.AttackPattern pattern) {
        return switch (pattern) {
            case SONIC_DIVE, VERTICAL_SONIC -> ParticleTypes.SONIC_BOOM;
            case SHARD_FIELD -> ParticleTypes.ENCHANT;
            case REDSTONE_LINE -> ParticleTypes.ELECTRIC_SPARK;
            case ICE_CHARGE -> ParticleTypes.SNOWFLAKE;
            case HEATED_CHARGE -> ParticleTypes.FLAME;
            case ASH_BURROW -> ParticleTypes.ASH;
            default -> ParticleTypes.CRIT;
        };
    }

    private static ParticleOptions impactParticle(MineResidentArchetype.AttackPattern pattern) {
        return switch (pattern) {
            case BURROW_CHARGE, BURROW_FLANK, DEEP_WORM, ASH_BURROW -> ParticleTypes.ASH;
            case SONIC_DIVE, VERTICAL_SONIC -> ParticleTypes.SONIC_BOOM;
            case SHARD_FIELD -> ParticleTypes.END_ROD;
            case REDSTONE_LINE -> ParticleTypes.ELECTRIC_SPARK;
            case ICE_CHARGE -> ParticleTypes.SNOWFLAKE;
            case HEATED_CHARGE -> ParticleTypes.FLAME;
            default -> ParticleTypes.CLOUD;
        };
    }

    private static SoundEvent warningSound(MineResidentArchetype.AttackPattern pattern) {
        return switch (pattern) {
            case NOISE_SLAM, DEEP_WORM -> SoundEvents.RAVAGER_ROAR;
            case SONIC_DIVE, VERTICAL_SONIC -> SoundEvents.WARDEN_SONIC_CHARGE;
            case REDSTONE_LINE -> SoundEvents.BEACON_POWER_SELECT;
            case ICE_CHARGE -> SoundEvents.GLASS_BREAK;
            case HEATED_CHARGE -> SoundEvents.BLAZE_SHOOT;
            default -> SoundEvents.HOSTILE_BIG_FALL;
        };
    }
}
