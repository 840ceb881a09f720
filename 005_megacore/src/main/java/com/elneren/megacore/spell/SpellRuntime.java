/*
 * Turns a press or release of a spell input into a timed cast, and turns each delivered pulse into
 * world actions. On press, input resolves the spell's modifiers and then runs a chain of gates:
 * access, cooldown, attempt throttle, melee readiness, mana, reagents, school and required
 * targets. It scales cast time and cooldown by haste and hands a driver to ClassSkillInputService.
 * The driver pays costs and calls dispatch on each pulse, and it sets the cooldown and clears the
 * movement modifier when the cast finishes. dispatch routes a SpellContext by delivery kind.
 * Pending stashes, the next arrow spell and attempt throttles live in the caster's persistent
 * data, and FIRING_ARROW carries context through an arrow volley.
 */
package com.elneren.megacore.spell;

import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.combat.OwnedCombatService;
import com.elneren.megacore.mixin.SkillVolleyWeaponInvoker;
import com.elneren.megacore.skills.ClassCombatStats;
import com.elneren.megacore.skills.ClassSkillCastSession;
import com.elneren.megacore.skills.ClassSkillCastTiming;
import com.elneren.megacore.skills.ClassSkillCasting;
import com.elneren.megacore.skills.ClassSkillInputAction;
import com.elneren.megacore.skills.ClassSkillInputService;
import com.elneren.megacore.skills.ClassStaminaService;
import com.elneren.megacore.skills.ClassTalentService;
import com.elneren.megacore.skills.ClassTechniqueHudService;
import com.elneren.megacore.skills.ManaService;
import com.elneren.megacore.skills.SkillPresentation;
import com.elneren.megacore.skills.SkillTargeting;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.spell_power.api.SpellPower;
import net.spell_power.api.SpellSchool;
import net.spell_power.api.SpellSchools;

/** Resolves spell input and turns delivery definitions into world actions. */
public final class SpellRuntime {
    static final String ARROW = "megacore:spell_arrow";
    /**
     * Persistent-data key for the single pending arrow spell that AFFECT_ARROW delivery writes; a
     * newer arrow spell overwrites it.
     */
    static final String NEXT_ARROW = "megacore:next_spell_arrow";
    /**
     * Has the same value as the literal key STASH_EFFECT dispatch writes to, where each spell id
     * maps to one stash tag.
     */
    static final String STASH = "megacore:stashed_spells";
    /**
     * Holds the context of the arrow spell being shot while shootArrow's volley call runs, so code
     * reached during that call can find it; it is empty outside that call.
     */
    static final ThreadLocal<SpellContext> FIRING_ARROW = new ThreadLocal<>();

    private SpellRuntime() {
    }

