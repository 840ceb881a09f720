/*
 * Applies a spell definition's actions to the entities it hits and reports the outcomes to spell
 * triggers. impact routes each action to the caster, to no target, or to each target. perform
 * wraps every call in a WildHostileCombatPolicy scope and a thread-local Facts record, then fires
 * SPELL_IMPACT_ANY after each success. apply checks conditions, chance, health range and
 * harmfulness, folds target_modifiers into the power, and dispatches on the action kind, with
 * spawn handling entity creation. The persistent-data keys are package-private, so other spell
 * classes can read the markers written here.
 */
package com.elneren.megacore.spell;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elneren.megacore.archery.SpiritWolfEntity;
import com.elneren.megacore.combat.CombatStunService;
import com.elneren.megacore.combat.CriticalHitService;
import com.elneren.megacore.combat.WildHostileCombatPolicy;
import com.elneren.megacore.skills.ClassSkillInputService;
import com.elneren.megacore.skills.ClassSkillService;
import com.elneren.megacore.skills.NativeSkillDamageContext;
import com.elneren.megacore.skills.SkillImpactScope;
import com.elneren.megacore.skills.SkillTargeting;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.spell_power.api.SpellDamageSource;
import net.spell_power.api.SpellPower;
import net.spell_power.api.SpellSchool;
import net.spell_power.api.SpellSchools;

public final class SpellActions {
    /**
     * Compound in a target's persistent data that maps an effect id, or "all", to the game time
     * its immunity ends.
     */
    static final String IMMUNITY = "megacore:spell_immunity";
    /**
     * UUID of the casting entity, stored on summoned entities and checked by isPlayerSummon.
     */
    static final String SUMMON_OWNER = "megacore:spell_owner";
    /**
     * Game time after which a spawned or summoned entity is due to expire.
     */
    static final String EXPIRES = "megacore:spell_expires";
    static final String STAGGER = "megacore:spell_stagger";
    // Facts of the action currently being performed, handed to the impact trigger.
    private static final ThreadLocal<SpellTriggers.Facts> OUTCOME = new ThreadLocal<>();

    private SpellActions() {
    }

    public static boolean isPlayerSummon(Entity entity) {
        return entity.getPersistentData().hasUUID(SUMMON_OWNER);
    }

    /**
     * Returns false without acting once the context depth exceeds 8 or the caster is dead, which
     * bounds chains of triggered spells. The non-short-circuit |= lets every action run even after
     * an earlier one succeeded. The impact presentation and the area trigger fire only if at least
     * one action changed something. The area trigger receives the first target, or null when the
     * list is empty.
     */
    public static boolean impact(SpellContext context, List<Entity> targets, Entity cause) {
        if (context.depth() > 8 || !context.caster().isAlive()) {
            return false;
        }
        boolean changed = false;
        for (SpellDefinition.Action action : context.spell().actions()) {
            // Self actions hit the caster exactly once, whatever the target list holds.
            if (action.self()) {
                changed |= perform(context, context.caster(), cause, action);
            } else if (targets.isEmpty() && (action.kind() == SpellDefinition.ActionKind.SPAWN
                    || action.kind() == SpellDefinition.ActionKind.SUMMON || action.kind() == SpellDefinition.ActionKind.CUSTOM)) {
                changed |= perform(context, null, cause, action);
            } else {
                for (Entity target : targets) {
                    changed |= perform(context, target, cause, action);
                }
            }
        }
        if (changed) {
            SpellPresentation.emit(context.spell(), "impact", context.level(), context.origin());
            if (context.spell().target().kind() == SpellDefinition.TargetKind.AREA || context.spell().delivery().radius() > 0) {
                SpellTriggers.fire(context.caster(), SpellDefinition.Event.SPELL_AREA_IMPACT, targets.isEmpty() ? null : targets.getFirst(), context);
            }
        }
        return changed;
    }

