/*
 * Runs the two rogue techniques, Crimson Dash and Blade Dance, on the server. Input entry points
 * check class, paired daggers, skill availability, stamina and cooldown, then play an Epic Fight
 * animation. Three static maps keyed by player UUID hold short-lived state: a hit-credit window
 * for the dash, an optional dash-guard window, and the pending Blade Dance combo step. Damage
 * handlers match hits to a cast by the animation on an EpicFightDamageSource, so dash hits inside
 * the credit window apply bleeding. A server tick sweep expires the maps and closes an unfinished
 * combo into its cooldown, while death, logout and server stop clear them.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.combat.OwnedCombatService;
import com.elneren.megacore.loot.RpgAffixType;
import com.elneren.megacore.loot.RpgWeaponService;
import com.elneren.megacore.quest.CampaignPowerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;
import yesman.epicfight.world.damagesource.EpicFightDamageSource;

/**
 * Rogue-owned techniques (Crimson Dash and Blade Dance) and their gameplay hooks.
 */
public final class RogueSkillService {
    /**
     * Durations are in game ticks, 20 per second. The base cooldowns are shortened by
     * reducedCooldownTicks, and the combo window is how long after each Blade Dance step the next
     * press continues the chain instead of starting over.
     */
    public static final int CRIMSON_DASH_COOLDOWN_TICKS = 80;
    public static final float CRIMSON_DASH_STAMINA_COST = 3.0F;
    public static final int BLADE_DANCE_COOLDOWN_TICKS = 240;
    public static final float BLADE_DANCE_STAMINA_COST = 4.0F;
    public static final int BLADE_DANCE_COMBO_WINDOW_TICKS = 24;

    /**
     * Game ticks after a dash starts during which its hits still count as that cast, for bleeding
     * and for consumeCrimsonDashKill.
     */
    private static final int CAST_HIT_CREDIT_TICKS = 40;
    private static final int DASH_GUARD_TICKS = 24;
    /**
     * Player UUID to the last game tick, inclusive, of the dash hit window; entries are dropped by
     * hasActiveCast, the tick sweep, consumeCrimsonDashKill or clearPlayerState.
     */
    private static final Map<UUID, Long> ACTIVE_CASTS = new HashMap<>();
    /**
     * Player UUID to the last game tick of the dash guard window, set only when the player has a
     * DASH_GUARD talent bonus.
     */
    private static final Map<UUID, Long> DASH_GUARD_UNTIL = new HashMap<>();
    /**
     * Player UUID to the pending combo step; a missing entry means the next press starts a new
     * dance and pays its stamina cost.
     */
    private static final Map<UUID, BladeDanceState> BLADE_DANCE = new HashMap<>();

    private RogueSkillService() {}

