/*
 * Implements two archer skills on shared static maps keyed by UUID and compared against game time.
 * Marked Shot arms the player in ARMED_UNTIL. The next arrow that player owns to join a level
 * while armed becomes an entry in EMPOWERED_ARROWS. That arrow gets a damage bonus in
 * onIncomingDamage, and once its damage lands onDamageApplied turns it into a per-archer mark in
 * MARKS, which boosts later arrows from the same archer. Arrow Rain resolves instantly around a
 * ray-cast point. The server tick purges expired entries, and death, logout and server stop clear
 * state.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.combat.OwnedCombatService;
import com.elneren.megacore.loot.RpgAffixType;
import com.elneren.megacore.loot.RpgWeaponService;
import com.elneren.megacore.quest.CampaignPowerService;
import com.elneren.megacore.quest.QuestService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ArcherSkillService {
    /**
     * 160 ticks is 8 seconds at 20 ticks per second, before reducedCooldownTicks applies rune and
     * talent reductions.
     */
    public static final int MARKED_SHOT_COOLDOWN_TICKS = 160;
    public static final float MARKED_SHOT_STAMINA_COST = 3.0F;
    /**
     * Window after arming in which a newly spawned arrow is empowered.
     */
    public static final int ARMED_TICKS = 100;
    /**
     * The mark lasts this long from the moment the empowered arrow's damage is applied, and a
     * later empowered hit on the same target resets it.
     */
    public static final int MARK_DURATION_TICKS = 120;
    /**
     * Base percent for the empowered hit only; onIncomingDamage adds talent and rank percents on
     * top.
     */
    public static final int MARKED_ARROW_DAMAGE_BONUS_PERCENT = 25;
    /**
     * Flat percent for every other arrow from the same archer against a target that archer has
     * marked; it never stacks with the empowered bonus.
     */
    public static final int MARK_FOLLOWUP_DAMAGE_BONUS_PERCENT = 10;

    public static final int ARROW_RAIN_COOLDOWN_TICKS = 300;
    public static final float ARROW_RAIN_STAMINA_COST = 5.0F;
    /**
     * Length of the aim ray cast from the eye; a ray that hits nothing centres the rain at its far
     * end.
     */
    public static final double ARROW_RAIN_RANGE = 18.0D;
    public static final double ARROW_RAIN_RADIUS = 3.0D;

    /**
     * 600 ticks, or 30 seconds, that an empowered arrow keeps its status while in flight.
     */
    private static final int ARROW_TRACK_TICKS = 600;
    /**
     * Player UUID to the game time up to which that player's next arrow becomes empowered.
     */
    private static final Map<UUID, Long> ARMED_UNTIL = new HashMap<>();
    /**
     * Arrow UUID to its owner and expiry; an entry is removed on the first damaging hit, on expiry
     * or on the owner's cleanup.
     */
    private static final Map<UUID, EmpoweredArrow> EMPOWERED_ARROWS = new HashMap<>();
    /**
     * Expiry per attacker and target pair, so several archers can hold separate marks on the same
     * target.
     */
    private static final Map<MarkKey, Long> MARKS = new HashMap<>();

    private ArcherSkillService() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ArcherSkillService::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(ArcherSkillService::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(ArcherSkillService::onDamageApplied);
        NeoForge.EVENT_BUS.addListener(ArcherSkillService::onPlayerDeath);
        NeoForge.EVENT_BUS.addListener(ArcherSkillService::onServerTick);
        NeoForge.EVENT_BUS.addListener(ArcherSkillService::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(ArcherSkillService::onServerStopped);
    }

    /**
     * The checks run in this order so that stamina is spent only after every other check passes.
     * The cooldown starts when the skill is armed, not when the arrow fires. A non-archer gets a
     * message, while a dead or spectating player is ignored silently. The cooldown text shows
     * seconds to one decimal: 37 ticks shows as "1.9".
     */
    public static void tryUseMarkedShot(ServerPlayer player) {
        if (ClassService.combatSchool(player) != PlayerClass.ARCHER) {
            fail(player, "message.megacore.marked_shot.archer_only");
            return;
        }
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }
        int remainingTicks = remainingCooldownTicks(player);
        if (remainingTicks > 0) {
            ClassTechniqueHudService.sync(player);
            player.displayClientMessage(Component.translatable("message.megacore.marked_shot.cooldown",
                    String.format(Locale.ROOT, "%.1f", remainingTicks / 20.0F)), true);
            return;
        }

        ItemStack weapon = player.getMainHandItem();
        if (!isArcherBow(weapon)) {
            fail(player, "message.megacore.marked_shot.bow_required");
            return;
        }
        if (!OwnedCombatService.canUseSkill(player)) {
            fail(player, "message.megacore.marked_shot.busy");
            return;
        }
        if (!ClassStaminaService.tryConsume(player, MARKED_SHOT_STAMINA_COST)) {
            fail(player, "message.megacore.marked_shot.no_stamina");
            return;
        }

        long now = player.serverLevel().getGameTime();
        // Arming again before firing just moves the deadline; it never stacks.
        ARMED_UNTIL.put(player.getUUID(), now + ARMED_TICKS);
        ClassSkillService.setCooldownReadyAt(player, ClassSkillIds.MARKED_SHOT, now + markedShotCooldownTicks(player, weapon));
        ClassTechniqueHudService.sync(player);
        player.displayClientMessage(Component.translatable("message.megacore.marked_shot.armed"), true);
        player.serverLevel().sendParticles(ParticleTypes.ENCHANTED_HIT,
                player.getX(), player.getEyeY(), player.getZ(),
                8, 0.25D, 0.18D, 0.25D, 0.02D);
    }

    /**
     * Only a PRESS action triggers the skill. The method returns true only when the rain actually
     * fired. Creative players skip both the ammo check and ammo consumption.
     */
    public static boolean handleArrowRainInput(ServerPlayer player, ClassSkillInputAction action, int heldTicks) {
        if (action != ClassSkillInputAction.PRESS
                || ClassService.combatSchool(player) != PlayerClass.ARCHER
                || !player.isAlive() || player.isSpectator()) {
            return false;
        }
        int remainingTicks = remainingArrowRainCooldownTicks(player);
        if (remainingTicks > 0) {
            player.displayClientMessage(Component.translatable("message.megacore.arrow_rain.cooldown",
                    String.format(Locale.ROOT, "%.1f", remainingTicks / 20.0F)), true);
            return false;
        }
        ItemStack weapon = player.getMainHandItem();
        if (!isArcherBow(weapon)) {
            fail(player, "message.megacore.arrow_rain.bow_required");
            return false;
        }
        ItemStack ammo = player.getProjectile(weapon);
        if (!player.getAbilities().instabuild && ammo.isEmpty()) {
            fail(player, "message.megacore.arrow_rain.arrow_required");
            return false;
        }
        if (!OwnedCombatService.canUseSkill(player)) {
            fail(player, "message.megacore.arrow_rain.busy");
            return false;
        }
        if (!ClassStaminaService.tryConsume(player, ARROW_RAIN_STAMINA_COST)) {
            fail(player, "message.megacore.arrow_rain.no_stamina");
            return false;
        }
        if (!player.getAbilities().instabuild) {
            // Enchantments may reduce the ammo use to zero, in which case nothing is taken from
            // the stack.
            int ammoUse = EnchantmentHelper.processAmmoUse(player.serverLevel(), weapon, ammo, 1);
            if (ammoUse > 0) {
                ammo.shrink(ammoUse);
            }
        }

        // The ray stops at block colliders and ignores fluids. When it misses, the centre sits at
        // the full 18-block reach, which may be mid-air.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(ARROW_RAIN_RANGE));
        HitResult hit = player.serverLevel().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 center = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
        SkillPresentation.impact(player, ClassSkillIds.ARROW_RAIN);
        resolveArrowRain(player, center);
        long now = player.serverLevel().getGameTime();
        ClassSkillService.setCooldownReadyAt(player, ClassSkillIds.ARROW_RAIN, now + arrowRainCooldownTicks(player, weapon));
        ClassTechniqueHudService.sync(player);
        return true;
    }

    /**
     * Damage is 4 plus 2 per rank, and rank is floored at 1, so rank 3 deals 10. The box reaches 3
     * blocks horizontally and 2.5 blocks vertically. The squared-distance test then trims it to a
     * sphere of about 3.9 blocks, since the square root of 15.25 is roughly 3.905. All players are
     * excluded, including the caster.
     */
    private static void resolveArrowRain(ServerPlayer player, Vec3 center) {
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        int rank = Math.max(1, ClassSkillService.rank(player, ClassSkillIds.ARROW_RAIN));
        float damage = 4.0F + rank * 2.0F;
        AABB area = new AABB(center, center).inflate(ARROW_RAIN_RADIUS, 2.5D, ARROW_RAIN_RADIUS);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, candidate ->
                candidate.isAlive() && candidate != player && !(candidate instanceof Player))) {
            if (target.distanceToSqr(center) > 15.25D) {
                continue;
            }
            // Captured before the hit so that only a kill caused by this rain credits the quest.
            boolean wasAlive = target.isAlive();
            // The hurt call runs inside the skill damage context, so other damage handlers can
            // tell the source skill; damaged holds hurt's own result.
            boolean damaged = ClassSkillDamageContext.run(ClassSkillIds.ARROW_RAIN,
                    () -> target.hurt(target.damageSources().playerAttack(player), damage));
            if (damaged) {
                level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.75D), target.getZ(),
                        9, 0.24D, 0.45D, 0.24D, 0.08D);
            }
            if (wasAlive && !target.isAlive()) {
                QuestService.onSkillKill(player, ClassSkillIds.ARROW_RAIN);
            }
        }
        // Places 24 visual points 15 degrees apart. The square-root radius spreads them across the
        // disc rather than crowding the centre: index 0 sits about 0.43 blocks out and index 23
        // about 2.97 blocks out.
        for (int index = 0; index < 24; index++) {
            double angle = index * Math.PI * 2.0D / 24.0D;
            double radius = ARROW_RAIN_RADIUS * Math.sqrt((index + 0.5D) / 24.0D);
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            double ceilingY = availableVisualTop(level, player, new Vec3(x, center.y + 0.5D, z));
            level.sendParticles(ParticleTypes.END_ROD, x, ceilingY, z,
                    2, 0.0D, 0.15D, 0.0D, 0.02D);
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, x, center.y + 0.25D, z,
                    2, 0.04D, 0.12D, 0.04D, 0.01D);
        }
        level.playSound(null, BlockPos.containing(center), SoundEvents.CROSSBOW_SHOOT,
                SoundSource.PLAYERS, 1.0F, 0.72F);
    }

    /**
     * Casts upward 7 blocks from the floor point. Under a ceiling, the particles spawn 0.2 below
     * the hit but never less than 1 block above the floor. For example, with the floor at 64.5, a
     * ceiling hit at 67 gives 66.8, while a hit at 65 gives 65.5.
     */
    private static double availableVisualTop(
            net.minecraft.server.level.ServerLevel level, ServerPlayer player, Vec3 floor) {
        Vec3 top = floor.add(0.0D, 7.0D, 0.0D);
        HitResult ceiling = level.clip(new ClipContext(floor, top,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return ceiling.getType() == HitResult.Type.MISS
                ? top.y
                : Math.max(floor.y + 1.0D, ceiling.getLocation().y - 0.2D);
    }

    /**
     * Decides whether a kill by this player's own arrow counts as a Marked Shot kill. A mark on
     * the target is removed and resynced even when it has expired. A live mark answers true at
     * once and leaves any empowered entry in place. Otherwise the arrow's empowered entry is
     * consumed and counts only if it belongs to this player and has not expired.
     */
    public static boolean consumeMarkedShotKill(ServerPlayer player, LivingEntity target, DamageSource source) {
        if (!(source.getDirectEntity() instanceof AbstractArrow arrow) || arrow.getOwner() != player) {
            return false;
        }
        MarkKey key = new MarkKey(player.getUUID(), target.getUUID());
        long now = player.serverLevel().getGameTime();
        Long markedUntil = MARKS.get(key);
        if (markedUntil != null) {
            MARKS.remove(key);
            syncMarkedShotMarker(player.getServer(), target.getUUID());
            if (now < markedUntil) {
                return true;
            }
        }
        EmpoweredArrow empowered = EMPOWERED_ARROWS.remove(arrow.getUUID());
        return empowered != null
                && empowered.attacker().equals(player.getUUID())
                && now <= empowered.expiresAt();
    }

    /**
     * Once the ready time has passed, it is reset to 0 so later reads skip the write. The result
     * is clamped into int range.
     */
    public static int remainingCooldownTicks(ServerPlayer player) {
        long readyAt = ClassSkillService.cooldownReadyAt(player, ClassSkillIds.MARKED_SHOT);
        long remaining = readyAt - player.serverLevel().getGameTime();
        if (remaining <= 0) {
            if (readyAt != 0L) {
                ClassSkillService.setCooldownReadyAt(player, ClassSkillIds.MARKED_SHOT, 0L);
            }
            return 0;
        }
        return (int) Math.min(remaining, Integer.MAX_VALUE);
    }

    public static int remainingArrowRainCooldownTicks(ServerPlayer player) {
        long readyAt = ClassSkillService.cooldownReadyAt(player, ClassSkillIds.ARROW_RAIN);
        long remaining = readyAt - player.serverLevel().getGameTime();
        if (remaining <= 0) {
            if (readyAt != 0L) {
                ClassSkillService.setCooldownReadyAt(player, ClassSkillIds.ARROW_RAIN, 0L);
            }
            return 0;
        }
        return (int) Math.min(remaining, Integer.MAX_VALUE);
    }

    /**
     * Uses the currently held item, so the displayed value follows whatever weapon is in the main
     * hand.
     */
    public static int arrowRainCooldownTicks(ServerPlayer player) {
        return arrowRainCooldownTicks(player, player.getMainHandItem());
    }

    public static int cooldownTicks(ServerPlayer player) {
        return markedShotCooldownTicks(player, player.getMainHandItem());
    }

    /**
     * A read-only query that never removes the entry; it returns 0 when the player has no entry or
     * the time has passed.
     */
    public static int armedRemainingTicks(ServerPlayer player) {
        Long armedUntil = ARMED_UNTIL.get(player.getUUID());
        if (armedUntil == null) {
            return 0;
        }
        long remaining = armedUntil - player.serverLevel().getGameTime();
        return (int) Math.max(0L, Math.min(remaining, Integer.MAX_VALUE));
    }

    /**
     * Drops arming, this player's in-flight empowered arrows and every mark this player owns. Each
     * affected target is then resynced, so its marker reflects any marks from other archers that
     * remain.
     */
    public static void clearPlayerState(ServerPlayer player) {
        UUID playerId = player.getUUID();
        clearArmedState(player);
        EMPOWERED_ARROWS.entrySet().removeIf(entry -> entry.getValue().attacker().equals(playerId));

        Set<UUID> changedTargets = new HashSet<>();
        MARKS.keySet().removeIf(key -> {
            if (!key.attacker().equals(playerId)) {
                return false;
            }
            changedTargets.add(key.target());
            return true;
        });
        changedTargets.forEach(targetId -> syncMarkedShotMarker(player.getServer(), targetId));
    }

    public static void clearArmedState(ServerPlayer player) {
        ARMED_UNTIL.remove(player.getUUID());
    }

    /**
     * Empowers the first arrow owned by an armed archer that joins a server level. An expired
     * arming is dropped here and the HUD is refreshed. If the main hand holds no archer bow, the
     * arming is kept and this arrow is not empowered.
     */
    private static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof AbstractArrow arrow)
                || !(arrow.getOwner() instanceof ServerPlayer player)
                || ClassService.combatSchool(player) != PlayerClass.ARCHER) {
            return;
        }
        Long armedUntil = ARMED_UNTIL.get(player.getUUID());
        long now = level.getGameTime();
        if (armedUntil == null) {
            return;
        }
        if (now > armedUntil) {
            ARMED_UNTIL.remove(player.getUUID());
            ClassTechniqueHudService.sync(player);
            return;
        }
        if (!isArcherBow(player.getMainHandItem())) {
            return;
        }

        ARMED_UNTIL.remove(player.getUUID());
        ClassTechniqueHudService.sync(player);
        EMPOWERED_ARROWS.put(arrow.getUUID(), new EmpoweredArrow(player.getUUID(), now + ARROW_TRACK_TICKS));
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, arrow.getX(), arrow.getY(), arrow.getZ(),
                5, 0.08D, 0.08D, 0.08D, 0.01D);
    }

    /**
     * Runs before damage is applied. An empowered arrow takes precedence and returns early, so it
     * never also gets the mark bonus. The talent part is capped at 40, so 25 + 40 + a 10 rank
     * bonus gives a multiplier of 1.75. The entry is left in place for onDamageApplied to remove.
     */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof Player
                || !(event.getEntity().level() instanceof ServerLevel level)
                || !(event.getSource().getDirectEntity() instanceof AbstractArrow arrow)
                || !(event.getSource().getEntity() instanceof ServerPlayer attacker)
                || ClassService.combatSchool(attacker) != PlayerClass.ARCHER) {
            return;
        }
        long now = level.getGameTime();

        EmpoweredArrow empowered = EMPOWERED_ARROWS.get(arrow.getUUID());
        if (empowered != null && empowered.attacker().equals(attacker.getUUID()) && now <= empowered.expiresAt()) {
            int bonus = MARKED_ARROW_DAMAGE_BONUS_PERCENT
                    + Math.min(40, ClassTalentService.talentBonus(attacker, ClassTalentStat.CLASS_SKILL_DAMAGE))
                    + ClassSkillService.activeRankDamageBonusPercent(attacker, ClassSkillIds.MARKED_SHOT);
            event.setAmount(event.getAmount() * (1.0F + bonus / 100.0F));
            return;
        }

        MarkKey mark = new MarkKey(attacker.getUUID(), event.getEntity().getUUID());
        Long markedUntil = MARKS.get(mark);
        if (markedUntil == null) {
            return;
        }
        // The expiry tick itself counts as expired, the same boundary the tick purge uses.
        if (now >= markedUntil) {
            MARKS.remove(mark);
            syncMarkedShotMarker(level.getServer(), event.getEntity().getUUID());
            return;
        }
        event.setAmount(event.getAmount() * (1.0F + MARK_FOLLOWUP_DAMAGE_BONUS_PERCENT / 100.0F));
    }

    /**
     * Only damage above zero that has actually landed converts an empowered arrow into a mark.
     * Removing the entry here means one arrow can mark only once. This handler does not check the
     * attacker's class.
     */
    private static void onDamageApplied(LivingDamageEvent.Post event) {
        if (event.getNewDamage() <= 0.0F
                || event.getEntity() instanceof Player
                || !(event.getEntity().level() instanceof ServerLevel level)
                || !(event.getSource().getDirectEntity() instanceof AbstractArrow arrow)
                || !(event.getSource().getEntity() instanceof ServerPlayer attacker)) {
            return;
        }
        EmpoweredArrow empowered = EMPOWERED_ARROWS.remove(arrow.getUUID());
        long now = level.getGameTime();
        if (empowered == null || !empowered.attacker().equals(attacker.getUUID()) || now > empowered.expiresAt()) {
            return;
        }
        LivingEntity target = event.getEntity();
        // Overwrites any earlier expiry, so a second empowered hit refreshes the mark to a full
        // 120 ticks.
        MARKS.put(new MarkKey(attacker.getUUID(), target.getUUID()), now + MARK_DURATION_TICKS);
        syncMarkedShotMarker(level.getServer(), target.getUUID());
        level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.65D), target.getZ(),
                14, 0.28D, 0.35D, 0.28D, 0.08D);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, target.getX(), target.getY(0.8D), target.getZ(),
                7, 0.22D, 0.28D, 0.22D, 0.02D);
        level.playSound(null, target.blockPosition(), SoundEvents.ARROW_HIT_PLAYER,
                SoundSource.PLAYERS, 0.75F, 1.25F);
    }

    /**
     * Overworld game time is the clock for all three maps. Marks go at now >= expiry, while arming
     * and arrows go at now > expiry, matching the inclusive checks in their handlers.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        long now = event.getServer().overworld().getGameTime();
        ARMED_UNTIL.entrySet().removeIf(entry -> now > entry.getValue());
        EMPOWERED_ARROWS.entrySet().removeIf(entry -> now > entry.getValue().expiresAt());
        Set<UUID> expiredTargets = new HashSet<>();
        MARKS.entrySet().removeIf(entry -> {
            if (now < entry.getValue()) {
                return false;
            }
            expiredTargets.add(entry.getKey().target());
            return true;
        });
        expiredTargets.forEach(targetId -> syncMarkedShotMarker(event.getServer(), targetId));
    }

    private static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearPlayerState(player);
        }
    }

    private static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearPlayerState(player);
        }
    }

    /**
     * Static maps outlive a server instance, so clearing them keeps a later server in the same
     * process from seeing stale UUIDs.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        ARMED_UNTIL.clear();
        EMPOWERED_ARROWS.clear();
        MARKS.clear();
    }

    /**
     * Both conditions must hold: the item must carry the archer weapon class and be a vanilla bow
     * or crossbow item.
     */
    public static boolean isArcherBow(ItemStack stack) {
        return RpgWeaponService.weaponClass(stack) == PlayerClass.ARCHER
                && (stack.getItem() instanceof BowItem || stack.getItem() instanceof CrossbowItem);
    }

    private static int markedShotCooldownTicks(ServerPlayer player, ItemStack weapon) {
        return reducedCooldownTicks(player, weapon, MARKED_SHOT_COOLDOWN_TICKS);
    }

    private static int arrowRainCooldownTicks(ServerPlayer player, ItemStack weapon) {
        return reducedCooldownTicks(player, weapon, ARROW_RAIN_COOLDOWN_TICKS);
    }

    /**
     * Rune and talent percents are summed and capped at the talent service maximum, and the result
     * never drops below 20 ticks. For example, a base of 160 with 25 percent reduction gives 120,
     * and a base of 300 with 30 percent gives 210.
     */
    private static int reducedCooldownTicks(ServerPlayer player, ItemStack weapon, int baseTicks) {
        int reductionPercent = CampaignPowerService.effectiveRuneValue(player, weapon, RpgAffixType.SKILL_COOLDOWN)
                + ClassTalentService.talentBonus(player, ClassTalentStat.SKILL_COOLDOWN);
        reductionPercent = Math.min(ClassTalentService.MAX_SKILL_COOLDOWN_REDUCTION_PERCENT, reductionPercent);
        return Math.max(20, Math.round(baseTicks * (1.0F - reductionPercent / 100.0F)));
    }

    private static void fail(ServerPlayer player, String translationKey) {
        player.displayClientMessage(Component.translatable(translationKey), true);
    }

    /**
     * Scans every mark and takes the latest expiry across all attackers. With no marks,
     * orElse(now) yields 0. For example, marks ending in 30 and 90 ticks give 90.
     */
    static int markedShotRemainingTicks(LivingEntity target) {
        long now = target.level().getGameTime();
        long latestExpiry = MARKS.entrySet().stream()
                .filter(entry -> entry.getKey().target().equals(target.getUUID()))
                .mapToLong(Map.Entry::getValue)
                .max()
                .orElse(now);
        return (int) Math.max(0L, Math.min(latestExpiry - now, Integer.MAX_VALUE));
    }

    /**
     * Does nothing when the entity is not found in any loaded level.
     */
    private static void syncMarkedShotMarker(MinecraftServer server, UUID targetId) {
        LivingEntity target = findLivingEntity(server, targetId);
        if (target != null) {
            ClassDebuffEffects.syncMarkedShot(target, markedShotRemainingTicks(target));
        }
    }

    /**
     * Returns the first LivingEntity with this UUID, searching level by level; it returns null if
     * none is found.
     */
    private static LivingEntity findLivingEntity(MinecraftServer server, UUID targetId) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity rawTarget = level.getEntity(targetId);
            if (rawTarget instanceof LivingEntity target) {
                return target;
            }
        }
        return null;
    }

    /**
     * Record equality by components lets the attacker check compare UUIDs by value.
     */
    private record EmpoweredArrow(UUID attacker, long expiresAt) {
    }

    /**
     * Component-based equals and hashCode make this record usable as the MARKS key for a pair.
     */
    private record MarkKey(UUID attacker, UUID target) {
    }
}