    /**
     * Saves the outer Facts before installing a default record. Triggers fired inside may re-enter
     * impact, and restoring the saved value in finally keeps the outer action's facts intact. The
     * default record has a zero first value and the kind's name. DAMAGE overwrites it with the
     * real health lost and the critical flag, and the trigger receives whichever record is
     * current.
     */
    private static boolean perform(SpellContext context, Entity targetEntity, Entity cause, SpellDefinition.Action action) {
        SpellTriggers.Facts previous = OUTCOME.get();
        OUTCOME.set(new SpellTriggers.Facts(0, false, true, null, action.kind().name(), false, false));
        // try-with-resources closes the combat-policy scope even when apply throws.
        try (var ignored = WildHostileCombatPolicy.acting(context.caster())) {
            boolean performed = apply(context, targetEntity, cause, action);
            if (performed) {
                SpellTriggers.fire(context.caster(), SpellDefinition.Event.SPELL_IMPACT_ANY, targetEntity, context, OUTCOME.get());
            }
            return performed;
        } finally {
            if (previous == null) {
                OUTCOME.remove();
            } else {
                OUTCOME.set(previous);
            }
        }
    }

    /**
     * Gates run in this order: action conditions, the random chance roll, the target's health
     * fraction, then the harmful check. Non-living targets skip the health and harm gates. A
     * chance of 1 always passes, since nextFloat is below 1, and a chance of 0 never does.
     */
    private static boolean apply(SpellContext context, Entity targetEntity, Entity cause, SpellDefinition.Action action) {
        LivingEntity target = SkillTargeting.living(targetEntity);
        if (!SpellConditions.matches(action.data().get("conditions"), context.caster(), targetEntity)) {
            return false;
        }
        if (context.caster().getRandom().nextFloat() >= action.chance()) {
            return false;
        }
        if (target != null) {
            // Max health is floored at 1 to avoid dividing by zero. For example, 5 of 20 health
            // gives 0.25, which fails when minHealth is 0.5.
            float fraction = target.getHealth() / Math.max(1, target.getMaxHealth());
            if (fraction < action.minHealth() || fraction > action.maxHealth()) {
                return false;
            }
            boolean area = context.spell().target().kind() == SpellDefinition.TargetKind.AREA || context.spell().delivery().radius() > 0;
            if (action.harmful() && !SkillTargeting.harmful(context.caster(), targetEntity, area)) {
                return false;
            }
        }
        float powerFactor = 1F;
        float critical = 0F;
        float criticalDamage = 0F;
        // Every modifier whose conditions match multiplies the power factor and adds to the
        // critical chance and critical damage bonuses. A matching modifier with execute false
        // cancels the whole action. For example, factors of 1.5 and 2 multiply to 3.
        for (JsonElement element : GsonHelper.getAsJsonArray(action.data(), "target_modifiers", new JsonArray())) {
            JsonObject modifier = element.getAsJsonObject();
            if (!SpellConditions.matches(modifier.get("conditions"), context.caster(), targetEntity)) {
                continue;
            }
            if (!GsonHelper.getAsBoolean(modifier, "execute", true)) {
                return false;
            }
            powerFactor *= GsonHelper.getAsFloat(modifier, "power_multiplier", 1F);
            critical += GsonHelper.getAsFloat(modifier, "critical_chance_bonus", 0F);
            criticalDamage += GsonHelper.getAsFloat(modifier, "critical_damage_bonus", 0F);
        }
        // For example, a value of 2, a coefficient of 0.5, power 10, a factor of 1.2 and a
        // multiplier of 1.5 give (2 + 6) × 1.5 = 12.
        float value = action.value() + action.coefficient() * context.power() * powerFactor;
        value *= context.multiplier();
        return switch (action.kind()) {
            case DAMAGE -> {
                if (target == null) {
                    yield false;
                }
                boolean handled = false;
                // Vanilla knockback pushes opposite the vector it is given, so the negated
                // caster-to-target vector pushes the target away from the caster. hurtMarked makes
                // the server send the new velocity to clients.
                float directKnockback = GsonHelper.getAsFloat(action.data(), "knockback_direct", 0F);
                if (directKnockback > 0F) {
                    Vec3 direction = target.position().subtract(context.caster().position());
                    target.knockback(directKnockback, -direction.x, -direction.z);
                    target.hurtMarked = true;
                    handled = true;
                }
                // A knockback-only action still counts as performed when no damage is due.
                if (value <= 0F) {
                    yield handled;
                }
                SpellSchool school = SpellSchools.getSchool(context.spell().school().toString());
                if (school == null) {
                    throw new IllegalArgumentException("Unknown spell school " + context.spell().school());
                }
                DamageSource baseSource = SpellDamageSource.create(school, context.caster());
                // The cause, such as a projectile, becomes the direct entity when present, and the
                // caster is always the attacker.
                DamageSource source = new DamageSource(baseSource.typeHolder(), cause == null ? context.caster() : cause, context.caster());
                var vulnerability = SpellPower.getVulnerability(target, school);
                // The critical chance is clamped to 0 to 1. The critical multiplier is floored at
                // 1, so a critical hit never lowers damage. For example, a value of 10 with a
                // vulnerability base of 0.2 and a critical damage of 1.5 deals 10 × 1.2 × 1.5 =
                // 18.
                boolean isCritical = context.caster().getRandom().nextFloat()
                        < Math.clamp(context.criticalChance() + critical + vulnerability.criticalChanceBonus(), 0F, 1F);
                float amount = value * (1F + vulnerability.powerBaseMultiplier())
                        * (isCritical ? Math.max(1F, context.criticalDamage() + criticalDamage + vulnerability.criticalDamageBonus()) : 1F);
                if (isCritical) {
                    CriticalHitService.markNativeSpell(source);
                }
                float before = target.getHealth();
                boolean damaged = SkillImpactScope.run(target, action.knockback(), action.bypassIframes(), () ->
                        NativeSkillDamageContext.run(
                                context.caster() instanceof ServerPlayer player ? player : null,
                                context.spell().id(),
                                () -> targetEntity.hurt(source, amount)
                        ));
                // Records the health actually lost rather than the requested amount, floored at 0.
                // orElseThrow requires the school's damage type to have a registry key.
                OUTCOME.set(new SpellTriggers.Facts(
                        Math.max(0F, before - target.getHealth()),
                        isCritical,
                        true,
                        baseSource.typeHolder().unwrapKey().orElseThrow().location(),
                        "DAMAGE",
                        false,
                        false
                ));
                yield damaged;
            }
            case HEAL -> {
                if (target == null || value <= 0F) {
                    yield false;
                }
                // Succeeds only if health rose, so healing a target at full health reports false.
                float before = target.getHealth();
                target.heal(value);
                yield target.getHealth() > before;
            }
            case STATUS_EFFECT -> {
                if (target == null) {
                    yield false;
                }
                // The health cap applies only when max_health_base is at least 0. For example, a
                // base of 20, 2 per power and power 5 spare targets above 30 health.
                double maxHealth = GsonHelper.getAsDouble(action.data(), "max_health_base", -1D);
                double maxPerPower = GsonHelper.getAsDouble(action.data(), "max_health_power", 0D);
                if (maxHealth >= 0D && target.getHealth() > maxHealth + maxPerPower * context.power()) {
                    yield false;
                }
                // Unknown effect ids throw instead of being skipped.
                Holder.Reference<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.getHolder(action.id())
                        .orElseThrow(() -> new IllegalArgumentException("Unknown effect " + action.id()));
                if (action.remove()) {
                    yield target.removeEffect(effect);
                }
                int amplifier = action.amplifier();
                // Stacking adds the existing amplifier plus one, capped at max_amplifier. For
                // example, an action amplifier of 0 on an existing level 1 effect gives 2.
                if (GsonHelper.getAsBoolean(action.data(), "stack", false) && target.hasEffect(effect)) {
                    amplifier = Math.min(GsonHelper.getAsInt(action.data(), "max_amplifier", 255),
                            amplifier + target.getEffect(effect).getAmplifier() + 1);
                }
                yield target.addEffect(new MobEffectInstance(effect, action.ticks(), amplifier), context.caster());
            }
            case FIRE -> {
                if (target == null) {
                    yield false;
                } else if (action.remove()) {
                    target.clearFire();
                    yield true;
                }
                target.igniteForTicks(action.ticks());
                yield true;
            }
            case TELEPORT -> {
                if (target == null) {
                    yield false;
                }
                // The destination is either max(1, value) blocks short of the trigger target along
                // the caster's look, or value blocks ahead of the target. The loop tries 33 points
                // from that destination back toward the target's own position, with step 32 being
                // the position itself. It takes the first point that is loaded, inside the world
                // border, free of collisions and visible from the target's eyes. If none passes,
                // the target stays put and the action reports false.
                Vec3 direction = context.caster().getLookAngle().normalize();
                Vec3 destination = GsonHelper.getAsBoolean(action.data(), "to_target", false) && context.triggerTarget() != null
                        ? context.triggerTarget().position().subtract(direction.scale(Math.max(1, value)))
                        : target.position().add(direction.scale(value));
                for (int step = 0; step <= 32; step++) {
                    Vec3 position = destination.lerp(target.position(), step / 32D);
                    BlockPos blockPosition = BlockPos.containing(position);
                    if (!context.level().hasChunkAt(blockPosition) || !context.level().getWorldBorder().isWithinBounds(blockPosition)
                            || !context.level().noCollision(target, target.getBoundingBox().move(position.subtract(target.position())))
                            || !SkillTargeting.visible(context.caster(), target.getEyePosition(), position.add(0D, target.getEyeHeight(), 0D))) {
                        continue;
                    }
                    if (target instanceof ServerPlayer player) {
                        // Players move through their connection so the client receives the new
                        // position.
                        player.connection.teleport(position.x, position.y, position.z, player.getYRot(), player.getXRot());
                    } else {
                        target.teleportTo(position.x, position.y, position.z);
                    }
                    target.fallDistance = 0F;
                    yield true;
                }
                yield false;
            }
            case COOLDOWN -> {
                if (!(target instanceof ServerPlayer player)) {
                    yield false;
                }
                // The cooldown key comes from the referenced spell, or is the raw id when the
                // repository has no such spell.
                SpellDefinition referenced = action.id() == null ? context.spell() : SpellRepository.get(action.id());
                ResourceLocation key = referenced == null ? action.id() : SpellCooldowns.key(referenced);
                long now = player.level().getGameTime();
                long ready = ClassSkillService.cooldownReadyAt(player, key);
                // Removal makes the cooldown ready now. Otherwise the cooldown is extended from
                // the later of now and its current ready time. For example, at time 100 with ready
                // at 150 and a value of 40 the result is 190, and with ready at 50 it is 140. The
                // result is never earlier than now.
                long updated = action.remove() ? now : Math.max(now, ready) + Math.round(value);
                ClassSkillService.setCooldownReadyAt(player, key, Math.max(now, updated));
                yield true;
            }
            case AGGRO -> {
                if (!(target instanceof Mob mob)) {
                    yield false;
                }
                // Removal clears the mob's target instead of pointing it at the caster.
                mob.setTarget(action.remove() ? null : context.caster());
                yield true;
            }
            case DISRUPT -> {
                if (target == null) {
                    yield false;
                }
                boolean disrupted = false;
                int disableTicks = GsonHelper.getAsInt(action.data(), "disable_item_ticks", 0);
                // Item use is interrupted when disable ticks are set, or when shield is true and
                // the target is blocking. Only players receive the item cooldown.
                if (target.isUsingItem() && (disableTicks > 0 || GsonHelper.getAsBoolean(action.data(), "shield", false) && target.isBlocking())) {
                    Item item = target.getUseItem().getItem();
                    target.stopUsingItem();
                    disrupted = true;
                    if (target instanceof ServerPlayer player && disableTicks > 0) {
                        player.getCooldowns().addCooldown(item, disableTicks);
                    }
                }
                if (target instanceof ServerPlayer player && ClassSkillInputService.isCasting(player)) {
                    ClassSkillInputService.cancelCast(player);
                    disrupted = true;
                }
                if (action.ticks() > 0) {
                    // For example, 40 ticks passes 10 and 40 to the stun service; the first
                    // argument never drops below 1.
                    disrupted |= CombatStunService.apply(target, context.caster(), Math.max(1F, action.ticks() / 4F), action.ticks(), false);
                }
                yield disrupted;
            }
            case IMMUNITY -> {
                if (target == null) {
                    yield false;
                }
                String key = action.id() == null ? "all" : action.id().toString();
                // getCompound returns a new empty tag when the key is missing, so the tag is
                // stored back afterwards. Each key holds its own expiry time.
                CompoundTag data = target.getPersistentData().getCompound(IMMUNITY);
                if (action.remove()) {
                    data.remove(key);
                } else {
                    data.putLong(key, context.level().getGameTime() + action.ticks());
                }
                target.getPersistentData().put(IMMUNITY, data);
                yield true;
            }
            case VELOCITY -> {
                if (target == null) {
                    yield false;
                }
                // Uses the caster's look, not the target's, scaled by value with an optional
                // upward part. When add is false, the target's existing motion is replaced.
                Vec3 direction = context.caster().getLookAngle().scale(value)
                        .add(0D, GsonHelper.getAsDouble(action.data(), "up", 0D), 0D);
                target.setDeltaMovement(GsonHelper.getAsBoolean(action.data(), "add", true)
                        ? target.getDeltaMovement().add(direction) : direction);
                target.hurtMarked = true;
                yield true;
            }
            case SPAWN, SUMMON -> spawn(context, action, target);
            case CUSTOM -> SpellExtensions.apply(context, targetEntity, action);
            // Any other kind is never performed.
            default -> false;
        };
    }

