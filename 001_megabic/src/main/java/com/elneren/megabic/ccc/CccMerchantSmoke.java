/*
 * Runs a server-side scenario check of camp trader note sales against the two plan-placed trader
 * camps nearest the world spawn. chunks must run first: it stores those camps in a static field
 * that campEntitiesLoaded and campTraders then read, and it returns the chunks to load.
 * verifyTraders drives the real merchant menu through purchases, rejected payments, a stale offer
 * and repeat purchases, and checks location knowledge, trade assignments and remembered merchant
 * markers. Every failed expectation throws an IllegalStateException prefixed SCENARIO_FAILURE.
 */
package com.elneren.megabic.ccc;

import com.elneren.megacore.currency.CoinStorage;
import com.elneren.megacore.currency.CurrencyContent;
import com.elneren.megacore.currency.CurrencyService;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.network.NpcQuestMarkerPayload;
import com.elneren.megacore.npc.NpcLocationData;
import com.elneren.megacore.npc.NpcMerchantMenu;
import com.elneren.megacore.npc.NpcMerchantRole;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.travel.FastTravelWorldData;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

public final class CccMerchantSmoke {
    /**
     * Null until chunks runs; it then holds the two chosen camp sites, nearest to spawn first,
     * which fixes which trader index belongs to which camp.
     */
    private static List<CccEncounterPlan.Site> camps;

    private CccMerchantSmoke() {
    }

    /**
     * Picks the two trader_camp sites closest to the shared spawn by squared distance and requires
     * both to exist.
     */
    public static List<ChunkPos> chunks(ServerLevel level) {
        camps = CccEncounterPlan.get(level.getChunkSource().randomState()).sites().stream()
                .filter(site -> site.kind().equals("trader_camp"))
                .sorted(Comparator.comparingDouble(site -> site.origin().distSqr(level.getSharedSpawnPos())))
                .limit(2).toList();
        require(camps.size() == 2, "Two real camp traders required");
        LinkedHashSet<ChunkPos> result = new LinkedHashSet<>();
        for (CccEncounterPlan.Site camp : camps) {
            BoundingBox box = camp.bounds();
            // Covers the camp's chunk range plus a one-chunk ring: a box spanning block x 100 to
            // 130 maps to chunks 6 to 8, widened to 5 through 9. The LinkedHashSet drops chunks
            // shared by both camps while keeping insertion order.
            for (int x = (box.minX() >> 4) - 1; x <= (box.maxX() >> 4) + 1; x++) {
                for (int z = (box.minZ() >> 4) - 1; z <= (box.maxZ() >> 4) + 1; z++) {
                    result.add(new ChunkPos(x, z));
                }
            }
        }
        return List.copyOf(result);
    }

    public static void verify(ServerLevel level) {
        verifyTraders(level, campTraders(level));
    }

    /**
     * True once every camp has at least one trader tagged camping_trader within 24 blocks of its
     * bounds.
     */
    static boolean campEntitiesLoaded(ServerLevel level) {
        return camps.stream().allMatch(camp -> !level.getEntitiesOfClass(
                WanderingTrader.class, AABB.of(camp.bounds()).inflate(24.0),
                trader -> trader.getTags().contains("camping_trader")).isEmpty());
    }

    /**
     * Returns one trader per camp in camp order, so index 0 belongs to the nearer camp. Any count
     * other than one tagged trader in range fails, as does a trader whose UUID lookup in the level
     * yields a different instance.
     */
    static List<WanderingTrader> campTraders(ServerLevel level) {
        ArrayList<WanderingTrader> traders = new ArrayList<>();
        for (CccEncounterPlan.Site camp : camps) {
            List<WanderingTrader> loaded = level.getEntitiesOfClass(
                    WanderingTrader.class, AABB.of(camp.bounds()).inflate(24.0),
                    trader -> trader.getTags().contains("camping_trader"));
            require(loaded.size() == 1, "Native camp trader count " + loaded.size());
            WanderingTrader trader = loaded.getFirst();
            require(level.getEntity(trader.getUUID()) == trader, "Camp trader is not registered in the world");
            traders.add(trader);
        }
        return traders;
    }

