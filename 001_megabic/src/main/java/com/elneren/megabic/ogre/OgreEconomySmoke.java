/*
 * Runs an end-to-end smoke test of coin currency, merchant trading and ogre structure container
 * rules on a live server. It is enabled only when the megabic.ogreEconomySmoke system property is
 * true. Once the server has started, three scenarios run in sequence on the overworld, and each
 * check appends to a shared static failure list instead of throwing, so one run reports every
 * broken expectation. An exception inside a scenario is recorded under that scenario's name, and
 * the next scenario still runs. After the last scenario the result is logged as PASS or FAIL with
 * the collected messages, and the server is halted.
 */
package com.elneren.megabic.ogre;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megacore.currency.CoinStorage;
import com.elneren.megacore.currency.CurrencyContent;
import com.elneren.megacore.currency.CurrencyService;
import com.elneren.megacore.loot.GeneratedStructureContainerPolicyRegistry;
import com.elneren.megacore.quest.BossRewardChests;
import com.elneren.megacore.quest.QuestRewardBlocks;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class OgreEconomySmoke {
    /**
     * Cleared at the start of each run, filled by check and scenario, and read only by the final
     * summary log.
     */
    private static final List<String> failures = new ArrayList<>();

    private OgreEconomySmoke() {
    }

    public static void register() {
        // Boolean.getBoolean reads a JVM system property, so the listener is attached only when
        // the process is launched with it set to true; otherwise the test never runs.
        if (Boolean.getBoolean("megabic.ogreEconomySmoke")) {
            NeoForge.EVENT_BUS.addListener(OgreEconomySmoke::start);
        }
    }

    /**
     * Records a failed expectation without throwing, so later checks in the same scenario still
     * execute and report.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            failures.add(message);
            MegaBornInChaos.LOGGER.error("B08_SMOKE FAIL {}", message);
        }
    }

    /**
     * Catching Exception (not Error) keeps one scenario's crash, such as a null merchant or an
     * invalid structure start, from skipping the scenarios after it.
     */
    private static void scenario(String name, Runnable run) {
        try {
            run.run();
        } catch (Exception exception) {
            failures.add(name + ": " + exception);
            MegaBornInChaos.LOGGER.error("B08_SMOKE scenario " + name, exception);
        }
    }

    private static void start(ServerStartedEvent event) {
        failures.clear();
        ServerLevel level = event.getServer().overworld();
        scenario("currency/menus", () -> currency(level));
        scenario("outpost", () -> structure(level, "ogre_outpost_plains", new ChunkPos(24, 0), false));
        scenario("fort", () -> structure(level, "ogre_kings_fort", new ChunkPos(48, 0), true));
        MegaBornInChaos.LOGGER.info("B08_SMOKE {} failures={}", failures.isEmpty() ? "PASS" : "FAIL", failures);
        // Halting after the report means a server started with the property set exits as soon as
        // the test finishes.
        event.getServer().halt(false);
    }

    private static void currency(ServerLevel level) {
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("b0800000-0000-4000-8000-000000000008"), "B08Smoke"
        ));
        // With instabuild off, the fake player is handled as a non-creative player by menus and
        // trades.
        player.getAbilities().instabuild = false;
        player.getInventory().clearContent();
        // Starting from 4096 stored coins, each later check adds its deposit: 4096 + 32 = 4128,
        // then +21 = 4149, +7 = 4156, +9 = 4165, +3 = 4168 and +2 = 4170.
        player.setData(CurrencyContent.COINS, new CoinStorage(4096, 0));
        var coin = CurrencyContent.GOLD_COIN.get();
        ItemStack pickup = new ItemStack(coin, 32);
        // The pickup counts as absorbed only if add reports success and the stack passed to it has
        // been emptied.
        check(player.getInventory().add(pickup) && pickup.isEmpty()
                && CurrencyService.storage(player).count() == 4128, "Inventory.add/old limit");

        // Filling all 36 main inventory slots with full stone stacks leaves no free slot, so coins
        // arriving afterwards must go straight into stored currency.
        for (int index = 0; index < 36; index++) {
            player.getInventory().setItem(index, new ItemStack(Items.STONE, 64));
        }
        SimpleContainer chest = new SimpleContainer(27);
        chest.setItem(0, new ItemStack(coin, 21));
        // In a three-row chest menu, slots 0 to 26 are the chest and slot 27 onward is the player
        // inventory starting at index 9. That is why clearing inventory slot 9 pairs with clicking
        // menu slot 27 below.
        ChestMenu menu = ChestMenu.threeRows(9, player.getInventory(), chest);
        player.containerMenu = menu;
        menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        check(chest.getItem(0).isEmpty() && CurrencyService.storage(player).count() == 4149,
                "Shift transfer into full inventory");

        player.getInventory().setItem(9, ItemStack.EMPTY);
        // The 7 carried coins are dropped onto the emptied slot, and the check expects both the
        // cursor and the slot to end empty with the coins stored.
        menu.setCarried(new ItemStack(coin, 7));
        menu.clicked(27, 0, ClickType.PICKUP, player);
        check(menu.getCarried().isEmpty() && player.getInventory().getItem(9).isEmpty()
                && CurrencyService.storage(player).count() == 4156, "Cursor deposit");

        chest.setItem(1, new ItemStack(coin, 9));
        // SWAP with button 0 exchanges chest slot 1 with hotbar slot 0, and the check expects
        // hotbar slot 0 to end empty with the 9 coins stored.
        menu.clicked(1, 0, ClickType.SWAP, player);
        check(CurrencyService.storage(player).count() == 4165 && player.getInventory().getItem(0).isEmpty(),
                "Hotbar swap");

        // Coins are written straight into a slot, bypassing pickup, and then settled twice (an
        // inventory tick and an explicit collect). The total must rise by 3 only once.
        player.getInventory().setItem(9, new ItemStack(coin, 3));
        player.getInventory().tick();
        CurrencyService.collectInventory(player);
        check(CurrencyService.storage(player).count() == 4168 && player.getInventory().countItem(coin) == 0,
                "Direct write/repeated settlement");

        // Gold ingots in the same slot confirm that settlement consumes only the coin item.
        player.getInventory().setItem(9, new ItemStack(Items.GOLD_INGOT, 10));
        CurrencyService.collectInventory(player);
        check(player.getInventory().getItem(9).is(Items.GOLD_INGOT), "Ordinary gold changed");

        // A custom name does not exempt a coin from settlement, so the 2 renamed coins must still
        // be stored.
        ItemStack named = new ItemStack(coin, 2);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Gold"));
        player.getInventory().setItem(10, named);
        CurrencyService.collectInventory(player);
        check(player.getInventory().getItem(10).isEmpty()
                && CurrencyService.storage(player).count() == 4170, "Renamed currency remained in inventory");

        AbstractVillager merchant = (AbstractVillager) BuiltInRegistries.ENTITY_TYPE
                .get(ResourceLocation.parse("kingsandmonsters:ogre_merchant"))
                .create(level);
        // If create returns null, the scenario aborts by throwing, and scenario records the
        // exception.
        if (merchant == null) {
            throw new IllegalStateException("Native merchant missing");
        }
        var offers = merchant.getOffers();
        check(!offers.isEmpty(), "Native offers missing");
        check(offers.stream().noneMatch(offer -> offer.getBaseCostA().is(Items.GOLD_INGOT)
                || offer.getCostB().is(Items.GOLD_INGOT)), "Native gold payment was not normalized");
        // Picks the first offer paid only in coins, so the purchase below needs no second payment
        // item.
        int chosen = -1;
        for (int index = 0; index < offers.size(); index++) {
            if (CurrencyContent.isCoin(offers.get(index).getBaseCostA()) && offers.get(index).getCostB().isEmpty()) {
                chosen = index;
                break;
            }
        }
        if (chosen < 0) {
            throw new IllegalStateException("Native coin-only offer absent");
        }
        // Emptying the inventory and resetting storage to 1000 makes stored currency the only coin
        // source, so the conservation check below is exact.
        player.getInventory().clearContent();
        player.setData(CurrencyContent.COINS, new CoinStorage(1000, 0));
        merchant.setTradingPlayer(player);
        MerchantMenu trade = new MerchantMenu(10, player.getInventory(), merchant);
        player.containerMenu = trade;
        trade.setSelectionHint(chosen);
        // tryMoveItems fills the payment slots for the chosen offer, and the test expects the
        // purchase to succeed with an empty inventory and 1000 stored coins.
        trade.tryMoveItems(chosen);
        MerchantOffer selected = offers.get(chosen);
        // getCostA includes any price adjustment, unlike the getBaseCostA checked earlier. It is
        // read before buying so it matches what the purchase charges.
        int price = selected.getCostA().getCount();
        // Menu slot 2 is the trade result slot, and picking it up completes one purchase and puts
        // the result on the cursor.
        trade.clicked(2, 0, ClickType.PICKUP, player);
        check(!trade.getCarried().isEmpty() && ItemStack.isSameItemSameComponents(
                trade.getCarried(), selected.getResult()), "Native purchase result");
        // Closing the menu returns whatever is left in the payment slots. Storage must then be
        // down by exactly the price, e.g. 1000 - 5 = 995 for a five-coin offer.
        trade.removed(player);
        check(CurrencyService.storage(player).count() == 1000 - price, "Native purchase/refund conservation");

        // Round-trips the merchant through NBT into a fresh instance, then compares the chosen
        // offer's uses and coin cost by index.
        CompoundTag saved = merchant.saveWithoutId(new CompoundTag());
        AbstractVillager reloaded = (AbstractVillager) merchant.getType().create(level);
        reloaded.load(saved);
        check(reloaded.getOffers().get(chosen).getUses() == selected.getUses()
                && CurrencyContent.isCoin(reloaded.getOffers().get(chosen).getBaseCostA()),
                "Saved merchant loses price/uses");
        // Restores the default inventory menu so the fake player is not left pointing at the trade
        // menu.
        player.containerMenu = player.inventoryMenu;
    }

    /**
     * Generates one structure at a fixed chunk origin, places it, and checks the container policy.
     * An outpost (fort false) keeps exactly one ordinary container; a fort keeps none until the
     * king is defeated.
     */
    private static void structure(ServerLevel level, String name, ChunkPos origin, boolean fort) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("kingsandmonsters", name);
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(id);
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        // The biome predicate accepts everything, so generation at the origin does not depend on
        // the biome actually there.
        StructureStart start = structure.generate(level.registryAccess(), generator,
                generator.getBiomeSource(), level.getChunkSource().randomState(), level.getStructureManager(),
                level.getSeed(), origin, 0, level, biome -> true);
        if (!start.isValid()) {
            throw new IllegalStateException("Native generation failed: " + name);
        }
        BoundingBox bounds = start.getBoundingBox();
        ArrayList<LevelChunk> chunks = new ArrayList<>();
        // Shifting block coordinates right by 4 gives chunk coordinates, e.g. a box from x=384 to
        // x=410 covers chunks 24 and 25.
        for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) {
            for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
                LevelChunk chunk = level.getChunk(x, z);
                chunks.add(chunk);
                ChunkPos pos = new ChunkPos(x, z);
                // Each placement is clipped to one chunk column spanning the full build height, so
                // the structure is placed chunk by chunk into the chunks just loaded.
                start.placeInChunk(level, level.structureManager(), generator, level.getRandom(),
                        new BoundingBox(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(),
                                pos.getMaxBlockX(), level.getMaxBuildHeight() - 1, pos.getMaxBlockZ()), pos);
            }
        }
        int before = containers(chunks, bounds);
        // More than one container must exist before the policy runs, otherwise the reduction
        // checked next proves nothing.
        check(before > 1, name + " native fixture did not contain surplus containers");
        GeneratedStructureContainerPolicyRegistry.apply(id, level, chunks, bounds);
        // Passing the same chunk list and bounds to both the policy and the count keeps them
        // looking at the same block entities.
        check(containers(chunks, bounds) == (fort ? 0 : 1), name + " wrong ordinary container count");

        if (fort) {
            BossRewardChests.Reward reward = BossRewardChests.get(level).reward("megabic/ogre_king/world");
            // Before victory, the king reward must be recorded as sealed and not won, and must
            // stand in the world as a sealed reward chest block.
            check(reward != null && reward.phase() == BossRewardChests.Phase.SEALED && !reward.victory(),
                    "King chest absent before victory");
            check(level.getBlockState(reward.position())
                    .is(QuestRewardBlocks.SEALED_REWARD_CHEST.get()), "Missing physical seal");
            // Victory must unlock the reward, after which exactly one container is counted within
            // the fort bounds.
            OgreContainerPolicy.victory(level);
            check(BossRewardChests.get(level).reward("megabic/ogre_king/world").phase()
                    == BossRewardChests.Phase.UNLOCKED, "King victory did not unlock chest");
            check(containers(chunks, bounds) == 1, "King chest missing after victory");
            // Removing the block entity and setting air with flag 3 (block update plus client
            // sync) stands for a consumed reward. A second victory and policy pass must then leave
            // the position empty.
            level.removeBlockEntity(reward.position());
            level.setBlock(reward.position(), Blocks.AIR.defaultBlockState(), 3);
            OgreContainerPolicy.victory(level);
            GeneratedStructureContainerPolicyRegistry.apply(id, level, chunks, bounds);
            check(level.getBlockState(reward.position()).isAir(),
                    "Repeated victory/placement refilled a consumed reward");
        } else {
            // Uses the same filter as containers, but keeps the first container found so an item
            // can be stored in it.
            BlockEntity chest = chunks.stream()
                    .flatMap(chunk -> chunk.getBlockEntities().values().stream())
                    .filter(entity -> bounds.isInside(entity.getBlockPos()) && entity instanceof Container)
                    .findFirst().orElseThrow();
            ((Container) chest).setItem(0, new ItemStack(Items.DIAMOND, 13));
            // Running the policy a second time over the same area must not clear a container that
            // survived the first pass.
            GeneratedStructureContainerPolicyRegistry.apply(id, level, chunks, bounds);
            check(((Container) chest).getItem(0).getCount() == 13, "Repeated callback destroyed stored items");
        }
        MegaBornInChaos.LOGGER.info("B08_SMOKE native {} bounds={} chunks={} originalContainers={}",
                name, bounds, chunks.size(), before);
    }

    /**
     * Counts block entities in the given chunks that implement Container and lie inside the
     * bounds. The chunks only partly overlap the bounds, so the position filter drops containers
     * outside the structure.
     */
    private static int containers(List<LevelChunk> chunks, BoundingBox bounds) {
        return (int) chunks.stream()
                .flatMap(chunk -> chunk.getBlockEntities().values().stream())
                .filter(entity -> bounds.isInside(entity.getBlockPos()) && entity instanceof Container)
                .count();
    }
}
