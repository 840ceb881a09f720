/*
 * Runs the companion mod inside a real dedicated server that is started once for the whole class.
 * Setup lays a stone floor, registers five test definitions with their own seal items, collects
 * work-completed events and installs a quarry production gate. Each test then acts through the
 * player's game mode, block states, menus and entities. Before each test, reset recalls active
 * field companions and clears the inventory and messages. Static fields hold the server, level,
 * current player and definitions, and every test shares them.
 */
package com.elneren.megacompanions;

import static org.junit.jupiter.api.Assertions.*;

import com.elneren.megacompanions.api.*;
import com.elneren.megacompanions.content.*;
import com.elneren.megacompanions.entity.GnomeEntity;
import com.elneren.megacompanions.runtime.CompanionService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of megacompanions, driven through the mod's own code as the launcher starts it. */
class MegaCompanionsJobsTest {
    private static Launcher launcher;
    private static ServerLevel level;
    private static ServerPlayer player;
    private static CompanionDefinition guard;
    private static CompanionDefinition carrier;
    private static CompanionDefinition gatherer;
    private static CompanionDefinition gardener;
    private static CompanionDefinition forger;
    /**
     * Filled by the NeoForge bus listener added in start. It is cleared just before the long
     * worker run, so only events from that run count.
     */
    private static final List<CompanionWorkCompletedEvent> WORK_DONE = new ArrayList<>();

