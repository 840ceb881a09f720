/*
 * Smoke-tests that each registered bow or greatsword goes through the whole weapon progression
 * path on a live server player. run() probes each weapon and keeps a shared failure list and
 * counters, then saves the player to NBT, reloads it and checks that a death clone keeps the
 * school ledger. For each weapon, probe() does sharpening and a rune at the equipment table,
 * measures damage before and after, probes the school's skill slots, runs six drop and pickup
 * paths, swaps to another weapon of the same school and hands the weapon to another player.
 * resume() reads the file that run() wrote, so it returns true only after an earlier fresh run has
 * saved it.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.archery.BowDrawTiming;
import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.CombatSchoolService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.combat.CombatWeaponProfile;
import com.elneren.megacore.enhancement.EnhancementItems;
import com.elneren.megacore.enhancement.EnhancementService;
import com.elneren.megacore.loot.ClassWeaponItems;
import com.elneren.megacore.loot.DevelopingWeaponProtection;
import com.elneren.megacore.loot.RpgAffixType;
import com.elneren.megacore.loot.RpgWeaponData;
import com.elneren.megacore.loot.RpgWeaponService;
import com.elneren.megacore.loot.WeaponProgressData;
import com.elneren.megacore.loot.WeaponProgressionItems;
import com.elneren.megacore.rpg.RpgAttachments;
import com.elneren.megacore.skills.ClassSkillService;
import com.elneren.megacore.upgrade.EquipmentTableContent;
import com.elneren.megacore.upgrade.EquipmentTableMenu;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

final class WeaponUnificationSmoke {
    /**
     * Collects one "id: error" entry per failed weapon so the loop can go on. A non-empty list
     * aborts run() before the save file is written.
     */
    private static final List<String> failures = new ArrayList<>();
    /**
     * Pass counters shared across run(), probe() and toss(). drops grows once per successful toss
     * and skills once per probed slot. Nothing here resets them.
     */
    private static int bows, swords, drops, skills, disabled;
    /**
     * The probe puts the player at 8,250,8, one block from the table placed here, before it opens
     * the table menu.
     */
    private static final BlockPos TABLE = new BlockPos(8, 250, 7);

    /**
     * Returns false when no save file exists, so the caller can fall back to run(). Otherwise it
     * checks that the main-hand weapon still has sharpening level 1 and rune value 8, and that the
     * school ledger is not empty.
     */
    static boolean resume(ServerPlayer player) throws Exception {
        Path save = player.getServer().getWorldPath(LevelResource.ROOT).resolve("weapon-unification-player.nbt");
        if (!Files.exists(save)) {
            return false;
        }
        // unlimitedHeap lifts the NBT size limit for this file.
        player.load(NbtIo.readCompressed(save, NbtAccounter.unlimitedHeap()));
        // Posting the login event lets login listeners rebuild state from the loaded data, as on a
        // real join.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertProgress(player.getMainHandItem());
        check(!player.getData(RpgAttachments.WEAPON_SCHOOLS.get()).isEmpty(), "restart lost school ledger");
        MegaCore.LOGGER.info("WEAPON_UNIFY RESUME PASS weapon={} schools={}",
                player.getMainHandItem(), player.getData(RpgAttachments.WEAPON_SCHOOLS.get()).keySet());
        return true;
    }

    static void run(ServerPlayer player) throws Exception {
        Path save = player.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("weapon-unification-player.nbt");
        player.serverLevel().setBlock(TABLE,
                EquipmentTableContent.TABLE.get().defaultBlockState(), Block.UPDATE_ALL);
        // Sorting by registry id string keeps the probe order and the log order the same from run
        // to run.
        List<Item> weapons = BuiltInRegistries.ITEM.stream()
                .filter(item -> item instanceof BowItem
                        || CombatWeaponProfile.of(new ItemStack(item)).family().equals("greatsword"))
                .sorted(Comparator.comparing(item -> BuiltInRegistries.ITEM.getKey(item).toString()))
                .toList();
        for (Item item : weapons) {
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            // Reflection is used because the policy class exists only when that mod is loaded.
            // invoke(null, …) calls a static method.
            if (ModList.get().isLoaded("megadragons")) {
                boolean blocked = (Boolean) Class.forName(
                        "com.elneren.megadragons.runtime.IceAndFirePackPolicy")
                        .getMethod("isBlockedNativeStack", ItemStack.class)
                        .invoke(null, new ItemStack(item));
                // A blocked item must vanish from the main hand after one tick. It is counted as
                // disabled and never probed.
                if (blocked) {
                    player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
                    player.doTick();
                    check(player.getMainHandItem().isEmpty(), id + " blocked native item survived policy");
                    disabled++;
                    continue;
                }
            }
            try {
                probe(player, item);
                if (item instanceof BowItem) {
                    bows++;
                } else {
                    swords++;
                }
                MegaCore.LOGGER.info("WEAPON_UNIFY ITEM PASS id={} sharpen=1 rune=8 dropPaths=6 transfer=true skills=6", id);
            } catch (Throwable error) {
                failures.add(id + ": " + error);
                MegaCore.LOGGER.error("WEAPON_UNIFY ITEM FAIL {}", id, error);
            } finally {
                // A probe may fail with the table still open. Closing it, switching back to the
                // inventory menu and clearing the carried stack gives the next weapon a clean
                // start.
                if (player.containerMenu instanceof EquipmentTableMenu table) {
                    table.removed(player);
                }
                player.containerMenu = player.inventoryMenu;
                player.inventoryMenu.setCarried(ItemStack.EMPTY);
            }
        }
        // Progression stays limited to bows and greatswords.
        check(!RpgWeaponService.isDevelopingWeapon(new ItemStack(Items.CROSSBOW)),
                "crossbow progression expanded outside scope");
        check(!RpgWeaponService.isDevelopingWeapon(new ItemStack(Items.IRON_SWORD)),
                "one-handed sword progression expanded outside scope");
        check(DevelopingWeaponProtection.isDropProtected(new ItemStack(ClassWeaponItems.WEATHERED_DAGGER.get())),
                "dagger policy changed outside scope");
        if (!failures.isEmpty()) {
            throw new AssertionError(failures.toString());
        }
        // Round-trips the player through NBT in process and also writes the file that resume()
        // reads on the next start. The main hand holds a fresh stack of the last weapon, which
        // sync gave its school progress.
        CompoundTag state = player.saveWithoutId(new CompoundTag());
        NbtIo.writeCompressed(state, save);
        player.load(state);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertProgress(player.getMainHandItem());
        // A fixed profile makes the factory return the same fake player each time.
        FakePlayer respawn = FakePlayerFactory.get(player.serverLevel(), new GameProfile(
                UUID.fromString("ba033333-0000-4000-8000-000000000128"), "WeaponRespawn"));
        // Gives the fake player's connection a channel to write to during restoreFrom.
        // finishAndReleaseAll frees whatever it buffered.
        EmbeddedChannel respawnTransport = new EmbeddedChannel(respawn.connection.getConnection());
        try {
            // false marks a death respawn, not an end-portal return. The check requires the school
            // ledger to be copied over exactly.
            respawn.restoreFrom(player, false);
            check(respawn.getData(RpgAttachments.WEAPON_SCHOOLS.get())
                            .equals(player.getData(RpgAttachments.WEAPON_SCHOOLS.get())),
                    "death clone lost school progression");
        } finally {
            respawnTransport.finishAndReleaseAll();
        }
        MegaCore.LOGGER.info("WEAPON_UNIFY FRESH PASS bows={} greatswords={} disabled={} drops={} skills={} save=true deathClone=true failures={}",
                bows, swords, disabled, drops, skills, failures);
    }

    private static void probe(ServerPlayer player, Item item) throws Exception {
        // Resets the inventory, the school ledger and the progress attachment, so each weapon
        // starts from nothing and its school is derived from the held item by the tick and
        // reconcile.
        player.getInventory().clearContent();
        player.getInventory().selected = 0;
        player.setData(RpgAttachments.WEAPON_SCHOOLS.get(), Map.of());
        player.setData(RpgAttachments.WEAPON_PROGRESS.get(), WeaponProgressData.INITIAL);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        // With instabuild off, the table really uses up the whetstone and the rune.
        player.getAbilities().instabuild = false; // No creative shortcut.
        player.setPos(8D, 250D, 8D);
        player.doTick();
        CombatSchoolService.reconcile(player);
        PlayerClass school = item instanceof BowItem ? PlayerClass.ARCHER : PlayerClass.WARRIOR;
        check(ClassService.combatSchool(player) == school, "wrong school");
        check(RpgWeaponService.isDevelopingWeapon(player.getMainHandItem())
                && EnhancementService.isEnhanceableWeapon(player.getMainHandItem()), "ineligible weapon");
        float baseDamage = damage(player);
        // damage() ticks the player through a bow draw, so the position is set again next to the
        // table.
        player.setPos(8D, 250D, 8D);
        player.getInventory().setItem(1, new ItemStack(EnhancementItems.WHETSTONE.get()));
        EquipmentTableMenu menu = new EquipmentTableMenu(91, player.getInventory(), TABLE);
        player.containerMenu = menu;
        // The check below requires these two shift-clicks to move the weapon from hotbar slot 0
        // and the stone from slot 1 into the table, with no error code.
        menu.clicked(29, 0, ClickType.QUICK_MOVE, player);
        menu.clicked(30, 0, ClickType.QUICK_MOVE, player);
        menu.broadcastChanges();
        check(!menu.weapon().isEmpty() && menu.error() == 0, "table refused weapon or stone: " + menu.error());
        // Action 3 with the current revision must start processing. Sharpening then finishes when
        // game time moves past its duration.
        menu.act(player, menu.revision(), 3);
        check(menu.processing(), "sharpening did not start");
        // Only the overworld game time moves forward. The following broadcastChanges must then see
        // the job done, with level 1 and the single stone used up.
        advance(player, 30);
        menu.broadcastChanges();
        check(EnhancementService.getLevel(menu.weapon()) == 1 && menu.material().isEmpty(),
                "sharpening did not consume exactly one stone");

        player.getInventory().setItem(1, new ItemStack(WeaponProgressionItems.FURY_RUNE.get()));
        menu.clicked(30, 0, ClickType.QUICK_MOVE, player);
        menu.broadcastChanges();
        // Action 1 then action 3 apply the rune. Afterwards the stack must carry level 1 and rune
        // value 8.
        menu.act(player, menu.revision(), 1);
        menu.act(player, menu.revision(), 3);
        check(menu.material().isEmpty(), "rune was not consumed");
        assertProgress(menu.weapon());
        // Closing the menu returns the weapon to the inventory. It is then found wherever it
        // landed and moved back to the main hand.
        menu.removed(player);
        player.containerMenu = player.inventoryMenu;
        int weaponSlot = find(player, item);
        check(weaponSlot >= 0, "closing table lost weapon");
        ItemStack weapon = player.getInventory().removeItemNoUpdate(weaponSlot);
        player.setItemSlot(EquipmentSlot.MAINHAND, weapon);
        player.doTick();
        float upgradedDamage = damage(player);
        // Sharpening adds 5% and rune value 8 adds 8%, multiplied together. For example, a base of
        // 10 must become 10 × 1.05 × 1.08 = 11.34, within 0.06.
        check(Math.abs(upgradedDamage - baseDamage * 1.05F * 1.08F) < 0.06F,
                "damage bonus differs: " + baseDamage + " -> " + upgradedDamage);
        MegaCore.LOGGER.info("WEAPON_UNIFY DAMAGE id={} base={} upgraded={}",
                BuiltInRegistries.ITEM.getKey(item), baseDamage, upgradedDamage);

        for (ResourceLocation skill : ClassSkillService.getData(player).schoolSlots(school)) {
            SkillSlotDiagnosis.probe(player,
                    "unified-" + BuiltInRegistries.ITEM.getKey(item), skill, false);
            skills++;
        }
        // Each path has the player drop the weapon and pick it up again. assertProgress then
        // requires the progress to survive every drop.
        for (String path : List.of("q", "ctrl-q", "inventory-q", "inventory-ctrl-q",
                "outside-left", "outside-right")) {
            toss(player, path, player);
        }
        assertProgress(player.getMainHandItem());
        PlayerClass otherSchool = school == PlayerClass.WARRIOR ? PlayerClass.ARCHER : PlayerClass.WARRIOR;
        // Progress earned here must only appear under this weapon's school id.
        check(!player.getData(RpgAttachments.WEAPON_SCHOOLS.get()).containsKey(otherSchool.id()),
                "schools mixed progression");
        // Switching to another weapon of the same school keeps the progress.
        Item alternative = school == PlayerClass.WARRIOR ? ClassWeaponItems.WEATHERED_GREATSWORD.get() : Items.BOW;
        weapon = player.getMainHandItem();
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(alternative));
        sync(player);
        assertProgress(player.getMainHandItem());
        player.setItemSlot(EquipmentSlot.MAINHAND, weapon);

        FakePlayer recipient = FakePlayerFactory.get(player.serverLevel(), new GameProfile(
                UUID.fromString("ba033333-0000-4000-8000-000000000129"), "WeaponReceiver"));
        recipient.getInventory().clearContent();
        // The receiver owns its own ledger entry for the same school. After pickup and a sync, the
        // received stack must show level 0 and no rune, not the donor's progress.
        recipient.setData(RpgAttachments.WEAPON_SCHOOLS.get(), Map.of(school.id(),
                new WeaponProgressData(true, RpgWeaponData.common(1), 0, 1)));
        toss(player, "q", recipient);
        sync(recipient);
        ItemStack received = recipient.getInventory().getItem(find(recipient, item));
        check(EnhancementService.getLevel(received) == 0
                        && RpgWeaponService.runeValue(received, RpgAffixType.WEAPON_DAMAGE) == 0,
                "recipient personal progress replaced by donor");
        // A brand-new stack of the given-away weapon must gain the donor's progress back from the
        // ledger after a sync.
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        sync(player);
        assertProgress(player.getMainHandItem());
    }

    /**
     * Captures each item entity that joins the level during the drop. It requires exactly one
     * entity, an empty hand and an empty cursor, and components equal to the held stack. The
     * recipient must then pick it up through the native touch path.
     */
    private static void toss(ServerPlayer player, String path, ServerPlayer recipient) {
        ArrayList<ItemEntity> entities = new ArrayList<>();
        Consumer<EntityJoinLevelEvent> listener = event -> {
            Entity entity = event.getEntity();
            if (entity instanceof ItemEntity item) {
                entities.add(item);
            }
        };
        NeoForge.EVENT_BUS.addListener(listener);
        // A copy is taken because dropping empties the held stack.
        ItemStack before = player.getMainHandItem().copy();
        try {
            switch (path) {
                // drop(true) throws the whole stack, as Ctrl+Q does.
                case "q", "ctrl-q" -> check(player.drop(path.equals("ctrl-q")), "native drop returned false");
                // In the player inventory menu, slot 36 is the first hotbar slot, which is the
                // selected main hand here. THROW button 1 throws the whole stack.
                case "inventory-q", "inventory-ctrl-q" -> player.inventoryMenu.clicked(36,
                        path.endsWith("ctrl-q") ? 1 : 0, ClickType.THROW, player);
                default -> {
                    // Picks the stack up onto the cursor, then clicks outside the window (-999). A
                    // left click drops everything and a right click drops one, and both empty a
                    // single-item stack.
                    player.inventoryMenu.clicked(36, 0, ClickType.PICKUP, player);
                    player.inventoryMenu.clicked(-999, path.endsWith("right") ? 1 : 0, ClickType.PICKUP, player);
                }
            }
            check(entities.size() == 1 && player.getMainHandItem().isEmpty()
                            && player.inventoryMenu.getCarried().isEmpty(),
                    path + " did not drop exactly one stack");
            ItemEntity entity = entities.getFirst();
            check(ItemStack.matches(before, entity.getItem()), path + " modified dropped components");
            // Without clearing the pickup delay, playerTouch would ignore the new entity.
            entity.setNoPickUpDelay();
            entity.playerTouch(recipient);
            check(entity.isRemoved() && find(recipient, before.getItem()) >= 0, path + " native pickup failed");
            drops++;
        } finally {
            // The listener is removed and every captured entity discarded even when a check fails,
            // so later tosses do not see stale entities.
            NeoForge.EVENT_BUS.unregister(listener);
            entities.forEach(Entity::discard);
        }
    }

    /**
     * Measures one hit as the health lost by a pig with 1000 health. The pig is created but not
     * added to the level.
     */
    private static float damage(ServerPlayer player) throws Exception {
        ServerLevel level = player.serverLevel();
        Pig target = Objects.requireNonNull(EntityType.PIG.create(level));
        target.setPos(8D, 250D, 12D);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000D);
        target.setHealth(1000F);
        ItemStack weapon = player.getMainHandItem();
        // A fixed seed makes the random rolls repeatable between the base measurement and the
        // upgraded one.
        player.getRandom().setSeed(0L);
        if (weapon.getItem() instanceof BowItem bow) {
            ArrayList<AbstractArrow> shots = new ArrayList<>();
            Consumer<EntityJoinLevelEvent> listener = event -> {
                Entity entity = event.getEntity();
                if (entity instanceof AbstractArrow shot && shot.getOwner() == player) {
                    shots.add(shot);
                }
            };
            NeoForge.EVENT_BUS.addListener(listener);
            try {
                // Puts two arrows in the main inventory for the bow to use.
                player.getInventory().setItem(9, new ItemStack(Items.ARROW, 2));
                bow.use(level, player, InteractionHand.MAIN_HAND);
                check(player.isUsingItem(), "bow did not draw");
                // Ticks for the full draw time reported for this player, so the arrow fires at
                // full power.
                int ticks = BowDrawTiming.fullDrawTicks(player);
                for (int i = 0; i < ticks; i++) {
                    player.doTick();
                }
                player.releaseUsingItem();
                check(shots.size() == 1, "bow did not fire exactly one arrow");
                AbstractArrow arrow = shots.getFirst();
                // Turning off the crit flag and fixing the velocity at 3 blocks per tick along z
                // makes the arrow's speed-based damage the same on every call.
                arrow.setCritArrow(false);
                arrow.setDeltaMovement(0D, 0D, 3D);
                // onHitEntity is protected, so it is called through reflection against the pig,
                // without a real flight.
                Method hit = AbstractArrow.class.getDeclaredMethod("onHitEntity", EntityHitResult.class);
                hit.setAccessible(true);
                // The seed is set again because the draw ticks used the random source.
                player.getRandom().setSeed(0L);
                hit.invoke(arrow, new EntityHitResult(target));
            } finally {
                NeoForge.EVENT_BUS.unregister(listener);
                player.stopUsingItem();
                shots.forEach(Entity::discard);
            }
        } else {
            // Melee uses a fixed 10 damage of the player-attack type. The upgrade check therefore
            // relies on the incoming amount being scaled for player attacks, not on the weapon's
            // attribute.
            target.hurt(player.damageSources().playerAttack(player), 10F);
        }
        float damage = 1000F - target.getHealth();
        target.discard();
        check(damage > 0F, "zero damage");
        return damage;
    }

    private static void sync(ServerPlayer player) {
        // Moves the tick counter up to the next multiple of 20 (45 → 60, 40 → 60) before posting a
        // post-tick event, so handlers that run on that interval fire now.
        player.tickCount = (player.tickCount / 20 + 1) * 20;
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
    }

    private static void advance(ServerPlayer player, int ticks) {
        // Changes only the overworld game time. No world or entity ticks run.
        ServerLevelData data = player.getServer().getWorldData().overworldData();
        data.setGameTime(data.getGameTime() + ticks);
    }

    /**
     * Returns the first inventory slot that holds the item, or -1 when there is none.
     */
    private static int find(ServerPlayer player, Item item) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The state every progressed weapon must show: sharpening level 1, weapon-damage rune value 8,
     * and no durability loss.
     */
    private static void assertProgress(ItemStack stack) {
        check(EnhancementService.getLevel(stack) == 1
                        && RpgWeaponService.runeValue(stack, RpgAffixType.WEAPON_DAMAGE) == 8,
                "lost sharpening or rune");
        check(!stack.isDamageableItem(), "progression weapon must retain permanent durability");
    }

    /**
     * Fails by throwing AssertionError, which run() catches per item and records in failures.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
