/*
 * Exercises megacore's gameplay systems on one dedicated server with one player: commands go
 * through launcher.run, client packets are fed in with NetworkRegistry.handleOnServer, items and
 * blocks are used through the player's gameMode, and results are read back from services or from
 * the packets stored in player.connection.sent(). Every test shares the same player and level, so
 * emptyHands clears both hands and restores survival before each one. Tests that need open ground
 * build their own stone floor with floorAt at an x coordinate no other test uses. enchantAPickaxe,
 * breakIronOre, use and bind wrap the multi-step interactions that several tests repeat.
 */
package com.elneren.megacore.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.megacore.alchemy.AlchemyContent;
import com.elneren.megacore.archery.ArcheryEquipment;
import com.elneren.megacore.archery.QuiverAmmo;
import com.elneren.megacore.archery.QuiverItem;
import com.elneren.megacore.archery.SpiritWolfEntity;
import com.elneren.megacore.enchanting.EnchantmentContent;
import com.elneren.megacore.enchanting.EnchantmentKind;
import com.elneren.megacore.enchanting.EnchantmentKnowledge;
import com.elneren.megacore.enchanting.EnchantmentNetwork;
import com.elneren.megacore.enchanting.KnowledgeTableMenu;
import com.elneren.megacore.enhancement.EnhancementItems;
import com.elneren.megacore.enhancement.EnhancementService;
import com.elneren.megacore.equipment.CopperEquipment;
import com.elneren.megacore.inventory.ContainerSortNetwork;
import com.elneren.megacore.network.CombatTrainingRequest;
import com.elneren.megacore.network.ControlledUnitSnapshotPayload;
import com.elneren.megacore.network.DamageNumberPayload;
import com.elneren.megacore.network.SpellBindingActionPayload;
import com.elneren.megacore.network.SpellBindingSyncPayload;
import com.elneren.megacore.skills.ClassSkillInputType;
import com.elneren.megacore.skills.ClassSkillRepository;
import com.elneren.megacore.skills.ClassSkillService;
import com.elneren.megacore.skills.ClassTalentRepository;
import com.elneren.megacore.skills.ManaService;
import com.elneren.megacore.skills.ProgressionBookItems;
import com.elneren.megacore.spell.SpellAccess;
import com.elneren.megacore.spell.SpellBindingMenu;
import com.elneren.megacore.spell.SpellBookContent;
import com.elneren.megacore.trophy.ShieldRules;
import com.elneren.megacore.unit.ControlledUnitHudService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import com.elneren.megacore.network.EquipmentTableActionPayload;
import com.elneren.megacore.upgrade.EquipmentTableContent;
import com.elneren.megacore.upgrade.EquipmentTableMenu;
import com.elneren.megacore.upgrade.SharpeningProcess;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;
import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/** Combat, skills, enchanting, enhancement, archery and trophy jobs of megacore, as the launcher starts them. */
class CombatGroupJobsTest {
    /**
     * Static, started once in start and stopped in stop; the player and its server level are taken
     * from it once and shared by every test.
     */
    private static Launcher launcher;
    private static ServerPlayer player;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        player = launcher.player();
        level = player.serverLevel();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /**
     * Runs before each test, because tests leave items in hand and some switch to creative mode.
     */
    @BeforeEach
    void emptyHands() {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
    }

    @Test
    void enhanceCommandSetsTheHeldArmourLevelWithinItsRange() {
        ItemStack chestplate = new ItemStack(CopperEquipment.CHESTPLATE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, chestplate);
        // After 5 is set, asking for 25 leaves the level at 5, so an out-of-range value is refused
        // without changing the stored level.
        launcher.run("megacore enhance set 5");
        assertEquals(5, EnhancementService.getLevel(player.getMainHandItem()));
        launcher.run("megacore enhance set 25");
        assertEquals(5, EnhancementService.getLevel(player.getMainHandItem()));
    }

