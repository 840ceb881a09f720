/*
 * Lets a rogue or archer arm a bleed that the next matching hit applies, and applies the warrior's
 * Deep Wound bleed straight from the damage context. tryUse checks class, liveness, cooldown,
 * weapon, busy state and stamina in that order, then stores an ArmedBleed and starts the cooldown
 * at once. onDamageApplied consumes that armed entry on a hit against a living non-player target
 * and hands the bleed to BleedingService. Armed deliveries are also noted per target for four
 * ticks so consumeSkillKill can credit a kill to the skill. Both static maps are keyed by UUID,
 * timed in game ticks, swept every server tick and cleared on death, logout and server stop.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.combat.OwnedCombatService;
import com.elneren.megacore.loot.RpgAffixType;
import com.elneren.megacore.quest.CampaignPowerService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class BleedingSkillService {
    /**
     * Base cooldown of 10 seconds at 20 ticks per second, 200 ticks, before the reductions in
     * cooldownTicks.
     */
    public static final int COOLDOWN_TICKS = 10 * 20;
    /**
     * Arming window of 100 ticks; a matching hit on or before the expiry tick triggers the bleed.
     */
    public static final int ARMED_TICKS = 5 * 20;
    public static final float STAMINA_COST = 2.0F;

    /**
     * One armed entry per player UUID; a new put replaces any earlier entry, which can happen once
     * cooldown reductions bring the cooldown below the arming window.
     */
    private static final Map<UUID, ArmedBleed> ARMED = new HashMap<>();
    /**
     * Keyed by the target's UUID, so a later delivery on the same target overwrites the earlier
     * one whoever dealt it.
     */
    private static final Map<UUID, RecentDelivery> RECENT_DELIVERIES = new HashMap<>();

    private BleedingSkillService() {
    }

    public static void register() {
        final IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(BleedingSkillService::onDamageApplied);
        bus.addListener(BleedingSkillService::onServerTick);
        bus.addListener(BleedingSkillService::onPlayerDeath);
        bus.addListener(BleedingSkillService::onPlayerLogout);
        bus.addListener(BleedingSkillService::onServerStopped);
    }

    /**
     * Returns true only when the bleed was armed; every failure shows an action-bar message except
     * the dead or spectator case.
     */
    public static boolean tryUse(final ServerPlayer player, final ResourceLocation skillId) {
        // Deep Wound never passes here, because warriors map to false; its bleed comes only
        // through the damage-context path in onDamageApplied.
        if (!isBleedingSkillForClass(skillId, ClassService.combatSchool(player))) {
            fail(player, "message.megacore.bleeding_skill.wrong_class");
            return false;
        }
        if (!player.isAlive() || player.isSpectator()) {
            return false;
        }
        // The call also resets a stored ready time that has already passed back to 0.
        final int remainingTicks = remainingCooldownTicks(player, skillId);
        if (remainingTicks > 0) {
            ClassTechniqueHudService.sync(player);
            // Shown in seconds with one decimal, e.g. 30 remaining ticks become "1.5".
            player.displayClientMessage(Component.translatable(
                    "message.megacore.bleeding_skill.cooldown",
                    String.format(Locale.ROOT, "%.1f", remainingTicks / 20.0F)
            ), true);
            return false;
        }
        if (!hasRequiredWeapon(player, skillId)) {
            fail(player, "message.megacore.bleeding_skill.class_weapon_required");
            return false;
        }
        if (!OwnedCombatService.canUseSkill(player)) {
            fail(player, "message.megacore.bleeding_skill.busy");
            return false;
        }
        // Stamina is checked last, so a request refused for any earlier reason costs nothing.
        if (!ClassStaminaService.tryConsume(player, STAMINA_COST)) {
            fail(player, "message.megacore.bleeding_skill.no_stamina");
            return false;
        }

        final long now = player.serverLevel().getGameTime();
        // The entry expires at now + 100; the cooldown below starts at arming, not when the bleed
        // lands.
        ARMED.put(player.getUUID(), new ArmedBleed(skillId, now + ARMED_TICKS));
        ClassDebuffEffects.syncArmed(player, skillId, ARMED_TICKS);
        ClassSkillService.setCooldownReadyAt(player, skillId, now + cooldownTicks(player, skillId));
        ClassTechniqueHudService.sync(player);
        player.displayClientMessage(Component.translatable("message.megacore.bleeding_skill.armed"), true);
        player.serverLevel().sendParticles(
                ParticleTypes.CRIMSON_SPORE,
                player.getX(),
                player.getEyeY() - 0.25,
                player.getZ(),
                8,
                0.24,
                0.2,
                0.24,
                0.015
        );
        return true;
    }

    /**
     * Runs after damage is applied. Bleed damage itself is skipped so bleed ticks can't trigger
     * new bleeds, as are zero damage, player targets and attackers that aren't server players.
     */
    private static void onDamageApplied(final LivingDamageEvent.Post event) {
        if (BleedDamageContext.isActiveFor(event.getSource())
                || event.getNewDamage() <= 0.0F
                || event.getEntity() instanceof Player
                || !(event.getEntity() instanceof LivingEntity target)
                || !(event.getSource().getEntity() instanceof ServerPlayer attacker)) {
            return;
        }

        final long now = attacker.serverLevel().getGameTime();
        final ResourceLocation contextualSkill = ClassSkillDamageContext.activeSkillId();
        // When Deep Wound is the skill currently dealing damage, the bleed applies straight away
        // without arming. The method returns either way, so that hit never consumes an armed
        // bleed.
        if (ClassSkillIds.DEEP_WOUND.equals(contextualSkill)) {
            if (ClassService.combatSchool(attacker) == PlayerClass.WARRIOR
                    && matchesDelivery(attacker, event.getSource(), contextualSkill)) {
                applyBleeding(attacker, target, event.getNewDamage(), contextualSkill, now, false);
            }
            return;
        }

        // An expired entry can still sit in the map until the next server tick, so the expiry is
        // checked here as well.
        final ArmedBleed armed = ARMED.get(attacker.getUUID());
        if (armed == null
                || now > armed.expiresAt()
                || !matchesDelivery(attacker, event.getSource(), armed.skillId())) {
            return;
        }

        // The entry is removed before the bleed is applied, so one arming yields one bleed; it is
        // spent even if the target turns out to be immune.
        ARMED.remove(attacker.getUUID());
        ClassDebuffEffects.syncArmed(attacker, null, 0);
        ClassTechniqueHudService.sync(attacker);
        applyBleeding(attacker, target, event.getNewDamage(), armed.skillId(), now, true);
    }

    /**
     * Immune targets get only a message. The skill rank is passed on to BleedingService.apply.
     * Only armed deliveries, flagged by trackImmediateKill, are recorded for kill credit.
     */
    private static void applyBleeding(
            final ServerPlayer attacker,
            final LivingEntity target,
            final float triggeringDamage,
            final ResourceLocation skillId,
            final long now,
            final boolean trackImmediateKill
    ) {
        if (BleedingService.isImmune(target)) {
            fail(attacker, "message.megacore.bleeding_skill.immune");
            return;
        }
        BleedingService.apply(
                attacker,
                target,
                triggeringDamage,
                ClassSkillService.rank(attacker, skillId)
        );
        if (trackImmediateKill) {
            // Credit window: a delivery at tick 1000 can be claimed through tick 1004 inclusive.
            RECENT_DELIVERIES.put(target.getUUID(), new RecentDelivery(
                    attacker.getUUID(),
                    skillId,
                    now + 4L
            ));
        }
    }

    /**
     * Returns the skill id when this attacker's delivery on the target is still within its window,
     * otherwise null. The entry is removed even when the attacker doesn't match, so any call
     * consumes it.
     */
    public static ResourceLocation consumeSkillKill(final ServerPlayer attacker, final LivingEntity target) {
        final RecentDelivery delivery = RECENT_DELIVERIES.remove(target.getUUID());
        if (delivery == null
                || !delivery.attacker().equals(attacker.getUUID())
                || attacker.serverLevel().getGameTime() > delivery.expiresAt()) {
            return null;
        }
        return delivery.skillId();
    }

    /**
     * The weapon is checked again at hit time, so swapping weapons after arming spoils the
     * delivery. Barbed Shot needs an arrow owned by the attacker; the other skills need direct
     * damage from the attacker.
     */
    private static boolean matchesDelivery(
            final ServerPlayer attacker,
            final DamageSource source,
            final ResourceLocation skillId
    ) {
        if (!hasRequiredWeapon(attacker, skillId)) {
            return false;
        }
        if (skillId.equals(ClassSkillIds.BARBED_SHOT)) {
            return source.getDirectEntity() instanceof AbstractArrow arrow
                    && arrow.getOwner() == attacker;
        }
        return source.isDirect() && source.getDirectEntity() == attacker;
    }

    /**
     * Deep Wound needs a warrior greatsword with an empty off hand, Bloodletting a dagger in each
     * hand, Barbed Shot an archer bow in the main hand; any other id yields false.
     */
    private static boolean hasRequiredWeapon(final ServerPlayer player, final ResourceLocation skillId) {
        if (skillId.equals(ClassSkillIds.DEEP_WOUND)) {
            return WarriorSkillService.isWarriorGreatsword(player.getMainHandItem())
                    && player.getOffhandItem().isEmpty();
        }
        if (skillId.equals(ClassSkillIds.BLOODLETTING)) {
            return RogueSkillService.isDagger(player.getMainHandItem())
                    && RogueSkillService.isDagger(player.getOffhandItem());
        }
        return skillId.equals(ClassSkillIds.BARBED_SHOT)
                && ArcherSkillService.isArcherBow(player.getMainHandItem());
    }

    static boolean isBleedingSkillForClass(final ResourceLocation skillId, final PlayerClass playerClass) {
        return switch (playerClass) {
            case WARRIOR -> false;
            case ROGUE -> ClassSkillIds.BLOODLETTING.equals(skillId);
            case ARCHER -> ClassSkillIds.BARBED_SHOT.equals(skillId);
            case ADVENTURER, NONE -> false;
        };
    }

    /**
     * A stored value of 0 means no cooldown. A positive remainder is capped at Integer.MAX_VALUE
     * before the narrowing cast.
     */
    public static int remainingCooldownTicks(final ServerPlayer player, final ResourceLocation skillId) {
        final long readyAt = ClassSkillService.cooldownReadyAt(player, skillId);
        final long remaining = readyAt - player.serverLevel().getGameTime();
        if (remaining <= 0L) {
            if (readyAt != 0L) {
                ClassSkillService.setCooldownReadyAt(player, skillId, 0L);
            }
            return 0;
        }
        return (int) Math.min(remaining, Integer.MAX_VALUE);
    }

    /**
     * Rune and talent reductions are summed, capped, then applied. For example, 25 percent gives
     * round(200 * 0.75) = 150 ticks. The result never goes below 20 ticks.
     */
    public static int cooldownTicks(final ServerPlayer player, final ResourceLocation skillId) {
        final ItemStack weapon = player.getMainHandItem();
        final int reductionPercent = CampaignPowerService.effectiveRuneValue(
                        player,
                        weapon,
                        RpgAffixType.SKILL_COOLDOWN
                )
                + ClassTalentService.talentBonus(player, ClassTalentStat.SKILL_COOLDOWN);
        final int capped = Math.min(ClassTalentService.MAX_SKILL_COOLDOWN_REDUCTION_PERCENT, reductionPercent);
        return Math.max(20, Math.round(COOLDOWN_TICKS * (1.0F - capped / 100.0F)));
    }

    /**
     * Returns 0 unless the armed skill is the one asked about; an expired entry not yet swept also
     * yields 0.
     */
    public static int armedRemainingTicks(final ServerPlayer player, final ResourceLocation skillId) {
        final ArmedBleed armed = ARMED.get(player.getUUID());
        if (armed == null || !armed.skillId().equals(skillId)) {
            return 0;
        }
        final long remaining = armed.expiresAt() - player.serverLevel().getGameTime();
        return (int) Math.max(0L, Math.min(remaining, Integer.MAX_VALUE));
    }

    /**
     * Same as above for whichever skill is armed.
     */
    static int armedRemainingTicks(final ServerPlayer player) {
        final ArmedBleed armed = ARMED.get(player.getUUID());
        if (armed == null) {
            return 0;
        }
        final long remaining = armed.expiresAt() - player.serverLevel().getGameTime();
        return (int) Math.max(0L, Math.min(remaining, Integer.MAX_VALUE));
    }

    /**
     * Null when nothing is armed; it may return the id of an expired entry that hasn't been swept
     * yet.
     */
    static ResourceLocation armedSkillId(final ServerPlayer player) {
        final ArmedBleed armed = ARMED.get(player.getUUID());
        return armed == null ? null : armed.skillId();
    }

    private static void onServerTick(final ServerTickEvent.Post event) {
        // Time comes from the overworld, while arming and hits read the player's own level.
        final long now = event.getServer().overworld().getGameTime();
        final Set<UUID> expired = new HashSet<>();
        // Expired ids are collected during removeIf and synced afterwards, so no player lookups or
        // effect changes run while the map is being iterated. Players no longer online are
        // skipped.
        ARMED.entrySet().removeIf(entry -> {
            if (now <= entry.getValue().expiresAt()) {
                return false;
            }
            expired.add(entry.getKey());
            return true;
        });
        expired.forEach(playerId -> {
            final ServerPlayer player = event.getServer().getPlayerList().getPlayer(playerId);
            if (player != null) {
                ClassDebuffEffects.syncArmed(player, null, 0);
                ClassTechniqueHudService.sync(player);
            }
        });
        RECENT_DELIVERIES.entrySet().removeIf(entry -> now > entry.getValue().expiresAt());
    }

    private static void onPlayerDeath(final LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearPlayerState(player);
        }
    }

    private static void onPlayerLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearPlayerState(player);
        }
    }

    /**
     * The maps are static, so they would otherwise carry state into the next server started in the
     * same JVM.
     */
    private static void onServerStopped(final ServerStoppedEvent event) {
        ARMED.clear();
        RECENT_DELIVERIES.clear();
    }

    /**
     * Clears only the armed entry and its marker; kill-credit entries stay.
     */
    public static void clearArmedState(final ServerPlayer player) {
        ARMED.remove(player.getUUID());
        ClassDebuffEffects.syncArmed(player, null, 0);
    }

    public static void clearPlayerState(final ServerPlayer player) {
        clearArmedState(player);
        // Drops deliveries this player made as attacker; entries where the player is the target
        // are left alone.
        RECENT_DELIVERIES.entrySet().removeIf(entry -> entry.getValue().attacker().equals(player.getUUID()));
    }

    private static void fail(final ServerPlayer player, final String translationKey) {
        // The true flag sends the message to the action bar instead of chat.
        player.displayClientMessage(Component.translatable(translationKey), true);
    }

    private record ArmedBleed(ResourceLocation skillId, long expiresAt) {
    }

    /**
     * attacker is the UUID of the player whose armed hit delivered the bleed.
     */
    private record RecentDelivery(UUID attacker, ResourceLocation skillId, long expiresAt) {
    }
}
