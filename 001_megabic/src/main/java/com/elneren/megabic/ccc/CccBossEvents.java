/*
 * Server-side event handlers for one castle boss, a vanilla Skeleton carrying the "ser_marrow"
 * tag. Every 10 ticks, tick binds the first such skeleton found inside the castle to
 * CccCastleData. It then sets the boss up once, refreshes its rank and boss bar, swaps its weapon
 * by range, mounts it once and later calls guards. Every 20 ticks, tick also keeps
 * "camping_trader" wandering traders in place. State lives in two places: the saved castle data
 * (bound UUID, defeated, rewarded) and per-entity persistent tags. death records the kill, while
 * death and playerTick both retry the reward unlock and the quest trigger until they succeed.
 */
package com.elneren.megabic.ccc;

import com.elneren.megabic.illager.IllagerExplorationQuests;
import com.elneren.megabic.illager.SideBossContent;
import com.elneren.megabic.illager.SideBossGeometry;
import com.elneren.megacore.combat.BossRank;
import com.elneren.megacore.combat.BossRankService;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.notification.BossVictoryService;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRewardChestService;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

final class CccBossEvents {
    /**
     * Persistent-data key used on both traders and the boss. Each entity has its own tag, so the
     * two uses never collide.
     */
    private static final String INITIALIZED = "megabic_ccc_initialized";

    /**
     * Returns null for any body that is not the boss. Otherwise it returns a descriptor with the
     * fixed id megabic:ser_marrow and the body's current display name.
     */
    static void registerVictories() { BossVictoryService.registerAdapter(body -> !isBoss(body) ? null : new BossVictoryService.Descriptor("megabic:ser_marrow",
            QuestMarkerText.fromComponent(body.getDisplayName()), "", true)); }
    /**
     * Leaving the level, as on chunk unload, only suspends the boss bar, and the next tick pass
     * resumes it.
     */
    static void leave(EntityLeaveLevelEvent event) { if (event.getLevel() instanceof ServerLevel level && isBoss(event.getEntity())) CccBossHud.suspend(level.getServer(), event.getEntity().getUUID()); }
    /**
     * Both checks are needed, because an ordinary skeleton with the tag, or a different mob with
     * it, fails one of them.
     */
    private static boolean isBoss(Entity entity) { return entity instanceof Skeleton && entity.getTags().contains("ser_marrow"); }
    /**
     * True only when a castle record exists, is in this dimension and has structure bounds, and X
     * and Z lie within those bounds widened by 32 blocks. Y is ignored. Example: bounds minX 100,
     * maxX 200 accept X from 68 to 232.
     */
    private static boolean inCastle(Entity entity, ServerLevel level) {
        AuthoredLocationRecord record = CccContent.castle(level.getServer());
        if (record == null || !record.dimension().equals(level.dimension().location())) return false;
        return record.structureBounds().map(b -> entity.getX() >= b.minX() - 32 && entity.getX() <= b.maxX() + 32
                && entity.getZ() >= b.minZ() - 32 && entity.getZ() <= b.maxZ() + 32).orElse(false);
    }

