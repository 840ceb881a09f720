/*
 * Runs the warrior's greatsword skills: Heavy Cleave, Deep Wound, Greatsword Rush, Rising Slash
 * and Power Geyser. Each use passes its gates first (alive, unlocked, greatsword in the main hand
 * with an empty offhand, cooldown over), then pays stamina, applies its effect or damage, stores
 * the game time when the skill is ready again and refreshes the technique HUD. Gates run before
 * stamina is taken, so a refused use costs nothing. The shared runner executePhysicalTechnique and
 * the damage sweep resolveTechniqueDamage serve Deep Wound and Power Geyser. Listeners added by
 * register advance GreatswordRush every tick and clear per-player rush and spell-engine state on
 * death, logout and server stop.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.combat.OwnedCombatService;
import com.elneren.megacore.loot.RpgAffixType;
import com.elneren.megacore.loot.RpgWeaponService;
import com.elneren.megacore.quest.CampaignPowerService;
import com.elneren.megacore.quest.QuestService;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import yesman.epicfight.api.utils.LevelUtil;

/**
 * Warrior greatsword combat skills.
 */
public final class WarriorSkillService {
    /**
     * Cooldowns are in game ticks at 20 per second, so 200 is 10 seconds and 1_200 is one minute,
     * before rune and talent reductions; stamina costs go to ClassStaminaService.tryConsume.
     */
    public static final int DEEP_WOUND_COOLDOWN_TICKS = 200;
    public static final float DEEP_WOUND_STAMINA_COST = 3.0F;
    public static final int HEAVY_CLEAVE_COOLDOWN_TICKS = 1_200;
    public static final float HEAVY_CLEAVE_STAMINA_COST = 5.0F;
    public static final int GREATSWORD_RUSH_COOLDOWN_TICKS = 140;
    public static final float GREATSWORD_RUSH_STAMINA_COST = 4.0F;
    public static final int RISING_SLASH_COOLDOWN_TICKS = 300;
    public static final float RISING_SLASH_STAMINA_COST = 5.0F;
    public static final int POWER_GEYSER_COOLDOWN_TICKS = 360;
    public static final float POWER_GEYSER_STAMINA_COST = 7.0F;

    /**
     * Berserk lasts 10 seconds at 20 ticks per second.
     */
    private static final int BERSERK_DURATION_TICKS = 200;

