/*
 * Turns key presses and releases into cast sessions for class skills that have casting data.
 * input() checks offhand, school, unlock, slot, cooldown and mana, computes haste-adjusted timing,
 * captures the initial aim and passes a Driver to ClassSkillInputService.beginCast. The session
 * then calls the Driver's valid(), deliver() for each step, and finish(). deliver() pays stamina,
 * spawns the effect and sets cooldowns. finish() removes the cast movement modifier and ends the
 * presentation. Warrior skills other than Steel Whirlwind deliver through WarriorSkillService.
 * Cooldowns are stored as an absolute ready-at game time.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.combat.OwnedCombatService;
import com.elneren.megacore.quest.QuestService;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Authoritative input pipeline for Warrior and Archer class skills. */
public final class OwnedSkillRuntime {
    /**
     * One fixed modifier id, so a new cast replaces any leftover slowdown and finish() can remove
     * it without holding a reference.
     */
    private static final ResourceLocation CAST_MOVEMENT =
            ResourceLocation.parse("megacore:skill_cast_movement");

    private OwnedSkillRuntime() {}

    /**
     * False for a null id, an unknown skill, or a skill with no casting data.
     */
    public static boolean handles(ResourceLocation id) {
        return id != null && ClassSkillRepository.get(id)
                .map(definition -> definition.casting() != null).orElse(false);
    }