    static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        // Re-applied every 20 ticks. A despawn delay of 0 stops the vanilla countdown, which only
        // runs while the delay is positive. The 12-block leash is set once, around wherever the
        // trader stands at its first check.
        if (entity instanceof WanderingTrader merchant && entity.getTags().contains("camping_trader") && entity.tickCount % 20 == 0) {
            merchant.setDespawnDelay(0);
            merchant.setPersistenceRequired();
            if (!merchant.getPersistentData().getBoolean(INITIALIZED)) {
                merchant.restrictTo(merchant.blockPosition(), 12);
                merchant.setWanderTarget(merchant.blockPosition());
                merchant.getPersistentData().putBoolean(INITIALIZED, true);
            }
        }
        // Boss work runs only on every tenth tick and only while the boss is alive.
        if (!isBoss(entity) || !entity.isAlive() || entity.tickCount % 10 != 0) return;
        Skeleton boss = (Skeleton) entity;
        CccCastleData data = CccCastleData.get(level);
        // An unbound skeleton is bound only while it is inside the castle. bind ignores a new UUID
        // once another is stored, hence the re-check, so any second tagged skeleton is skipped.
        if (!data.owns(boss.getUUID())) {
            if (!inCastle(boss, level)) return;
            data.bind(boss.getUUID());
            if (!data.owns(boss.getUUID())) return;
        }
        CompoundTag tag = boss.getPersistentData();
        // One-time setup flagged in the boss's own tag. Clamping with min lowers health to the new
        // cap but never heals: a boss at 20 stays at 20, and one at 200 drops to 150.
        if (!tag.getBoolean(INITIALIZED)) {
            boss.setPersistenceRequired();
            boss.setCustomName(Component.translatable("entity.megabic.ser_marrow"));
            boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(150.0D);
            boss.setHealth(Math.min(boss.getHealth(), 150.0F));
            tag.putBoolean(INITIALIZED, true);
        }
        // Rank and boss bar are refreshed on every pass, not only at setup.
        BossRankService.assign(boss, BossRank.BOSS);
        CccBossHud.update(level, boss);
        LivingEntity target = boss.getTarget();
        if (target == null || !target.isAlive()) return;
        // A squared distance of 25 or less means within 5 blocks. In that range the boss gets an
        // iron sword with Knockback II; otherwise it gets a bow with Power V and Punch II. A new
        // stack is built only when the held item is not already the wanted type, and it replaces
        // the old stack.
        boolean melee = boss.distanceToSqr(target) <= 25.0D;
        Item wanted = melee ? Items.IRON_SWORD : Items.BOW;
        if (!boss.getMainHandItem().is(wanted)) {
            ItemStack weapon = new ItemStack(wanted);
            HolderLookup.RegistryLookup<Enchantment> enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            weapon.enchant(enchantments.getOrThrow(melee ? Enchantments.KNOCKBACK : Enchantments.POWER), melee ? 2 : 5);
            if (!melee) weapon.enchant(enchantments.getOrThrow(Enchantments.PUNCH), 2);
            boss.setItemSlot(EquipmentSlot.MAINHAND, weapon);
        }
        // The horse is made at most once and only while health is above 49. The flag is set only
        // when addFreshEntity succeeds, so a failed add retries on a later pass. A fire resistance
        // duration of -1 is infinite.
        if (boss.getHealth() > 49.0F && !tag.getBoolean("ccc_horse_created")) {
            SkeletonHorse horse = EntityType.SKELETON_HORSE.create(level);
            if (horse != null) {
                horse.moveTo(boss.position());
                horse.setPersistenceRequired();
                horse.addTag("marrow_steed");
                horse.getAttribute(Attributes.MAX_HEALTH).setBaseValue(30.0D);
                horse.setHealth(30.0F);
                horse.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.13D);
                horse.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, -1, 0, false, false));
                if (level.addFreshEntity(horse)) { boss.startRiding(horse, true); tag.putBoolean("ccc_horse_created", true); }
            }
        }
        // Low-health phase: summon archer guards, at most two nearby, on a cooldown
        long next = tag.getLong("ccc_next_reinforcement");
        // A missing key reads as 0, so the first pass at 49 health or less fires at once. The
        // cooldown is pushed 300 ticks ahead even when no guard spawns; for example, game time
        // 12000 gives 12300.
        if (boss.getHealth() <= 49.0F && level.getGameTime() >= next) {
            // The tag carries the boss UUID, so only this boss's own guards within 24 blocks count
            // toward the limit of two.
            String owner = "ccc_guard_" + boss.getUUID();
            List<Skeleton> guards = level.getEntitiesOfClass(Skeleton.class, boss.getBoundingBox().inflate(24.0D), s -> s.getTags().contains(owner));
            if (guards.size() < 2) {
                Skeleton guard = EntityType.SKELETON.create(level);
                if (guard != null) {
                    guard.moveTo(boss.getX() + 2.0D, boss.getY(), boss.getZ());
                    guard.addTag(owner);
                    guard.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
                    guard.setTarget(target);
                    // A guard that would collide or touch liquid is dropped without retry until
                    // the next cooldown ends.
                    if (level.noCollision(guard) && !level.containsAnyLiquid(guard.getBoundingBox())) level.addFreshEntity(guard);
                }
            }
            tag.putLong("ccc_next_reinforcement", level.getGameTime() + 300L);
        }
    }

    /**
     * Binding first covers a boss killed inside the castle before a tick pass bound it, because
     * defeat ignores an unbound UUID. Only players whose quest is ACTIVE get the trigger.
     */
    static void death(LivingDeathEvent event) {
        if (!isBoss(event.getEntity()) || !(event.getEntity().level() instanceof ServerLevel level)) return;
        LivingEntity boss = event.getEntity();
        CccCastleData data = CccCastleData.get(level);
        if (inCastle(boss, level)) data.bind(boss.getUUID());
        data.defeat(boss.getUUID());
        unlock(level);
        CccBossHud.close(level.getServer(), boss.getUUID());
        if (data.defeated()) for (ServerPlayer player : level.getServer().getPlayerList().getPlayers())
            if (QuestProgress.status(player, CccContent.QUEST) == QuestStatus.ACTIVE)
                QuestService.onExternalTrigger(player, CccContent.DEFEATED);
    }

    /**
     * Does nothing until the boss is defeated or once the reward is taken. The rewarded flag is
     * set only when the chest unlock reports success, so a failed unlock retries on later calls.
     */
    private static void unlock(ServerLevel level) {
        CccCastleData data = CccCastleData.get(level);
        if (!data.defeated() || data.rewarded()) return;
        SideBossGeometry.castle(level.getServer().overworld()).ifPresent(a -> {
            if (QuestRewardChestService.unlockAuthored(level.getServer().overworld(), a.reward(),
                    SideBossContent.REWARD, Component.translatable("entity.megabic.ser_marrow").getString())) data.reward();
        });
    }
    /**
     * Runs once a second per player. It records a castle visit, retries the unlock, and fires the
     * trigger for players who join or accept the quest after the kill.
     */
    static void playerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        IllagerExplorationQuests.acceptVisited(player, CccContent.CASTLE);
        unlock(player.serverLevel());
        if (QuestProgress.status(player, CccContent.QUEST) == QuestStatus.ACTIVE
                && CccCastleData.get(player.serverLevel()).defeated())
            QuestService.onExternalTrigger(player, CccContent.DEFEATED);
    }
}