    public static void verifyTraders(ServerLevel level, List<WanderingTrader> traders) {
        try {
            // The players have fixed UUIDs, so a rerun after a reload addresses the same players
            // and their saved knowledge.
            ServerPlayer buyer = SmokeActions.preparePlayer(level,
                    UUID.fromString("bcce0000-0000-0000-0000-000000000001"), "NoteBuyerA");
            ServerPlayer other = SmokeActions.preparePlayer(level,
                    UUID.fromString("bcce0000-0000-0000-0000-000000000002"), "NoteBuyerB");
            ServerPlayer stale = SmokeActions.preparePlayer(level,
                    UUID.fromString("bcce0000-0000-0000-0000-000000000003"), "NoteBuyerStale");
            ResourceLocation quest = ResourceLocation.parse("megabic:illager_illager_fort");
            FastTravelWorldData access = FastTravelWorldData.get(level);
            LocationKey key = LocationKey.worldSingleton(quest);
            CccTraderRole role = new CccTraderRole();
            CccTradeData assignments = CccTradeData.get(level);

            // If the buyer already knows the fort location, the world counts as restored: the
            // purchase block is skipped and only persistence is checked below.
            boolean restoredPurchase = access.isKnown(buyer.getUUID(), key);
            if (!restoredPurchase) {
                require(!access.isKnown(other.getUUID(), key), "Buyer B already knows A's location");
                purchase(buyer, traders.get(0), quest, false);
                require(!access.isKnown(other.getUUID(), key), "Knowledge leaked to another player");
                // The second purchase uses the other camp's trader and a shift-click, so both
                // traders and both result paths are exercised.
                purchase(other, traders.get(1), quest, true);
                ResourceLocation staleQuest = ResourceLocation.parse("megabic:illager_smeltery");
                // The stale player pays 24 coins and then learns the smeltery location before
                // taking the result, so the offer no longer applies. Neither pickup nor quick-move
                // may hand out a note or take coins.
                NpcMerchantMenu staleMenu = menu(stale, traders.get(0), staleQuest);
                staleMenu.getSlot(0).set(new ItemStack(CurrencyContent.GOLD_COIN.get(), 24));
                access.learn(stale.getUUID(), LocationKey.worldSingleton(staleQuest));
                staleMenu.clicked(2, 0, ClickType.PICKUP, stale);
                require(staleMenu.getCarried().isEmpty() && staleMenu.quickMoveStack(stale, 2).isEmpty()
                        && staleMenu.getSlot(0).getItem().getCount() == 24,
                        "Stale result charged through pickup or quick-move");
                close(stale, traders.get(0), staleMenu);
            }
            // Buying a note must grant knowledge of the location without counting as a visit, and
            // the sold offer must not be available again to the same player and trader.
            require(access.isKnown(buyer.getUUID(), key) && access.isKnown(other.getUUID(), key)
                    && !access.hasVisited(buyer.getUUID(), key),
                    "Purchase/reload lost knowledge or forged physical visit");
            require(!assignments.available(buyer.getUUID(), traders.get(0).getUUID(), quest),
                    "Sold note became available on reload");
            ServerPlayer castleBuyer = SmokeActions.preparePlayer(level,
                    UUID.fromString("bcce0000-0000-0000-0000-000000000004"), "CastleNoteBuyer");
            LocationKey castleKey = LocationKey.worldSingleton(CccContent.CASTLE);
            // The castle note is bought only if the castle buyer does not know the castle yet;
            // after that, the role must refuse another quest trade.
            if (!access.isKnown(castleBuyer.getUUID(), castleKey)) {
                purchase(castleBuyer, traders.get(0), CccContent.CASTLE, false);
            }
            require(access.isKnown(castleBuyer.getUUID(), castleKey)
                    && !role.canPurchaseQuestTrade(castleBuyer, traders.get(0)), "Castle note can charge twice");
            // A player who has visited the castle must not be offered the castle note either.
            access.visit(stale.getUUID(), castleKey);
            require(!role.canPurchaseQuestTrade(stale, traders.get(0)), "Already visited castle offered as unknown");
            // Standing one block from each trader lets rememberService record it for the buyer.
            for (WanderingTrader trader : traders) {
                buyer.setPos(trader.getX() + 1.0, trader.getY(), trader.getZ());
                NpcLocationData.get(level).rememberService(buyer, trader, role);
            }
            List<NpcQuestMarkerPayload.Entry> remembered = NpcLocationData.get(level).serviceEntries(buyer);
            // Each trader must be remembered by UUID with a MERCHANT marker and an entity id of
            // -1.
            require(traders.stream().allMatch(trader -> remembered.stream().anyMatch(entry ->
                    entry.entityUuid().equals(trader.getUUID()) && entry.marker() == NpcQuestMarker.MERCHANT
                            && entry.entityId() == -1)),
                    "Distinct camp coins cannot survive chunk unload");
            LogUtils.getLogger().info(
                    "CCC_MERCHANT_SMOKE PASS restored={} native pickup/quick-move, two gold coins, personal knowledge, stale guard; traderUUIDs={}",
                    restoredPurchase, traders.stream().map(Entity::getUUID).toList());
        } catch (ReflectiveOperationException failure) {
            // Only reflection errors from building the menu are caught here; scenario failures
            // propagate unchanged.
            throw new IllegalStateException("SETUP_ERROR native merchant menu", failure);
        }
    }

