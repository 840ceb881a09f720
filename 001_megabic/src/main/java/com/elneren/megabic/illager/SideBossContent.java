/*
 * Wires side bosses into play: one summon item per catalog boss, boss setup on entity ticks, and
 * defeat, reward and quest progress. A catalog mob claims its site through owns, which binds the
 * first eligible mob's UUID in SideBossData and admits only that body afterwards. On that body's
 * death the defeat is recorded once, the authored reward chest is unlocked and the defeated
 * trigger is fired for online players. The player tick repeats unlock and complete every second,
 * so players who were offline and rewards that could not be unlocked yet catch up later. guide
 * points a quest at the living boss or at its anchor.
 */
package com.elneren.megabic.illager;

import com.elneren.megacore.combat.BossRank;
import com.elneren.megacore.combat.BossRankService;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.notification.BossVictoryService;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestEntityTargetService;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRewardChestService;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SideBossContent {
    public static final ResourceLocation REWARD = ResourceLocation.parse("megarewards:chests/side_locations/boss_reward");
    private static final String INITIALIZED = "megabic_side_boss_initialized";
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megabic");
    /**
     * The items are queued on ITEMS when the class loads, one per boss in catalog order with stack
     * size 1; they only become registered items once register passes ITEMS to the mod event bus.
     */
    public static final List<DeferredItem<SideBossSummonItem>> SUMMON_ITEMS = SideBossCatalog.ALL.stream()
            .map(boss -> ITEMS.registerItem(boss.name() + "_summon", properties -> new SideBossSummonItem(properties, boss),
                    new Item.Properties().stacksTo(1))).toList();

    private SideBossContent() {}

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        SideBossHud.register();
        // The adapter gives each catalog boss a victory descriptor built from its boss id and name
        // key, and returns null for any entity that is not in the catalog.
        BossVictoryService.registerAdapter(entity -> {
            SideBossCatalog.Boss boss = SideBossCatalog.forEntity(entity);
            return boss == null ? null : new BossVictoryService.Descriptor(boss.bossId().toString(),
                    QuestMarkerText.compose(boss.nameKey()), "", true);
        });
        // The creative tab event is sent on the mod bus passed in, while the gameplay events below
        // go on the NeoForge game bus.
        bus.addListener(SideBossContent::creative);
        NeoForge.EVENT_BUS.addListener(SideBossContent::tick);
        // Death handling runs at the lowest priority and is not called for deaths that an earlier
        // listener cancelled.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, SideBossContent::death);
        NeoForge.EVENT_BUS.addListener(SideBossContent::leave);
        NeoForge.EVENT_BUS.addListener(SideBossContent::playerTick);
    }

    public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) SUMMON_ITEMS.forEach(event::accept);
    }

    /**
     * Persistence, name and boss rank are applied on every call, but health and gear are set only
     * once per mob, guarded by the INITIALIZED flag in its persistent data, so reloading or
     * reticking a damaged boss does not heal or re-equip it.
     */
    public static void configure(Mob mob, SideBossCatalog.Boss boss) {
        mob.setPersistenceRequired();
        mob.setCustomName(Component.translatable(boss.nameKey()));
        BossRankService.assign(mob, BossRank.BOSS);
        if (mob.getPersistentData().getBoolean(INITIALIZED)) return;
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(boss.health());
        // Current health is set to the new maximum, so the boss starts at full health.
        mob.setHealth(boss.health());
        // Gear is chosen by boss name before entity type: balloon_captain and drilling_foreman get
        // their own kits, citadel_illusioner gets a bow through the illusioner branch, and the
        // three evoker bosses get no gear.
        if (boss.name().equals("balloon_captain")) {
            ItemStack crossbow = new ItemStack(Items.CROSSBOW);
            HolderLookup.RegistryLookup<Enchantment> enchantments = mob.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            crossbow.enchant(enchantments.getOrThrow(Enchantments.QUICK_CHARGE), 2);
            crossbow.enchant(enchantments.getOrThrow(Enchantments.MULTISHOT), 1);
            mob.setItemSlot(EquipmentSlot.MAINHAND, crossbow);
            mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.GOLDEN_HELMET));
        } else if (boss.name().equals("drilling_foreman")) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
            mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
            mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(9D);
        } else if (boss.entity().equals("minecraft:illusioner")) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        }
        // Drop chances of zero stop the main-hand and head items from dropping on death.
        mob.setDropChance(EquipmentSlot.MAINHAND, 0F);
        mob.setDropChance(EquipmentSlot.HEAD, 0F);
        mob.getPersistentData().putBoolean(INITIALIZED, true);
    }

    /**
     * Preview mobs and mobs outside the overworld never own a site. Once a body is bound, only
     * that UUID owns it. An unbound site is claimed by the first mob within 8 blocks of the boss
     * anchor, and only if the site has a recorded singleton in this dimension: an offset of
     * (8,0,0) gives a distSqr of 64 and binds, while (8,1,0) gives 65 and does not.
     */
    private static boolean owns(ServerLevel level, Mob mob, SideBossCatalog.Boss boss) {
        if (mob.getTags().contains(SideBossCatalog.PREVIEW_TAG) || level.dimension() != Level.OVERWORLD) return false;
        SideBossData data = SideBossData.get(level);
        UUID bound = data.body(boss.location());
        if (bound != null) return bound.equals(mob.getUUID());
        Optional<AuthoredLocationRecord> site = AuthoredLocationAuthority.record(level.getServer(), LocationKey.worldSingleton(boss.location()));
        Optional<SideBossGeometry.Anchors> anchors = SideBossGeometry.anchors(level, boss);
        if (site.isEmpty() || anchors.isEmpty() || !site.orElseThrow().dimension().equals(level.dimension().location())
                || mob.blockPosition().distSqr(anchors.orElseThrow().boss()) > 64D) return false;
        return data.bind(boss.location(), mob.getUUID());
    }

    private static void tick(EntityTickEvent.Post event) {
        // Only living mobs on the server are handled, and only every tenth tick of the mob's own
        // tick count, to limit catalog scans.
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level) || !mob.isAlive() || mob.tickCount % 10 != 0) return;
        SideBossCatalog.Boss boss = SideBossCatalog.forEntity(mob);
        if (boss == null) return;
        boolean preview = mob.getTags().contains(SideBossCatalog.PREVIEW_TAG);
        // Preview mobs skip ownership, so they are still configured and shown on the HUD without
        // binding any site.
        if (!preview && !owns(level, mob, boss)) return;
        configure(mob, boss);
        SideBossHud.update(level, mob, boss);
    }

    private static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) return;
        SideBossCatalog.Boss boss = SideBossCatalog.forEntity(mob);
        if (boss == null) return;
        // Only the bound body's first death counts, because defeat refuses a second call; the HUD
        // is closed for any catalog mob that dies, owner or not.
        if (owns(level, mob, boss) && SideBossData.get(level).defeat(boss.location(), mob.getUUID())) {
            unlock(level, boss);
            for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) complete(player, boss);
        }
        SideBossHud.close(level.getServer(), mob.getUUID());
    }

    private static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && SideBossCatalog.forEntity(event.getEntity()) != null)
            SideBossHud.leave(level.getServer(), event.getEntity().getUUID());
    }

    private static void playerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        ServerLevel level = player.getServer().overworld();
        // Every 20 player ticks, all six sites are checked; both calls are repeat-safe because
        // unlock stops once a site is rewarded and complete stops unless the quest is active.
        for (SideBossCatalog.Boss boss : SideBossCatalog.ALL) if (SideBossData.get(level).defeated(boss.location())) {
            unlock(level, boss);
            complete(player, boss);
        }
    }

    private static void unlock(ServerLevel level, SideBossCatalog.Boss boss) {
        SideBossData data = SideBossData.get(level);
        // Nothing happens before victory or after the reward is recorded.
        if (!data.defeated(boss.location()) || data.rewarded(boss.location())) return;
        SideBossGeometry.anchors(level, boss).ifPresent(anchors -> {
            // The rewarded flag is set only when unlockAuthored returns true; if the anchors are
            // missing or the unlock fails, the next player tick tries again.
            if (QuestRewardChestService.unlockAuthored(level, anchors.reward(), REWARD,
                    QuestMarkerText.compose(boss.nameKey()))) data.reward(boss.location());
        });
    }

    public static void complete(ServerPlayer player, SideBossCatalog.Boss boss) {
        // The trigger fires only while the player's quest is ACTIVE and the site is marked
        // defeated in the shared overworld data.
        if (QuestProgress.status(player, boss.quest()) != QuestStatus.ACTIVE
                || !SideBossData.get(player.serverLevel()).defeated(boss.location())) return;
        QuestService.onExternalTrigger(player, boss.defeatedTrigger());
    }

    public static boolean guide(ServerPlayer player, QuestDefinition quest, SideBossCatalog.Boss boss) {
        ServerLevel level = player.getServer().overworld();
        SideBossData data = SideBossData.get(level);
        // level.getEntity returns null when the bound body is not loaded, which sends the player
        // to the waypoint branch below.
        Entity entity = data.body(boss.location()) == null ? null : level.getEntity(data.body(boss.location()));
        // Live targeting needs a loaded, living body, a player in the overworld and this quest as
        // the tracked one; it clears the block target first so only the entity target is shown.
        if (entity != null && entity.isAlive() && player.level() == level
                && quest.id().equals(QuestProgress.trackedQuestId(player))) {
            QuestBlockTargetService.clear(player, quest.id());
            QuestEntityTargetService.showTargets(player, quest, List.of(entity));
            return true;
        }
        Optional<SideBossGeometry.Anchors> anchors = SideBossGeometry.anchors(level, boss);
        // false is returned only when the boss anchors cannot be resolved; otherwise a route
        // waypoint to the boss anchor is stored and shown.
        if (anchors.isEmpty()) return false;
        BlockPos p = anchors.orElseThrow().boss();
        QuestTarget target = new QuestTarget(Level.OVERWORLD.location(), p.getX(), p.getY(), p.getZ());
        QuestProgress.setTarget(player, quest.id(), target);
        QuestBlockTargetService.showRouteWaypoint(player, quest.id(), target,
                SideBossCatalog.id("textures/item/castle_coordinate_note.png"), 0xe5b64b,
                Component.translatable(boss.nameKey()));
        return true;
    }
}
