// Stand-in for Desert Storms' SandstormManager: the one storm it keeps and ticks, with only the members this project calls or its mixins target.
package com.BreadRes.DesertStorms.logic;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class SandstormManager {
    /** How long a started storm lasts, in ticks. */
    private static final int DURATION = 6000;
    /** How often the wind picks a new heading, in ticks. */
    private static final int DIRECTION_PERIOD = 600;
    /** How hard the wind pushes per tick in the first phase (later phases push harder). */
    private static final double PUSH = 0.02D;

    private static boolean active;
    private static SandstormPhase currentPhase = SandstormPhase.PHASE_1;
    private static int remainingTime;
    private static int tickCounter;
    private static int directionTimer;
    private static int lightningCooldown;
    private static int warningTicks;
    private static int glassBreakingTimer;
    private static int visualGustTimer;
    private static float currentAngle;
    private static float targetAngle;

    private SandstormManager() {}

    public static void start(SandstormPhase phase) {
        active = true;
        currentPhase = phase;
        remainingTime = DURATION;
    }

    public static void stop() {
        active = false;
        remainingTime = 0;
    }

    public static boolean isActive() { return active; }

    public static SandstormPhase getPhase() { return currentPhase; }

    public static void setAngle(float angle) { currentAngle = angle; }

    public static Vec3 getCurrentWindVec() {
        double radians = Math.toRadians(currentAngle);
        return new Vec3(Math.cos(radians), 0, Math.sin(radians));
    }

    /** Each level tick (the mod listens on the game bus): the storm runs down, the wind turns, and what stands in it is blown. */
    public static void onTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !active) return;
        tickCounter++;
        if (--remainingTime <= 0) {
            stop();
            return;
        }
        if (++directionTimer >= DIRECTION_PERIOD) {
            directionTimer = 0;
            targetAngle = level.random.nextFloat() * 360.0F;
        }
        currentAngle += Mth.wrapDegrees(targetAngle - currentAngle) * 0.05F;
        for (Entity entity : level.getAllEntities()) {
            if (!isInStormBiome(entity)) continue;
            applyWindToEntity(entity, level);
            if (entity instanceof Player player) applyWindToPlayer(player, level.canSeeSky(player.blockPosition()) ? 0.0F : 1.0F);
            else if (entity instanceof LivingEntity living) applyWindEffects(living);
        }
    }

    /** Whether the entity stands in a sandstorm biome. */
    public static boolean isInStormBiome(Entity entity) {
        return SandstormUtils.isSandstormBiome(entity.level().getBiome(entity.blockPosition()));
    }

    /** The wind's push on any entity in the storm. */
    static void applyWindToEntity(Entity entity, ServerLevel level) {
        push(entity, 1.0F);
    }

    /** The wind's push on a player, less where the player is sheltered (0 in the open, 1 fully covered). */
    static void applyWindToPlayer(Player player, float shelter) {
        push(player, 1.0F - shelter);
    }

    /** The wind's pull on a living entity's footing. */
    static void applyWindEffects(LivingEntity entity) {
        push(entity, 0.5F);
    }

    private static void push(Entity entity, float share) {
        entity.setDeltaMovement(entity.getDeltaMovement().add(getCurrentWindVec().scale(PUSH * (currentPhase.ordinal() + 1) * share)));
    }
}
