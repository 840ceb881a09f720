/*
 * Runs MegaRewards checks on one shared dedicated-server launcher: the material-chance policy for
 * exploration chests, the loot rolled into a mine cache that uses the bonus chest table, brushing
 * suspicious gravel in a placed ruined church template, the jeweler profession's emptied trades,
 * and the absence of jewelry recipes. The cache test returns the player to where it started, while
 * the church test leaves the player at the gravel. The player's inventory is cleared before
 * brushing, so only the uncovered loot is counted.
 */
package com.elneren.megarewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.megacore.currency.CurrencyContent;
import com.elneren.megacore.loot.ExplorationChestPolicyRegistry;
import com.elneren.megamining.mine.AuthoredMineDefinition;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import noobanidus.mods.lootr.common.block.entity.LootrChestBlockEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MegaRewards' jobs as the launcher starts it, beside the stand-in jewelry mod. */
class RewardsJobsTest {
    /**
     * The loot table id that the mine's pre-boss cache must carry.
     */
    private static final ResourceLocation BONUS = ResourceLocation.parse("megarewards:chests/bonus_chest_lite");
    private static Launcher launcher;
    private static MinecraftServer server;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        server = launcher.server();
        player = launcher.player();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @Test
    void rewardTablesGetNoMaterialChanceWhileOthersKeepTheDefault() {
        // Listed reward tables get a chance of 0.0 whatever default is passed; an unlisted table
        // gets the 0.5 default back unchanged.
        assertEquals(0.0, ExplorationChestPolicyRegistry.materialChance(
                ResourceLocation.parse("megarewards:chests/cataclysm/ignis"), 0.5));
        assertEquals(0.0, ExplorationChestPolicyRegistry.materialChance(
                ResourceLocation.parse("megarewards:chests/side_locations/boss_reward"), 0.5));
        assertEquals(0.5, ExplorationChestPolicyRegistry.materialChance(
                ResourceLocation.parse("megarewards:chests/unlisted"), 0.5));
    }

    @Test
    void aMinePreBossCacheOpensWithItemsRolledFromTheBonusChestTable() {
        ServerLevel mine = server.getLevel(ResourceKey.create(Registries.DIMENSION, AuthoredMineDefinition.OLD_IRON_MINE.interiorDimension()));
        // Scans every loaded block entity in the mine interior for a Lootr chest whose table is
        // BONUS, skipping chests with no table. orElseThrow fails the test if none is found.
        BlockPos cache = mine.blockEntities().values().stream()
                .filter(entity -> entity instanceof LootrChestBlockEntity lootr && lootr.getInfoLootTable() != null
                        && lootr.getInfoLootTable().location().equals(BONUS))
                .map(entity -> entity.getBlockPos()).findFirst().orElseThrow();
        // The starting level and position are saved so the player can be sent back once the cache
        // has been read.
        ServerLevel from = player.serverLevel();
        Vec3 back = player.position();
        player.teleportTo(mine, cache.getX() + 0.5, cache.getY() + 1, cache.getZ() + 0.5, 0, 0);
        player.gameMode.useItemOn(player, mine, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(cache), Direction.UP, cache, false));
        assertTrue(player.containerMenu instanceof ChestMenu);
        List<ResourceLocation> rolled = new ArrayList<>();
        var inventory = ((ChestMenu) player.containerMenu).getContainer();
        // Records the registry id of each non-empty slot; the same item in two slots appears
        // twice.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (!inventory.getItem(slot).isEmpty()) rolled.add(BuiltInRegistries.ITEM.getKey(inventory.getItem(slot).getItem()));
        }
        player.closeContainer();
        player.teleportTo(from, back.x, back.y, back.z, 0, 0);
        // The table's coin pool always rolls once, its supplies pool two to four times.
        assertTrue(rolled.contains(ResourceLocation.parse("megacore:gold_coin")), rolled.toString());
        // One coin roll plus at least two supply rolls gives at least three entries.
        assertTrue(rolled.size() >= 3, rolled.toString());
        Set<String> supplies = Set.of("minecraft:apple", "minecraft:cooked_beef", "minecraft:torch", "minecraft:arrow",
                "minecraft:iron_nugget", "megacore:gold_coin");
        // Every rolled item must come from the allowed set, which also lists the gold coin from
        // the coin pool.
        assertTrue(rolled.stream().allMatch(id -> supplies.contains(id.toString())), rolled.toString());
    }

    @Test
    void brushingTheRuinedChurchGravelUncoversASideLocationSupply() {
        // New worlds no longer plan the ruined church: a world that saved it holds the template megabic serves.
        ServerLevel level = player.serverLevel();
        // orElseThrow fails the test if the structure manager cannot supply the template.
        StructureTemplate church = level.getStructureManager().get(ResourceLocation.parse("illagerstructures:ruined_church")).orElseThrow();
        BlockPos origin = new BlockPos(200, 100, 200);
        // The template is placed at a fixed origin with default settings, updating clients only.
        church.placeInWorld(level, origin, origin, new StructurePlaceSettings(), level.random, Block.UPDATE_CLIENTS);
        // filterBlocks is given the same origin and settings as the placement, so the first
        // suspicious gravel position it returns matches the block placed in the world.
        BlockPos gravel = church.filterBlocks(origin, new StructurePlaceSettings(), Blocks.SUSPICIOUS_GRAVEL).getFirst().pos();
        // Clearing the inventory means the count below can only see loot uncovered by the brush.
        player.getInventory().clearContent();
        player.teleportTo(gravel.getX() + 0.5, gravel.getY() + 1, gravel.getZ() + 0.5);
        // A pitch of 90 degrees points the player straight down at the gravel below it.
        player.setXRot(90.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BRUSH));
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(gravel), Direction.UP, gravel, false));
        // After 120 ticks the brushed block must have turned to plain gravel, and one of the
        // supply items must be in the player's inventory.
        launcher.tick(120);
        assertTrue(level.getBlockState(gravel).is(Blocks.GRAVEL));
        Set<Item> supplies = Set.of(Items.EMERALD, Items.IRON_NUGGET, Items.COAL, CurrencyContent.GOLD_COIN.get());
        assertTrue(supplies.stream().anyMatch(item -> player.getInventory().countItem(item) > 0));
    }

    @Test
    void theJewelerLosesItsTradesWhileOtherProfessionsKeepTheirs() {
        // The jeweler's trade map keeps all five levels, but every level's list is empty.
        var jeweler = VillagerTrades.TRADES.get(BuiltInRegistries.VILLAGER_PROFESSION.get(ResourceLocation.parse("jewelry:jeweler")));
        assertEquals(Set.of(1, 2, 3, 4, 5), jeweler.keySet());
        assertTrue(jeweler.values().stream().allMatch(List::isEmpty));
        // The archery artisan still has level 1 trades, so only the jeweler is emptied.
        var artisan = VillagerTrades.TRADES.get(BuiltInRegistries.VILLAGER_PROFESSION.get(ResourceLocation.parse("megacore:archery_artisan")));
        assertFalse(artisan.get(1).isEmpty());
    }

    @Test
    void jewelryRecipesDoNotLoadWhileOtherRecipesDo() {
        // Vanilla's arrow recipe is present, while the jewelry kit recipe is missing from the
        // recipe manager.
        assertTrue(server.getRecipeManager().byKey(ResourceLocation.parse("minecraft:arrow")).isPresent());
        assertTrue(server.getRecipeManager().byKey(ResourceLocation.parse("jewelry:jewelers_kit")).isEmpty());
    }
}