    /**
     * Opens the merchant menu for one forced quest. choose gets that quest as its only candidate.
     * The offer must cost two gold coins, carry the expected quest id (the castle maps to the main
     * quest), and hold no x key in its custom data before payment. The constructor is reached by
     * reflection, with container id 8.
     */
    private static NpcMerchantMenu menu(ServerPlayer player, WanderingTrader trader, ResourceLocation quest)
            throws ReflectiveOperationException {
        player.setPos(trader.getX() + 1.0, trader.getY(), trader.getZ());
        ResourceLocation selected = CccTradeData.get(player.serverLevel()).choose(
                player.getUUID(), trader.getUUID(), List.of(quest), 0L);
        require(selected.equals(quest), "Fixture selection unavailable");
        CccTraderRole role = new CccTraderRole();
        NpcMerchantRole.QuestTrade trade = role.questTrade(player, trader);
        require(trade.price().count() == 2
                        && trade.price().itemStack().is(CurrencyContent.GOLD_COIN.get()),
                "Both landmark and castle note offers must cost exactly two gold coins");
        require(trade.questId().equals(quest.equals(CccContent.CASTLE) ? CccContent.QUEST : quest)
                && !trade.result().get(DataComponents.CUSTOM_DATA)
                .copyTag().contains("x"), "Offer changed or leaked coordinates before payment");
        trader.setTradingPlayer(player);
        Constructor<NpcMerchantMenu> constructor = NpcMerchantMenu.class.getDeclaredConstructor(
                int.class, Inventory.class, ServerPlayer.class, AbstractVillager.class,
                NpcMerchantRole.class, NpcMerchantRole.QuestTrade.class);
        constructor.setAccessible(true);
        NpcMerchantMenu menu = constructor.newInstance(8, player.getInventory(), player, trader, role, trade);
        player.containerMenu = menu;
        menu.setSelectionHint(0);
        menu.broadcastChanges();
        return menu;
    }