    /**
     * Throws on an unknown entity id. Returns false when the type creates no entity, when the
     * chunk is unloaded, or when the spot collides. Placement starts at the target, or at the
     * origin when there is none, and moves forward along the caster's horizontal look rotated by a
     * yaw. The spawn is added to the level last, and its result is returned.
     */
    private static boolean spawn(SpellContext context, SpellDefinition.Action action, LivingEntity target) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(action.id())
                .orElseThrow(() -> new IllegalArgumentException("Unknown entity " + action.id()));
        Entity entity = type.create(context.level());
        if (entity == null) {
            return false;
        }
        Vec3 base = target == null ? context.origin() : target.position();
        double forward = GsonHelper.getAsDouble(action.data(), "forward", 0D);
        JsonArray yaws = GsonHelper.getAsJsonArray(action.data(), "placement_yaws", new JsonArray());
        // Yaws are picked in turn by sequence number. For example, [-30, 0, 30] with sequence 4
        // uses index 1, which is 0 degrees.
        double yaw = yaws.isEmpty() ? 0D : yaws.get(context.sequence() % yaws.size()).getAsDouble();
        base = base.add(context.caster().getLookAngle().multiply(1D, 0D, 1D).normalize().yRot((float) Math.toRadians(yaw)).scale(forward));
        entity.moveTo(base.x, base.y, base.z, context.caster().getYRot(), 0F);
        if (!context.level().hasChunkAt(entity.blockPosition()) || !context.level().noCollision(entity)) {
            return false;
        }
        if (action.kind() == SpellDefinition.ActionKind.SUMMON) {
            entity.getPersistentData().putUUID(SUMMON_OWNER, context.caster().getUUID());
            if (entity instanceof SpiritWolfEntity wolf) {
                wolf.bind(context.caster(), context.power());
            }
            if (entity instanceof TamableAnimal tamed) {
                tamed.setOwnerUUID(context.caster().getUUID());
                tamed.setTame(true, true);
            }
            // The summon is pointed at the trigger target only when that target is living and
            // counts as harmful for the caster.
            if (entity instanceof Mob mob && context.triggerTarget() instanceof LivingEntity enemy && SkillTargeting.harmful(context.caster(), enemy, true)) {
                mob.setTarget(enemy);
            }
        }
        if (action.ticks() > 0) {
            entity.getPersistentData().putLong(EXPIRES, context.level().getGameTime() + action.ticks());
        }
        if (entity instanceof LivingEntity living) {
            // A positive value replaces max health and refills the summon to full. A positive
            // coefficient sets attack damage to power times coefficient.
            if (action.value() > 0F && living.getAttribute(Attributes.MAX_HEALTH) != null) {
                living.getAttribute(Attributes.MAX_HEALTH).setBaseValue(action.value());
                living.setHealth(living.getMaxHealth());
            }
            if (action.coefficient() > 0F && living.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
                living.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(context.power() * action.coefficient());
            }
        }
        return context.level().addFreshEntity(entity);
    }
}