    private WarriorSkillService() {
    }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(WarriorSkillService::onServerTick);
        bus.addListener(WarriorSkillService::onPlayerDeath);
        bus.addListener(WarriorSkillService::onPlayerLogout);
        bus.addListener(WarriorSkillService::onServerStopped);
    }

    public static boolean tryUseHeavyCleave(ServerPlayer player) {
        // Failed gates here return false with no message; only a stamina shortfall tells the
        // player why.
        if (!player.isAlive()
                || !ClassSkillService.isUnlocked(player, ClassSkillIds.HEAVY_CLEAVE)
                || !hasRequiredGreatsword(player)
                || remainingCooldownTicks(player, ClassSkillIds.HEAVY_CLEAVE) > 0) {
            return false;
        }
        if (!ClassStaminaService.tryConsume(player, HEAVY_CLEAVE_STAMINA_COST)) {
            fail(player, "message.megacore.skill.no_stamina");
            return false;
        }

        // Current health is replaced by the value the berserk rule returns before the effect is
        // applied; the skill's rank is passed to the effect call.
        player.setHealth(ActiveSkillRules.berserkRemainingHealth(player.getHealth()));
        ActiveSkillEffects.apply(player, ActiveSkillEffects.BERSERK,
                BERSERK_DURATION_TICKS, ClassSkillService.rank(player, ClassSkillIds.HEAVY_CLEAVE));
        // The ready time is stored as an absolute game time, so remainingCooldownTicks can later
        // subtract the current time from it.
        ClassSkillService.setCooldownReadyAt(player, ClassSkillIds.HEAVY_CLEAVE,
                player.level().getGameTime() + cooldownTicks(player, ClassSkillIds.HEAVY_CLEAVE));
        ClassTechniqueHudService.sync(player);
        return true;
    }

    public static boolean tryUseSpellEngineSkill(
            ServerPlayer player, ResourceLocation skillId, float charge) {
        // Rejects ids the spell-engine service does not manage, players whose combat school is not
        // warrior, locked skills, and dead or spectating players. The charge argument is not read
        // here.
        if (!WarriorSpellEngineService.isManagedSkill(skillId)
                || ClassService.combatSchool(player) != PlayerClass.WARRIOR
                || !ClassSkillService.isUnlocked(player, skillId)
                || !player.isAlive() || player.isSpectator()) {
            return false;
        }
        if (ClassSkillIds.DEEP_WOUND.equals(skillId)) {
            return tryUseDeepWound(player);
        }
        if (ClassSkillIds.HEAVY_CLEAVE.equals(skillId)) {
            return tryUseHeavyCleave(player);
        }
        if (ClassSkillIds.GREATSWORD_RUSH.equals(skillId)
                || ClassSkillIds.RISING_SLASH.equals(skillId)) {
            boolean rush = ClassSkillIds.GREATSWORD_RUSH.equals(skillId);
            // Rush searches 15 blocks and Rising Slash 3.5; the squared limits below are the same
            // ranges, 225 = 15 x 15 and 12.25 = 3.5 x 3.5.
            LivingEntity target = OwnedCombatService.target(player, rush ? 15.0D : 3.5D);
            // Players, allies, targets in another level and targets out of sight are refused with
            // a target message before the cooldown or stamina is checked.
            if (target == null || !target.isAlive() || target instanceof Player
                    || player.isAlliedTo(target)
                    || target.level() != player.level()
                    || !player.hasLineOfSight(target)
                    || player.distanceToSqr(target) > (rush ? 225.0D : 12.25D)) {
                fail(player, "message.megacore.skill.target_required");
                return false;
            }
            // A missing greatsword or a running cooldown refuses silently here, after the target
            // was found.
            if (!hasRequiredGreatsword(player) || remainingCooldownTicks(player, skillId) > 0) {
                return false;
            }
            if (!ClassStaminaService.tryConsume(player,
                    rush ? GREATSWORD_RUSH_STAMINA_COST : RISING_SLASH_STAMINA_COST)) {
                fail(player, "message.megacore.skill.no_stamina");
                return false;
            }
            if (rush) {
                GreatswordRush.begin(player, target);
            } else {
                // Rising Slash hits once for 1.5 times the attack damage, with at least 1 as the
                // base: attack 8 deals 12, and attack 0.5 deals 1.5. The hurt call runs inside
                // ClassSkillDamageContext.run for this skill id.
                boolean hit = ClassSkillDamageContext.run(skillId, () -> target.hurt(
                        target.damageSources().playerAttack(player),
                        (float) Math.max(1.0D,
                                player.getAttributeValue(Attributes.ATTACK_DAMAGE)) * 1.5F));
                if (hit) {
                    SkillPresentation.meleeContact(player, target, skillId);
                }
                // Fracture lands only on a hit, never on bosses, and its length comes from the
                // skill's rank.
                if (hit && !ActiveSkillEffects.isBoss(target)) {
                    ActiveSkillEffects.apply(target, ActiveSkillEffects.FRACTURE,
                            ActiveSkillRules.fractureTicks(
                                    ClassSkillService.rank(player, skillId)), 1);
                }
                // Credits a skill kill whenever the target is dead after the swing.
                if (!target.isAlive()) {
                    QuestService.onSkillKill(player, skillId);
                }
            }
            // The cooldown starts as soon as the use is committed, so a Rush is on cooldown from
            // the moment GreatswordRush.begin is called.
            ClassSkillService.setCooldownReadyAt(player, skillId,
                    player.level().getGameTime() + cooldownTicks(player, skillId));
            ClassTechniqueHudService.sync(player);
            return true;
        }
        if (ClassSkillIds.POWER_GEYSER.equals(skillId)) {
            // Power Geyser: 1.5x damage in a full circle of 3.75 blocks, launching non-boss
            // targets upward at a vertical speed of at least 0.95.
            return executePhysicalTechnique(player, skillId,
                    POWER_GEYSER_STAMINA_COST, POWER_GEYSER_COOLDOWN_TICKS, 1.50F,
                    3.75D, 360.0D, 0.95D, TechniqueShape.AREA);
        }
        return false;
    }

    public static boolean tryUseDeepWound(ServerPlayer player) {
        if (ClassService.combatSchool(player) != PlayerClass.WARRIOR
                || !ClassSkillService.isUnlocked(player, ClassSkillIds.DEEP_WOUND)) {
            return false;
        }
        // Deep Wound: 1.0x damage in a 100-degree cone of 3.25 blocks in front of the player, with
        // no upward launch; the cone shape also dashes the player forward.
        return executePhysicalTechnique(player, ClassSkillIds.DEEP_WOUND,
                DEEP_WOUND_STAMINA_COST, DEEP_WOUND_COOLDOWN_TICKS,
                1.00F, 3.25D, 100.0D, 0.0D, TechniqueShape.CONE);
    }

    private static boolean executePhysicalTechnique(
            ServerPlayer player, ResourceLocation skillId,
            float baseStaminaCost, int baseCooldownTicks, float attackMultiplier,
            double range, double arcDegrees, double launchY, TechniqueShape shape) {
        // Checks run in order cooldown, weapon, stamina, and each one sends its own action-bar
        // message, so stamina is spent only after the first two pass.
        int remainingTicks = remainingCooldownTicks(player, skillId);
        if (remainingTicks > 0) {
            fail(player, "message.megacore.warrior_skill.cooldown");
            return false;
        }
        if (!hasRequiredGreatsword(player)) {
            fail(player, "message.megacore.warrior_spell_engine.unavailable");
            return false;
        }
        if (!ClassStaminaService.tryConsume(player, baseStaminaCost)) {
            fail(player, "message.megacore.heavy_cleave.no_stamina");
            return false;
        }
        if (shape == TechniqueShape.CONE) {
            // The dash is 1.05 times the horizontal look direction, with a small upward lift of at
            // least 0.04 even when looking down; hurtMarked makes the server send the new motion
            // to the client.
            Vec3 look = player.getLookAngle();
            player.push(look.x * 1.05D,
                    Math.max(0.04D, look.y * 0.18D), look.z * 1.05D);
            player.hurtMarked = true;
        }
        resolveTechniqueDamage(player, skillId, attackMultiplier, range,
                arcDegrees, launchY, shape);
        // Uses the base cooldown passed in, reduced by runes and talents, instead of looking up
        // the constant through cooldownTicks.
        long now = player.serverLevel().getGameTime();
        ClassSkillService.setCooldownReadyAt(player, skillId, now
                + reducedCooldownTicks(player, player.getMainHandItem(),
                baseCooldownTicks));
        ClassTechniqueHudService.sync(player);
        return true;
    }


    private static void resolveTechniqueDamage(
            ServerPlayer player, ResourceLocation skillId,
            float attackMultiplier, double range, double arcDegrees,
            double launchY, TechniqueShape shape) {
        ServerLevel level = player.serverLevel();
        // Distances are measured between points at 45% of each body's height, which keeps tall and
        // short mobs comparable.
        Vec3 origin = player.position().add(0.0D, player.getBbHeight() * 0.45D, 0.0D);
        Vec3 horizontalLook = player.getLookAngle()
                .multiply(1.0D, 0.0D, 1.0D).normalize();
        // The box is only a coarse prefilter: it reaches range blocks sideways and 2.5 blocks up
        // and down, and the exact distance and angle tests below decide each hit.
        AABB bounds = player.getBoundingBox().inflate(range, 2.5D, range);
        // A half-arc cosine limit on the horizontal angle. For 100 degrees it is cos(50 degrees),
        // about 0.643, so a target more than 50 degrees off the look direction is skipped. Arcs of
        // 359 degrees or more allow any direction.
        double minDot = arcDegrees >= 359.0D ? -1.0D
                : Math.cos(Math.toRadians(arcDegrees * 0.5D));
        float baseDamage = (float) Math.max(1.0D,
                player.getAttributeValue(Attributes.ATTACK_DAMAGE));
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, bounds,
                candidate -> candidate.isAlive()
                        && candidate != player
                        && !(candidate instanceof Player)
                        && !player.isAlliedTo(candidate))) {
            Vec3 offset = target.position()
                    .add(0.0D, target.getBbHeight() * 0.45D, 0.0D)
                    .subtract(origin);
            Vec3 horizontal = offset.multiply(1.0D, 0.0D, 1.0D);
            // The range test uses the full 3D offset, so a target inside the box but beyond range
            // in a straight line is skipped.
            if (offset.lengthSqr() > range * range) {
                continue;
            }
            // A target almost directly above or below the origin has no usable horizontal
            // direction, so it skips the angle test and is always eligible.
            if (horizontal.lengthSqr() > 1.0e-3D
                    && horizontal.normalize().dot(horizontalLook) < minDot) {
                continue;
            }

            // Taken before the hit so that a kill is credited only for a target this swing brought
            // down.
            boolean wasAlive = target.isAlive();
            boolean damaged = ClassSkillDamageContext.run(skillId,
                    () -> target.hurt(target.damageSources().playerAttack(player),
                            baseDamage * attackMultiplier));
            if (!damaged) {
                continue;
            }
            if (ClassSkillIds.DEEP_WOUND.equals(skillId)) {
                SkillPresentation.meleeContact(player, target, skillId);
            }

            // Knockback points away from the player horizontally, or along the look direction when
            // the target is straight above or below.
            Vec3 push = horizontal.lengthSqr() > 1.0e-3D
                    ? horizontal.normalize() : horizontalLook;
            // Bosses are never moved. Other targets gain a quarter of the push direction
            // horizontally, and their upward speed is raised to launchY if it is lower, never
            // lowered: Power Geyser's 0.95 lifts a standing target.
            if (!ActiveSkillEffects.isBoss(target)
                    && (shape == TechniqueShape.UPPERCUT
                    || shape == TechniqueShape.AREA)) {
                target.setDeltaMovement(target.getDeltaMovement()
                        .x + push.x * 0.25D,
                        Math.max(target.getDeltaMovement().y, launchY),
                        target.getDeltaMovement().z + push.z * 0.25D);
                target.hurtMarked = true;
            }

            // Each damaged target gets 10 cloud particles for AREA, or 2 sweep particles for any
            // other shape.
            level.sendParticles(shape == TechniqueShape.AREA
                            ? ParticleTypes.CLOUD : ParticleTypes.SWEEP_ATTACK,
                    target.getX(), target.getY(0.55D), target.getZ(),
                    shape == TechniqueShape.AREA ? 10 : 2,
                    0.25D, 0.25D, 0.25D, 0.04D);
            if (wasAlive && !target.isAlive()) {
                QuestService.onSkillKill(player, skillId);
            }
        }
        // The sound plays once per use, even when nothing was hit; AREA uses the explosion sound
        // at volume 0.65, the other shapes the sweep sound at 0.9, and pitch is 1.18 for UPPERCUT
        // and 0.82 otherwise.
        level.playSound(null, player.blockPosition(),
                shape == TechniqueShape.AREA
                        ? SoundEvents.GENERIC_EXPLODE.value()
                        : SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, shape == TechniqueShape.AREA ? 0.65F : 0.9F,
                shape == TechniqueShape.UPPERCUT ? 1.18F : 0.82F);
        if (shape == TechniqueShape.AREA) {
            // AREA also calls Epic Fight's circle slam at the player's feet over the same range,
            // then bursts 28 poof particles spread across about half that range.
            LevelUtil.circleSlamFracture(player, level,
                    player.position().add(0.0D, -0.1D, 0.0D),
                    range, false, false, false);
            level.sendParticles(ParticleTypes.POOF, player.getX(),
                    player.getY(0.15D), player.getZ(), 28,
                    range * 0.45D, 0.15D, range * 0.45D, 0.03D);
        }
    }


    public static boolean hasRequiredGreatsword(ServerPlayer player) {
        // Both conditions are required: a warrior-class weapon in the main hand and nothing in the
        // offhand.
        return isWarriorGreatsword(player.getMainHandItem())
                && player.getOffhandItem().isEmpty();
    }

    public static boolean isWarriorGreatsword(ItemStack stack) {
        return RpgWeaponService.weaponClass(stack) == PlayerClass.WARRIOR;
    }

    public static boolean consumeHeavyCleaveKill(
            ServerPlayer player, DamageSource source) {
        return false;
    }

    public static int remainingCooldownTicks(ServerPlayer player) {
        return remainingCooldownTicks(player, ClassSkillIds.HEAVY_CLEAVE);
    }

    public static int remainingCooldownTicks(
            ServerPlayer player, ResourceLocation skillId) {
        // Example: ready at game time 1200 with the current time 1000 gives 200 ticks left. Once
        // the time has passed, a non-zero stored value is reset to 0, so the stored value reads 0
        // whenever no cooldown is running. The result is clamped to the int range.
        long readyAt = ClassSkillService.cooldownReadyAt(player, skillId);
        long remaining = readyAt - player.serverLevel().getGameTime();
        if (remaining <= 0L) {
            if (readyAt != 0L) {
                ClassSkillService.setCooldownReadyAt(player, skillId, 0L);
            }
            return 0;
        }
        return (int) Math.min(remaining, Integer.MAX_VALUE);
    }

    /**
     * GreatswordRush and the spell-engine service hold per-player runtime state that must not
     * outlive the player's death or session.
     */
    public static void clearPlayerState(ServerPlayer player) {
        GreatswordRush.clear(player);
        WarriorSpellEngineService.clearRuntimeState(player);
    }

    public static void syncCooldown(ServerPlayer player) {
        ClassTechniqueHudService.sync(player);
    }

    public static int cooldownTicks(ServerPlayer player) {
        return heavyCleaveCooldownTicks(player, player.getMainHandItem());
    }

    public static int cooldownTicks(
            ServerPlayer player, ResourceLocation skillId) {
        // Maps each known warrior skill to its base cooldown and applies the same reductions a
        // real use gets, so the value shown matches what will be set.
        int baseTicks;
        if (ClassSkillIds.DEEP_WOUND.equals(skillId)) {
            baseTicks = DEEP_WOUND_COOLDOWN_TICKS;
        } else if (ClassSkillIds.HEAVY_CLEAVE.equals(skillId)) {
            baseTicks = HEAVY_CLEAVE_COOLDOWN_TICKS;
        } else if (ClassSkillIds.GREATSWORD_RUSH.equals(skillId)) {
            baseTicks = GREATSWORD_RUSH_COOLDOWN_TICKS;
        } else if (ClassSkillIds.RISING_SLASH.equals(skillId)) {
            baseTicks = RISING_SLASH_COOLDOWN_TICKS;
        } else if (ClassSkillIds.POWER_GEYSER.equals(skillId)) {
            baseTicks = POWER_GEYSER_COOLDOWN_TICKS;
        } else {
            return Math.max(1, remainingCooldownTicks(player, skillId));
        }
        return reducedCooldownTicks(
                player, player.getMainHandItem(), baseTicks);
    }

    private static int reducedCooldownTicks(
            ServerPlayer player, ItemStack weapon, int baseTicks) {
        // Rune and talent percentages add together and are capped at the talent service's maximum.
        // The result has a floor of 20 ticks, one second: base 1200 with 25% gives 900, and base
        // 140 with a high reduction never drops below 20.
        int reductionPercent = CampaignPowerService.effectiveRuneValue(
                player, weapon, RpgAffixType.SKILL_COOLDOWN)
                + ClassTalentService.talentBonus(
                player, ClassTalentStat.SKILL_COOLDOWN);
        reductionPercent = Math.min(ClassTalentService.MAX_SKILL_COOLDOWN_REDUCTION_PERCENT, reductionPercent);
        return Math.max(20, Math.round(
                baseTicks * (1.0F - reductionPercent / 100.0F)));
    }


    private static int heavyCleaveCooldownTicks(
            ServerPlayer player, ItemStack weapon) {
        return reducedCooldownTicks(
                player, weapon, HEAVY_CLEAVE_COOLDOWN_TICKS);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // Post phase: GreatswordRush advances after the rest of the server tick has run.
        GreatswordRush.tick(event.getServer());
    }

    private static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearPlayerState(player);
        }
    }

    private static void onPlayerLogout(
            PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearPlayerState(player);
        }
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // Drops rush state for every player at once, since no player events follow a stopped
        // server.
        GreatswordRush.clear();
    }

    private static void fail(ServerPlayer player, String translationKey) {
        // The true flag shows the message on the action bar rather than in chat.
        player.displayClientMessage(Component.translatable(translationKey), true);
    }

    /**
     * Selects the behaviour in resolveTechniqueDamage and executePhysicalTechnique: CONE dashes
     * the player forward and filters by angle, while UPPERCUT and AREA launch non-boss targets;
     * AREA also uses cloud particles, the explosion sound and the ground slam.
     */
    private enum TechniqueShape {
        CONE, UPPERCUT, AREA
    }
}