    /** Returns whether MegaCore accepted the input and should consume the key event. */
    public static boolean input(ServerPlayer player, ClassSkillDefinition definition,
                                ClassSkillInputAction action) {
        ResourceLocation id = definition.id();
        // Releasing a STANDARD cast only reports whether it is running and leaves it alone. Charge
        // and channel casts are released here. The result tells the caller whether to consume the
        // key.
        if (action == ClassSkillInputAction.RELEASE) {
            boolean active = ClassSkillInputService.hasCast(player, id);
            if (definition.casting() != null
                    && definition.casting().mode() == ClassSkillCastTiming.Mode.STANDARD)
                return active;
            ClassSkillInputService.releaseCast(player, id);
            return active;
        }
        ClassSkillCasting casting = definition.casting();
        // This runs before the availability check, so a warrior with an occupied offhand gets a
        // message even where later checks would refuse silently.
        if (casting != null && definition.playerClass() == PlayerClass.WARRIOR
                && ClassService.combatSchool(player) == PlayerClass.WARRIOR
                && !player.getOffhandItem().isEmpty())
            return deny(player, "message.megacore.warrior_skill.empty_offhand");
        if (casting == null || !available(player, definition)) return false;
        if (!OwnedCombatService.canUseSkill(player)) return false;
        if (remainingCooldown(player, id) > 0)
            return deny(player, "message.megacore.warrior_skill.cooldown");
        if (!canPay(player, id)) return false;

        // Archer skills scale with ranged haste, and all other classes with melee haste.
        boolean ranged = definition.playerClass() == PlayerClass.ARCHER;
        float speed = casting.castHaste() ? SkillPower.haste(player, ranged) : 1F;
        // STANDARD casts may round to zero ticks, while charge and channel casts last at least one
        // tick. For example, 40 ticks at haste 1.25 gives round(32.0), which is 32 ticks.
        int baseDuration = casting.mode() == ClassSkillCastTiming.Mode.STANDARD
                ? 0 : 1;
        int duration = Math.max(baseDuration, Math.round(casting.ticks() / speed));
        ClassSkillCastTiming timing = new ClassSkillCastTiming(casting.mode(), duration,
                casting.pulses(), casting.minimumCharge());
        // Capture sticky target while the pressed line of sight is still unambiguous.
        SkillTargeting.Aim initialAim = SkillTargeting.aim(player, casting.range());
        Driver driver = new Driver(player, definition, timing, initialAim);
        // Drop any raised guard before the cast starts.
        OwnedCombatService.releaseGuard(player);
        // The movement modifier and presentation apply only if a cast is still active after
        // beginCast. An accepted press with no active cast skips both.
        boolean accepted = ClassSkillInputService.beginCast(player, id, timing, driver);
        if (accepted && ClassSkillInputService.hasCast(player, id)) {
            AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (movement != null) {
                // Removing first stops a second cast from stacking a modifier on a leftover one.
                movement.removeModifier(CAST_MOVEMENT);
                // Warriors never get a cast slowdown. ADD_MULTIPLIED_TOTAL with movementSpeed
                // minus one scales final speed. For example, 0.4 adds -0.6, which leaves 40%
                // speed.
                if (definition.playerClass() != PlayerClass.WARRIOR
                        && casting.movementSpeed() != 1F) {
                    movement.addTransientModifier(new AttributeModifier(CAST_MOVEMENT,
                            casting.movementSpeed() - 1F,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            }
            SkillPresentation.begin(player, id, timing);
        }
        // HUD sync runs whether or not the cast was accepted.
        ClassTechniqueHudService.sync(player);
        return accepted;
    }

    /**
     * valid() reuses these checks, so switching school, losing the unlock, emptying the skill slot
     * or dropping the greatsword mid-cast fails validation.
     */
    private static boolean available(ServerPlayer player, ClassSkillDefinition definition) {
        return player.isAlive() && !player.isSpectator()
                && ClassService.combatSchool(player) == definition.playerClass()
                && ClassSkillService.isUnlocked(player, definition.id())
                && ClassSkillService.getData(player).activeSkillSlot(definition.id()) >= 0
                && (definition.playerClass() != PlayerClass.WARRIOR
                || WarriorSkillService.hasRequiredGreatsword(player));
    }

    /**
     * Only checks the modified cost against ManaService without consuming it. Creative players
     * always pass, and others get an action-bar message with the cost and their current mana.
     */
    private static boolean canPay(ServerPlayer player, ResourceLocation id) {
        float stamina = ClassStaminaService.modifiedCost(player, ClassStaminaService.skillCost(id));
        if (!player.getAbilities().instabuild
                && !ManaService.has(player, stamina)) {
            player.displayClientMessage(ClassStaminaService.insufficientMana(stamina,
                    ManaService.current(player)), true);
            return false;
        }
        return true;
    }

    /**
     * Ready-at minus now, clamped so an expired cooldown reads 0. For example, ready at 1100 and
     * now 1040 gives 60.
     */
    public static int remainingCooldown(ServerPlayer player, ResourceLocation id) {
        return Math.clamp(ClassSkillService.cooldownReadyAt(player, id)
                - player.level().getGameTime(), 0, Integer.MAX_VALUE);
    }

    /**
     * Warrior skills other than Steel Whirlwind take their cooldown from WarriorSkillService. For
     * others, the authored cooldown is divided by haste when cooldownHaste is set. For example,
     * 200 ticks at haste 1.25 gives 160.
     */
    public static int cooldownTicks(ServerPlayer player, ClassSkillDefinition definition) {
        ClassSkillCasting casting = definition.casting();
        if (definition.playerClass() == PlayerClass.WARRIOR
                && !definition.id().equals(ClassSkillIds.STEEL_WHIRLWIND))
            return WarriorSkillService.cooldownTicks(player, definition.id());
        float haste = casting.cooldownHaste()
                ? SkillPower.haste(player, definition.playerClass() == PlayerClass.ARCHER) : 1F;
        return Math.max(0, Math.round(casting.cooldownTicks() / haste));
    }

    /**
     * Always returns false, so callers can refuse and show the message in one return.
     */
    private static boolean deny(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key), true);
        return false;
    }

    /** Per-cast behavior; lifetime and input live in ClassSkillInputService. */
    private static final class Driver implements ClassSkillInputService.CastDriver {
        final ServerPlayer player;
        final ClassSkillDefinition definition;
        final ClassSkillCastTiming timing;
        final SkillTargeting.Aim initialAim;
        /**
         * Set after the first successful delivery. It guards the once-per-cast quest count and
         * lets finish() impose a channel cooldown.
         */
        boolean delivered;
        /**
         * Set when a step could not pay stamina. finish() then imposes the full channel cooldown.
         */
        boolean exhausted;

        Driver(ServerPlayer player, ClassSkillDefinition definition,
               ClassSkillCastTiming timing, SkillTargeting.Aim initialAim) {
            this.player = player;
            this.definition = definition;
            this.timing = timing;
            this.initialAim = initialAim;
        }

        /**
         * The cast also becomes invalid if a cooldown is set on this skill while the cast is
         * running.
         */
        @Override public boolean valid() {
            return available(player, definition)
                    && remainingCooldown(player, definition.id()) == 0;
        }

        @Override public void deliver(ClassSkillCastSession.Step step) {
            ResourceLocation id = definition.id();
            // On this path no stamina is charged and no cooldown is set here. A presentation
            // impact plays only when WarriorSkillService reports a successful use.
            if (definition.playerClass() == PlayerClass.WARRIOR
                    && !id.equals(ClassSkillIds.STEEL_WHIRLWIND)) {
                if (WarriorSkillService.tryUseSpellEngineSkill(player, id, step.progress())) {
                    delivered(); SkillPresentation.impact(player, id);
                }
                return;
            }
            // Rain of Arrows needs a ground target, and it refuses before paying, so a missed aim
            // costs no stamina and sets no cooldown.
            Vec3 rainTarget = id.equals(ArchersCampaignService.RAIN_OF_ARROWS)
                    ? SkillTargeting.groundAim(player, definition.casting().range()) : null;
            if (id.equals(ArchersCampaignService.RAIN_OF_ARROWS) && rainTarget == null) {
                deny(player, "message.megacore.skill.target_required");
                return;
            }
            // Stamina is charged on every delivered step. A failed payment marks the cast
            // exhausted, reuses canPay for the mana message, and cancels the session before any
            // effect or cooldown here.
            if (!ClassStaminaService.tryConsume(player, ClassStaminaService.skillCost(id))) {
                exhausted = true;
                canPay(player, id);
                ClassSkillInputService.cancelCast(player);
                return;
            }
            // Only charge casts scale with the charge held, and other modes deliver at full
            // strength.
            float progress = timing.mode() == ClassSkillCastTiming.Mode.CHARGE
                    ? step.progress() : 1F;
            ClassSkillCasting casting = definition.casting();
            // Range grows with charge. For example, range 20, chargeRange 10 and progress 0.5 give
            // 25 blocks.
            float projectileRange = (float) (casting.range()
                    + casting.chargeRange() * progress);
            SkillTargeting.Aim aim = SkillTargeting.aim(player, projectileRange);
            Entity stickyTarget = initialAim.entity();
            // A sticky cast keeps the target from the key press if it is still harmful, within the
            // uncharged range and in line of sight. Otherwise it uses the fresh aim.
            if (casting.sticky()
                    && stickyTarget != null && SkillTargeting.harmful(player, stickyTarget, false)
                    && player.distanceToSqr(stickyTarget) <= casting.range() * casting.range()
                    && player.hasLineOfSight(stickyTarget))
                aim = new SkillTargeting.Aim(stickyTarget, stickyTarget.position());
            boolean applied;
            if (id.equals(ClassSkillIds.STEEL_WHIRLWIND)) {
                AABB original = player.getBoundingBox();
                double improved = player.entityInteractionRange();
                // The area covers the player's interaction range around the bounding-box center,
                // with a quarter of that range as horizontal inflation. For example, a range of 3
                // gives 0.75.
                double horizontalInflation = improved * 0.25D;
                List<WhirlwindImpact.Target> targets = SkillTargeting.area(player,
                        original.getCenter(), improved, horizontalInflation, 360,
                        player.getLookAngle(), true).stream()
                        .map(entity -> new WhirlwindImpact.Target(entity,
                                // Per-target time: full cast duration in seconds divided by channel pulses.
                                casting.ticks() / 20F / timing.channelPulses(),
                                SkillPower.vulnerability(SkillTargeting.living(entity), false)))
                        .toList();
                WhirlwindImpact.pulse(player, targets, SkillPower.base(player, false),
                        SkillPower.damage(player, false), true);
                applied = true;
            } else if (id.equals(ArchersCampaignService.BARRAGE)) {
                applied = !SkillVolleyEntity.barrage(player).isRemoved();
            } else if (id.equals(ArchersCampaignService.RAIN_OF_ARROWS)) {
                SkillVolleyEntity volley = SkillVolleyEntity.rain(player, null, rainTarget,
                        SkillPower.base(player, true), SkillPower.damageType(player, true), true);
                applied = volley != null && !volley.isRemoved();
            } else if (id.equals(ArchersCampaignService.MAGIC_ARROW)) {
                MagicArrowEntity arrow = MagicArrowEntity.fire(player,
                        SkillPower.base(player, true), progress, aim.entity());
                arrow.configureImpact(SkillPower.damageType(player, true), true);
                applied = !arrow.isRemoved();
            } else if (id.equals(ArchersCampaignService.ENTANGLING_ROOTS)) {
                applied = !RootFieldEntity.create(player).isRemoved();
            } else {
                applied = ActiveSkillEffects.tryApplyArcherBuff(player, id);
            }
            // When an effect fails, the step's stamina is already spent and only a warning is
            // logged.
            if (applied) {
                delivered(); player.causeFoodExhaustion(casting.exhaustion());
                SkillPresentation.impact(player, id);
            } else MegaCore.LOGGER.warn(
                    "[OwnedSkill] delivery refused after payment player={} skill={}",
                    player.getUUID(), id);
            // Charge and standard casts set their full cooldown after each delivery attempt,
            // whether or not the effect applied.
            if (timing.mode() != ClassSkillCastTiming.Mode.CHANNEL) imposeCooldown(1F);
        }

        /**
         * Quest progress is counted on the first successful step. Later steps only keep the flag
         * set.
         */
        private void delivered() {
            // Quest progress counts once per cast.
            if (!delivered) QuestService.onSkillUsed(player, definition.id());
            delivered = true;
        }

        /**
         * With proportionalCooldown, the cooldown scales by progress clamped to the range 0 to 1.
         * For example, a 200-tick cooldown at progress 0.4 gives 80 ticks.
         */
        private void imposeCooldown(float progress) {
            float ratio = definition.casting().proportionalCooldown()
                    ? Math.clamp(progress, 0F, 1F) : 1F;
            int total = Math.round(cooldownTicks(player, definition) * ratio);
            ClassSkillService.setCooldownReadyAt(player, definition.id(),
                    player.level().getGameTime() + total);
        }

        /**
         * A channel cancelled before any delivery gets no cooldown. An exhausted channel gets the
         * full cooldown, and any other channel gets a cooldown scaled by the progress reached.
         */
        @Override public void finish(ClassSkillCastSession.Stop stop, float progress) {
            if (timing.mode() == ClassSkillCastTiming.Mode.CHANNEL
                    && (delivered || exhausted)) {
                imposeCooldown(exhausted ? 1F : progress);
            }
            AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (movement != null) movement.removeModifier(CAST_MOVEMENT);
            SkillPresentation.end(player, definition.id());
            ClassTechniqueHudService.sync(player);
        }
    }
}
