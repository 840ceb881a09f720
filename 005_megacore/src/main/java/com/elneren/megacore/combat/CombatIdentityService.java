/*
 * Drives two selectable identity skills, revelation and meteor_slam, using per-player NBT state
 * from CombatPassiveService. For revelation, defended builds stacks against a single target, and
 * reaching the required count opens a timed window in which counter fires the revelation spell at
 * that target. armMeteor drives the player downward with a one-time mana-paid fall shield, and
 * impact hits the area around the landing spot, scaling with height. The listeners attached by
 * register() handle the fall shield, landing, cancellation and window expiry.
 */
package com.elneren.megacore.combat;

import com.google.gson.JsonObject;
import com.elneren.megacore.skills.ManaService;
import com.elneren.megacore.skills.SkillTargeting;
import com.elneren.megacore.spell.SpellContext;
import com.elneren.megacore.spell.SpellMeleeEntity;
import com.elneren.megacore.spell.SpellRepository;

import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class CombatIdentityService {
    private CombatIdentityService() {
    }

    public static void register() {
        // HIGH priority lets mana absorb fall damage before normal listeners see the amount. With
        // 8 damage and 5 mana, 5 mana is paid and 3 damage is taken; with 10 mana, 8 is paid and
        // the event is canceled.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (LivingIncomingDamageEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player && event.getSource().is(DamageTypeTags.IS_FALL)) {
                CompoundTag state = CombatPassiveService.state(player);
                if (!state.getBoolean("MeteorFallProtection")) {
                    return;
                }
                // The flag is cleared before paying, so the shield works once even when the player
                // has no mana.
                state.remove("MeteorFallProtection");
                float paid = Math.min(ManaService.current(player), Math.max(0f, event.getAmount()));
                ManaService.setCurrent(player, ManaService.current(player) - paid);
                event.setAmount(Math.max(0f, event.getAmount() - paid));
                if (event.getAmount() <= 0f) {
                    event.setCanceled(true);
                }
            }
        });
        NeoForge.EVENT_BUS.addListener((LivingFallEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player
                    && CombatPassiveService.state(player).getBoolean("MeteorArmed")) {
                // impact clears MeteorArmed, so the tick handler below does not trigger a second
                // impact for the same landing.
                impact(player, event.getDistance());
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                CompoundTag state = CombatPassiveService.state(player);
                // When the window has passed, the stacks are reset, so stacks already at the
                // required count do not stay ready.
                if (state.contains("RevelationReadyUntil")
                        && state.getLong("RevelationReadyUntil") < player.level().getGameTime()) {
                    state.remove("RevelationReadyUntil");
                    state.putInt("RevelationStacks", 0);
                }
                // Dying, entering water, riding or flying cancels the slam without an impact.
                if (state.getBoolean("MeteorArmed")
                        && (!player.isAlive() || player.isInWater() || player.isPassenger()
                        || player.getAbilities().flying)) {
                    state.remove("MeteorArmed");
                    state.remove("MeteorFallProtection");
                }
                if (player.onGround() && state.getBoolean("MeteorArmed")) {
                    // If the player is grounded while still armed, the fall distance passed is 0,
                    // so height comes only from MeteorHeight minus the current Y.
                    impact(player, 0);
                }
                if (player.onGround()) {
                    // Landing discards any unused shield so it cannot absorb a later, unrelated
                    // fall.
                    state.remove("MeteorFallProtection");
                }
            }
        });
    }

    /**
     * kind names a parameter of the revelation definition that gives the stacks earned; an unknown
     * kind adds 0.
     */
    public static void defended(ServerPlayer player, Entity source, String kind) {
        if (!(source instanceof LivingEntity target)
                || !CombatTrainingService.selected(player, "identity").equals("revelation")) {
            return;
        }
        CombatSkillDefinition definition = CombatSkillRepository.get("revelation");
        if (definition == null) {
            return;
        }
        CompoundTag state = CombatPassiveService.state(player);
        // Stacks carry over only for the same target. Switching targets restarts at 0 and drops
        // any open window.
        int previous = state.hasUUID("RevelationTarget")
                && state.getUUID("RevelationTarget").equals(target.getUUID())
                ? state.getInt("RevelationStacks")
                : 0;
        if (!state.hasUUID("RevelationTarget")
                || !state.getUUID("RevelationTarget").equals(target.getUUID())) {
            state.remove("RevelationReadyUntil");
        }
        state.putUUID("RevelationTarget", target.getUUID());
        // The default of 20 is not clamped, but a per-entity-type override is. For example,
        // {"minecraft:zombie": 10} makes zombies need 10 stacks.
        int required = (int) definition.parameter("default_required", 20);
        JsonObject byType = definition.parameters().getAsJsonObject("required");
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString();
        if (byType != null && byType.has(type)) {
            required = Math.clamp(byType.get(type).getAsInt(), 1, 1000);
        }
        // Capped at the requirement: with 18 previous stacks, a gain of 5 and 20 required, the
        // result is 20.
        int value = Math.min(required, previous + Math.round(definition.parameter(kind, 0)));
        state.putInt("RevelationStacks", value);
        state.putInt("RevelationRequired", required);
        if (value >= required) {
            // Every further defended call at full stacks pushes the window end to now + duration
            // ticks (default 20).
            state.putLong("RevelationReadyUntil",
                    player.level().getGameTime() + Math.round(definition.parameter("duration", 20)));
            player.serverLevel().sendParticles(ParticleTypes.ENCHANTED_HIT,
                    target.getX(), target.getEyeY(), target.getZ(), 8, 0.2, 0.2, 0.2, 0.02);
        }
    }

    public static boolean automatic(ServerPlayer player) {
        String selected = CombatTrainingService.selected(player, "identity");
        if (selected.equals("revelation")) {
            return counter(player);
        }
        // Meteor slam is automatic only in midair after falling at least 3 blocks.
        return selected.equals("meteor_slam") && !player.onGround()
                && player.fallDistance >= 3 && armMeteor(player);
    }

    public static void activate(ServerPlayer player) {
        if (CombatTrainingService.selected(player, "identity").equals("meteor_slam")) {
            armMeteor(player);
        } else {
            // Any identity other than meteor_slam goes to counter, which itself rejects anything
            // but revelation.
            counter(player);
        }
    }

    private static boolean counter(ServerPlayer player) {
        if (!CombatTrainingService.selected(player, "identity").equals("revelation")
                || !OwnedCombatService.canUseSkill(player)) {
            return false;
        }
        CompoundTag state = CombatPassiveService.state(player);
        // A missing RevelationReadyUntil reads as 0, so counter fails unless a window is open.
        if (!state.hasUUID("RevelationTarget")
                || state.getLong("RevelationReadyUntil") < player.level().getGameTime()) {
            return false;
        }
        var target = player.serverLevel().getEntity(state.getUUID("RevelationTarget"));
        // A squared distance of 25 limits the target to within 5 blocks.
        if (target == null || !target.isAlive() || player.distanceToSqr(target) > 25
                || !player.hasLineOfSight(target)) {
            return false;
        }
        var spell = SpellRepository.get(ResourceLocation.parse("megacore:combat/revelation"));
        if (spell == null) {
            return false;
        }
        // The spell is cast with a copy of the held item and the player's current attack damage.
        // Stacks are consumed only when the melee entity is actually created.
        if (!SpellMeleeEntity.create(new SpellContext(player, spell, player.getMainHandItem().copy(),
                (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE), 1,
                target, player.position(), 0))) {
            return false;
        }
        state.putInt("RevelationStacks", 0);
        state.remove("RevelationReadyUntil");
        return true;
    }

    private static boolean armMeteor(ServerPlayer player) {
        if (!CombatTrainingService.selected(player, "identity").equals("meteor_slam")
                || !OwnedCombatService.hotbarActive(player)
                || !OwnedCombatService.canUseSkill(player) || player.onGround()
                || player.isInWater() || player.getAbilities().flying
                || player.isFallFlying()) {
            return false;
        }
        String family = CombatWeaponProfile.of(player.getMainHandItem()).family();
        // Only these weapon families may arm the slam.
        if (!Set.of("spear", "greatsword", "longsword", "katana").contains(family)) {
            return false;
        }
        CompoundTag state = CombatPassiveService.state(player);
        if (state.getBoolean("MeteorArmed")) {
            // Re-arming while already armed reports success without launching again.
            return true;
        }
        state.putBoolean("MeteorArmed", true);
        state.putBoolean("MeteorFallProtection", true);
        // The height at arming lets impact measure the drop even when the reported fall distance
        // is smaller.
        state.putDouble("MeteorHeight", player.getY());
        // Horizontal velocity is halved and vertical velocity becomes a flat -1.2, because y is
        // multiplied by 0 before the add.
        CombatMovementService.launch(player, player.getDeltaMovement()
                .multiply(0.5, 0, 0.5).add(0, -1.2, 0));
        return true;
    }

    private static void impact(ServerPlayer player, float fallDistance) {
        CompoundTag state = CombatPassiveService.state(player);
        state.remove("MeteorArmed");
        // Armed at Y 100 and landing at Y 80 gives height 20, a multiplier of 3, a radius of
        // min(6, 4) = 4 and an impact of 9. Past height 40 the multiplier stays at 5.
        float height = Math.max(fallDistance, (float) (state.getDouble("MeteorHeight") - player.getY()));
        float multiplier = 1 + Math.min(40, Math.max(0, height)) * 0.1f;
        for (var target : SkillTargeting.area(player, player.position(), Math.min(6, 2 + height * 0.1),
                2.5, 360, player.getLookAngle(), true)) {
            // Each hit runs inside CombatHitProperties.run so techniqueHit sees 30 armor negation,
            // 24 stun ticks and a knockdown for this slam only.
            CombatHitProperties.run(new CombatHitProperties(30, 5 + height * 0.2f, 24, true, false),
                    () -> OwnedCombatService.techniqueHit(player, target,
                            ResourceLocation.parse("megacore:combat/meteor_slam"), multiplier));
        }
        player.serverLevel().sendParticles(ParticleTypes.POOF, player.getX(), player.getY() + 0.1,
                player.getZ(), 35, 1.5, 0.15, 1.5, 0.05);
    }
}