    private static void purchase(ServerPlayer player, WanderingTrader trader, ResourceLocation quest,
            boolean shift) throws ReflectiveOperationException {
        NpcMerchantMenu menu = menu(player, trader, quest);
        // Besides the note, the trader must carry exactly three other offers.
        int ordinary = (int) trader.getOffers().stream().filter(offer -> !offer.getResult().is(CccContent.LOCATION_NOTE.get())
                && !offer.getResult().is(CccContent.NOTE.get())).count();
        require(ordinary == 3, "Expected exactly three rare goods alongside the note");
        // A diamond, and then a single gold coin, must both fail to produce a result; the single
        // coin must stay in the payment slot and the location must stay unknown.
        menu.getSlot(0).set(new ItemStack(Items.DIAMOND));
        menu.clicked(2, 0, ClickType.PICKUP, player);
        require(menu.getCarried().isEmpty(), "Wrong currency bought a note");
        menu.getSlot(0).set(new ItemStack(CurrencyContent.GOLD_COIN.get(), 1));
        menu.clicked(2, 0, ClickType.PICKUP, player);
        require(menu.getCarried().isEmpty() && menu.quickMoveStack(player, 2).isEmpty()
                && menu.getSlot(0).getItem().getCount() == 1
                && !FastTravelWorldData.get(player.serverLevel()).isKnown(player.getUUID(),
                LocationKey.worldSingleton(quest)),
                "One gold coin bought a note or was consumed on rejection");
        // Coins go into an emptied coin storage: inserting the 24-coin stack must report 24 and
        // leave the stack empty, so the coins were moved rather than copied.
        menu.getSlot(0).set(ItemStack.EMPTY);
        player.setData(CurrencyContent.COINS, CoinStorage.EMPTY);
        ItemStack purse = new ItemStack(CurrencyContent.GOLD_COIN.get(), 24);
        require(CurrencyService.insert(player, purse, 24) == 24 && purse.isEmpty(),
                "Coin deposit lost or copied a physical stack");
        // tryMoveItems pulls the purse into payment slot 0, which leaves storage at 0.
        menu.tryMoveItems(0);
        require(menu.getSlot(0).getItem().getCount() == 24 && CurrencyService.storage(player).count() == 0,
                "Native selection did not move purse coins into payment");
        if (shift) {
            menu.quickMoveStack(player, 2);
        } else {
            menu.clicked(2, 0, ClickType.PICKUP, player);
        }
        // The price is two coins, so 24 becomes 22. A pickup leaves the note on the cursor, while
        // a shift-click puts it into the inventory; castle quests yield NOTE, others
        // LOCATION_NOTE.
        require(menu.getSlot(0).getItem().getCount() == 22 && FastTravelWorldData.get(player.serverLevel())
                        .isKnown(player.getUUID(), LocationKey.worldSingleton(quest)),
                "Native purchase did not charge exactly two gold coins and reveal the location");
        Item expected = quest.equals(CccContent.CASTLE) ? CccContent.NOTE.get() : CccContent.LOCATION_NOTE.get();
        require(shift ? player.getInventory().countItem(expected) == 1 : menu.getCarried().is(expected),
                "Native result item missing");
        // A second quick-move on the spent offer must leave the 22 coins untouched.
        menu.quickMoveStack(player, 2);
        require(menu.getSlot(0).getItem().getCount() == 22, "Same offer charged twice");
        close(player, trader, menu);
        // After closing, the 22 coins left in the payment slot must be back in coin storage.
        require(CurrencyService.storage(player).count() == 22,
                "Closing merchant lost or duplicated the unspent twenty-two coins");
    }

    /**
     * removed runs first, so the menu can hand back its contents; then the player returns to the
     * inventory menu and the trader is freed.
     */
    private static void close(ServerPlayer player, WanderingTrader trader, NpcMerchantMenu menu) {
        menu.removed(player);
        player.containerMenu = player.inventoryMenu;
        trader.setTradingPlayer(null);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("SCENARIO_FAILURE: " + message);
    }
}