    @BeforeAll
    static void start() throws IOException {
        // A fresh game directory: the server reads back the world a run before it saved there.
        System.setProperty("fml.gameDir", Files.createTempDirectory("game").toString());
        // Boots a dedicated server in this JVM, and every test shares it until stop.
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        level = launcher.server().overworld();
        // A stone floor around spawn so companions and workers have somewhere to stand.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-40, 63, -40), new BlockPos(40, 63, 40))) {
            // Flag 3 notifies neighbours and sends the change to clients. The floor spans x and z
            // from -40 to 40 at y 63, 81 by 81 blocks, and all block positions the tests use sit
            // on it at y 64.
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        // Definitions come from other mods (megabic registers its servants this way).
        guard = define("guard", CompanionSlot.COMBAT, false, 0, CompanionVisualRole.GUARD, CompanionWorkKind.NONE);
        carrier = define("carrier", CompanionSlot.UTILITY, true, 9, CompanionVisualRole.CARRIER, CompanionWorkKind.NONE);
        gatherer = define("gatherer", CompanionSlot.UTILITY, true, 0, CompanionVisualRole.GATHERER, CompanionWorkKind.GATHER);
        gardener = define("gardener", CompanionSlot.UTILITY, true, 0, CompanionVisualRole.GARDENER, CompanionWorkKind.GARDEN);
        forger = define("forger", CompanionSlot.UTILITY, true, 0, CompanionVisualRole.FORGE_KEEPER, CompanionWorkKind.FORGE);
        NeoForge.EVENT_BUS.addListener(CompanionWorkCompletedEvent.class, WORK_DONE::add);
        // The gate refuses the quarry mode "iron" and allows every other mode; the station test
        // relies on this when button 12 fails.
        SoulQuarryProductionGate.register(tid("gate"),
                (world, quarry, mode) -> !mode.equals("iron"));
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @BeforeEach
    void reset() {
        // The player is fetched again each time because relog swaps in a new object. get(0) needs
        // at least one player online.
        player = launcher.server().getPlayerList().getPlayers().get(0);
        player.getInventory().clearContent();
        player.moveTo(0.5, 64, 0.5, 0, 0);
        // Toggling an active definition recalls it, so each test starts with guard and carrier
        // inactive.
        for (CompanionDefinition definition : List.of(guard, carrier)) {
            if (CompanionService.isDefinitionActive(player, definition)) {
                CompanionService.toggleInstalledAtHearth(player, definition, 0);
            }
        }
        // Drops messages left by earlier tests so told() sees only the current test's messages.
        player.takeReceivedMessages();
    }

    private static CompanionDefinition define(String name, CompanionSlot slot, boolean nonCombat, int slots,
            CompanionVisualRole role, CompanionWorkKind kind) {
        // Each call registers a new seal item, so define can run only once per name in a JVM.
        // CompanionRegistry.register also throws on an already registered definition, as checked
        // near the end.
        Item seal = Registry.register(BuiltInRegistries.ITEM, tid(name + "_seal"),
                new Item(new Item.Properties().stacksTo(1)));
        // The argument after slots is 2.0 only when slots is positive. The last argument is true
        // exactly when kind is NONE.
        return CompanionRegistry.register(new CompanionDefinition(tid(name), slot,
                mc("gnome"), () -> seal, "companion.test." + name, 20.0, 4.0, 0.3,
                nonCombat, slots, slots > 0 ? 2.0 : 0.0, role, kind, kind == CompanionWorkKind.NONE));
    }

    private static ResourceLocation mc(String path) {
        return ResourceLocation.fromNamespaceAndPath("megacompanions", path);
    }

    private static ResourceLocation tid(String path) {
        return ResourceLocation.fromNamespaceAndPath("companiontest", path);
    }

    private static ItemStack seal(CompanionDefinition definition) {
        return new ItemStack(definition.sealItem().get());
    }

    /** Right-click on a block with the held stack, through the player's game mode. */
    private static InteractionResult use(BlockPos pos, ItemStack held) {
        // Yaw 180 faces north, and the player stands two blocks south of the target's centre,
        // within reach.
        player.moveTo(pos.getX() + 0.5, 64, pos.getZ() + 2.5, 180.0F, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The hit lands on the top face at the block's centre and goes through the same path as a
        // real right-click.
        return player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** Places a block item on top of the block below pos, the player facing north. */
    private static InteractionResult place(Item item, BlockPos pos) {
        // Clicking the top of the block below puts the new block at pos. Because the player faces
        // north, a station controller ends up facing south.
        return use(pos.below(), new ItemStack(item));
    }

    private static BlockPos hearth(BlockPos pos) {
        level.setBlock(pos, MegaCompanionsContent.SOUL_HEARTH.get().defaultBlockState(), 3);
        return pos;
    }

    private static String told() {
        // Drains the player's messages and joins their text with "|"; the checks then search it
        // for translation keys.
        return String.join("|", player.takeReceivedMessages().stream().map(Component::getString).toList());
    }

    private static Entity companion(CompanionDefinition definition) {
        // Searches a 400 by 200 by 400 box around the origin for a canonical companion gnome whose
        // stored definition id matches; returns null when there is none.
        return level.getEntitiesOfClass(GnomeEntity.class, new AABB(-200, 0, -200, 200, 200, 200), gnome ->
                CompanionService.isCanonicalRuntimeCompanion(gnome) && definition.id().toString().equals(
                        gnome.getPersistentData().getString(CompanionService.COMPANION_DEFINITION_KEY))).stream().findFirst().orElse(null);
    }

    @Test
    void contentRegistersUnderItsIds() {
        for (String id : List.of("soul_hearth", "soul_workpost", "soul_quarry", "soul_quarry_part", "soul_farm", "soul_farm_part")) {
            assertTrue(BuiltInRegistries.BLOCK.keySet().contains(mc(id)), id);
        }
        for (String id : List.of("soul_hearth", "soul_workpost", "soul_quarry", "soul_farm", "companion_core_1", "companion_core_3")) {
            assertTrue(BuiltInRegistries.ITEM.keySet().contains(mc(id)), id);
        }
        for (String id : List.of("soul_hearth", "soul_workpost", "soul_worker_station", "companion_equipment")) {
            assertTrue(BuiltInRegistries.MENU.keySet().contains(mc(id)), id);
        }
        assertInstanceOf(BlockItem.class, BuiltInRegistries.ITEM.get(mc("soul_quarry")));
        assertEquals(MegaCompanionsContent.GNOME.get(), BuiltInRegistries.ENTITY_TYPE.get(mc("gnome")));
        GnomeEntity gnome = MegaCompanionsContent.GNOME.get().create(level);
        assertEquals(20.0F, gnome.getMaxHealth());
        assertEquals(4.0, gnome.getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    @Test
    void hearthQuickInstallPutsFieldSealsInTheirSocketAndRefusesOthers() {
        BlockPos pos = hearth(new BlockPos(3, 64, 3));
        SoulHearthBlockEntity be = (SoulHearthBlockEntity) level.getBlockEntity(pos);
        ItemStack held = seal(carrier);
        // The carrier seal is consumed from the hand, lands in the utility socket, and makes the
        // user the owner.
        assertEquals(InteractionResult.SUCCESS, use(pos, held));
        assertTrue(held.isEmpty());
        assertEquals(carrier, be.definitionAt(SoulHearthBlockEntity.UTILITY_SLOT));
        assertTrue(be.isOwnedBy(player.getUUID()));
        // gatherer has a work kind, so the hearth refuses it with a message and leaves the combat
        // socket empty.
        use(pos, seal(gatherer));
        assertTrue(told().contains("message.megacompanions.soul_hearth.workpost_required"));
        assertNull(be.definitionAt(SoulHearthBlockEntity.COMBAT_SLOT));
        // Another player is turned away from the claimed hearth, with or without a seal.
        ServerPlayer foe = stranger("Thief");
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // The hearth answers SUCCESS for a foreigner's seal, so the click stops there and does not
        // fall through to the empty-hand handler.
        assertEquals(ItemInteractionResult.SUCCESS, level.getBlockState(pos).useItemOn(seal(guard), level, foe, InteractionHand.MAIN_HAND, hit));
        level.getBlockState(pos).useWithoutItem(level, foe, hit);
        // There are two foreign messages: one for the seal attempt and one for the empty-hand
        // attempt.
        assertEquals(2, foe.takeReceivedMessages().stream().filter(line -> line.getString().contains("soul_hearth.foreign")).count());
        assertNull(be.definitionAt(SoulHearthBlockEntity.COMBAT_SLOT));
        assertFalse(foe.hasContainerOpen());
    }

    @Test
    void hearthMenuButtonsSummonAndRecallWithDeathCooldown() {
        BlockPos pos = hearth(new BlockPos(-3, 64, 3));
        use(pos, seal(guard));
        use(pos, ItemStack.EMPTY);
        SoulHearthMenu menu = assertInstanceOf(SoulHearthMenu.class, player.containerMenu);
        // Button 0 toggles the combat socket; this click summons, and the last click in this test
        // recalls.
        assertTrue(menu.clickMenuButton(player, 0));
        assertTrue(told().contains("message.megacompanions.soul_hearth.summoned"));
        Entity gnome = companion(guard);
        assertNotNull(gnome);
        assertTrue(menu.isActive(0));
        // Killing the companion sends it back to its seal for 1200 ticks.
        gnome.hurt(new DamageSource("generic", null), 1000.0F);
        assertFalse(CompanionService.isDefinitionActive(player, guard));
        // 1200 ticks at 20 ticks per second gives the 60 seconds reported.
        assertEquals(60, CompanionService.recoverySeconds(player, guard));
        // The click still returns true but only reports recovering; guard stays inactive until the
        // cooldown has run out.
        assertTrue(menu.clickMenuButton(player, 0));
        assertTrue(told().contains("message.megacompanions.soul_hearth.recovering"));
        // This waits exactly the cooldown length, so the next click summons again.
        launcher.tick(1200);
        assertTrue(menu.clickMenuButton(player, 0));
        assertTrue(CompanionService.isDefinitionActive(player, guard));
        assertTrue(menu.clickMenuButton(player, 0));
        assertTrue(told().contains("message.megacompanions.soul_hearth.recalled"));
        assertNull(companion(guard));
        player.closeContainer();
    }

    @Test
    void breakingTheHearthRecallsItsSealsAndDropsThem() {
        BlockPos pos = hearth(new BlockPos(6, 64, -6));
        use(pos, seal(carrier));
        CompanionService.toggleInstalledAtHearth(player, carrier, 0);
        assertNotNull(companion(carrier));
        // Block drops are turned off, yet exactly one seal item appears, so it comes from the
        // hearth's own contents.
        level.destroyBlock(pos, false);
        assertFalse(CompanionService.isDefinitionActive(player, carrier));
        assertNull(companion(carrier));
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1),
                item -> item.getItem().is(carrier.sealItem().get())).size() == 1);
    }

    @Test
    void fieldCompanionFollowsTeleportsAndLeavesWithItsOwner() {
        BlockPos pos = hearth(new BlockPos(15, 64, -3));
        use(pos, seal(carrier));
        player.moveTo(0.5, 64, 0.5, 0, 0);
        CompanionService.toggleInstalledAtHearth(player, carrier, 0);
        Entity gnome = companion(carrier);
        assertNotNull(gnome);
        // Moving 30 blocks away, past the 24-block distance checked below, should make the
        // companion teleport within the next 20 ticks.
        player.moveTo(30.5, 64, 0.5, 0, 0);
        launcher.tick(20);
        assertTrue(gnome.distanceToSqr(player) < 24 * 24, "teleported to its owner beyond 24 blocks");
        assertEquals(1, CompanionService.fieldHudSnapshots(player).size());
        // Logout discards the companion; the next login of the same player brings it back.
        relog(null);
        assertTrue(gnome.isRemoved());
        assertNotNull(companion(carrier));
        // A hearth broken while its owner is away queues the recall for the next login.
        relog(() -> level.destroyBlock(pos, false));
        assertFalse(CompanionService.isDefinitionActive(player, carrier));
        assertNull(companion(carrier));
    }

    /** The player logs out (saving its data), something happens meanwhile, and the same player logs in again. */
    private static void relog(Runnable whileAway) {
        // Captures the player's full entity data before the player leaves the player list.
        CompoundTag saved = player.saveWithoutId(new CompoundTag());
        launcher.server().getPlayerList().remove(player);
        if (whileAway != null) whileAway.run();
        // A new ServerPlayer with the same UUID and name stands in for the returning player, and
        // the static field points to it from now on.
        player = new ServerPlayer(launcher.server(), level, new GameProfile(player.getUUID(), player.getGameProfile().getName()));
        player.load(saved);
        launcher.server().getPlayerList().placeNewPlayer(player);
    }

    @Test
    void carrierInventoryMenuIsSizedByTier() {
        CompanionService.toggleInstalledAtHearth(player, carrier, 0);
        // At tier 0 the carrier opens a single-row chest menu of 9 slots.
        assertTrue(interact(companion(carrier)));
        ChestMenu small = assertInstanceOf(ChestMenu.class, player.containerMenu);
        assertEquals(MenuType.GENERIC_9x1, small.getType());
        small.getSlot(0).set(new ItemStack(Items.COAL, 5));
        player.closeContainer();
        assertEquals(1, CompanionService.inventoryOccupiedSlots(player, carrier));
        // Off and on again at tier 2, the menu grows to 2 rows and 18 slots, and the coal is still
        // in slot 0.
        CompanionService.toggleInstalledAtHearth(player, carrier, 0);
        CompanionService.toggleInstalledAtHearth(player, carrier, 2);
        assertTrue(interact(companion(carrier)));
        ChestMenu large = assertInstanceOf(ChestMenu.class, player.containerMenu);
        assertEquals(2, large.getRowCount());
        assertTrue(large.getSlot(0).getItem().is(Items.COAL));
        player.closeContainer();
    }

    @Test
    void guardEquipmentMenuMirrorsSlotsOntoTheMob() {
        CompanionService.toggleInstalledAtHearth(player, guard, 0);
        GnomeEntity gnome = (GnomeEntity) companion(guard);
        assertTrue(gnome.getMainHandItem().is(Items.IRON_SWORD), "iron sword on first load");
        assertTrue(interact(gnome));
        CompanionEquipmentMenu menu = assertInstanceOf(CompanionEquipmentMenu.class, player.containerMenu);
        // Slot 0 maps to the main hand, and a block item is refused there.
        assertFalse(menu.getSlot(0).mayPlace(new ItemStack(Items.COBBLESTONE)));
        menu.getSlot(0).set(new ItemStack(Items.IRON_AXE));
        // Setting the menu slot changes the mob's main hand at once, while the menu is still open.
        assertTrue(gnome.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.IRON_AXE));
        player.closeContainer();
    }

    @Test
    void switchingTheCombatCompanionKeepsTheGearTheMobLastHeld() {
        // A second combat definition, registered only here; installing it in the combat socket
        // replaces guard.
        CompanionDefinition brawler = define("brawler", CompanionSlot.COMBAT, false, 0, CompanionVisualRole.GUARD, CompanionWorkKind.NONE);
        CompanionService.toggleInstalledAtHearth(player, guard, 0);
        ((GnomeEntity) companion(guard)).setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        CompanionService.toggleInstalledAtHearth(player, brawler, 0);
        CompanionService.toggleInstalledAtHearth(player, guard, 0);
        // The diamond sword given to the mob before the switch is still held after switching back.
        assertTrue(((GnomeEntity) companion(guard)).getMainHandItem().is(Items.DIAMOND_SWORD));
    }

    @Test
    void friendlyFireIsCancelledForOwnerAndAlliesOnly() {
        CompanionService.toggleInstalledAtHearth(player, guard, 0);
        GnomeEntity gnome = (GnomeEntity) companion(guard);
        ServerPlayer ally = stranger("Ally");
        ServerPlayer foe = stranger("Foe");
        // Treats the ally as friendly to any owner; the rule stays registered for the rest of the
        // run.
        CompanionFriendlyFireRegistry.register((owner, attacker) -> attacker.getUUID().equals(ally.getUUID()));
        // hurt returns false when the damage is cancelled, which happens for the owner and the
        // ally but not for the foe.
        assertFalse(gnome.hurt(new DamageSource("player", player), 3.0F));
        assertFalse(gnome.hurt(new DamageSource("player", ally), 3.0F));
        assertTrue(gnome.hurt(new DamageSource("player", foe), 3.0F));
        assertEquals(gnome.getMaxHealth() - 3.0F, gnome.getHealth());
        // A hostile mob may not pick the companion as a target unless it is retaliating.
        Hostile hostile = new Hostile(level);
        level.addFreshEntity(hostile);
        // A hostile mob may not target the companion until the companion has hurt it.
        hostile.setTarget(gnome);
        assertNull(hostile.getTarget());
        hostile.setLastHurtByMob(gnome);
        hostile.setTarget(gnome);
        assertEquals(gnome, hostile.getTarget());
        // A companion copy that the service did not spawn is refused by the level.
        GnomeEntity copy = MegaCompanionsContent.GNOME.get().create(level);
        copy.load(gnome.saveWithoutId(new CompoundTag()));
        copy.setUUID(UUID.randomUUID());
        assertFalse(level.addFreshEntity(copy));
    }

    @Test
    void workerStationsPlaceTheirPartsClaimAndSwitchModes() {
        BlockPos pos = new BlockPos(12, 64, 12);
        // CONSUME is what placing a block item returns on the server; the controller sits at pos
        // with its parts in the cells north of it.
        assertEquals(InteractionResult.CONSUME, place(MegaCompanionsContent.SOUL_QUARRY_ITEM.get(), pos));
        BlockPos part = pos.relative(Direction.NORTH, 2).west();
        assertTrue(level.getBlockState(part).is(MegaCompanionsContent.SOUL_QUARRY_PART.get()));
        // A seal on any part goes into the controller, which the player then owns.
        assertEquals(InteractionResult.SUCCESS, use(part, seal(gatherer)));
        SoulQuarryBlockEntity quarry = (SoulQuarryBlockEntity) level.getBlockEntity(pos);
        assertTrue(quarry.isOwnedBy(player.getUUID()));
        assertEquals(gatherer, quarry.installedDefinition());
        use(part, ItemStack.EMPTY);
        SoulWorkerStationMenu menu = assertInstanceOf(SoulWorkerStationMenu.class, player.containerMenu);
        // Button 11 selects COAL, button 12 is refused by the gate registered in start, and button
        // 10 is accepted.
        assertTrue(menu.clickMenuButton(player, 11));
        assertEquals(SoulQuarryMode.COAL, quarry.mode());
        assertFalse(menu.clickMenuButton(player, 12), "iron is held back by the production gate");
        assertTrue(menu.clickMenuButton(player, 10));
        player.closeContainer();
        // Breaking a part dismantles the whole station.
        level.destroyBlock(part, false);
        assertTrue(level.getBlockState(pos).isAir());
        assertTrue(level.getBlockState(pos.north()).isAir());
        // A farm mode unlocks by consuming its seed.
        BlockPos farm = new BlockPos(-12, 64, 12);
        place(MegaCompanionsContent.SOUL_FARM_ITEM.get(), farm);
        use(farm, ItemStack.EMPTY);
        SoulWorkerStationMenu farmMenu = assertInstanceOf(SoulWorkerStationMenu.class, player.containerMenu);
        // With no carrot in the inventory, the farm refuses button 11 and sends an unlock message.
        assertFalse(farmMenu.clickMenuButton(player, 11));
        assertTrue(told().contains("message.megacompanions.farm.unlock_required"));
        player.getInventory().add(new ItemStack(Items.CARROT, 2));
        // With two carrots the mode unlocks, using up one carrot and switching the farm to CARROT.
        assertTrue(farmMenu.clickMenuButton(player, 11));
        assertEquals(1, player.getInventory().countItem(Items.CARROT));
        assertEquals(SoulFarmMode.CARROT, ((SoulFarmBlockEntity) level.getBlockEntity(farm)).mode());
        player.closeContainer();
    }

    @Test
    void legacyWorkpostTakesASealAndButtonZeroReturnsIt() {
        BlockPos pos = new BlockPos(-12, 64, -12);
        level.setBlock(pos, MegaCompanionsContent.SOUL_WORKPOST.get().defaultBlockState(), 3);
        SoulWorkpostBlockEntity workpost = (SoulWorkpostBlockEntity) level.getBlockEntity(pos);
        // The gardener seal goes straight in; button 0 of the menu later returns it to the
        // inventory.
        assertEquals(InteractionResult.SUCCESS, use(pos, seal(gardener)));
        assertEquals(gardener, workpost.installedDefinition());
        use(pos, ItemStack.EMPTY);
        SoulWorkpostMenu menu = assertInstanceOf(SoulWorkpostMenu.class, player.containerMenu);
        assertTrue(menu.clickMenuButton(player, 0));
        assertNull(workpost.installedDefinition());
        assertEquals(1, player.getInventory().countItem(gardener.sealItem().get()));
        player.closeContainer();
        // Another player is turned away once the post has an owner.
        ServerPlayer foe = stranger("Visitor");
        // The stranger uses the owned post with an empty hand and only receives the foreign
        // message.
        level.getBlockState(pos).useWithoutItem(level, foe, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        assertTrue(foe.takeReceivedMessages().stream().anyMatch(line -> line.getString().contains("workpost.foreign")));
    }

    @Test
    void baseWorkersGatherGrowAndSmelt() {
        BlockPos pos = new BlockPos(20, 64, -20);
        place(MegaCompanionsContent.SOUL_QUARRY_ITEM.get(), pos);
        use(pos, seal(gatherer));
        SoulQuarryBlockEntity quarry = (SoulQuarryBlockEntity) level.getBlockEntity(pos);
        BlockPos farmPos = new BlockPos(-20, 64, -20);
        place(MegaCompanionsContent.SOUL_FARM_ITEM.get(), farmPos);
        use(farmPos, seal(gardener));
        // The forge keeper moves ore and fuel from a chest into a furnace and the result back.
        launcher.server().getRecipeManager().replaceRecipes(List.of(new RecipeHolder<>(tid("iron_ingot"),
                new SmeltingRecipe("", Ingredient.of(Items.RAW_IRON), new ItemStack(Items.IRON_INGOT), 0.1F, 60))));
        BlockPos post = new BlockPos(25, 64, 25);
        level.setBlock(post, MegaCompanionsContent.SOUL_WORKPOST.get().defaultBlockState(), 3);
        // The chest sits two blocks east and the furnace two blocks west of the post, in the same
        // row.
        level.setBlock(post.offset(2, 0, 0), Blocks.CHEST.defaultBlockState(), 3);
        level.setBlock(post.offset(-2, 0, 0), Blocks.FURNACE.defaultBlockState(), 3);
        Container chest = (Container) level.getBlockEntity(post.offset(2, 0, 0));
        chest.setItem(0, new ItemStack(Items.RAW_IRON, 2));
        chest.setItem(1, new ItemStack(Items.COAL));
        use(post, seal(forger));
        WORK_DONE.clear();
        // 800 ticks, or 40 seconds, gives the forger, the quarry gatherer and the farm gardener
        // time to finish some work.
        launcher.tick(800);
        assertTrue(chest.countItem(Items.IRON_INGOT) > 0);
        assertEquals(0, chest.countItem(Items.COAL));
        assertTrue(((SoulFarmBlockEntity) level.getBlockEntity(farmPos)).count(SoulFarmMode.WHEAT) > 0);
        // The quarry's recorded worker id resolves to a live gnome.
        assertInstanceOf(GnomeEntity.class, level.getEntity(quarry.workerId()));
        assertTrue(quarry.count(SoulQuarryMode.STONE) > 0);
        assertFalse(WORK_DONE.isEmpty());
        // Workers are never targeted nor hurt by hostile mobs.
        GnomeEntity worker = (GnomeEntity) level.getEntity(quarry.workerId());
        // This hostile is never added to the level; setTarget and hurt are called on it directly.
        Hostile hostile = new Hostile(level);
        hostile.setTarget(worker);
        assertNull(hostile.getTarget());
        // Mob damage to a worker is cancelled, so hurt returns false.
        assertFalse(worker.hurt(new DamageSource("mob", hostile), 5.0F));
        // Breaking the controller releases its worker.
        level.destroyBlock(pos, false);
        assertTrue(worker.isRemoved());
    }

    @Test
    void coresRaiseTierBonuses() {
        BlockPos pos = hearth(new BlockPos(-6, 64, -6));
        use(pos, seal(guard));
        SoulHearthBlockEntity be = (SoulHearthBlockEntity) level.getBlockEntity(pos);
        // The tier 3 core goes straight into the combat upgrade slot, and then button 0 summons
        // the guard with it.
        be.setItem(SoulHearthBlockEntity.COMBAT_UPGRADE_SLOT, new ItemStack(MegaCompanionsContent.COMPANION_CORE_3.get()));
        use(pos, ItemStack.EMPTY);
        assertTrue(player.containerMenu.clickMenuButton(player, 0));
        player.closeContainer();
        GnomeEntity gnome = (GnomeEntity) companion(guard);
        // 26 health, compared with the 20 of the guard summoned without a core.
        assertEquals(26.0F, gnome.getMaxHealth());
        assertEquals(3, CompanionService.activeUpgradeTier(player, guard));
        assertEquals(18, CompanionService.inventoryTotalSlots(carrier, 2));
        // At tier 3, 100 gives 70 and 25 gives 20, so the result is not a plain 0.7 factor, which
        // would give 17.5.
        assertEquals(70, CompanionUpgradeItem.workDuration(100, 3));
        assertEquals(20, CompanionUpgradeItem.workDuration(25, 3));
        List<Component> tooltip = new ItemStack(MegaCompanionsContent.COMPANION_CORE_2.get())
                .getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.NORMAL);
        // The tier 2 core's tooltip has five lines, counting its name line.
        assertEquals(5, tooltip.size());
    }

    @Test
    void gnomeNpcSyncsRoleToolAndConversation() {
        ResourceLocation role = tid("smith");
        BlockPos home = new BlockPos(0, 64, 20);
        // Calling ensureRole twice with the same arguments returns true both times and still
        // leaves only one NPC within 5 blocks of home.
        assertTrue(GnomeNpcService.ensureRole(level, role, home, 90.0F, CompanionVisualRole.FORGE_KEEPER,
                CompanionWorkTool.DEFAULT, "npc.test.smith", home.below().east()));
        assertTrue(GnomeNpcService.ensureRole(level, role, home, 90.0F, CompanionVisualRole.FORGE_KEEPER,
                CompanionWorkTool.DEFAULT, "npc.test.smith", home.below().east()));
        List<GnomeEntity> npcs = level.getEntitiesOfClass(GnomeEntity.class, new AABB(home).inflate(5), GnomeEntity::isQuestNpc);
        assertEquals(1, npcs.size());
        GnomeEntity npc = npcs.get(0);
        assertEquals(CompanionVisualRole.FORGE_KEEPER, npc.visualRole());
        assertEquals(role, npc.roleId());
        assertTrue(npc.isInvulnerable());
        player.moveTo(0.5, 64, 22.5, 0, 0);
        // During a conversation the NPC shows IDLE after a few ticks, and it returns to WORKING
        // once the conversation ends.
        npc.beginQuestConversation(player);
        launcher.tick(5);
        assertEquals(CompanionWorkVisualState.IDLE, npc.workVisualState());
        npc.endQuestConversation(player);
        assertEquals(CompanionWorkVisualState.WORKING, npc.workVisualState());
        GnomeEntity reloaded = MegaCompanionsContent.GNOME.get().create(level);
        // The role id survives a save and a load into a freshly created entity.
        reloaded.load(npc.saveWithoutId(new CompoundTag()));
        assertEquals(role, reloaded.roleId());
    }

    @Test
    void definitionsAndRegistryRejectInconsistentEntries() {
        // Differs from the gatherer that define builds in attack 0 and a true last argument, and
        // the constructor rejects it.
        assertThrows(IllegalArgumentException.class, () -> new CompanionDefinition(tid("bad"),
                CompanionSlot.UTILITY, mc("gnome"), () -> Items.COAL, "x",
                20, 0, 0.3, true, 0, 0, CompanionVisualRole.GATHERER, CompanionWorkKind.GATHER, true));
        // guard was registered in start, so registering it again throws.
        assertThrows(IllegalStateException.class, () -> CompanionRegistry.register(guard));
        assertNull(CompanionRegistry.findBySeal(ItemStack.EMPTY));
        assertEquals(carrier, CompanionRegistry.findBySeal(seal(carrier)));
    }

    /** The owner right-clicks an entity with an empty hand. */
    private static boolean interact(Entity target) {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Only SUCCESS counts; PASS or CONSUME results return false.
        return player.interactOn(target, InteractionHand.MAIN_HAND) == InteractionResult.SUCCESS;
    }

    private static ServerPlayer stranger(String name) {
        ServerPlayer other = new ServerPlayer(launcher.server(), level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        other.moveTo(1.5, 64, 1.5, 0, 0);
        return other;
    }

    /** A plain hostile mob, to check the target rules. */
    private static final class Hostile extends PathfinderMob implements Enemy {
        /**
         * The entity type is built but not registered in any registry; it only supplies the type
         * the constructor needs.
         */
        private static final EntityType<Hostile> TYPE = EntityType.Builder
                .<Hostile>of((type, world) -> new Hostile(world), MobCategory.MONSTER).build("companiontest:hostile");

        Hostile(Level world) {
            super(TYPE, world);
        }
    }
}