    @Test
    void enhanceGetNeedsAnEnhanceableHandAndGiveStonesHandsOutFiveStacks() {
        // emptyHands has left the main hand empty, so get answers with the invalid-hand key.
        assertEquals("command.megacore.enhance.invalid_hand", launcher.run("megacore enhance get"));
        ItemStack chestplate = new ItemStack(CopperEquipment.CHESTPLATE.get());
        EnhancementService.setLevel(chestplate, 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, chestplate);
        // The reply starts with the get key followed by the level set just before, 3.
        assertTrue(launcher.run("megacore enhance get").startsWith("command.megacore.enhance.get 3 "));
        int before = player.getInventory().countItem(EnhancementItems.WHETSTONE.get());
        assertEquals("command.megacore.enhance.give_stones", launcher.run("megacore enhance give_stones"));
        // give_stones adds 4 × 64 + 16 = 272 whetstones, counted across the whole inventory
        // against the count taken before.
        assertEquals(before + 4 * 64 + 16, player.getInventory().countItem(EnhancementItems.WHETSTONE.get()));
    }

    @Test
    void trainingLearnRequestUsesUpTheHeldManualOnce() {
        // Two manuals are held, so a learn that uses one up leaves exactly one.
        ItemStack manual = CombatManualItem.book("berserker");
        manual.setCount(2);
        player.setItemInHand(InteractionHand.MAIN_HAND, manual);
        // The request carries the repository's current revision next to the action and the skill
        // id.
        var learn = new CombatTrainingRequest(CombatTrainingRequest.Action.LEARN, "", "berserker", CombatSkillRepository.revision());
        launcher.tick(1);
        assertTrue(NetworkRegistry.handleOnServer(player, learn));
        assertTrue(CombatTrainingService.data(player).learned().contains("berserker"));
        assertEquals(1, player.getMainHandItem().getCount());
        // A skill already learned does not take another manual.
        launcher.tick(1);
        NetworkRegistry.handleOnServer(player, learn);
        // The second request's result is not checked; only the unchanged manual count is.
        assertEquals(1, player.getMainHandItem().getCount());
    }

    @Test
    void classSkillsAndTalentsLoadFromDataOnServerStart() {
        assertTrue(ClassSkillRepository.get(ResourceLocation.parse("megacore:heavy_cleave")).isPresent());
        assertEquals(ClassSkillInputType.TAP,
                ClassSkillRepository.get(ResourceLocation.parse("megacore:deep_wound")).orElseThrow().inputType());
        assertTrue(ClassTalentRepository.get(ResourceLocation.parse("megacore:shared_damage_1")).isPresent());
    }

    @Test
    void talentGrantAddsEarnedPoints() {
        int before = ClassSkillService.getData(player).earnedTalentPoints();
        launcher.run("megacore talents grant 3");
        // Earned points are compared with the count read before, so grants from earlier tests do
        // not matter.
        assertEquals(before + 3, ClassSkillService.getData(player).earnedTalentPoints());
    }

    @Test
    void creativeAggroNeedsCreativeToTurnOn() {
        // emptyHands put the player in survival, so this first request leaves aggro off.
        launcher.run("megacore creative_aggro on");
        assertFalse(CreativeAggroService.isEnabled(player));
        player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        launcher.run("megacore creative_aggro on");
        assertTrue(CreativeAggroService.isEnabled(player));
        launcher.run("megacore creative_aggro off");
        assertFalse(CreativeAggroService.isEnabled(player));
    }

    @Test
    void techniqueBookIsUsedUpForOnePoint() {
        int before = ClassSkillService.getData(player).earnedTechniquePoints();
        // Two books are held, so one use that consumes a single book leaves one.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ProgressionBookItems.TECHNIQUE_POINT_BOOK.get(), 2));
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertEquals(before + 1, ClassSkillService.getData(player).earnedTechniquePoints());
        assertEquals(1, player.getMainHandItem().getCount());
    }