    /**
     * Subscribes the damage, tick, death, logout and stop handlers; without this the maps are
     * never swept or cleared and dash hits apply no bleeding.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(RogueSkillService::onDamageApplied);
        NeoForge.EVENT_BUS.addListener(RogueSkillService::onServerTick);
        NeoForge.EVENT_BUS.addListener(RogueSkillService::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(RogueSkillService::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(RogueSkillService::onServerStopped);
    }

    /**
     * Checks run in a fixed order so stamina is spent only after class, liveness, cooldown, paired
     * daggers and availability have passed; each failure shows an action-bar message, except the
     * dead or spectator case, which returns silently.
     */
    public static void tryUseCrimsonDash(ServerPlayer player) {
        if (ClassService.combatSchool(player) != PlayerClass.ROGUE) {
            fail(player, "message.megacore.crimson_dash.rogue_only");
            return;
        }
        if (!player.isAlive() || player.isSpectator()) return;

        int remaining = remainingCooldownTicks(player);
        // Remaining ticks are shown in seconds with one decimal, e.g. 37 ticks gives 1.9; the HUD
        // is resynced so its cooldown display matches.
        if (remaining > 0) {
            ClassTechniqueHudService.sync(player);
            player.displayClientMessage(Component.translatable(
                "message.megacore.crimson_dash.cooldown",
                String.format(Locale.ROOT, "%.1f", remaining / 20.0F)), true);
            return;
        }
        ItemStack mainHand = player.getItemInHand(InteractionHand.MAIN_HAND);
        ItemStack offHand = player.getItemInHand(InteractionHand.OFF_HAND);
        if (!isDagger(mainHand) || !isDagger(offHand)) {
            fail(player, "message.megacore.crimson_dash.dual_daggers_required");
            return;
        }
        if (!OwnedCombatService.canUseSkill(player)) {
            fail(player, "message.megacore.crimson_dash.busy");
            return;
        }
        if (!ClassStaminaService.tryConsume(player, CRIMSON_DASH_STAMINA_COST)) {
            fail(player, "message.megacore.crimson_dash.no_stamina");
            return;
        }
        long now = player.serverLevel().getGameTime();
        ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player);
        // Forces Epic Fight mode, then plays the dash animation; hits from it carry
        // DAGGER_DUAL_DASH as their animation, which is how isCrimsonDashDamage recognises them.
        patch.toEpicFightMode(true);
        patch.playAnimationSynchronized(Animations.DAGGER_DUAL_DASH, 0.0F);
        // Opens the hit-credit window: a dash at tick 1000 credits hits through tick 1040.
        ACTIVE_CASTS.put(player.getUUID(), now + CAST_HIT_CREDIT_TICKS);
        if (ClassTalentService.talentBonus(player, ClassTalentStat.DASH_GUARD) > 0)
            DASH_GUARD_UNTIL.put(player.getUUID(), now + DASH_GUARD_TICKS);
        // The cooldown is computed from the main-hand dagger read at the start of the cast,
        // because rune reductions depend on the weapon.
        ClassSkillService.setCooldownReadyAt(player, ClassSkillIds.CRIMSON_DASH,
            now + crimsonDashCooldownTicks(player, mainHand));
        ClassTechniqueHudService.sync(player);
    }

    /**
     * Each PRESS plays one step of a three-step combo; other actions return false without a
     * message. Returns true only when a step was played. Cooldown and stamina apply only to the
     * first step; steps 2 and 3 are free while the window is open.
     */
    public static boolean handleBladeDanceInput(ServerPlayer player,
                                                 ClassSkillInputAction action, int heldTicks) {
        if (action != ClassSkillInputAction.PRESS
            || ClassService.combatSchool(player) != PlayerClass.ROGUE
            || !player.isAlive() || player.isSpectator()) return false;
        ItemStack mainHand = player.getMainHandItem();
        ItemStack offHand = player.getOffhandItem();
        if (!isDagger(mainHand) || !isDagger(offHand)) {
            fail(player, "message.megacore.blade_dance.dual_daggers_required");
            return false;
        }
        if (!OwnedCombatService.canUseSkill(player)) {
            fail(player, "message.megacore.blade_dance.busy");
            return false;
        }

        long now = player.serverLevel().getGameTime();
        BladeDanceState state = BLADE_DANCE.get(player.getUUID());
        // A stale entry the tick sweep has not removed yet is closed here, which starts the
        // cooldown before the fresh-start checks below, so an expired dance cannot be resumed.
        if (state != null && now > state.expiresAt()) {
            finishBladeDance(player, now);
            state = null;
        }
        if (state == null) {
            int remaining = remainingBladeDanceCooldownTicks(player);
            if (remaining > 0) {
                player.displayClientMessage(Component.translatable(
                    "message.megacore.blade_dance.cooldown",
                    String.format(Locale.ROOT, "%.1f", remaining / 20.0F)), true);
                return false;
            }
            if (!ClassStaminaService.tryConsume(player, BLADE_DANCE_STAMINA_COST)) {
                fail(player, "message.megacore.blade_dance.no_stamina");
                return false;
            }
            // This new state is only local; it is stored below with the following step once phase
            // 1 has played.
            state = new BladeDanceState(1, now + BLADE_DANCE_COMBO_WINDOW_TICKS);
        }

        // Clamped so any stored step still maps to one of the three animations.
        int phase = Math.clamp(state.nextPhase(), 1, 3);
        ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player);
        patch.toEpicFightMode(true);
        AnimationManager.AnimationAccessor<? extends StaticAnimation> animation =
            switch (phase) {
                case 1 -> Animations.BLADE_RUSH_COMBO1;
                case 2 -> Animations.BLADE_RUSH_COMBO2;
                default -> Animations.BLADE_RUSH_COMBO3;
            };
        patch.playAnimationSynchronized(animation, 0.0F);
        // The finishing step gets 10 sweep particles, the other steps 5 crit particles.
        player.serverLevel().sendParticles(phase == 3
                ? ParticleTypes.SWEEP_ATTACK
                : ParticleTypes.CRIT,
            player.getX(), player.getY(0.65), player.getZ(),
            phase == 3 ? 10 : 5, 0.55, 0.18, 0.55, 0.03);
        // Pitch rises with each step: 1.32, 1.44, then 1.56.
        player.serverLevel().playSound(null, player.blockPosition(),
            SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS,
            0.7F, 1.2F + phase * 0.12F);
        // After the third step the combo ends and the cooldown starts at once; otherwise the next
        // step is stored with a fresh 24-tick window counted from now.
        if (phase >= 3) {
            finishBladeDance(player, now);
        } else {
            BLADE_DANCE.put(player.getUUID(), new BladeDanceState(phase + 1,
                now + BLADE_DANCE_COMBO_WINDOW_TICKS));
            ClassTechniqueHudService.sync(player);
        }
        return true;
    }

    /**
     * Both techniques require this to hold for each hand.
     */
    public static boolean isDagger(ItemStack stack) {
        return RpgWeaponService.isWeaponFamily(stack, "dagger");
    }

    /** True only when this player actually has Crimson Dash's current cast active; consumes that cast. */
    public static boolean consumeCrimsonDashKill(ServerPlayer player, DamageSource source) {
        // Requires both a still-open dash window and damage from the dash animation; removing the
        // entry means only one kill is credited per cast.
        if (!hasActiveCast(player) || !isCrimsonDashDamage(source)) return false;
        ACTIVE_CASTS.remove(player.getUUID());
        return true;
    }

    /**
     * Counts only when the skill is unlocked, the player itself is the source entity, and the
     * damage animation is one of the three combo steps.
     */
    public static boolean isBladeDanceDamage(ServerPlayer player, DamageSource source) {
        return ClassSkillService.isUnlocked(player, ClassSkillIds.BLADE_DANCE)
            && source.getEntity() == player && bladeDancePhase(source) > 0;
    }

    /**
     * Returns 1 to 3 for the matching Blade Rush combo animation on an Epic Fight damage source,
     * and 0 for any other source.
     */
    public static int bladeDancePhase(DamageSource source) {
        if (!(source instanceof EpicFightDamageSource ef)) return 0;
        AnimationManager.AnimationAccessor<? extends StaticAnimation> animation =
            ef.getAnimation();
        if (Animations.BLADE_RUSH_COMBO1.equals(animation)) return 1;
        if (Animations.BLADE_RUSH_COMBO2.equals(animation)) return 2;
        return Animations.BLADE_RUSH_COMBO3.equals(animation) ? 3 : 0;
    }

    /**
     * Readiness is stored as an absolute game tick. Once it has passed, a non-zero value is reset
     * to 0 so later reads skip the write, and 0 is returned; the long difference is capped to fit
     * an int.
     */
    public static int remainingCooldownTicks(ServerPlayer player) {
        long ready = ClassSkillService.cooldownReadyAt(player, ClassSkillIds.CRIMSON_DASH);
        long remaining = ready - player.serverLevel().getGameTime();
        if (remaining <= 0L) {
            if (ready != 0L)
                ClassSkillService.setCooldownReadyAt(
                    player, ClassSkillIds.CRIMSON_DASH, 0L);
            return 0;
        }
        return (int) Math.min(remaining, Integer.MAX_VALUE);
    }

    /**
     * Same calculation as remainingCooldownTicks, applied to the Blade Dance cooldown.
     */
    public static int remainingBladeDanceCooldownTicks(ServerPlayer player) {
        long ready = ClassSkillService.cooldownReadyAt(player, ClassSkillIds.BLADE_DANCE);
        long remaining = ready - player.serverLevel().getGameTime();
        if (remaining <= 0L) {
            if (ready != 0L)
                ClassSkillService.setCooldownReadyAt(
                    player, ClassSkillIds.BLADE_DANCE, 0L);
            return 0;
        }
        return (int) Math.min(remaining, Integer.MAX_VALUE);
    }

    /**
     * Gives the step the next press would play: the stored step while its window is open,
     * otherwise 1 when off cooldown or 0 while on cooldown. An expired entry is only read here,
     * not removed.
     */
    public static int bladeDanceNextPhase(ServerPlayer player) {
        BladeDanceState state = BLADE_DANCE.get(player.getUUID());
        if (state != null && player.serverLevel().getGameTime() <= state.expiresAt())
            return state.nextPhase();
        return remainingBladeDanceCooldownTicks(player) > 0 ? 0 : 1;
    }

    /**
     * Applies bleeding when a rogue's dash hit on a non-player target on the server lands inside
     * the cast window with final damage above zero; that damage and the dash rank go to
     * BleedingService.
     */
    private static void onDamageApplied(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        if (!(target.level() instanceof ServerLevel)
            || target instanceof Player) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
            || ClassService.combatSchool(player) != PlayerClass.ROGUE
            || event.getNewDamage() <= 0.0F || !hasActiveCast(player)
            || !isCrimsonDashDamage(event.getSource())) return;
        BleedingService.apply(player, target, event.getNewDamage(),
            ClassSkillService.rank(player, ClassSkillIds.CRIMSON_DASH));
    }

    /**
     * Overworld game time is used for every player. Dash and guard windows whose last tick has
     * passed are dropped.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        long now = event.getServer().overworld().getGameTime();
        ACTIVE_CASTS.entrySet().removeIf(entry -> now > entry.getValue());
        DASH_GUARD_UNTIL.entrySet().removeIf(entry -> now > entry.getValue());
        // Iterates over a copy because finishBladeDance removes from BLADE_DANCE inside the loop.
        // An online player's expired combo is finished, which starts its cooldown; an offline
        // player's entry is only removed.
        for (Map.Entry<UUID, BladeDanceState> entry : new ArrayList<>(BLADE_DANCE.entrySet())) {
            if (now <= entry.getValue().expiresAt()) continue;
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null) BLADE_DANCE.remove(entry.getKey());
            else finishBladeDance(player, now);
        }
    }

    private static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearPlayerState(player);
    }

    private static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearPlayerState(player);
    }

    /**
     * Empties all three maps so no per-player state is left once the server has stopped.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_CASTS.clear();
        DASH_GUARD_UNTIL.clear();
        BLADE_DANCE.clear();
    }

    /**
     * Removes all three entries for the player; unlike finishBladeDance, a dance cleared here does
     * not start its cooldown.
     */
    public static void clearPlayerState(ServerPlayer player) {
        UUID id = player.getUUID();
        ACTIVE_CASTS.remove(id);
        DASH_GUARD_UNTIL.remove(id);
        BLADE_DANCE.remove(id);
    }

    /**
     * The window end is inclusive: with an end of 1040 the cast is active at tick 1040 and removed
     * from tick 1041 on.
     */
    private static boolean hasActiveCast(ServerPlayer player) {
        Long until = ACTIVE_CASTS.get(player.getUUID());
        if (until == null) return false;
        if (player.serverLevel().getGameTime() <= until) return true;
        ACTIVE_CASTS.remove(player.getUUID());
        return false;
    }

    /**
     * Matches by animation on an Epic Fight damage source whose entity is a server player.
     */
    private static boolean isCrimsonDashDamage(DamageSource source) {
        return source.getEntity() instanceof ServerPlayer
            && source instanceof EpicFightDamageSource ef
            && Animations.DAGGER_DUAL_DASH.equals(ef.getAnimation());
    }

    /** Dash-only guard percent while the dash guard window is still open. */
    public static int temporaryGuardPercent(ServerPlayer player) {
        // A missing or expired window is removed and yields 0; inside the window the current
        // talent bonus is returned, not a value stored at cast time.
        Long until = DASH_GUARD_UNTIL.get(player.getUUID());
        if (until == null || player.serverLevel().getGameTime() > until) {
            DASH_GUARD_UNTIL.remove(player.getUUID());
            return 0;
        }
        return ClassTalentService.talentBonus(player, ClassTalentStat.DASH_GUARD);
    }

    /**
     * Uses the current main-hand item, which may differ from the weapon held when the dash was
     * cast.
     */
    public static int cooldownTicks(ServerPlayer player) {
        return crimsonDashCooldownTicks(player, player.getMainHandItem());
    }

    public static int bladeDanceCooldownTicks(ServerPlayer player) {
        return reducedCooldownTicks(player, player.getMainHandItem(), BLADE_DANCE_COOLDOWN_TICKS);
    }

    private static int crimsonDashCooldownTicks(ServerPlayer player, ItemStack weapon) {
        return reducedCooldownTicks(player, weapon, CRIMSON_DASH_COOLDOWN_TICKS);
    }

    /**
     * Rune and talent percentages add, are capped at the talent service maximum, then scale the
     * base. Example: 80 ticks with 15 plus 10 percent gives round(80 × 0.75) = 60 ticks. The
     * result never drops below 20 ticks, one second.
     */
    private static int reducedCooldownTicks(ServerPlayer player, ItemStack weapon, int baseTicks) {
        int reduction = CampaignPowerService.effectiveRuneValue(
                player, weapon, RpgAffixType.SKILL_COOLDOWN)
            + ClassTalentService.talentBonus(player, ClassTalentStat.SKILL_COOLDOWN);
        reduction = Math.min(ClassTalentService.MAX_SKILL_COOLDOWN_REDUCTION_PERCENT, reduction);
        return Math.max(20, Math.round(baseTicks * (1.0F - reduction / 100.0F)));
    }

    /**
     * Ends a dance, starts its cooldown from the given tick, then refreshes the HUD.
     */
    private static void finishBladeDance(ServerPlayer player, long now) {
        BLADE_DANCE.remove(player.getUUID());
        ClassSkillService.setCooldownReadyAt(player, ClassSkillIds.BLADE_DANCE,
            now + bladeDanceCooldownTicks(player));
        ClassTechniqueHudService.sync(player);
    }

    /**
     * Shows the translated message on the action bar rather than in chat.
     */
    private static void fail(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key), true);
    }

    /**
     * Step to play on the next press, 1 to 3, and the last game tick at which that press still
     * continues the combo.
     */
    private record BladeDanceState(int nextPhase, long expiresAt) {}
}
