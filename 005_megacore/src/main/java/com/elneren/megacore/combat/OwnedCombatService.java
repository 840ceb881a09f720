/*
 * Runs a server-side combat state machine for each player: one State per player tracks the current
 * action (attack, dodge, stagger, technique, charge or guard), its start and end ticks, combo
 * position and hit bookkeeping. The per-tick handler moves the player during dashes and dodges,
 * opens a short contact window in which a swept melee volume is turned into ordinary player.attack
 * calls, and returns the player to IDLE when an action's end tick passes. Other services reserve
 * techniques, stagger players or start charges through the public methods, which check canUseSkill
 * first. RESOLVING_ATTACK marks the attacks this class issues itself so the AttackEntityEvent
 * handler lets them through. Each change is pushed to the player and to everyone tracking them as
 * a CombatStatePayload. register must run once so the event hooks exist.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.enchanting.EnchantmentEffects;
import com.elneren.megacore.mixin.CombatAttackTickerAccessor;
import com.elneren.megacore.network.CombatInputPayload;
import com.elneren.megacore.network.CombatStatePayload;
import com.elneren.megacore.skills.ClassSkillDamageContext;
import com.elneren.megacore.skills.ClassSkillInputService;
import com.elneren.megacore.skills.ClassStaminaService;
import com.elneren.megacore.skills.ManaService;
import com.elneren.megacore.skills.SkillHotbarContext;
import com.elneren.megacore.skills.SkillImpactScope;
import com.elneren.megacore.skills.SkillPresentation;
import com.elneren.megacore.skills.SkillTargeting;
import com.elneren.megacore.spell.SpellDefinition;
import com.elneren.megacore.spell.SpellTriggers;
import com.elneren.megacore.trophy.ActiveTrophyService;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

public final class OwnedCombatService {
    /**
     * Sent to clients by name() inside each snapshot, so renaming a constant changes what the
     * client receives.
     */
    public enum Action { IDLE, ATTACK, GUARD, DODGE, STAGGER, TECHNIQUE, CHARGE }

    /**
     * Persistent-data key for the combat-mode flag; the Clone listener copies it so the flag
     * carries over to the cloned player entity.
     */
    private static final String MODE = "megacore:combat_mode";
    /**
     * Plain HashMap keyed by player UUID. Entries are created lazily by state() and dropped on
     * death, logout, dimension change and server stop, so a player who returns starts from a fresh
     * IDLE state.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Holds the player whose attack this class is resolving on the current thread. attackRequested
     * returns early when it matches, so these internal player.attack calls are neither canceled
     * nor turned back into new input. Callers save and restore the previous value, which lets
     * attacks nest.
     */
    private static final ThreadLocal<ServerPlayer> RESOLVING_ATTACK = new ThreadLocal<>();

    private OwnedCombatService() { }

    /**
     * Mutable per-player combat data. Times are level game ticks; an action lasts from startedAt
     * until endedAt, and tick() compares endedAt against the current game time.
     */
    private static final class State {
        Action action = Action.IDLE;
        long startedAt;
        long endedAt;
        /**
         * Game tick of the last attack start; beginAttack advances the combo only when the next
         * attack begins within 30 ticks of it.
         */
        long lastAttack;
        /**
         * A follow-up attack is replayed when the current attack ends at or before this tick; zero
         * means nothing is queued.
         */
        long queuedUntil;
        long guardStarted;
        final Map<CombatInputPayload.Action, Long> lastInputs = new EnumMap<>(CombatInputPayload.Action.class);
        int duration;
        /**
         * Position in the weapon's combo, kept in the range 0 to comboLength - 1 by the modulo in
         * beginAttack.
         */
        int combo;
        /**
         * Number of targets already struck by the current swing, capped against the weapon's
         * maximum target count in attackWindow.
         */
        int struck;
        /**
         * Phase value exposed by techniquePhase only while this class is resolving an attack.
         */
        int techniquePhase;
        boolean knockedDown;
        boolean offhand;
        String motion = "normal";
        /**
         * Offhand stack captured at attack start; tick cancels an offhand attack once the held
         * offhand item no longer matches it.
         */
        net.minecraft.world.item.ItemStack secondaryWeapon = net.minecraft.world.item.ItemStack.EMPTY;
        /**
         * Hitbox centre and look vector from the previous tick; attackWindow sweeps from these to
         * the current values so fast turns or moves between ticks still connect.
         */
        Vec3 lastOrigin = Vec3.ZERO;
        Vec3 lastFacing = Vec3.ZERO;
        /**
         * Extra fraction added to the guard stamina cost; tick lowers it by 0.03 per tick while
         * the player is not guarding, never below zero.
         */
        float guardPenalty;
        UUID target;
        UUID techniqueOwner;
        ResourceLocation technique;
        CombatWeaponProfile profile = CombatWeaponProfile.FIST;
        ItemStack weapon = ItemStack.EMPTY;
        /**
         * Velocity per tick for a dodge, and also reused as the dash vector of a technique attack;
         * Vec3.ZERO means no movement.
         */
        Vec3 dodge = Vec3.ZERO;
        /**
         * UUIDs of the living targets already hit by the current swing, so several parts of one
         * entity, or the same entity over the three-tick window, take only one hit.
         */
        final Set<UUID> hits = new HashSet<>();
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(OwnedCombatService::tick);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, OwnedCombatService::attackRequested);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, OwnedCombatService::incoming);
        // Fires for every living entity; for a UUID with no entry the remove has no effect.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> clear(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> clear(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> clear(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> STATES.clear());
        // The entry was removed on death, so state() builds a fresh IDLE state here and the
        // respawned player and its watchers get that snapshot.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) sync(player, state(player));
        });
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone event) -> {
            if (event.getOriginal().getPersistentData().contains(MODE)) {
                event.getEntity().getPersistentData().putBoolean(MODE,
                        event.getOriginal().getPersistentData().getBoolean(MODE));
            }
        });
        // A player who starts seeing another receives that player's current state at once instead
        // of waiting for the 20-tick periodic sync.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking event) -> {
            if (event.getEntity() instanceof ServerPlayer viewer
                    && event.getTarget() instanceof ServerPlayer player) {
                PacketDistributor.sendToPlayer(viewer, snapshot(player, state(player)));
            }
        });
    }

    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
    }

    private static void clear(UUID id) { STATES.remove(id); }

    /**
     * Battle mode is read from the Epic Fight player patch; false when the patch is missing.
     */
    public static boolean battle(ServerPlayer player) {
        ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player);
        return patch != null && patch.isEpicFightMode();
    }

    /**
     * A player with no State entry counts as idle. Only IDLE and GUARD let skills start, so an
     * attack, dodge, stagger, technique or charge in progress blocks new skills.
     */
    public static boolean canUseSkill(ServerPlayer player) {
        ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player);
        State state = STATES.get(player.getUUID());
        return player.isAlive() && !player.isSpectator() && !ActiveTrophyService.isCasting(player)
                && patch != null && patch.getEntityState().canUseSkill()
                && (state == null || state.action == Action.IDLE || state.action == Action.GUARD);
    }

    public static boolean hotbarActive(ServerPlayer player) {
        return SkillHotbarContext.active(battle(player), player.getMainHandItem());
    }

    /**
     * Compared by identity against the thread-local, so it is true only inside an attack that this
     * class started for this same player on this thread.
     */
    public static boolean isResolvingAttack(ServerPlayer player) {
        return RESOLVING_ATTACK.get() == player;
    }

    public static int techniquePhase(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        return isResolvingAttack(player) && state != null ? state.techniquePhase : 0;
    }

    /**
     * Ownership matches only while the action is TECHNIQUE; any transition to IDLE clears
     * techniqueOwner.
     */
    public static boolean ownsTechnique(ServerPlayer player, UUID owner) {
        State state = STATES.get(player.getUUID());
        return state != null && state.action == Action.TECHNIQUE && owner.equals(state.techniqueOwner);
    }

    /**
     * The current owner may re-reserve even though TECHNIQUE blocks canUseSkill, which refreshes
     * the captured weapon and start tick. endedAt of Long.MAX_VALUE keeps tick from ending the
     * reservation by time; it ends through releaseTechnique, a weapon change, death or a stagger.
     */
    public static boolean reserveTechnique(ServerPlayer player, UUID owner) {
        if (!ownsTechnique(player, owner) && !canUseSkill(player)) return false;
        State state = state(player);
        state.action = Action.TECHNIQUE;
        state.techniqueOwner = owner;
        state.weapon = player.getMainHandItem().copy();
        state.profile = CombatWeaponProfile.of(state.weapon);
        state.startedAt = player.level().getGameTime();
        state.duration = 0;
        state.endedAt = Long.MAX_VALUE;
        sync(player, state);
        return true;
    }

    public static void releaseTechnique(ServerPlayer player, UUID owner) {
        if (ownsTechnique(player, owner)) idle(player, state(player));
    }

    /**
     * Strikes one target with a scaled vanilla attack and reports whether the target's health plus
     * absorption went down. Non-finite or non-positive multipliers, non-living parts and targets
     * that canMeleeHit rejects return false without attacking.
     */
    public static boolean techniqueHit(ServerPlayer player, Entity part, ResourceLocation skill, float multiplier) {
        LivingEntity target = SkillTargeting.living(part);
        if (target == null || !canMeleeHit(player, part) || !Float.isFinite(multiplier) || multiplier <= 0.0F) return false;
        AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_DAMAGE);
        ResourceLocation modifierId = ResourceLocation.parse("megacore:melee_technique_damage");
        // Any existing modifier with this id is saved so the finally block can put it back after
        // the temporary one is removed.
        AttributeModifier oldModifier = attribute == null ? null : attribute.getModifier(modifierId);
        CombatAttackTickerAccessor ticker = (CombatAttackTickerAccessor) player;
        int oldTicker = ticker.megacore$getAttackTicker();
        ServerPlayer previous = RESOLVING_ATTACK.get();
        float before = target.getHealth() + target.getAbsorptionAmount();
        try {
            if (attribute != null) {
                attribute.removeModifier(modifierId);
                // ADD_MULTIPLIED_TOTAL with multiplier - 1 scales the final attack damage by
                // multiplier: for 1.5 the modifier is +0.5, giving 150 percent of the normal
                // value.
                attribute.addTransientModifier(new AttributeModifier(modifierId, multiplier - 1.0F,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
            // Raising the attack ticker to at least the item's full attack-strength delay makes
            // the vanilla attack count as fully charged; the old value is restored afterwards so
            // the player's real cooldown is unchanged.
            ticker.megacore$setAttackTicker(Math.max(oldTicker,
                    (int) Math.ceil(player.getCurrentItemAttackStrengthDelay())));
            RESOLVING_ATTACK.set(player);
            SkillImpactScope.run(target, 1.0F, true, () -> ClassSkillDamageContext.run(skill, () -> {
                player.attack(part);
                return true;
            }));
        } finally {
            ticker.megacore$setAttackTicker(oldTicker);
            if (attribute != null) {
                attribute.removeModifier(modifierId);
                if (oldModifier != null) attribute.addTransientModifier(oldModifier);
            }
            if (previous == null) RESOLVING_ATTACK.remove();
            else RESOLVING_ATTACK.set(previous);
        }
        // Compares the combined pool before and after: 20 health plus 4 absorption falling to 18
        // plus 4 gives true, while a canceled or fully absorbed-by-nothing zero-damage hit gives
        // false.
        return target.getHealth() + target.getAbsorptionAmount() < before;
    }

    public static void refresh(ServerPlayer player) {
        idle(player, state(player));
    }

    public static void stagger(ServerPlayer player, int ticks) {
        stagger(player, ticks, false);
    }

    /**
     * Non-positive durations are ignored. Ticks are clamped to 1..72000, so 30 gives endedAt =
     * start + 30. The same end tick is written to persistent data, and queuedUntil is reset so no
     * queued attack fires when the stagger ends.
     */
    public static void stagger(ServerPlayer player, int ticks, boolean knockdown) {
        if (ticks <= 0) return;
        State state = state(player);
        ClassSkillInputService.clearPlayerState(player);
        state.action = Action.STAGGER;
        state.startedAt = player.level().getGameTime();
        state.knockedDown = knockdown;
        player.getPersistentData().putLong("megacore:combat_stunned_until",
                player.level().getGameTime() + Math.clamp(ticks, 1, 72_000));
        state.duration = Math.clamp(ticks, 1, 72_000);
        state.endedAt = state.startedAt + state.duration;
        state.queuedUntil = 0L;
        sync(player, state);
    }

    /**
     * For ATTACK the wind-up covers ages below duration * windup, for example ticks 0 to 5 when
     * duration is 12 and windup 0.5; a TECHNIQUE counts as winding up for its whole length.
     */
    public static boolean windingUp(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        return state != null && ((state.action == Action.ATTACK && player.level().getGameTime()
                - state.startedAt < state.duration * state.profile.windup()) || state.action == Action.TECHNIQUE);
    }

    /**
     * An attack already past its wind-up is dropped to IDLE first so that canUseSkill can pass and
     * an innate skill can follow it; an attack still winding up is left alone and blocks the
     * skill.
     */
    public static boolean prepareInnate(ServerPlayer player) {
        State state = state(player);
        if (state.action == Action.ATTACK && !windingUp(player)) idle(player, state);
        return canUseSkill(player);
    }

    /**
     * endedAt is one tick past startedAt + duration, so tick idles the charge on the first tick
     * after the full duration has elapsed. The technique id carries the "combat/" prefix that
     * snapshot strips again for the client.
     */
    public static boolean beginCharge(ServerPlayer player, String skill, int duration) {
        if (!canUseSkill(player)) return false;
        State state = state(player);
        state.action = Action.CHARGE;
        state.startedAt = player.level().getGameTime();
        state.duration = duration;
        state.endedAt = state.startedAt + duration + 1;
        state.weapon = player.getMainHandItem().copy();
        state.profile = CombatWeaponProfile.of(state.weapon);
        state.technique = ResourceLocation.fromNamespaceAndPath("megacore", "combat/" + skill);
        sync(player, state);
        return true;
    }

    /**
     * Matches on the id path only, with the same "combat/" prefix that beginCharge writes.
     */
    public static boolean charging(ServerPlayer player, String skill) {
        State state = STATES.get(player.getUUID());
        return state != null && state.action == Action.CHARGE && state.technique != null
                && state.technique.getPath().equals("combat/" + skill);
    }

    public static boolean endCharge(ServerPlayer player, String skill) {
        if (!charging(player, skill)) return false;
        idle(player, state(player));
        return true;
    }

    public static void releaseGuard(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        if (state != null && state.action == Action.GUARD) idle(player, state);
    }

    /**
     * Prefers the locked target when it is still harmful, within range (compared as squared
     * distance) and in line of sight; otherwise falls back to whatever the aim ray of the same
     * range finds, which may yield null.
     */
    public static LivingEntity target(ServerPlayer player, double range) {
        State state = STATES.get(player.getUUID());
        Entity target = state == null || state.target == null
                ? null : player.serverLevel().getEntity(state.target);
        if (SkillTargeting.harmful(player, target, false)
                && player.distanceToSqr(target) <= range * range && player.hasLineOfSight(target)) {
            return SkillTargeting.living(target);
        }
        return SkillTargeting.living(SkillTargeting.aim(player, range).entity());
    }

    public static void input(ServerPlayer player, CombatInputPayload input) {
        return;
    }

    private static void archivedInput(ServerPlayer player, CombatInputPayload input) {
        if (!player.isAlive() || player.isSpectator() || !playerActionEnabled(input.action())) return;
        State state = state(player);
        long now = player.level().getGameTime();
        if (input.action() == CombatInputPayload.Action.GUARD_END) {
            if (state.action == Action.GUARD) idle(player, state);
            return;
        }
        if (state.lastInputs.getOrDefault(input.action(), Long.MIN_VALUE) == now) return;
        state.lastInputs.put(input.action(), now);
        switch (input.action()) {
            case INNATE_START -> CombatInnateService.begin(player);
            case INNATE_END -> CombatInnateService.release(player);
            case MOVER_START -> CombatMovementService.begin(player);
            case MOVER_END -> CombatMovementService.release(player);
            case AIR_JUMP -> CombatMovementService.airJump(player);
            case IDENTITY -> CombatIdentityService.activate(player);
            case TOGGLE_MODE -> {
                if (!CombatSettings.get().canSwitchMode) return;
                player.getPersistentData().putBoolean(MODE, !battle(player));
                ClassSkillInputService.clearPlayerState(player);
                idle(player, state);
            }
            case LOCK, LOCK_LEFT, LOCK_RIGHT -> lock(player, state, input.action());
            case ATTACK -> {
                if (!battle(player) || ClassSkillInputService.isCasting(player)) return;
                if (state.action == Action.ATTACK) state.queuedUntil = now + 6;
                else if (canUseSkill(player)) beginAttack(player, state);
            }
            case GUARD_START -> {
                if (state.action == Action.GUARD) return;
                if (!battle(player) || !canUseSkill(player) || ClassSkillInputService.isCasting(player)
                        || CombatTrainingService.definition(player, "guard") == null
                        || !CombatWeaponProfile.of(player.getMainHandItem()).guards()) return;
                state.action = Action.GUARD;
                state.startedAt = now;
                state.guardStarted = now;
                state.duration = 0;
                state.profile = CombatWeaponProfile.of(player.getMainHandItem());
                state.weapon = player.getMainHandItem().copy();
                sync(player, state);
            }
            case DODGE -> {
                CombatSkillDefinition dodge = CombatTrainingService.definition(player, "dodge");
                boolean wakeup = state.action == Action.STAGGER && state.knockedDown
                        && now - state.startedAt >= 6;
                boolean emergency = CombatPassiveService.emergencyReady(player);
                boolean cancelAttack = (state.action == Action.ATTACK
                        || state.action == Action.TECHNIQUE) && CombatPassiveService.mayCancelAttack(player);
                if (!battle(player) || dodge == null || (!canUseSkill(player) && !wakeup && !cancelAttack
                        && (state.action != Action.STAGGER || !emergency)) || ClassSkillInputService.isCasting(player)
                        || !player.onGround()) return;
                float cost = wakeup ? 6.0F : dodge.mana();
                float before = ManaService.current(player);
                boolean useEmergency = !wakeup && emergency && (state.action == Action.STAGGER
                        || !ManaService.has(player, ClassStaminaService.modifiedCost(player, cost)));
                if (useEmergency) CombatPassiveService.useEmergency(player);
                else if (!ClassStaminaService.tryConsume(player, cost)) return;
                CombatStunService.clear(player);
                CombatPassiveService.dodgeStarted(player, Math.max(0.0F, before - ManaService.current(player)));
                Vec3 look = player.getLookAngle().multiply(1.0, 0.0, 1.0).normalize();
                Vec3 right = new Vec3(-look.z, 0.0, look.x);
                Vec3 motion = look.scale(input.forward()).add(right.scale(input.sideways()));
                if (motion.lengthSqr() < 0.01) motion = look.scale(-1.0);
                boolean step = dodge.id().equals("step");
                state.dodge = motion.normalize().scale(step ? 0.4 : 0.34);
                state.action = Action.DODGE;
                state.knockedDown = false;
                state.startedAt = now;
                state.duration = step ? 12 : 18;
                state.endedAt = now + state.duration;
                state.weapon = player.getMainHandItem().copy();
                EnchantmentEffects.shedShadow(player);
                sync(player, state);
                SpellTriggers.fire(player, SpellDefinition.Event.ROLL, null, null);
            }
        }
    }

    /**
     * Only these six actions are enabled; every other input action, including GUARD_START and
     * DODGE, yields false.
     */
    public static boolean playerActionEnabled(CombatInputPayload.Action action) {
        return switch (action) {
            case TOGGLE_MODE, LOCK, LOCK_LEFT, LOCK_RIGHT, ATTACK, GUARD_END -> true;
            default -> false;
        };
    }

    private static void beginAttack(ServerPlayer player, State state) {
        beginAttack(player, state, true);
    }

    /**
     * Starts a swing from the held weapon. A basic attack in mid-air first pays the air_slash
     * stamina cost and returns false with the state untouched when it cannot be paid; technique
     * calls pass basic = false and skip that cost, so they always reach the end and return true.
     */
    private static boolean beginAttack(ServerPlayer player, State state, boolean basic) {
        long now = player.level().getGameTime();
        // Basic attacks in mid-air pay the Air Slash stamina cost.
        boolean air = !player.onGround() && !player.isInWater() && !player.onClimbable();
        CombatSkillDefinition aerial = CombatSkillRepository.get("air_slash");
        if (basic && air && aerial != null && !ClassStaminaService.tryConsume(player, aerial.mana())) return false;
        CombatWeaponProfile profile = CombatWeaponProfile.of(player);
        // Within 30 ticks of the last attack and with the same weapon family the combo advances
        // and wraps, for example 2 to 0 when comboLength is 3; otherwise it restarts at 0.
        state.combo = now - state.lastAttack <= 30L && profile.family().equals(state.profile.family())
                ? (state.combo + 1) % profile.comboLength() : 0;
        state.profile = profile;
        state.weapon = player.getMainHandItem().copy();
        state.action = Action.ATTACK;
        state.secondaryWeapon = player.getOffhandItem().copy();
        // Dual wielding needs a sword or dagger in the main hand and an offhand item of the same
        // family; odd combo steps then swing the offhand.
        boolean dual = Set.of("sword", "dagger").contains(profile.family()) && !state.secondaryWeapon.isEmpty()
                && CombatWeaponProfile.of(state.secondaryWeapon).family().equals(profile.family());
        state.offhand = dual && state.combo % 2 == 1;
        // Motion precedence is air, then sprint, then dual, then the family style.
        state.motion = !player.onGround() && !player.isInWater() && !player.onClimbable() ? "air"
                : player.isSprinting() ? "sprint" : dual ? "dual" : CombatWeaponProfiles.style(player, profile.family());
        state.lastOrigin = player.getBoundingBox().getCenter();
        state.lastFacing = player.getLookAngle();
        state.technique = null;
        state.techniquePhase = 0;
        state.startedAt = now;
        state.lastAttack = now;
        state.queuedUntil = 0L;
        state.struck = 0;
        state.hits.clear();
        double speed = CombatAttributes.attackSpeed(player, player.getAttributeValue(Attributes.ATTACK_SPEED));
        // Duration is 20 / attack speed rounded, clamped to 4..200 ticks: speed 1.6 gives 12.5,
        // rounded to 13; speeds below 0.1 are treated as 0.1 and hit the 200 cap.
        state.duration = Math.clamp(Math.round(20.0 / Math.max(0.1, speed)), 4, 200);
        state.endedAt = now + state.duration;
        // For an offhand swing the speed is recomputed while CombatAttackHand treats the offhand
        // as active, and the duration and end tick are replaced with that result.
        if (state.offhand) {
            double[] offSpeed = {speed};
            CombatAttackHand.run(player, true, () -> offSpeed[0] = CombatAttributes.attackSpeed(player,
                    player.getAttributeValue(Attributes.ATTACK_SPEED)));
            state.duration = Math.clamp(Math.round(20.0 / Math.max(0.1, offSpeed[0])), 4, 200);
            state.endedAt = now + state.duration;
        }
        player.swing(state.offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, true);
        sync(player, state);
        return true;
    }

    public static boolean beginTechnique(ServerPlayer player, ResourceLocation skill, boolean dash) {
        return beginTechnique(player, skill, dash, 0);
    }

    /**
     * beginAttack clears technique and techniquePhase, so they are set only after it returns. A
     * dash stores a 0.25-block horizontal step along the look direction in the dodge vector, which
     * tick applies during the first half of the swing.
     */
    public static boolean beginTechnique(ServerPlayer player, ResourceLocation skill,
                                         boolean dash, int phase) {
        if (!canUseSkill(player)) return false;
        State state = state(player);
        if (!beginAttack(player, state, false)) return false;
        state.technique = skill;
        state.techniquePhase = phase;
        state.dodge = dash ? player.getLookAngle().multiply(1.0, 0.0, 1.0).normalize().scale(0.25) : Vec3.ZERO;
        SkillPresentation.impact(player, skill);
        return true;
    }

    /**
     * Runs before each player tick and drives every timed action; the order matters because each
     * cancel returns before the contact window and end check run.
     */
    private static void tick(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        State state = state(player);
        long now = player.level().getGameTime();
        if (!player.isAlive() || player.isSpectator()) {
            if (state.action != Action.IDLE) idle(player, state);
            return;
        }
        // A locked target that is no longer harmful or is farther than 15 blocks (225 is 15
        // squared) is released.
        if (state.target != null) {
            Entity target = player.serverLevel().getEntity(state.target);
            if (!SkillTargeting.harmful(player, target, false) || player.distanceToSqr(target) > 225.0) {
                state.target = null;
                sync(player, state);
            }
        }
        // ItemStack.isSameItem compares only the item type, so changing count or components keeps
        // the action while switching to another item cancels it; IDLE and STAGGER are exempt.
        if (state.action != Action.IDLE && state.action != Action.STAGGER
                && !ItemStack.isSameItem(player.getMainHandItem(), state.weapon)) {
            idle(player, state);
            return;
        }
        if (state.action == Action.ATTACK && state.offhand
                && !ItemStack.isSameItem(player.getOffhandItem(), state.secondaryWeapon)) {
            idle(player, state);
            return;
        }
        int age = (int) (now - state.startedAt);
        if (state.action == Action.ATTACK) {
            // The technique dash only runs for ages below half the duration and only when the
            // moved box is free of collisions; the teleport resyncs the client with the
            // server-side move.
            if (state.technique != null && state.dodge.lengthSqr() > 0.0 && age < state.duration / 2
                    && player.level().noCollision(player, player.getBoundingBox().move(state.dodge))) {
                player.move(MoverType.SELF, state.dodge);
                player.connection.teleport(player.getX(), player.getY(), player.getZ(),
                        player.getYRot(), player.getXRot());
            }
            // Contact starts at round(duration * windup), at least 1, and stays open for three
            // ticks: duration 13 with windup 0.4 gives 5.2, rounded to 5, so ticks 5, 6 and 7.
            int contact = Math.max(1, Math.round(state.duration * state.profile.windup()));
            if (age >= contact && age <= contact + 2) attackWindow(player, state);
            // Stored after the window so the next tick's sweep starts from this tick's position
            // and facing.
            state.lastOrigin = player.getBoundingBox().getCenter();
            state.lastFacing = player.getLookAngle();
        } else if (state.action == Action.DODGE) {
            // Dodge speed falls linearly to zero over the duration: with duration 18 at age 9 the
            // factor is 0.5 of the stored vector.
            Vec3 movement = state.dodge.scale(Math.max(0.0, 1.0 - (double) age / state.duration));
            if (player.level().noCollision(player, player.getBoundingBox().move(movement))) {
                player.move(MoverType.SELF, movement);
                player.connection.teleport(player.getX(), player.getY(), player.getZ(),
                        player.getYRot(), player.getXRot());
            }
        }
        // GUARD has no end tick and lasts until released. An attack that received a queued input
        // within its last stretch idles and then immediately starts the next swing, which can
        // still fail in mid-air if the stamina cost cannot be paid.
        if (state.action != Action.GUARD && state.action != Action.IDLE && now >= state.endedAt) {
            boolean queued = state.action == Action.ATTACK && state.queuedUntil >= now;
            idle(player, state);
            if (queued) beginAttack(player, state);
        }
        if (state.action != Action.GUARD && state.guardPenalty > 0.0F) {
            state.guardPenalty = Math.max(0.0F, state.guardPenalty - 0.03F);
        }
        // Periodic resync every 20 ticks, in addition to the immediate syncs on each transition.
        if (player.tickCount % 20 == 0) sync(player, state);
    }

    /**
     * Sweeps the weapon volume from last tick's pose to this tick's pose and attacks the nearest
     * valid entities first. Spears and sprint attacks use a thrust shape with 0.7 instead of reach
     * and an arc of 0; the interaction-range bonus is range minus 3, floored at -1, so the default
     * range of 3 adds nothing.
     */
    private static void attackWindow(ServerPlayer player, State state) {
        boolean thrust = state.profile.family().equals("spear") || state.motion.equals("sprint");
        double reachBonus = Math.max(-1.0, player.entityInteractionRange() - 3.0);
        List<Entity> targets = MeleeContactGeometry.sweep(player, state.lastOrigin,
                        player.getBoundingBox().getCenter(), state.lastFacing, player.getLookAngle(),
                        state.profile.reach() + reachBonus,
                        thrust ? 0.7 : state.profile.reach(), 1.6, 0.0,
                        thrust ? 0.0 : state.profile.arc(), entity -> canMeleeHit(player, entity))
                .stream().sorted(Comparator.comparingDouble(player::distanceToSqr)).toList();
        for (Entity part : targets) {
            LivingEntity target = SkillTargeting.living(part);
            // Cap is the weapon's target count plus the MAX_STRIKES attribute minus 1, clamped to
            // 1..128; for example 2 targets with 1 strike allows 2 hits per swing.
            int maxTargets = Math.clamp(state.profile.maxTargets()
                    + (int) CombatAttributes.value(player, CombatAttributes.MAX_STRIKES) - 1, 1, 128);
            // The hits set is checked before counting, so the same living entity reached through
            // another part or on a later window tick is skipped.
            if (state.struck < maxTargets && state.hits.add(target.getUUID())) {
                state.struck++;
                ServerPlayer previous = RESOLVING_ATTACK.get();
                CombatAttackTickerAccessor access = (CombatAttackTickerAccessor) player;
                int ticker = access.megacore$getAttackTicker();
                try {
                    RESOLVING_ATTACK.set(player);
                    // The attack ticker is raised to at least the swing duration for the vanilla
                    // attack call and restored in finally, together with the previous
                    // RESOLVING_ATTACK value, even if the attack throws.
                    access.megacore$setAttackTicker(Math.max(ticker, state.duration));
                    CombatAttackHand.run(player, state.offhand, () -> CombatHitProperties.run(
                            new CombatHitProperties(state.profile.armorNegation(),
                                    state.profile.impact(), Math.max(1,
                                    Math.round(state.profile.impact() * 5.0F)), false, false), () -> {
                                // Technique swings run inside ClassSkillDamageContext for the
                                // technique id, while basic swings use the plain vanilla attack.
                                if (state.technique == null) player.attack(part);
                                else ClassSkillDamageContext.run(state.technique, () -> {
                                    player.attack(part);
                                    return true;
                                });
                                return true;
                            }));
                } finally {
                    access.megacore$setAttackTicker(ticker);
                    if (previous == null) RESOLVING_ATTACK.remove();
                    else RESOLVING_ATTACK.set(previous);
                }
            }
        }
    }

    /**
     * Rejects self, dead, non-attackable and invulnerable targets, allies, tamed animals owned by
     * the player, targets forbidden by WildHostileCombatPolicy and players that
     * player.canHarmPlayer refuses.
     */
    private static boolean canMeleeHit(ServerPlayer player, Entity entity) {
        LivingEntity target = SkillTargeting.living(entity);
        return target != null && target != player && target.isAlive() && target.isAttackable()
                && !target.isInvulnerable() && !player.isAlliedTo(target)
                && (!(target instanceof TamableAnimal pet) || !pet.isOwnedBy(player))
                && !WildHostileCombatPolicy.forbidden(player, target)
                && (!(target instanceof Player other) || player.canHarmPlayer(other));
    }

    /**
     * Runs at HIGHEST priority so it sees clicks before other handlers. Attacks issued by this
     * class pass untouched; casting a trophy cancels the click; outside battle mode vanilla melee
     * continues only when the settings allow it.
     */
    private static void attackRequested(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (RESOLVING_ATTACK.get() == player) return;
        if (ActiveTrophyService.isCasting(player)) {
            event.setCanceled(true);
            return;
        }
        if (!battle(player)) {
            if (!CombatSettings.get().allowVanillaMelee) event.setCanceled(true);
            return;
        }
        // In battle mode the vanilla hit is canceled and the click is passed to input as an ATTACK
        // payload with zero forward and sideways values.
        event.setCanceled(true);
        input(player, new CombatInputPayload(CombatInputPayload.Action.ATTACK, 0, 0));
    }

    /**
     * Damage tagged BYPASSES_INVULNERABILITY skips all handling, as do non-player targets and
     * players without a State entry.
     */
    private static void incoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        State state = STATES.get(player.getUUID());
        if (state == null) return;
        long age = player.level().getGameTime() - state.startedAt;
        // Dodge invulnerability covers ages 2 to 10 inclusive: a roll begun at tick 100 ignores
        // hits from tick 102 to 110. Sources tagged BYPASSES_ARMOR still land.
        if (state.action == Action.DODGE && age >= 2 && age <= 10
                && !event.getSource().is(DamageTypeTags.BYPASSES_ARMOR)) {
            event.setCanceled(true);
            CombatPassiveService.dodged(player, event.getSource().getEntity());
            CombatIdentityService.defended(player, event.getSource().getEntity(), "dodge");
            SpellTriggers.fire(player, SpellDefinition.Event.EVASION, event.getSource().getEntity(), null);
            return;
        }
        Vec3 origin = event.getSource().getSourcePosition();
        // Guard handling below runs only when playerActionEnabled admits GUARD_START.
        if (!playerActionEnabled(CombatInputPayload.Action.GUARD_START)) return;
        boolean automaticGuard = CombatPassiveService.state(player).getLong("LiechtenauerUntil")
                > player.level().getGameTime() && (state.action == Action.ATTACK || state.action == Action.IDLE);
        CombatSkillDefinition guard = automaticGuard ? CombatSkillRepository.get("guard")
                : CombatTrainingService.definition(player, "guard");
        if (CombatHitProperties.current() != null && CombatHitProperties.current().bypassGuard()) return;
        if ((state.action != Action.GUARD && !automaticGuard) || guard == null || origin == null) return;
        boolean advanced = guard.id().equals("impact_guard");
        boolean special = event.getSource().is(DamageTypeTags.IS_PROJECTILE)
                || event.getSource().is(DamageTypeTags.IS_EXPLOSION)
                || event.getSource().is(DamageTypeTags.IS_FIRE)
                || event.getSource().is(DamageTypeTags.BYPASSES_ARMOR);
        if ((event.getSource().is(DamageTypeTags.BYPASSES_SHIELD) && !advanced)
                || (special && !advanced && !guard.id().equals("parrying"))) return;
        Vec3 direction = origin.subtract(player.position()).multiply(1, 0, 1).normalize();
        if (player.getLookAngle().multiply(1, 0, 1).normalize().dot(direction) < 0.2) return;
        boolean parry = guard.id().equals("parrying")
                && player.level().getGameTime() - state.guardStarted <= guard.parameter("window", 8.0F);
        if (special && !advanced && !parry) return;
        float penalty = advanced && state.profile.family().equals("greatsword")
                ? guard.parameter("superior_penalty", 0.20F) : guard.parameter("penalty", 0.60F);
        float cost = parry || automaticGuard ? 0.0F : Math.max(0.0F, event.getAmount())
                * (penalty + state.guardPenalty);
        if (!ClassStaminaService.tryConsume(player, cost)) {
            stagger(player, 20);
            return;
        }
        if (advanced && special && !parry) event.setAmount(event.getAmount()
                * guard.parameter("residual_damage", 0.20F));
        else event.setCanceled(true);
        if (!parry) state.guardPenalty += penalty;
        CombatIdentityService.defended(player, event.getSource().getEntity(), parry ? "parry" : "block");
        CombatBossService.blocked(event.getSource().getEntity(), player);
        SpellTriggers.fire(player, SpellDefinition.Event.SHIELD_BLOCK, event.getSource().getEntity(), null);
        player.level().playSound(null, player.blockPosition(),
                parry ? SoundEvents.ANVIL_LAND : SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS,
                0.5F, parry ? 1.8F : 1.0F);
        player.serverLevel().sendParticles(ParticleTypes.CRIT, player.getX(),
                player.getEyeY() - 0.2, player.getZ(), 6, 0.3, 0.3, 0.3, 0.1);
    }

    private static void lock(ServerPlayer player, State state, CombatInputPayload.Action command) {
        if (command == CombatInputPayload.Action.LOCK && state.target != null) {
            state.target = null;
            sync(player, state);
            return;
        }
        List<LivingEntity> candidates = player.level().getEntitiesOfClass(LivingEntity.class,
                        player.getBoundingBox().inflate(15.0), entity -> SkillTargeting.harmful(player, entity, false)
                                && player.hasLineOfSight(entity) && player.distanceToSqr(entity) <= 225.0)
                .stream().sorted(Comparator.comparingDouble(entity -> {
                    Vec3 delta = entity.getBoundingBox().getCenter().subtract(player.getEyePosition());
                    return Math.atan2(delta.x, delta.z);
                })).toList();
        if (candidates.isEmpty()) {
            state.target = null;
            sync(player, state);
            return;
        }
        if (command == CombatInputPayload.Action.LOCK || state.target == null) {
            state.target = candidates.stream().min(Comparator.comparingDouble(entity -> {
                Vec3 delta = entity.getBoundingBox().getCenter().subtract(player.getEyePosition());
                return 1.0 - delta.normalize().dot(player.getLookAngle()) + delta.length() * 0.001;
            })).orElseThrow().getUUID();
        } else {
            int index = 0;
            for (int i = 0; i < candidates.size(); i++) if (candidates.get(i).getUUID().equals(state.target)) index = i;
            int next = Math.floorMod(index + (command == CombatInputPayload.Action.LOCK_LEFT ? -1 : 1), candidates.size());
            state.target = candidates.get(next).getUUID();
        }
        sync(player, state);
    }

    /**
     * Only action, technique owner, duration and start tick are reset; combo and lastAttack stay,
     * so a new attack within 30 ticks of the last one continues the combo. startedAt becomes the
     * tick the idle began.
     */
    private static void idle(ServerPlayer player, State state) {
        state.action = Action.IDLE;
        state.techniqueOwner = null;
        state.duration = 0;
        state.startedAt = player.level().getGameTime();
        sync(player, state);
    }

    /**
     * The target id is -1 when nothing is locked or the entity is not loaded. While charging, the
     * family field carries "charge_" plus the skill name, with substring(7) dropping the "combat/"
     * prefix. A dodge with duration 12 is reported as "step" and any other duration as "roll"; a
     * knockdown stagger reports "knockdown".
     */
    private static CombatStatePayload snapshot(ServerPlayer player, State state) {
        Entity target = state.target == null ? null : player.serverLevel().getEntity(state.target);
        return new CombatStatePayload(player.getId(), player.level().dimension().location(),
                battle(player), state.action.name(), state.startedAt, state.duration, state.combo,
                target == null ? -1 : target.getId(),
                state.action == Action.CHARGE && state.technique != null
                        ? "charge_" + state.technique.getPath().substring(7) : state.profile.family(),
                state.profile.windup(), state.action == Action.DODGE
                ? state.duration == 12 ? "step" : "roll"
                : state.action == Action.STAGGER && state.knockedDown ? "knockdown" : state.motion,
                state.offhand);
    }

    /**
     * Sent to the player and to everyone tracking them, so both the owner and watchers animate the
     * same state.
     */
    private static void sync(ServerPlayer player, State state) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, snapshot(player, state));
    }
}
