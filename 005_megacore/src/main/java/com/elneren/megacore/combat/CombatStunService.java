/*
 * Applies and tracks combat stuns and armor penetration on the server through event listeners.
 * Damage events decide how much impact a hit carries, and apply turns that impact into an Epic
 * Fight stun if stun armor and passives do not absorb it. A per-tick listener stops movement while
 * the game-time deadline stored in persistent data lies in the future. clear removes both the
 * deadline and the movement modifier.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.network.CombatStatePayload;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.StunType;

public final class CombatStunService {
    /**
     * Persistent-data key holding the game time at which the stun ends.
     */
    public static final String UNTIL = "megacore:combat_stunned_until";
    private static final ResourceLocation MOVEMENT = ResourceLocation.parse("megacore:combat_stun_movement");

    private CombatStunService() {
    }

    public static boolean stunned(LivingEntity entity) {
        // A missing key reads as 0, so an entity with no stored deadline is never stunned.
        return entity.getPersistentData().getLong(UNTIL) > entity.level().getGameTime();
    }

    /**
     * Returns true only if the Epic Fight patch accepted the stun. Returns false for client
     * worlds, disabled stuns, dead, invulnerable or immune targets, and non-positive impact or
     * duration.
     */
    public static boolean apply(LivingEntity entity, Entity attacker, float impact, int ticks, boolean knockdown) {
        if (entity.level().isClientSide || !CombatSettings.get().globalStun || !entity.isAlive() || entity.isInvulnerable() ||
                ticks <= 0 || impact <= 0 || entity.hasEffect(CombatEffects.STUN_IMMUNITY))
            return false;
        if (CombatBossService.absorbsStun(entity, impact))
            return false;
        // Impact left after stun armor; for example, impact 3 against stun armor 5 leaves 0, so no
        // stun is applied. This value only gates the stun and does not change its length.
        float effective = Math.max(0,
                impact - (float) CombatAttributes.value(entity, CombatAttributes.STUN_ARMOR));
        if (entity instanceof ServerPlayer player) {
            CombatPassiveService.protectWindup(player);
            effective = CombatPassiveService.absorbStun(player, effective);
        }
        if (effective <= 0)
            return false;
        var patch = EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class);
        return patch != null && patch.applyStun(
                knockdown ? StunType.KNOCKDOWN : StunType.LONG, Math.clamp(ticks, 1, 1200) / 20.0F);
    }

    private static boolean archivedApply(LivingEntity entity, Entity attacker, float impact, int ticks, boolean knockdown) {
        if (entity.level().isClientSide || !CombatSettings.get().globalStun || !entity.isAlive() || entity.isInvulnerable()
                || ticks <= 0 || entity.hasEffect(CombatEffects.STUN_IMMUNITY))
            return false;
        if (CombatBossService.absorbsStun(entity, impact))
            return false;
        float effective = Math.max(0,
                impact - (float) CombatAttributes.value(entity, CombatAttributes.STUN_ARMOR));
        if (entity instanceof ServerPlayer player) {
            CombatPassiveService.protectWindup(player);
            effective = CombatPassiveService.absorbStun(player, effective);
        }
        if (effective <= 0)
            return false;
        long until = entity.level().getGameTime() + Math.clamp(ticks, 1, 1200);
        entity.getPersistentData().putLong(UNTIL, Math.max(until, entity.getPersistentData().getLong(UNTIL)));
        entity.stopUsingItem();
        if (entity instanceof ServerPlayer player) {
            OwnedCombatService.stagger(player, ticks, knockdown);
        } else if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setJumping(false);
            PacketDistributor.sendToPlayersTrackingEntity(mob, new CombatStatePayload(
                    mob.getId(), mob.level().dimension().location(), true, "STAGGER",
                    mob.level().getGameTime(), Math.clamp(ticks, 1, 1200), 0, -1,
                    CombatWeaponProfile.of(mob).family(), 0.3F, knockdown ? "knockdown" : "normal", false));
        }
        return true;
    }

    public static void clear(LivingEntity entity) {
        // Removing both the deadline and the modifier frees the entity at once, without waiting
        // for the next tick.
        entity.getPersistentData().remove(UNTIL);
        var movement = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null)
            movement.removeModifier(MOVEMENT);
    }

    public static void register() {
        // Low priority, so the armor change is added after most other listeners have handled the
        // incoming damage.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, CombatStunService::incoming);
        NeoForge.EVENT_BUS.addListener(CombatStunService::damage);
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post event) -> {
            if (event.getEntity() instanceof LivingEntity entity && !entity.level().isClientSide) {
                var movement = entity.getAttribute(Attributes.MOVEMENT_SPEED);
                if (stunned(entity)) {
                    if (movement != null && movement.getModifier(MOVEMENT) == null)
                        movement.addTransientModifier(new AttributeModifier(MOVEMENT, -1,
                                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                    if (entity instanceof Mob mob) {
                        mob.getNavigation().stop();
                        mob.setJumping(false);
                    }
                } else if (movement != null && movement.getModifier(MOVEMENT) != null) {
                    movement.removeModifier(MOVEMENT);
                }
            }
        });
    }

    private static void incoming(LivingIncomingDamageEvent event) {
        // Runs for melee hits from living entities, or for any hit made while combat hit
        // properties are active.
        if (event.getSource().getDirectEntity() instanceof LivingEntity ||
                CombatHitProperties.current() != null) {
            float penetration = event.getSource().getDirectEntity() instanceof LivingEntity source
                    ? (float) CombatAttributes.value(source, CombatAttributes.ARMOR_NEGATION) / 100.0F : 0.0F;
            var properties = CombatHitProperties.current();
            if (properties != null)
                penetration = Math.max(penetration, properties.armorNegation() / 100.0F);
            float negation = Math.clamp(penetration, 0.0F, 1.0F);
            if (negation > 0) {
                event.getContainer().addModifier(DamageContainer.Reduction.ARMOR,
                        (damage, reduction) -> reduction * (1.0F - negation));
            }
        }
    }

    private static void damage(LivingDamageEvent.Post event) {
        // Runs after damage is dealt and only when the final damage is positive. This branch uses
        // the hit properties, with the source's owning entity as attacker.
        if (event.getNewDamage() > 0 && CombatHitProperties.current() != null &&
                event.getSource().getEntity() instanceof LivingEntity player) {
            var properties = CombatHitProperties.current();
            apply(event.getEntity(), player, properties.impact(), properties.stunTicks(), properties.knockdown());
        } else if (!(event.getNewDamage() <= 0) && event.getSource().getDirectEntity() instanceof LivingEntity attacker) {
            // Without hit properties, only direct hits from a player in battle mode can stun.
            if (attacker instanceof ServerPlayer player && OwnedCombatService.battle(player)) {
                var properties = CombatHitProperties.current();
                if (properties != null) {
                    apply(event.getEntity(), player, properties.impact(),
                            properties.stunTicks(), properties.knockdown());
                } else {
                    float impact = (float) CombatAttributes.value(player, CombatAttributes.IMPACT) +
                            CombatWeaponProfile.of(player.getMainHandItem()).impact();
                    // Impact is the player's IMPACT attribute plus the main-hand weapon's impact.
                    // Duration is 4 + 3 × impact ticks, clamped to 4..30: impact 2 gives 10 ticks,
                    // and impact 10 gives 34, which is clamped to 30.
                    apply(event.getEntity(), player, impact, (int) Math.clamp(4 + impact * 3, 4, 30), false);
                }
            }
        }
    }
}
