/*
 * Runs a server-side self-test at startup when a system property is set, then logs PASS or FAIL
 * with the case count and failure list and halts the server. Three fake players are created: owner
 * and ally are registered with PartyContext, and outsider is not. For soul farms and quarries,
 * each viewer drives the station menu through mode buttons, output collection, seal and upgrade
 * slot moves, a save/load round trip and a range check. Under the party flag, arrows from each
 * shooter are fired at tamed targets to check party immunity. Results collect in shared static
 * state that start() resets.
 */
package com.elneren.megabic.servant;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megabic.content.MegaBicContent;
import com.elneren.megacompanions.content.MegaCompanionsContent;
import com.elneren.megacompanions.content.SoulFarmBlockEntity;
import com.elneren.megacompanions.content.SoulFarmMode;
import com.elneren.megacompanions.content.SoulQuarryBlockEntity;
import com.elneren.megacompanions.content.SoulQuarryMode;
import com.elneren.megacompanions.content.SoulWorkerStationBlockEntity;
import com.elneren.megacompanions.content.SoulWorkerStationInteraction;
import com.elneren.megacompanions.content.SoulWorkerStationMenu;
import com.elneren.megacore.party.PartyContext;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class CompanionPartySmoke {
    /**
     * FAILURES and cases are static and shared by every scenario; start() clears them before each
     * run so the final log reflects one pass only.
     */
    private static final List<String> FAILURES = new ArrayList<>();
    private static int cases;

    private CompanionPartySmoke() {
    }

    /**
     * Station scenarios run under either property, but the arrow scenarios also need
     * megabic.companionPartySmoke, which start() checks again.
     */
    public static void register() {
        if (Boolean.getBoolean("megabic.companionPartySmoke") || Boolean.getBoolean("megabic.companionStationSmoke")) {
            NeoForge.EVENT_BUS.addListener(CompanionPartySmoke::start);
        }
    }

    /**
     * Counts every call as one case, whether it passes or fails, and records the description only
     * on failure, so cases minus failures gives the passing count.
     */
    private static void check(boolean condition, String description) {
        cases++;
        if (!condition) {
            FAILURES.add(description);
            MegaBornInChaos.LOGGER.error("B09_SMOKE FAIL {}", description);
        }
    }

    /**
     * An exception ends only the scenario that threw it; its remaining checks are skipped and the
     * exception text is stored as one failure, so the other scenarios still run.
     */
    private static void scenario(String name, Runnable action) {
        try {
            action.run();
        } catch (Exception exception) {
            FAILURES.add(name + ": " + exception);
            MegaBornInChaos.LOGGER.error("B09_SMOKE scenario " + name, exception);
        }
    }

    /**
     * nameUUIDFromBytes gives the same UUID for the same suffix, so each role keeps a stable
     * identity across calls. Turning off instabuild and clearing the inventory lets the
     * item-consuming paths be measured the way they would be for a survival player. The position
     * puts the player on the station block at 64,220,64.
     */
    private static ServerPlayer player(ServerLevel level, String suffix) {
        FakePlayer player = FakePlayerFactory.get(level,
            new GameProfile(UUID.nameUUIDFromBytes(("B09-" + suffix).getBytes(StandardCharsets.UTF_8)),
                "B09" + suffix));
        player.getAbilities().instabuild = false;
        player.getInventory().clearContent();
        player.setPos(64.5D, 220.0D, 64.5D);
        return player;
    }

    /**
     * Runs six station scenarios (farm and quarry times owner, ally and outsider). With the party
     * flag it also runs three arrow scenarios, then stops the server.
     */
    private static void start(ServerStartedEvent event) {
        FAILURES.clear();
        cases = 0;
        ServerLevel level = event.getServer().overworld();
        ServerPlayer owner = player(level, "Owner");
        ServerPlayer ally = player(level, "Ally");
        ServerPlayer outsider = player(level, "Outsider");
        PartyContext.register(owner);
        PartyContext.register(ally);
        for (boolean quarry : List.of(false, true)) {
            for (ServerPlayer viewer : List.of(owner, ally, outsider)) {
                scenario((quarry ? "quarry-" : "farm-") + viewer.getScoreboardName(),
                    () -> station(level, owner, viewer, quarry));
            }
        }
        if (Boolean.getBoolean("megabic.companionPartySmoke")) {
            for (String id : List.of("megacompanions:gnome", "minecraft:wolf", "iceandfire:fire_dragon")) {
                scenario(id, () -> arrows(level, owner, ally, outsider, id));
            }
        }
        MegaBornInChaos.LOGGER.info("B09_SMOKE {} cases={} failures={}", FAILURES.isEmpty() ? "PASS" : "FAIL",
            cases, FAILURES);
        // Halts the server without waiting, so a flagged launch performs exactly one pass and then
        // exits.
        event.getServer().halt(false);
    }

    /**
     * Every viewer goes through the same expectations, including the unregistered outsider. All
     * players share one position and one station block, so each scenario resets the inventory and
     * block and restores the viewer's position at the end.
     */
    private static void station(ServerLevel level, ServerPlayer owner, ServerPlayer viewer, boolean quarry) {
        BlockPos pos = new BlockPos(64, 220, 64);
        viewer.getInventory().clearContent();
        // Removing the block first makes sure a fresh block entity is created even when the same
        // station type was placed by the previous scenario.
        level.removeBlock(pos, false);
        level.setBlockAndUpdate(pos, (quarry ? MegaCompanionsContent.SOUL_QUARRY
            : MegaCompanionsContent.SOUL_FARM).get().defaultBlockState());
        SoulWorkerStationBlockEntity station = (SoulWorkerStationBlockEntity) Objects.requireNonNull(level.getBlockEntity(pos));
        station.claim(owner);
        // The menu is built directly on the server over the viewer's inventory and the station's
        // data, so slot and button calls below act on the authoritative objects.
        SoulWorkerStationMenu menu = new SoulWorkerStationMenu(1, viewer.getInventory(), station, station.menuData());
        String who = (quarry ? "quarry " : "farm ") + viewer.getScoreboardName() + ": ";
        // 合法访问必须成功打开/配置；非法物品、伪造按钮和越权客户端路径必须被权威服务拒绝。
        check(menu.stillValid(viewer) && station.canControl(viewer) && menu.canManageStation(), who + "cannot open/configure station");
        check(SoulWorkerStationInteraction.open(level, pos, viewer) == InteractionResult.SUCCESS, who + "interaction refuses station");
        check(SoulWorkerStationInteraction.useItemOn(level, pos, viewer, new ItemStack(Items.STICK))
            == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION, who + "held item blocks menu");
        // Button 109 is far outside the mode buttons used here (10 and 11), so the test expects it
        // to be rejected.
        check(!menu.clickMenuButton(viewer, 109), who + "invalid mode accepted");
        if (station instanceof SoulFarmBlockEntity farm) {
            viewer.getInventory().setItem(4, new ItemStack(Items.CARROT));
            // 额外 carrot 才能触发 unlock；用真实玩家栏位验证其被消耗。
            check(menu.clickMenuButton(viewer, 11)
                && farm.mode() == SoulFarmMode.CARROT
                && viewer.getInventory().getItem(4).isEmpty(), who + "crop selection/unlock consumption failed");
            check(menu.clickMenuButton(viewer, 10) && farm.mode() == SoulFarmMode.WHEAT, who + "cannot switch back to wheat");
            // Two units of output are produced so the right-click pickup below can split them: a
            // right-click on a stack of 2 picks up 1 and leaves 1.
            farm.produce(SoulFarmMode.WHEAT);
            farm.produce(SoulFarmMode.WHEAT);
        } else if (station instanceof SoulQuarryBlockEntity mine) {
            // On the quarry, button 10 must succeed while button 11 must be refused, unlike the
            // farm where 11 unlocks carrot when a carrot is in the inventory.
            check(menu.clickMenuButton(viewer, 10), who + "cannot select available quarry mode");
            // quarry 的模式变更不能绕过独立的采矿资源策略。
            check(!menu.clickMenuButton(viewer, 11), who + "access change bypasses separate mining resource policy");
            mine.produce(SoulQuarryMode.STONE);
            mine.produce(SoulQuarryMode.STONE);
        }
        // The output item is captured before collection because slot 0 will be empty by the time
        // the inventory count is checked.
        Item output = station.getItem(0).getItem();
        check(menu.getSlot(2).mayPickup(viewer), who + "cannot collect output");
        // 普通点击必须只取出一个单位。
        menu.clicked(2, 1, ClickType.PICKUP, viewer);
        check(menu.getCarried().getCount() == 1 && station.getItem(0).getCount() == 1,
            who + "ordinary collection does not withdraw exactly one item");
        // Discarding the carried unit means a correct shift-collect leaves exactly one item in the
        // inventory. The second quickMoveStack on the now-empty slot must not add a duplicate.
        menu.setCarried(ItemStack.EMPTY);
        menu.quickMoveStack(viewer, 2);
        menu.quickMoveStack(viewer, 2);
        check(station.getItem(0).isEmpty() && viewer.getInventory().countItem(output) == 1,
            who + "shift collection loses or duplicates output");

        // The seal that matches the station is the valid one; the other type is used as the wrong
        // seal for the mayPlace rejection.
        ItemStack seal = new ItemStack((quarry ? MegaBicContent.STONE_GATHERER_SEAL
            : MegaBicContent.SPROUT_GARDENER_SEAL).get());
        ItemStack wrongSeal = new ItemStack((quarry ? MegaBicContent.SPROUT_GARDENER_SEAL
            : MegaBicContent.STONE_GATHERER_SEAL).get());
        // If the id is not registered, the item registry lookup gives air, so the following
        // isEmpty check reports a missing fixture instead of later checks failing obscurely.
        ItemStack core = new ItemStack(BuiltInRegistries.ITEM.get(
            ResourceLocation.parse("megacompanions:companion_core_1")));
        check(!core.isEmpty(), who + "missing upgrade fixture");
        check(!menu.getSlot(0).mayPlace(wrongSeal)
            && !menu.getSlot(1).mayPlace(new ItemStack(Items.STICK)), who + "invalid service items accepted");
        check(!menu.getSlot(1).mayPlace(core), who + "upgrade accepted without seal");
        // A held stack of 2 must drop to 1 after quick insertion, proving exactly one seal is
        // moved into the station's seal slot.
        ItemStack heldSeal = seal.copyWithCount(2);
        check(SoulWorkerStationInteraction.useItemOn(level, pos, viewer, heldSeal) == ItemInteractionResult.SUCCESS
            && heldSeal.getCount() == 1 && station.getItem(station.sealSlot()).getCount() == 1,
            who + "quick seal insertion failed");
        ItemStack heldCore = core.copyWithCount(2);
        check(SoulWorkerStationInteraction.useItemOn(level, pos, viewer, heldCore) == ItemInteractionResult.SUCCESS
            && heldCore.getCount() == 1 && station.getItem(station.upgradeSlot()).getCount() == 1,
            who + "quick upgrade insertion failed");
        // The upgrade slot already holds one core here, so a second quick insert must return false
        // and leave the held count at 1.
        check(!station.quickInsert(viewer, heldCore) && heldCore.getCount() == 1,
            who + "full upgrade slot consumes another item");
        // The seal slot must refuse pickup while an upgrade is installed; later seal removals
        // happen only after the upgrade has been thrown out.
        check(!menu.getSlot(0).mayPickup(viewer), who + "seal removal ignores installed upgrade");
        // 原版 Slot 取出模拟验证真实鼠标语义，比直接修改槽数组更接近玩家操作。
        menu.clicked(1, 0, ClickType.PICKUP, viewer);
        check(station.getItem(station.upgradeSlot()).isEmpty() && menu.getCarried().is(core.getItem()),
            who + "ordinary upgrade removal failed");
        menu.clicked(1, 0, ClickType.PICKUP, viewer);
        check(station.getItem(station.upgradeSlot()).is(core.getItem()) && menu.getCarried().isEmpty(),
            who + "ordinary upgrade insertion failed");
        viewer.getInventory().clearContent();
        // Menu index 1 is the upgrade slot. Shift-moving it with a cleared inventory must land the
        // core in the player's inventory.
        menu.quickMoveStack(viewer, 1);
        check(station.getItem(station.upgradeSlot()).isEmpty() && viewer.getInventory().countItem(core.getItem()) == 1,
            who + "shift upgrade removal failed");
        viewer.getInventory().clearContent();
        viewer.getInventory().setItem(0, core.copy());
        // The menu orders slots as seal (0), upgrade (1), the output slots, then 27 main inventory
        // slots, then the hotbar. With one output slot, hotbarStart is 2 + 1 + 27 = 30, which is
        // the menu index of inventory slot 0.
        int hotbarStart = 2 + station.outputSlotCount() + 27;
        menu.quickMoveStack(viewer, hotbarStart);
        check(station.getItem(station.upgradeSlot()).is(core.getItem())
            && viewer.getInventory().getItem(0).isEmpty(), who + "shift upgrade insertion failed");
        // SWAP with button 0 exchanges the slot with hotbar slot 0, so the first swap empties the
        // upgrade slot into the hotbar and the second puts it back.
        menu.clicked(1, 0, ClickType.SWAP, viewer);
        check(station.getItem(station.upgradeSlot()).isEmpty()
            && viewer.getInventory().getItem(0).is(core.getItem()), who + "hotbar swap removal failed");
        menu.clicked(1, 0, ClickType.SWAP, viewer);
        check(station.getItem(station.upgradeSlot()).is(core.getItem())
            && viewer.getInventory().getItem(0).isEmpty(), who + "hotbar swap insertion failed");
        // Throwing the upgrade leaves the seal unblocked, which the shift seal removal right after
        // depends on.
        menu.clicked(1, 0, ClickType.THROW, viewer);
        check(station.getItem(station.upgradeSlot()).isEmpty(), who + "upgrade throw refused");
        menu.quickMoveStack(viewer, 0);
        check(station.getItem(station.sealSlot()).isEmpty()
            && viewer.getInventory().countItem(seal.getItem()) == 1, who + "shift seal removal failed");
        viewer.getInventory().clearContent();
        viewer.getInventory().setItem(0, seal.copy());
        menu.quickMoveStack(viewer, hotbarStart);
        check(station.getItem(station.sealSlot()).is(seal.getItem())
            && viewer.getInventory().getItem(0).isEmpty(), who + "shift seal insertion failed");
        menu.clicked(0, 0, ClickType.PICKUP, viewer);
        check(station.getItem(station.sealSlot()).isEmpty() && menu.getCarried().is(seal.getItem()),
            who + "ordinary seal removal failed");
        menu.clicked(0, 0, ClickType.PICKUP, viewer);
        check(station.getItem(station.sealSlot()).is(seal.getItem()) && menu.getCarried().isEmpty(),
            who + "ordinary seal insertion failed");

        // The output was emptied above, so three productions with an upgrade installed must leave
        // a count of exactly 3 after the round trip.
        station.setItem(station.upgradeSlot(), core.copy());
        for (int i = 0; i < 3; i++) {
            if (station instanceof SoulFarmBlockEntity farm) {
                farm.produce(SoulFarmMode.WHEAT);
            } else {
                ((SoulQuarryBlockEntity) station).produce(SoulQuarryMode.STONE);
            }
        }
        UUID worker = UUID.randomUUID();
        station.bindWorker(worker);
        // Saving and loading into the same block entity checks that serialization keeps owner,
        // worker, slots and farm unlock state without replacing the object the menu holds.
        CompoundTag saved = station.saveWithFullMetadata(level.registryAccess());
        station.loadWithComponents(saved, level.registryAccess());
        check(owner.getUUID().equals(station.ownerId()) && worker.equals(station.workerId()),
            who + "configuration/serialization changed station or worker ownership");
        check(station.getItem(station.sealSlot()).is(seal.getItem())
            && station.getItem(station.upgradeSlot()).is(core.getItem())
            && station.getItem(0).getCount() == 3
            && menu.canManageStation() && menu.stillValid(viewer),
            who + "serialization loses contents or access");
        // No carrot is in the inventory at this point, so switching to carrot can succeed only if
        // the earlier unlock survived the reload.
        if (station instanceof SoulFarmBlockEntity farm) {
            check(menu.clickMenuButton(viewer, 11) && farm.mode() == SoulFarmMode.CARROT,
                who + "serialization loses unlocked crop");
        }
        // Moving 64 blocks away on both horizontal axes must make the menu invalid and block
        // buttons. The position is restored afterwards because the next scenario reuses the same
        // player.
        viewer.setPos(128.0D, 220.0D, 128.0D);
        check(!menu.stillValid(viewer) && !menu.clickMenuButton(viewer, 10),
            who + "distant player bypasses interaction range");
        viewer.setPos(64.5D, 220.0D, 64.5D);
    }

    /**
     * Each target id gets 3 shooters, 2 hook settings and 3 ammo kinds, which is 18 shots on fresh
     * targets. It then checks that foreign and unowned targets are not immune, that ownership and
     * ally protection survive a save/load, and that generic damage still applies.
     */
    private static void arrows(ServerLevel level, ServerPlayer owner, ServerPlayer ally,
                               ServerPlayer outsider, String id) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id));
        // shooter matrix 使用真实 createArrow 工厂。
        for (ServerPlayer shooter : List.of(owner, ally, outsider)) {
            for (boolean impactHook : List.of(false, true)) {
                for (Item ammunition : List.of(Items.ARROW, Items.TIPPED_ARROW, Items.SPECTRAL_ARROW)) {
                    Entity entity = type.create(level);
                    // Types that do not create a TamableAnimal abort the scenario through this
                    // exception, which scenario() records as one failure.
                    if (!(entity instanceof TamableAnimal target)) {
                        throw new IllegalStateException("not Ownable tameable: " + id);
                    }
                    target.setOwnerUUID(owner.getUUID());
                    target.setTame(true, false);
                    // 关闭目标 AI，使测量只归因于 shooter。
                    target.setNoAi(true);
                    target.setPos(64.0, 220.0, 68.0);
                    // Starting from full health makes the before/after difference the exact damage
                    // taken from this one hit.
                    target.setHealth(target.getMaxHealth());
                    ItemStack stack = new ItemStack(ammunition);
                    if (ammunition == Items.TIPPED_ARROW) {
                        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.POISON));
                    }
                    AbstractArrow arrow = ((ArrowItem) ammunition)
                        .createArrow(level, stack, shooter, new ItemStack(Items.BOW));
                    arrow.setBaseDamage(4.0D);
                    arrow.setCritArrow(false);
                    // The fire ticks and poison potion give a friendly hit something to leak; the
                    // friendly check below requires no effects and no burning.
                    arrow.setRemainingFireTicks(100);
                    // Gives the arrow a velocity, which vanilla arrow damage scales with, so a hit
                    // from the outsider does real damage.
                    arrow.setDeltaMovement(0.0D, 0.0D, 3.0D);
                    float before = target.getHealth();
                    EntityHitResult hit = new EntityHitResult(target);
                    // With the hook enabled, a listener may cancel the impact. For the outsider,
                    // damage must still be positive, so cancelling an outsider shot fails the
                    // check.
                    boolean cancelled = impactHook
                        && NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(arrow, hit)).isCanceled();
                    if (!cancelled) {
                        try {
                            // onHitEntity is protected, so it is reached by reflection; invoke
                            // still dispatches to the subclass override, so tipped and spectral
                            // arrows apply their own effects.
                            Method method = AbstractArrow.class.getDeclaredMethod("onHitEntity", EntityHitResult.class);
                            method.setAccessible(true);
                            method.invoke(arrow, hit);
                        } catch (ReflectiveOperationException exception) {
                            throw new IllegalStateException(exception);
                        }
                    }
                    // Owner and ally were registered with PartyContext in start(), and the
                    // outsider was not, so only the outsider's arrows are expected to hurt.
                    boolean friendly = shooter != outsider;
                    float damage = before - target.getHealth();
                    check(friendly ? damage == 0.0F : damage > 0.0F,
                        id + " shooter=" + shooter.getScoreboardName()
                            + " impact=" + impactHook + " ammo=" + ammunition + " damage=" + damage);
                    if (friendly) {
                        // 我方 arrow 必须跳过整个 EFFECTS，而不是只清空本轮附加的 poison。
                        check(target.getActiveEffects().isEmpty() && !target.isOnFire(),
                            id + " friendly arrow applies fire or potion effects");
                    }
                    MegaBornInChaos.LOGGER.info(
                        "B09_SMOKE ARROW target={} shooter={} impact={} ammo={} cancelled={} damage={}",
                        id, shooter.getScoreboardName(), impactHook, ammunition, cancelled, damage);
                    arrow.discard();
                    target.discard();
                }
            }
        }
        // The owner attacks a target owned by the outsider and then one with no owner; both must
        // lose health, so immunity is limited to the shooter's own party.
        for (boolean unowned : List.of(false, true)) {
            TamableAnimal target = (TamableAnimal) Objects.requireNonNull(type.create(level));
            if (!unowned) {
                target.setOwnerUUID(outsider.getUUID());
            }
            float before = target.getHealth();
            AbstractArrow arrow = ((ArrowItem) Items.ARROW)
                .createArrow(level, new ItemStack(Items.ARROW), owner, new ItemStack(Items.BOW));
            target.hurt(level.damageSources().arrow(arrow, owner), 4.0F);
            check(target.getHealth() < before, id + " foreign/unowned target received friendly immunity");
            arrow.discard();
            target.discard();
        }
        TamableAnimal target = Objects.requireNonNull((TamableAnimal) type.create(level));
        target.setOwnerUUID(owner.getUUID());
        CompoundTag saved = new CompoundTag();
        target.save(saved);
        // The identity callback returns the loaded entity without adding it to the level; it is
        // only used to check ownership and ally protection after a reload.
        TamableAnimal loaded = (TamableAnimal) EntityType.loadEntityRecursive(saved, level, spawned -> spawned);
        check(loaded != null && owner.getUUID().equals(loaded.getOwnerUUID()),
            id + " loses ownership on reload");
        if (loaded != null) {
            AbstractArrow arrow = ((ArrowItem) Items.ARROW)
                .createArrow(level, new ItemStack(Items.ARROW), ally, new ItemStack(Items.BOW));
            float savedHealth = loaded.getHealth();
            loaded.hurt(level.damageSources().arrow(arrow, ally), 4.0F);
            check(savedHealth == loaded.getHealth(), id + " loses party arrow protection on reload");
            arrow.discard();
            loaded.discard();
        }
        // The original unsaved target is reused to check that a generic damage source still hurts
        // an owned companion.
        float before = target.getHealth();
        target.hurt(level.damageSources().generic(), 2.0F);
        check(target.getHealth() < before, id + " environmental damage was removed");
        target.discard();
    }
}