    @Test
    void lessonBookTeachesItsEnchantmentOnce() {
        EnchantmentKind kind = EnchantmentKind.AIR_STEP;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(EnchantmentContent.BOOKS.get(kind).get(), 2));
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(EnchantmentKnowledge.knows(player, kind));
        // The second use comes after the enchantment is already known, and the count staying at 1
        // shows it did not take another book.
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertEquals(1, player.getMainHandItem().getCount());
    }

    /** The player learns the enchantment from its lesson book and puts it on a new iron pickaxe at the table, which then is held. */
    private static void enchantAPickaxe(BlockPos table, EnchantmentKind kind) {
        // A single lesson book is held and used, so the player learns the kind before the table is
        // opened.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(EnchantmentContent.BOOKS.get(kind).get()));
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        // A fresh, unenchanted pickaxe is made on every call, so each enchant lands on its own
        // pickaxe. In the abundance test this is why the smelting-touch pickaxe yields one ingot
        // and not two.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        use(table);
        var menu = assertInstanceOf(KnowledgeTableMenu.class, player.containerMenu);
        menu.clicked(28, 0, ClickType.QUICK_MOVE, player);
        // The apply packet names the container, the menu's current revision and the enchantment by
        // its enum ordinal.
        assertTrue(NetworkRegistry.handleOnServer(player, new EnchantmentNetwork.Apply(menu.containerId, menu.revision(), kind.ordinal())));
        player.closeContainer();
    }

    /** What the held pickaxe's break of a deepslate iron ore drops, by item. */
    private static Map<Item, Integer> breakIronOre(BlockPos pos) {
        // The ore is placed and then broken with the held tool through gameMode, so drops come
        // from a normal player break.
        level.setBlock(pos, Blocks.DEEPSLATE_IRON_ORE.defaultBlockState(), 3);
        assertTrue(player.gameMode.destroyBlock(pos));
        Map<Item, Integer> drops = new HashMap<>();
        // Every item entity within one block of the ore is counted, its counts are merged per
        // item, and it is discarded, so the next break at the same spot counts only its own drops.
        for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1))) {
            drops.merge(drop.getItem().getItem(), drop.getItem().getCount(), Integer::sum);
            drop.discard();
        }
        return drops;
    }

    @Test
    void abundanceDoublesAndSmeltingTouchSmeltsTheOreAPickaxeBreaks() {
        BlockPos floor = floorAt(3300, 3000);
        BlockPos table = floor.above().offset(2, 0, 0);
        BlockPos ore = floor.above().offset(-2, 0, 0);
        level.setBlock(table, Blocks.ENCHANTING_TABLE.defaultBlockState(), 3);
        player.giveExperienceLevels(30);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        // The plain pickaxe gives 1 raw iron, the abundance pickaxe gives 2, and the separate
        // smelting-touch pickaxe gives 1 iron ingot.
        assertEquals(Map.of(Items.RAW_IRON, 1), breakIronOre(ore));
        enchantAPickaxe(table, EnchantmentKind.ABUNDANCE);
        assertEquals(Map.of(Items.RAW_IRON, 2), breakIronOre(ore));
        enchantAPickaxe(table, EnchantmentKind.SMELTING_TOUCH);
        assertEquals(Map.of(Items.IRON_INGOT, 1), breakIronOre(ore));
    }

    @Test
    void armouredMobLosesOnlyTheSimpleArmourShareOfAHit() {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(player.getX() + 3, player.getY(), player.getZ());
        level.addFreshEntity(zombie);
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(10.0D);
        // armorPercent is checked to lie above 0 and at most MAX_ARMOR_PERCENT before it is used
        // in the expected loss.
        double percent = SimpleArmorRules.armorPercent(zombie);
        assertTrue(percent > 0.0D && percent <= SimpleArmorRules.MAX_ARMOR_PERCENT);
        float before = zombie.getHealth();
        zombie.hurt(level.damageSources().generic(), 10.0F);
        // The expected loss is 10 × (1 − percent / 100). For example, a percent of 40 would give a
        // loss of 6.0, within the 0.01 tolerance.
        assertEquals(10.0F * (1.0F - (float) percent / 100.0F), before - zombie.getHealth(), 0.01F);
        zombie.discard();
    }

    @Test
    void drinkingASmallFlaskHealsFiveAndLeavesABottle() {
        // Starting at 10 health, a flask that heals 5 should end at 15; the 40 ticks that follow
        // give the drinking time to run.
        player.setHealth(10.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AlchemyContent.SMALL_HEALING_FLASK.get(), 2));
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        launcher.tick(40);
        assertEquals(15.0F, player.getHealth(), 0.01F);
        assertEquals(1, player.getMainHandItem().getCount());
        assertTrue(player.getInventory().contains(new ItemStack(Items.GLASS_BOTTLE)));
        // Full health is restored for the tests that run after this one.
        player.setHealth(player.getMaxHealth());
    }

    @Test
    void meleeHitSendsTheAttackerADamageNumberOfTheHealthLost() {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(player.getX() + 1, player.getY(), player.getZ());
        level.addFreshEntity(zombie);
        float before = zombie.getHealth();
        player.attack(zombie);
        // From every packet sent to this player, only the damage-number payloads about this zombie
        // are kept; exactly one must exist, and its damage must equal the health the zombie lost.
        List<DamageNumberPayload> numbers = player.connection.sent().stream()
                .filter(ClientboundCustomPayloadPacket.class::isInstance)
                .map(packet -> ((ClientboundCustomPayloadPacket) packet).payload())
                .filter(DamageNumberPayload.class::isInstance).map(DamageNumberPayload.class::cast)
                .filter(number -> number.entityId() == zombie.getId()).toList();
        assertEquals(1, numbers.size());
        assertEquals(before - zombie.getHealth(), numbers.getFirst().damage(), 0.01F);
        zombie.discard();
    }

    /** A stone floor far from the shelter, with the player standing on it. */
    private static BlockPos floorAt(int x, int z) {
        // A 7 by 7 stone square at y 100 centred on the given column; the player is placed at 101
        // in the middle of the centre block.
        BlockPos floor = new BlockPos(x, 100, z);
        for (BlockPos pos : BlockPos.betweenClosed(floor.offset(-3, 0, -3), floor.offset(3, 0, 3))) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        // Yaw and pitch 0 make the player face +z, so getLookAngle returns (0, 0, 1) in the tests
        // that place mobs ahead.
        player.teleportTo(level, x + 0.5, 101, z + 0.5, 0, 0);
        return floor;
    }

    private static void use(BlockPos pos) {
        // The held item is used on the block's top face at its centre, as a click from above would
        // do.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void aZombieNearbySwingsAndHitsThePlayer() {
        launcher.run("megacore difficulty normal");
        launcher.run("megacore class set warrior");
        floorAt(3000, 3000);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        // The zombie stands one block east of the player, who is at 3000.5, 101, 3000.5.
        zombie.moveTo(3001.5, 101, 3000.5);
        level.addFreshEntity(zombie);
        float before = player.getHealth();
        // Up to 100 ticks are given for the first hit to land; the loop stops as soon as health
        // drops.
        for (int i = 0; i < 100 && player.getHealth() >= before; i++) launcher.tick(1);
        assertTrue(player.getHealth() < before, "the zombie's swing lands");
        zombie.discard();
        player.setHealth(player.getMaxHealth());
    }

    @Test
    void aBattleModeComboAttackHurtsAndStunsTheZombieInReach() {
        floorAt(3200, 3000);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        // The look angle is scaled by 1.5 sideways and 0 upward; with floorAt's yaw 0 this puts
        // the zombie 1.5 blocks toward +z.
        Vec3 ahead = player.position().add(player.getLookAngle().multiply(1.5, 0, 1.5));
        zombie.moveTo(ahead.x, player.getY(), ahead.z);
        level.addFreshEntity(zombie);
        float before = zombie.getHealth();
        // The mode key; in battle mode megacore cancels a vanilla attack, and the attack key asks for the combo attack.
        ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player);
        patch.toEpicFightMode(true);
        player.attack(zombie);
        // In battle mode the plain attack call leaves the zombie's health unchanged.
        assertEquals(before, zombie.getHealth());
        // requestCasting returning true shows the combo skill accepted the cast; the loop below
        // then waits up to 40 ticks for the hit.
        assertTrue(patch.getSkill(SkillSlots.COMBO_ATTACKS).requestCasting(patch, new CompoundTag()));
        for (int i = 0; i < 40 && zombie.getHealth() >= before; i++) launcher.tick(1);
        assertTrue(zombie.getHealth() < before, "the swing lands");
        assertTrue(EpicFightCapabilities.getEntityPatch(zombie, LivingEntityPatch.class).isStunned());
        // Vanilla mode is restored so the player's later attacks in other tests are not cancelled.
        patch.toVanillaMode(true);
        zombie.discard();
    }

    @Test
    void equipmentTableSharpensTheWeaponOnceItsProcessRuns() {
        launcher.run("megacore class set warrior");
        // The table item is used on the block one east of the centre and so is placed one block
        // above it.
        BlockPos floor = floorAt(3020, 3000).offset(1, 0, 0);
        ItemStack table = new ItemStack(EquipmentTableContent.TABLE_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, table);
        use(floor);
        assertTrue(level.getBlockState(floor.above()).is(EquipmentTableContent.TABLE.get()));
        // The inventory is cleared after placement, leaving only the bow and the whetstone for the
        // menu.
        player.getInventory().clearContent();
        player.getInventory().setItem(9, new ItemStack(Items.BOW));
        player.getInventory().setItem(10, new ItemStack(EnhancementItems.WHETSTONE.get()));
        use(floor.above());
        var menu = assertInstanceOf(EquipmentTableMenu.class, player.containerMenu);
        menu.clicked(2, 0, ClickType.QUICK_MOVE, player);
        menu.clicked(3, 0, ClickType.QUICK_MOVE, player);
        launcher.tick(1);
        // An error code of 0 passes; any other code fails with that code's text from ERRORS as the
        // message.
        assertEquals(0, menu.error(), EquipmentTableMenu.ERRORS[menu.error()]);
        assertTrue(NetworkRegistry.handleOnServer(player,
                new EquipmentTableActionPayload(menu.containerId, menu.revision(), EquipmentTableMenu.APPLY)));
        assertTrue(menu.processing());
        // DURATION_TICKS plus two more ticks lets the sharpening process run to its end before the
        // weapon's level is read.
        launcher.tick(SharpeningProcess.DURATION_TICKS + 2);
        assertEquals(1, EnhancementService.getLevel(menu.weapon()));
        player.closeContainer();
    }

    @Test
    void oneClickWorkbenchCraftsArrowsAtAPlacedCraftingTable() {
        BlockPos pos = floorAt(3100, 3000).above().offset(1, 0, 0);
        level.setBlock(pos, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        // With the inventory cleared, one flint, one stick and one feather are the only
        // ingredients, giving one craft of 4 arrows and using up the feather.
        player.getInventory().clearContent();
        player.getInventory().add(new ItemStack(Items.FLINT));
        player.getInventory().add(new ItemStack(Items.STICK));
        player.getInventory().add(new ItemStack(Items.FEATHER));
        use(pos);
        var menu = assertInstanceOf(net.minecraft.world.inventory.CraftingMenu.class, player.containerMenu);
        // The craft packet names the container, its state id and the arrow recipe, as the
        // one-click screen would send.
        assertTrue(NetworkRegistry.handleOnServer(player, new com.elneren.megacore.network.WorkbenchCraftPayload(
                menu.containerId, menu.getStateId(), ResourceLocation.parse("minecraft:arrow"))));
        assertEquals(4, player.getInventory().countItem(Items.ARROW));
        assertEquals(0, player.getInventory().countItem(Items.FEATHER));
        player.closeContainer();
    }

    @Test
    void chestSortRequestCompactsTheOpenChestById() {
        BlockPos pos = floorAt(3040, 3000).above().offset(1, 0, 0);
        level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
        var chest = (net.minecraft.world.level.block.entity.ChestBlockEntity) level.getBlockEntity(pos);
        // Before sorting, flint 2 sits in slot 1 and cobblestone 3 and 5 in slots 4 and 9. After
        // sorting the two cobblestone stacks are merged into 8 in slot 0, flint follows in slot 1
        // and slot 2 is empty, which matches ordering by id.
        chest.setItem(1, new ItemStack(Items.FLINT, 2));
        chest.setItem(4, new ItemStack(Items.COBBLESTONE, 3));
        chest.setItem(9, new ItemStack(Items.COBBLESTONE, 5));
        use(pos);
        var menu = assertInstanceOf(ChestMenu.class, player.containerMenu);
        assertTrue(NetworkRegistry.handleOnServer(player, new ContainerSortNetwork.Sort(menu.containerId, menu.getStateId())));
        launcher.tick(1);
        assertTrue(chest.getItem(0).is(Items.COBBLESTONE) && chest.getItem(0).getCount() == 8);
        assertTrue(chest.getItem(1).is(Items.FLINT) && chest.getItem(2).isEmpty());
        player.closeContainer();
    }

    @Test
    void shieldUseIsCancelled() {
        ItemStack shield = new ItemStack(Items.SHIELD);
        assertTrue(ShieldRules.isDisabledItem(shield) && ShieldRules.hasShieldDefense(shield));
        player.setItemInHand(InteractionHand.MAIN_HAND, shield);
        // The use returns FAIL and the player does not start blocking.
        assertEquals(net.minecraft.world.InteractionResult.FAIL,
                player.gameMode.useItem(player, level, shield, InteractionHand.MAIN_HAND));
        assertFalse(player.isBlocking());
    }

    @Test
    void bowTakesArrowsFromTheWornQuiver() {
        ItemStack quiver = new ItemStack(ArcheryEquipment.SMALL_QUIVER.get());
        // The quiver is filled with 8 arrows and worn in the first curios quiver slot.
        QuiverItem.save(quiver, List.of(new ItemStack(Items.ARROW, 8)));
        var slots = CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler("quiver").orElseThrow().getStacks();
        slots.setStackInSlot(0, quiver);
        // Clearing the inventory leaves the quiver as the only source of arrows.
        player.getInventory().clearContent();
        ItemStack bow = new ItemStack(Items.BOW);
        player.setItemInHand(InteractionHand.MAIN_HAND, bow);
        // The bow's ammunition comes back as arrows marked as reserved quiver ammo; once the
        // quiver is removed the bow finds none.
        ItemStack ammo = player.getProjectile(bow);
        assertTrue(ammo.is(Items.ARROW) && QuiverAmmo.reserved(ammo));
        slots.setStackInSlot(0, ItemStack.EMPTY);
        assertTrue(player.getProjectile(bow).isEmpty());
    }

    @Test
    void archerBookBoundAtTheTableCastsMagicArrowForManaAndHitsTheAimedMob() {
        // The binding table is placed and used, a plain book becomes the archer book, and the six archer spells are bound.
        player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        // The floor block is two blocks west of the player and one level down, so the table lands
        // beside the player at foot height.
        BlockPos floor = player.blockPosition().offset(-2, -1, 0);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), 3); // clear of the generated ground's pebbles
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SpellBookContent.TABLE_ITEM.get()));
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        BlockPos table = floor.above();
        assertTrue(level.getBlockState(table).is(SpellBookContent.TABLE.get()));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOOK));
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
        SpellBindingMenu menu = (SpellBindingMenu) player.containerMenu;
        // The clicked menu slot is 30 plus the selected hotbar index, for example 30 for hotbar
        // slot 0, and the quick move shifts the held book into the table.
        menu.clicked(30 + player.getInventory().selected, 0, ClickType.QUICK_MOVE, player);
        // The first bind turns the book into the archer book; each archer spell is then bound to
        // it in turn.
        bind(menu, "megacore:archer_spell_book");
        for (String spell : SpellBookContent.ARCHER_SPELLS) bind(menu, "megacore:" + spell);
        player.closeContainer();
        // After the menu closes, the archer book is looked for in the main inventory, and its
        // bound spells must match the archer spell list in number.
        ItemStack book = player.getInventory().items.stream()
                .filter(stack -> stack.is(SpellBookContent.ARCHER_BOOK.get())).findFirst().orElseThrow();
        assertEquals(SpellBookContent.ARCHER_SPELLS.size(), SpellAccess.bound(book).size());
        // One book is split off the found stack and moved into the off hand.
        player.setItemInHand(InteractionHand.OFF_HAND, book.split(1));
        player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        launcher.tick(20);

        Zombie zombie = EntityType.ZOMBIE.create(level);
        Vec3 ahead = player.position().add(player.getLookAngle().multiply(2.5, 0, 2.5));
        zombie.moveTo(ahead.x, player.getY(), ahead.z);
        level.addFreshEntity(zombie);
        float health = zombie.getHealth();
        float mana = ManaService.current(player);
        // Mana drops as soon as the cast runs, and the zombie 2.5 blocks ahead has lost health ten
        // ticks later.
        launcher.run("megacombat cast megacore:archer_magic_arrow");
        assertTrue(ManaService.current(player) < mana);
        launcher.tick(10);
        assertTrue(zombie.getHealth() < health);
        // An id no spell has takes no mana and hits nothing.
        float left = ManaService.current(player);
        health = zombie.getHealth();
        launcher.run("megacombat cast megacore:no_such_spell");
        launcher.tick(10);
        assertEquals(health, zombie.getHealth());
        // Mana may have regenerated, so it is checked only not to have fallen.
        assertTrue(ManaService.current(player) >= left);
        zombie.discard();
        // The spirit wolves: both, bound to the player, are in its controlled-unit snapshot once their spawn phase is over.
        launcher.run("megacombat cast megacore:spirit_wolves");
        // Waiting for the spawn phase plus one snapshot interval lets at least one snapshot be
        // sent after the wolves have spawned.
        launcher.tick(SpiritWolfEntity.SPAWN_TICKS + ControlledUnitHudService.SNAPSHOT_INTERVAL_TICKS);
        var units = player.connection.sent().stream().filter(ClientboundCustomPayloadPacket.class::isInstance)
                .map(packet -> ((ClientboundCustomPayloadPacket) packet).payload())
                .filter(ControlledUnitSnapshotPayload.class::isInstance).map(ControlledUnitSnapshotPayload.class::cast)
                .reduce((first, last) -> last).orElseThrow().units();
        assertEquals(2, units.stream().filter(unit -> unit.nameKey().equals("entity.megacore.spirit_wolf")).count());
    }

    /** Sends the table's bind action as the client's screen does, with the revision the server last sent. */
    private void bind(SpellBindingMenu menu, String offer) {
        // One tick first gives the server a chance to send a sync after the previous action.
        launcher.tick(1);
        // The revision comes from the latest sync payload for this container, so the bind matches
        // what the server last sent.
        int revision = player.connection.sent().stream()
                .filter(ClientboundCustomPayloadPacket.class::isInstance)
                .map(packet -> ((ClientboundCustomPayloadPacket) packet).payload())
                .filter(SpellBindingSyncPayload.class::isInstance).map(SpellBindingSyncPayload.class::cast)
                .filter(sync -> sync.containerId() == menu.containerId).reduce((first, last) -> last).orElseThrow().revision();
        assertTrue(NetworkRegistry.handleOnServer(player, new SpellBindingActionPayload(menu.containerId, revision, offer, false)));
    }

    @Test
    void aSurvivalPlayerInABookshelfRingBindsATierTwoArcherSpell() {
        BlockPos table = floorAt(3400, 3000).east().above();
        for (BlockPos pos : BlockPos.betweenClosed(table.offset(-2, 0, -2), table.offset(2, 0, 2))) {
            // A block whose larger x or z offset from the table is exactly 2 is on the edge of the
            // 5 by 5 square, so 16 bookshelves ring the table at its own height.
            if (Math.max(Math.abs(pos.getX() - table.getX()), Math.abs(pos.getZ() - table.getZ())) == 2) {
                level.setBlock(pos, Blocks.BOOKSHELF.defaultBlockState(), 3);
            }
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SpellBookContent.TABLE_ITEM.get()));
        use(table.below());
        // Thirty-nine levels: the check below expects 1 spent on the book and 6 on the tier-two
        // roots spell, leaving 32.
        player.setExperienceLevels(39);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOOK));
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
        SpellBindingMenu menu = (SpellBindingMenu) player.containerMenu;
        menu.clicked(30 + player.getInventory().selected, 0, ClickType.QUICK_MOVE, player);
        bind(menu, "megacore:archer_spell_book");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LAPIS_LAZULI, 6));
        // The six lapis are moved into the table the same way as the book, and the empty slot 1
        // afterwards shows they were used up.
        menu.clicked(30 + player.getInventory().selected, 0, ClickType.QUICK_MOVE, player);
        bind(menu, "megacore:archer_roots");
        assertTrue(SpellAccess.bound(menu.getSlot(0).getItem()).contains(ResourceLocation.parse("megacore:archer_roots")));
        assertEquals(39 - 1 - 6, player.experienceLevel);
        assertTrue(menu.getSlot(1).getItem().isEmpty());
        player.closeContainer();
    }

    @Test
    void aWitherMinionNextToThePlayerStartsAnAttackFromItsProfile() {
        launcher.run("megacore difficulty normal");
        BlockPos floor = floorAt(3600, 3000);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CombatContent.MINION_EGG.get()));
        // The egg is used on the floor two blocks east, and the minion is then looked for within 4
        // blocks of the player.
        use(floor.east(2));
        CombatWitherMinion minion = level.getEntitiesOfClass(CombatWitherMinion.class, player.getBoundingBox().inflate(4)).getFirst();
        // Up to 100 ticks are given for the minion to begin an attack.
        for (int i = 0; i < 100 && !CombatMobService.busy(minion); i++) launcher.tick(1);
        assertTrue(CombatMobService.busy(minion), "the minion's swing runs in megacore's mob attack machine");
        assertEquals("biped", CombatMobProfiles.get(minion).family());
        minion.discard();
        player.setHealth(player.getMaxHealth());
    }

    @Test
    void hitsAndTheChargeCommandFillTheHeldDaggersInnateUpToItsCapacity() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("megacore:combat_iron_dagger"))));
        assertEquals("eviscerate", CombatLoadout.innate(player));
        // Charge is reset to 0 first, so after one hit it equals the damage dealt; for example, a
        // hit that removes 4 health leaves a charge of 4.
        launcher.run("megacombat charge 0");
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(player.getX() + 1, player.getY(), player.getZ());
        level.addFreshEntity(zombie);
        float before = zombie.getHealth();
        player.attack(zombie);
        assertTrue(zombie.getHealth() < before);
        assertEquals(before - zombie.getHealth(), CombatTrainingService.charge(player, "eviscerate"), 0.01F);
        // 500 is more than the innate can hold, so the charge is expected to stop at weaponCharge
        // × maxStacks.
        launcher.run("megacombat charge 500");
        CombatSkillDefinition innate = CombatSkillRepository.get("eviscerate");
        assertEquals(innate.weaponCharge() * innate.maxStacks(), CombatTrainingService.charge(player, "eviscerate"), 0.01F);
        zombie.discard();
    }
}