    /** Handles a press or release of a spell input; returns whether a cast is active or was started. */
    public static boolean input(ServerPlayer player, ResourceLocation id, ClassSkillInputAction action) {
        // The return value reports whether a cast existed before the release. A STANDARD cast
        // keeps running after release unless its source sets cancel_on_release; an unknown spell
        // or any other mode is released at once.
        if (action == ClassSkillInputAction.RELEASE) {
            boolean active = ClassSkillInputService.hasCast(player, id);
            var released = SpellRepository.get(id);
            if (released == null || released.casting().mode() != ClassSkillCastTiming.Mode.STANDARD
                    || GsonHelper.getAsBoolean(released.source(), "cancel_on_release", false)) {
                ClassSkillInputService.releaseCast(player, id);
            }
            return active;
        }
        var raw = SpellRepository.get(id);
        if (raw == null) {
            return false;
        }
        // Modifiers are resolved before any gate, so the cooldown key, costs and timing below all
        // use the modified spell.
        var spell = SpellModifiers.resolve(player, raw);
        if (!SpellAccess.available(player, id) || !OwnedCombatService.canUseSkill(player)
                || SpellCooldowns.readyAt(player, spell) > player.level().getGameTime()) {
            return false;
        }
        // This throttle is separate from the real cooldown and is keyed per cooldown key. It is
        // written before the mana, reagent, melee and target checks, so a press that fails those
        // still uses up the window. For example, attempt_cooldown 10 at game time 100 rejects
        // presses until time 110.
        String attemptKey = SpellCooldowns.key(spell).toString();
        long nextAttempt = player.getPersistentData().getCompound("megacore:spell_attempts")
                .getLong(attemptKey);
        if (nextAttempt > player.level().getGameTime()) {
            return false;
        }
        int attemptCooldown = GsonHelper.getAsInt(spell.source(), "attempt_cooldown", 0);
        if (attemptCooldown > 0) {
            // getCompound yields a fresh tag when the key is absent, so the tag is put back to
            // make the new entry persist.
            var attempts = player.getPersistentData().getCompound("megacore:spell_attempts");
            attempts.putLong(attemptKey, player.level().getGameTime() + attemptCooldown);
            player.getPersistentData().put("megacore:spell_attempts", attempts);
        }
        if (spell.delivery().kind() == SpellDefinition.DeliveryKind.MELEE
                && !SpellMeleeEntity.ready(player, spell)) {
            return false;
        }
        // This one scaled cost is used for the mana check, the reagent check and every pulse
        // payment.
        float staminaScaledCost = ClassStaminaService.modifiedCost(player, spell.mana());
        if (!ManaService.has(player, staminaScaledCost)) {
            player.displayClientMessage(ClassStaminaService.insufficientMana(
                    staminaScaledCost, ManaService.current(player)), true);
            return false;
        }
        if (!SpellCosts.has(player, spell, staminaScaledCost, false)) {
            player.displayClientMessage(Component.translatable("message.megacore.spell.missing_reagent"), true);
            return false;
        }
        var school = SpellSchools.getSchool(spell.school().toString());
        if (school == null) return false;
        float haste = SpellPower.getHaste(player, school);
        // A non-finite or non-positive haste falls back to 1, which keeps the divisions below
        // finite and positive.
        if (!Float.isFinite(haste) || haste <= 0.0F) haste = 1.0F;
        var cast = spell.casting();
        // For example, 40 ticks with castHaste and haste 1.25 gives round(32) = 32. STANDARD casts
        // may round to 0 and resolve at once, while other modes keep at least 1 tick.
        int ticks = Math.max(cast.mode() == ClassSkillCastTiming.Mode.STANDARD ? 0 : 1,
                Math.round(cast.ticks() / (cast.castHaste() ? haste : 1.0F)));
        var timing = new ClassSkillCastTiming(cast.mode(), ticks, cast.pulses(), cast.minimumCharge());
        // The cooldown is scaled the same way but has no floor; 100 ticks at haste 1.25 becomes
        // 80.
        int cooldown = Math.round(cast.cooldownTicks() / (cast.cooldownHaste() ? haste : 1.0F));
        // This full-power snapshot at depth 0 serves the required-target check here, and each
        // pulse reuses its weapon, power and critical values.
        var initial = context(player, spell, 1.0F, null, 0);
        var initialTargets = SpellTargets.select(initial);
        if (spell.target().required() && initialTargets.entities().isEmpty()) return false;
        OwnedCombatService.releaseGuard(player);
        boolean started = ClassSkillInputService.beginCast(player, id, timing, new ClassSkillInputService.CastDriver() {
            // This becomes true after the first successful payment. It is passed to SpellCosts.pay
            // so later pulses know a payment has already happened, and finish only starts a
            // cooldown when it is set.
            boolean paid;
            // Set when a payment fails, so the cast forfeits the proportional cooldown.
            boolean exhausted;

            @Override
            public boolean valid() {
                // A caster who owns the spell's melee entity keeps the cast valid even when
                // canUseSkill says no.
                return SpellAccess.available(player, id) && player.isAlive()
                        && (OwnedCombatService.canUseSkill(player)
                        || SpellMeleeEntity.owns(player, id));
            }

            @Override
            public void deliver(ClassSkillCastSession.Step step) {
                // CHARGE ends up using chargeOutput of the progress, because the next statement
                // overwrites the first branch. A non-melee CHANNEL pulse gets its share of the
                // unscaled cast seconds, so 40 ticks over 4 pulses gives 40 / 80 = 0.5. Every
                // other case gets 1.
                float modeEffect = timing.mode() == ClassSkillCastTiming.Mode.CHARGE ? step.progress()
                        : timing.mode() == ClassSkillCastTiming.Mode.CHANNEL
                        && spell.delivery().kind() != SpellDefinition.DeliveryKind.MELEE
                        ? cast.ticks() / (20.0F * cast.pulses()) : 1.0F;
                if (timing.mode() == ClassSkillCastTiming.Mode.CHARGE) {
                    modeEffect = spell.chargeOutput(step.progress());
                }
                // Each pulse builds a context with the current position and depth 0, but weapon,
                // power and critical values are frozen from cast start. A sticky cast's trigger is
                // the first target picked at cast start.
                var frozen = new SpellContext(player, spell, initial.weapon(), initial.power(),
                        modeEffect, cast.sticky() && !initialTargets.entities().isEmpty()
                        ? initialTargets.entities().getFirst() : null,
                        player.position(), 0, 0,
                        timing.mode() == ClassSkillCastTiming.Mode.CHARGE ? step.progress() : 1.0F,
                        initial.criticalChance(), initial.criticalDamage());
                var targets = SpellTargets.select(frozen);
                // A sticky cast keeps hitting its original target only while that target is
                // eligible, within range and, if sight is required, visible. Otherwise the fresh
                // selection stands.
                if (cast.sticky() && frozen.triggerTarget() != null
                        && SpellTargets.eligible(frozen, frozen.triggerTarget(), false)
                        && player.distanceToSqr(frozen.triggerTarget())
                        <= spell.target().range() * spell.target().range()
                        && (!spell.target().sight() || player.hasLineOfSight(frozen.triggerTarget()))) {
                    targets = new SpellTargets.Selection(List.of(frozen.triggerTarget()),
                            frozen.triggerTarget().position());
                }
                // When required targets are missing, the pulse is skipped without payment, but the
                // cast goes on.
                if (spell.target().required() && targets.entities().isEmpty()) return;
                // Weapon readiness is checked per pulse.
                if (spell.delivery().kind() == SpellDefinition.DeliveryKind.MELEE
                        && !SpellMeleeEntity.ready(player, spell)) {
                    return;
                }
                // A failed payment ends the cast before anything is dispatched and marks it so
                // finish applies the full cooldown.
                if (!SpellCosts.pay(player, spell, staminaScaledCost, paid)) {
                    exhausted = true;
                    ClassSkillInputService.cancelCast(player);
                    return;
                }
                // finishUse runs once, after the first paid pulse has been dispatched.
                boolean firstPayment = !paid;
                paid = true;
                SpellAccess.lockBooks(player, id);
                player.causeFoodExhaustion(cast.exhaustion());
                dispatch(frozen, targets);
                if (firstPayment) {
                    SpellCosts.finishUse(player, spell);
                }
                SkillPresentation.impact(player, id);
                // SPELL_CAST triggers fire on every paid pulse, with the first target or null.
                SpellTriggers.fire(player, SpellDefinition.Event.SPELL_CAST,
                        targets.entities().isEmpty()
                                ? null : targets.entities().getFirst(), frozen);
            }

            @Override
            public void finish(ClassSkillCastSession.Stop reason, float progress) {
                if (timing.mode() == ClassSkillCastTiming.Mode.CHANNEL) {
                    SpellMeleeEntity.endChannel(player, id);
                }
                // For example, with a cooldown of 100, proportionalCooldown set and a stop at
                // progress 0.4, the duration is 40. An exhausted cast gets 100.
                if (paid) {
                    // Only paid casts start the cooldown; an exhausted cast gets the full one.
                    int duration = !exhausted && cast.proportionalCooldown()
                            ? Math.round(cooldown * progress) : cooldown;
                    SpellCooldowns.set(player, spell, player.level().getGameTime() + duration);
                }
                // The speed attribute change is restored for every terminal path.
                var movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
                if (movement != null) movement.removeModifier(ResourceLocation.parse("megacore:skill_cast_movement"));
                SkillPresentation.end(player, id);
                ClassTechniqueHudService.sync(player);
            }
        });
        // beginCast can execute and immediately finish a zero-duration cast.
        if (started && ClassSkillInputService.hasCast(player, id)) {
            var movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (movement != null) {
                movement.removeModifier(ResourceLocation.parse("megacore:skill_cast_movement"));
                // The modifier adds movementSpeed - 1 as a total multiplier, so 0.5 halves speed,
                // and 1.0 adds nothing.
                if (cast.movementSpeed() != 1.0F) {
                    movement.addTransientModifier(new AttributeModifier(
                            ResourceLocation.parse("megacore:skill_cast_movement"),
                            cast.movementSpeed() - 1.0F, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            }
            SkillPresentation.begin(player, id, timing);
        }
        // The HUD is synced whether or not a cast started.
        ClassTechniqueHudService.sync(player);
        return started;
    }

    /**
     * Base spell power is clamped at zero and multiplied by power_multiplier; the power argument
     * fills the slot that deliver fills with the mode effect. An unknown school throws here,
     * whereas input returns false for it. Final crit chance is clamped to 0..1, and crit damage is
     * at least 1.
     */
    public static SpellContext context(LivingEntity caster, SpellDefinition spell, float power,
                                       Entity trigger, int depth) {
        var school = SpellSchools.getSchool(spell.school().toString());
        if (school == null) throw new IllegalArgumentException("Unknown spell school " + spell.school());
        var stat = SpellPower.getSpellPower(school, caster);
        float critChance = (float) stat.criticalChance();
        float critDamage = (float) stat.criticalDamage();
        if (caster instanceof ServerPlayer combatPlayer) {
            // Class crit stats are applied relative to the 5% / 150% baseline.
            var crit = ClassTalentService.combatStats(combatPlayer,
                    spell.school().getPath().equals("physical_ranged")
                            ? PlayerClass.ARCHER : ClassService.combatSchool(combatPlayer));
            critChance += (crit.criticalChancePercent() - 5) / 100.0F;
            critDamage += (crit.criticalDamagePercent() - 150) / 100.0F;
        }
        critChance += GsonHelper.getAsFloat(spell.source(), "critical_chance_bonus", 0.0F);
        critDamage += GsonHelper.getAsFloat(spell.source(), "critical_damage_bonus", 0.0F);
        // The main-hand stack is copied, so later changes to the held item don't alter the
        // snapshot.
        return new SpellContext(caster, spell, caster.getMainHandItem().copy(),
                Math.max(0.0F, (float) stat.baseValue()) * GsonHelper.getAsFloat(spell.source(), "power_multiplier", 1.0F),
                power, trigger, caster.position(), depth,
                0, 1.0F, Math.clamp(critChance, 0.0F, 1.0F), Math.max(1.0F, critDamage));
    }

    public static boolean dispatch(SpellContext context, SpellTargets.Selection targets) {
        // Nested dispatches deeper than 8 are refused, which bounds chains of spells triggering
        // spells.
        if (context.depth() > 8) return false;
        var delivery = context.spell().delivery();
        if (delivery.kind() == SpellDefinition.DeliveryKind.MELEE) {
            return SpellMeleeEntity.create(context);
        }
        if (delivery.kind() == SpellDefinition.DeliveryKind.CUSTOM) return SpellExtensions.deliver(context, targets);
        // Expires is an absolute game time and Remaining is the charge count. Recasting the same
        // spell replaces its stash.
        if (delivery.kind() == SpellDefinition.DeliveryKind.STASH_EFFECT) {
            var stashes = context.caster().getPersistentData()
                    .getCompound("megacore:stashed_spells");
            var stash = context.save();
            stash.putLong("Expires", context.level().getGameTime() + delivery.lifetime());
            stash.putInt("Remaining", delivery.count());
            SpellStashEffects.attach(context.caster(), context, stash);
            stashes.put(context.spell().id().toString(), stash);
            context.caster().getPersistentData().put("megacore:stashed_spells", stashes);
            return true;
        }
        if (delivery.kind() == SpellDefinition.DeliveryKind.AFFECT_ARROW) {
            var previous = context.caster().getPersistentData().getCompound(NEXT_ARROW);
            // The replaced arrow spell's Remaining is zeroed before refresh so that its visible
            // effect gets removed.
            if (!previous.isEmpty()) {
                // The replaced arrow spell is used up so its visible effect is cleared.
                previous.putInt("Remaining", 0);
                SpellStashEffects.refresh(context.caster(), previous);
            }
            var arrow = context.save();
            arrow.putInt("Remaining", delivery.count());
            arrow.putLong("Expires", context.level().getGameTime() + delivery.lifetime());
            SpellStashEffects.attach(context.caster(), context, arrow);
            context.caster().getPersistentData().put(NEXT_ARROW, arrow);
            return true;
        }
        // Only a non-cloud delivery with a count of at most 1 and no delay resolves immediately.
        if (delivery.kind() != SpellDefinition.DeliveryKind.CLOUD
                && delivery.count() <= 1 && delivery.delay() <= 0) {
            return deliverOne(context, targets, 0);
        }
        // Clouds, delays and count > 1 are handled by a delivery entity.
        return SpellDeliveryEntity.create(context, targets);
    }

    /**
     * The sequence number is carried into the impact or projectile context. Kinds handled earlier
     * in dispatch fall to the default branch and return false.
     */
    static boolean deliverOne(SpellContext context, SpellTargets.Selection targets, int sequence) {
        return switch (context.spell().delivery().kind()) {
            // When the delivery has a radius, an area around the selected location replaces the
            // selected entities.
            case DIRECT, CLOUD -> SpellActions.impact(context.at(targets.location()).sequence(sequence),
                    context.spell().delivery().radius() > 0.0
                            ? area(context, targets.location(), context.spell().delivery().radius())
                            : targets.entities(), null);
            case PROJECTILE -> SpellProjectileEntity.fire(context, targets, false, sequence);
            case METEOR -> SpellProjectileEntity.fire(context, targets, true, sequence);
            case SHOOT_ARROW -> shootArrow(context, targets);
            case USE_ITEM -> {
                // Only players can use an item. The offhand flag in the delivery JSON picks the
                // hand, and the result is whether the use consumed the action.
                if (!(context.caster() instanceof ServerPlayer player)) yield false;
                var hand = GsonHelper.getAsBoolean(context.spell().source().getAsJsonObject("delivery"), "offhand", false)
                        ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                yield player.gameMode.useItem(player, context.level(), player.getItemInHand(hand), hand)
                        .consumesAction();
            }
            default -> false;
        };
    }

    /**
     * The arrow is fired through the crossbow volley routine with the context's weapon snapshot,
     * aimed at the first target if there is one. It reports true whenever the call returns.
     */
    private static boolean shootArrow(SpellContext context, SpellTargets.Selection targets) {
        // The ammo is marked intangible so the fired arrow cannot be picked up.
        var arrow = Items.ARROW.getDefaultInstance();
        arrow.set(DataComponents.INTANGIBLE_PROJECTILE, Unit.INSTANCE);
        var previous = FIRING_ARROW.get();
        FIRING_ARROW.set(context);
        try {
            ((SkillVolleyWeaponInvoker) Items.CROSSBOW).megacore$shootVolley(context.level(), context.caster(),
                    InteractionHand.MAIN_HAND, context.weapon(), List.of(arrow),
                    (float) context.spell().delivery().speed(), (float) context.spell().delivery().divergence(), false,
                    targets.entities().isEmpty() ? null : SkillTargeting.living(targets.entities().getFirst()));
            return true;
        } finally {
            // Restore the outer context when shots are nested.
            if (previous == null) FIRING_ARROW.remove();
            else FIRING_ARROW.set(previous);
        }
    }

    /**
     * The search covers a full 360 degrees, with equal horizontal and vertical radius, and keeps
     * only entities SpellTargets accepts for area hits.
     */
    public static List<Entity> area(SpellContext context, Vec3 origin, double radius) {
        return SkillTargeting.area(context.caster(), origin, radius, radius, 360.0,
                context.caster().getLookAngle(), true, entity -> SpellTargets.eligible(context, entity, true));
    }
}
