/*
 * Runs two mover skills for server players: a mid-air extra jump and a ground leap that is charged
 * before it fires. begin checks which mover skill is selected; for the leap it starts an owned
 * charge and records a Leap under the player's UUID in a static map. tick pays stamina while the
 * leap charges and ends the charge at 80 ticks, and release turns the paid ticks into a launch.
 * The tick handler, the fall-damage listener and both jumps share the LeapFallProtection,
 * LeapAirborne and ExtraJumps values in CombatPassiveService's per-player tag. register must run
 * for ticks to happen and for stale map entries to be dropped.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.skills.ClassSkillInputService;
import com.elneren.megacore.skills.ClassStaminaService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class CombatMovementService {
    /**
     * At most one charging leap per player; entries leave on release, expiry, cancellation,
     * logout, respawn and server stop.
     */
    private static final Map<UUID, Leap> LEAPS = new HashMap<>();

    private CombatMovementService() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(CombatMovementService::tick);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> LEAPS.remove(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> LEAPS.remove(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> LEAPS.clear());
        // The first fall hit after a leap takes half damage and uses up the flag, so only one fall
        // is softened.
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player && event.getSource().is(DamageTypeTags.IS_FALL)) {
                CompoundTag state = CombatPassiveService.state(player);
                if (state.getBoolean("LeapFallProtection")) {
                    state.remove("LeapFallProtection");
                    event.setAmount(event.getAmount() * 0.5F);
                }
            }
        });
    }

    /**
     * demolition_leap starts only on the ground, with the hotbar active, while not casting, and
     * only if beginCharge (passed 80) succeeds; the start game time drives all later ages.
     */
    public static void begin(ServerPlayer player) {
        String skill = CombatTrainingService.selected(player, "mover");
        if (skill.equals("phantom_ascent")) {
            airJump(player);
        } else if (skill.equals("demolition_leap")
                && OwnedCombatService.hotbarActive(player)
                && player.onGround()
                && !ClassSkillInputService.isCasting(player)
                && OwnedCombatService.beginCharge(player, skill, 80)) {
            LEAPS.put(player.getUUID(), new Leap(player.level().getGameTime()));
        }
    }

    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag state = CombatPassiveService.state(player);
        // LeapAirborne makes protection end only on a landing after the player has left the
        // ground; without it the flag would clear at once, because the player still stands on the
        // ground when launched.
        if (state.getBoolean("LeapFallProtection")) {
            if (!player.onGround()) {
                state.putBoolean("LeapAirborne", true);
            } else if (state.getBoolean("LeapAirborne")) {
                state.remove("LeapFallProtection");
                state.remove("LeapAirborne");
            }
            if (!player.isAlive() || player.isInWater() || player.onClimbable()) {
                state.remove("LeapFallProtection");
                state.remove("LeapAirborne");
            }
        }
        // Being grounded, in water or on a ladder refills the air jumps airJump counts.
        if (player.onGround() || player.isInWater() || player.onClimbable()) {
            state.putInt("ExtraJumps", 0);
        }
        Leap leap = LEAPS.get(player.getUUID());
        if (leap == null) {
            return;
        }
        // The charge is dropped if the player dies, the owned charge ended elsewhere, or another
        // mover skill was selected.
        if (!player.isAlive()
                || !OwnedCombatService.charging(player, "demolition_leap")
                || !CombatTrainingService.selected(player, "mover").equals("demolition_leap")) {
            LEAPS.remove(player.getUUID());
            return;
        }
        // Payments fall on ages 5, 10, 15 and so on; with enough stamina the eighth one at age 40
        // reaches 40 paid ticks. A failed payment is skipped rather than retried, so later
        // payments up to age 75 can still fill the total.
        int age = (int) (player.level().getGameTime() - leap.started);
        CombatSkillDefinition definition = CombatSkillRepository.get("demolition_leap");
        // Stamina is paid every 5 ticks while charging, up to 40 charged ticks
        if (age > 0 && age % 5 == 0
                && leap.paidTicks < 40
                && definition != null
                && ClassStaminaService.tryConsume(player, definition.mana())) {
            leap.paidTicks += 5;
        }
        // After 80 ticks the charge ends with no launch, and a later release finds no Leap.
        if (age >= 80) {
            LEAPS.remove(player.getUUID());
            OwnedCombatService.endCharge(player, "demolition_leap");
        }
    }

    public static void release(ServerPlayer player) {
        Leap leap = LEAPS.remove(player.getUUID());
        // paidTicks moves in steps of 5, so the 12 minimum needs three payments (15).
        if (leap == null || !OwnedCombatService.endCharge(player, "demolition_leap") || leap.paidTicks < 12) {
            return;
        }
        // Example: 20 paid ticks give power 0.5, so horizontal speed 0.45 + 0.525 = 0.975 and
        // vertical 0.55 + 0.4 = 0.95, plus up to 0.4 more when looking upward; 40 ticks give 1.5
        // and 1.35.
        float power = Math.clamp(leap.paidTicks / 40.0F, 0.0F, 1.0F);
        Vec3 facing = player.getLookAngle();
        // Removing pitch before normalizing keeps forward speed set by power alone, not by the
        // look angle.
        Vec3 horizontal = facing.multiply(1.0, 0.0, 1.0).normalize();
        launch(player, horizontal.scale(0.45D + power * 1.05D)
                .add(0.0, 0.55D + power * 0.8D + Math.max(0.0, facing.y) * 0.4D, 0.0));
        CombatPassiveService.state(player).putBoolean("LeapFallProtection", true);
        // Clearing LeapAirborne makes tick wait for this leap's own takeoff before a landing can
        // end the protection.
        CombatPassiveService.state(player).remove("LeapAirborne");
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.8F, 0.7F);
        player.serverLevel().sendParticles(ParticleTypes.CLOUD,
                player.getX(), player.getY(), player.getZ(), 15, 0.4, 0.1, 0.4, 0.05D);
    }

    public static void airJump(ServerPlayer player) {
        CombatSkillDefinition definition = CombatTrainingService.definition(player, "mover");
        if (definition == null
                || !definition.id().equals("phantom_ascent")
                || !OwnedCombatService.hotbarActive(player)
                || !OwnedCombatService.canUseSkill(player)
                || player.onGround()
                || player.isInWater()
                || player.onClimbable()
                || player.isFallFlying()
                || player.getAbilities().flying
                || player.isPassenger()) {
            return;
        }
        CompoundTag state = CombatPassiveService.state(player);
        int used = state.getInt("ExtraJumps");
        // jumps defaults to 1 air jump; with jumps 2, the counts 0 and 1 pass and 2 is refused
        // until a reset.
        if (used >= definition.parameter("jumps", 1.0F)) {
            return;
        }
        state.putInt("ExtraJumps", used + 1);
        Vec3 previous = player.getDeltaMovement();
        // Horizontal momentum is kept and only the vertical speed is replaced (power, default
        // 0.6).
        launch(player, new Vec3(previous.x, definition.parameter("power", 0.6F), previous.z));
        // Fall distance restarts at the jump, so a later fall is measured from there.
        player.fallDistance = 0.0F;
        player.serverLevel().sendParticles(ParticleTypes.CLOUD,
                player.getX(), player.getY(), player.getZ(), 8, 0.25, 0.05, 0.25, 0.02D);
    }

    /**
     * The server velocity is set and marked changed, and the motion packet goes straight to the
     * player's own client so it applies the push too.
     */
    public static void launch(ServerPlayer player, Vec3 velocity) {
        player.setDeltaMovement(velocity);
        player.hurtMarked = true;
        player.hasImpulse = true;
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
    }

    /**
     * Holds the charge start time and how many charge ticks stamina has paid for.
     */
    private static final class Leap {
        final long started;
        int paidTicks;

        Leap(long start) {
            this.started = start;
        }
    }
}
