/*
 * Server smoke test, switched on by a system property, that waits for a preloaded merchant camp to
 * load and then runs named scenarios against the catalogue, the camp traders, a freshly created
 * wandering trader and a merchant entity type looked up by id. Scenario failures are collected
 * rather than stopping the run. It runs twice on one world. The first run finds no fixture file,
 * buys every camp good and, if all passed, saves the traders to that file. The second run finds
 * the file and checks that the same traders reloaded with sold stock intact. The server halts when
 * verification ends or setup fails.
 */
package com.elneren.megabic.ccc;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megacore.currency.CoinStorage;
import com.elneren.megacore.currency.CurrencyContent;
import com.elneren.megacore.currency.CurrencyOfferAccess;
import com.elneren.megacore.currency.CurrencyService;
import com.elneren.megacore.npc.NpcMerchantMenu;
import com.elneren.megacore.npc.NpcMerchantRole;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.testing.SmokeDeadline;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Smoke: isolated dynamic stock, price review, refund, reload, and all native ogre choices. */
public final class MerchantCatalogSmoke {
    /**
     * Filled by scenario(); if it is non-empty the run is reported as FAIL and the fixture is not
     * written.
     */
    private static final List<String> failures = new ArrayList<>();
    /**
     * tick() does nothing while this is null, so no checks run before start() has set up the
     * preload.
     */
    private static AuthoredLocationChunkService.PreloadHandle preload;
    private static SmokeDeadline deadline;
    /**
     * Set once the run has ended, so verification and halting happen only once.
     */
    private static boolean complete;

    private MerchantCatalogSmoke() {
    }

    public static void register() {
        // Without this property set to true, neither listener is added.
        if (!Boolean.getBoolean("megabic.merchantCatalogSmoke")) return;
        NeoForge.EVENT_BUS.addListener(MerchantCatalogSmoke::start);
        NeoForge.EVENT_BUS.addListener(MerchantCatalogSmoke::tick);
    }

    private static void require(boolean yes, String message) {
        if (!yes) throw new IllegalStateException(message);
    }

    /**
     * Catches any Exception, records it with the scenario name and logs it, so later scenarios
     * still run.
     */
    private static void scenario(String name, Runnable body) {
        try {
            body.run();
        } catch (Exception e) {
            failures.add(name + ": " + e);
            MegaBornInChaos.LOGGER.error("MERCHANT_CATALOG_SMOKE scenario " + name, e);
        }
    }

    private static void start(ServerStartedEvent event) {
        // Clears state left from any earlier start in this JVM.
        failures.clear();
        complete = false;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        SmokeActions.prepareWorld(server);
        scenario("real camp setup", () -> {
            preload = AuthoredLocationChunkService.preload(level, CccMerchantSmoke.chunks(level));
            // The deadline is built from the current tick count with a budget of 6,000 ticks.
            deadline = new SmokeDeadline("real merchant camp chunks and entities", server.getTickCount(), 6_000L);
            MegaBornInChaos.LOGGER.info("MERCHANT_CATALOG_SMOKE loading real camp chunks={}", preload.chunks().size());
        });
        // A failed setup may leave preload null, and tick() would then never act, so the server
        // halts here instead.
        if (!failures.isEmpty()) {
            complete = true;
            server.halt(false);
        }
    }

    private static void tick(ServerTickEvent.Post event) {
        if (complete || preload == null) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        try {
            // Returns early on ticks where the deadline is not ready. The condition passed in is
            // whether the chunk future is done and the camp entities are loaded.
            if (!deadline.ready(preload.future().isDone() && CccMerchantSmoke.campEntitiesLoaded(level), server.getTickCount()))
                return;
            // Every requested chunk must have come back from the preload.
            require(preload.future().join().size() == preload.chunks().size(), "Real camp chunks missing");
            // complete is set before verify. A throw from verify still reaches release and halt in
            // finally, and no later tick verifies again.
            complete = true;
            verify(level);
        } catch (Exception failure) {
            complete = true;
            MegaBornInChaos.LOGGER.error("MERCHANT_CATALOG_SMOKE FAIL real camp lifecycle", failure);
        } finally {
            // The early return leaves complete false, so the chunks stay held until a later tick
            // finishes.
            if (complete) {
                AuthoredLocationChunkService.release(level, preload);
                server.halt(false);
            }
        }
    }

    /**
     * Whether this fixture file exists selects the mode. Without it, the run buys and saves. With
     * it, the run checks the reload.
     */
    private static void verify(ServerLevel level) {
        Path file = level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("merchant-catalog-fixture.nbt");
        boolean restored = Files.exists(file);
        ArrayList<WanderingTrader> traders = new ArrayList<>();
        scenario("registry and native stock", () -> {
            // Every catalogue row must name an item that is registered in the running game.
            for (MerchantCatalog.Entry row : MerchantCatalog.entries())
                require(BuiltInRegistries.ITEM.containsKey(row.id()), "Missing runtime item " + row.id());
            try {
                CompoundTag saved = restored ? NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()) : new CompoundTag();
                traders.addAll(CccMerchantSmoke.campTraders(level));
                for (int i = 0; i < traders.size(); i++) {
                    WanderingTrader trader = traders.get(i);
                    // On reload, trader i must keep the UUID saved under "trader" + i. This shows
                    // the world loaded the old traders rather than spawning new ones.
                    if (restored) require(trader.getUUID().equals(saved.getCompound("trader" + i).getUUID("UUID")),
                            "World re-created the camp trader");
                    require(new CccTraderBody().supports(trader), "Ordinary/camp merchant adapter missing");
                    // Note offers are excluded, so only catalogue goods remain, and exactly three
                    // must be left.
                    List<MerchantOffer> goods = trader.getOffers().stream()
                            .filter(o -> !o.getResult().is(CccContent.NOTE.get())
                                    && !o.getResult().is(CccContent.LOCATION_NOTE.get())).toList();
                    require(goods.size() == 3, "Goods count " + goods.size());
                    for (int j = 0; j < goods.size(); j++) {
                        MerchantOffer offer = goods.get(j);
                        MerchantCatalog.Entry row = MerchantCatalog.entry(BuiltInRegistries.ITEM.getKey(offer.getResult().getItem()));
                        // Position j must hold pool j + 2, matching the order used in
                        // wanderingOffers.
                        require(row != null && row.pool() == j + 2, "Wrong category/order");
                        checkPrice(offer);
                        // Each good was bought once on the first run, so on reload it must show
                        // one use and be out of stock.
                        if (restored) require(offer.isOutOfStock() && offer.getUses() == 1, "Restored stock refilled");
                    }
                    // The whole saved Offers tag is compared with the fixture, so any change on
                    // load to results, costs or uses fails.
                    if (restored) require(trader.saveWithoutId(new CompoundTag()).get("Offers")
                            .equals(saved.getCompound("trader" + i).get("Offers")), "Native saved offers changed on load");
                    MegaBornInChaos.LOGGER.info("MERCHANT_CATALOG_SMOKE camp={} uuid={} position={} restored={} goods={}",
                            i, trader.getUUID(), trader.blockPosition(), restored, goods.stream()
                                    .map(o -> BuiltInRegistries.ITEM.getKey(o.getResult().getItem()) + " uses=" + o.getUses()).toList());
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        scenario("ordinary trader still uses the same catalogue", () -> {
            // A trader created directly, not spawned by the camp, must still get three goods in
            // pool order at catalogue prices.
            WanderingTrader ordinary = EntityType.WANDERING_TRADER.create(level);
            require(ordinary != null && ordinary.getOffers().size() == 3, "Ordinary trader stock missing");
            for (int i = 0; i < 3; i++) {
                MerchantOffer offer = ordinary.getOffers().get(i);
                require(MerchantCatalog.entry(BuiltInRegistries.ITEM.getKey(offer.getResult().getItem())).pool() == i + 2,
                        "Ordinary trader category differs");
                checkPrice(offer);
            }
        });
        scenario("personal note purchase and reload", () -> {
            // The camp is expected to hold exactly two traders.
            require(traders.size() == 2, "Fixture missing");
            CccMerchantSmoke.verifyTraders(level, traders);
        });
        scenario("goods normal/shift/no-money/reopen", () -> {
            require(traders.size() == 2, "Fixture missing");
            for (WanderingTrader trader : traders) {
            ServerPlayer player = SmokeActions.preparePlayer(level, UUID.fromString("b0800000-0000-4000-8000-000000009999"),
                    "RareGoodsBuyer");
            // Only the first run buys. Index 1 uses a normal click, and 2 and 3 use shift-click.
            // once=true requires each single-use stock to be used up. Index 0 of the four offers
            // is never bought here.
            if (!restored) for (int index = 1; index <= 3; index++) {
                NpcMerchantMenu menu = menu(player, trader);
                require(trader.getOffers().size() == 4, "Not four offers");
                buy(player, trader, menu, index, index != 1, true);
            }
            // A snapshot taken before reopening. It is compared after closing to show reopening
            // neither rerolls goods nor resets uses.
            Tag before = trader.saveWithoutId(new CompoundTag()).get("Offers");
            NpcMerchantMenu reopened = menu(player, trader);
            // Trying to take each sold good again must leave nothing on the cursor.
            for (int index = 1; index <= 3; index++) {
                reopened.setSelectionHint(index);
                reopened.tryMoveItems(index);
                reopened.clicked(2, 0, ClickType.PICKUP, player);
                require(reopened.getCarried().isEmpty(), "Sold stock returned on reopen");
            }
            close(player, trader, reopened);
            require(trader.saveWithoutId(new CompoundTag()).get("Offers").equals(before), "Reopen rerolled goods or reset uses");
            }
        });
        scenario("every native ogre payment", () -> {
            HashSet<ResourceLocation> seen = new HashSet<>();
            ServerPlayer player = SmokeActions.preparePlayer(level, UUID.fromString("b0800000-0000-4000-8000-000000008888"),
                    "OgreGoldBuyer");
            // Uses 48 fixed seeds. The random source is seeded before the first getOffers() call,
            // so each entity's stock comes out the same on every run.
            for (int n = 0; n < 48; n++) {
                AbstractVillager ogre = (AbstractVillager) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("kingsandmonsters:ogre_merchant")).create(level);
                require(ogre != null, "Ogre missing");
                ogre.getRandom().setSeed(n);
                MerchantOffers offers = ogre.getOffers();
                for (int i = 0; i < offers.size(); i++) {
                    MerchantOffer offer = offers.get(i);
                    checkPrice(offer);
                    ResourceLocation id = BuiltInRegistries.ITEM.getKey(offer.getResult().getItem());
                    // Each distinct result item is bought only once across all seeds; repeats are
                    // only price-checked.
                    if (!seen.add(id)) continue;
                    ogre.setTradingPlayer(player);
                    MerchantMenu menu = new MerchantMenu(12, player.getInventory(), ogre);
                    player.containerMenu = menu;
                    // once=false, so the offer need not be used up after one purchase.
                    buy(player, ogre, menu, i, false, false);
                    // The Gold price is set again through the accessor the offer is cast to. This
                    // must leave the use count unchanged.
                    int uses = offer.getUses();
                    ((CurrencyOfferAccess) offer).megacore$setGoldPrice(MerchantCatalog.ogrePrice(offer.getResult()));
                    require(offer.getUses() == uses, "Price normalization reset stock");
                }
                // A save and load round trip into a fresh entity of the same type must reproduce
                // the Offers tag exactly.
                CompoundTag tag = ogre.saveWithoutId(new CompoundTag());
                AbstractVillager loaded = (AbstractVillager) ogre.getType().create(level);
                loaded.load(tag);
                require(loaded.saveWithoutId(new CompoundTag()).get("Offers")
                        .equals(ogre.saveWithoutId(new CompoundTag()).get("Offers")),
                        "Ogre load changed uses/result/payment");
            }
            // Across the 48 seeds, exactly nine distinct result items must have appeared.
            require(seen.size() == 9, "Native ogre result coverage " + seen);
        });
        // The fixture is written only when every scenario passed. A failed first run leaves no
        // file, so the next run starts over. A passing reload run rewrites the file with the
        // reloaded traders.
        if (failures.isEmpty()) scenario("persist expectations for real world merchants", () -> {
            try {
                CompoundTag saved = new CompoundTag();
                for (int i = 0; i < traders.size(); i++) {
                    saved.put("trader" + i, traders.get(i).saveWithoutId(new CompoundTag()));
                }
                NbtIo.writeCompressed(saved, file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        MegaBornInChaos.LOGGER.info("MERCHANT_CATALOG_SMOKE {} restored={} failures={}", failures.isEmpty() ? "PASS" : "FAIL",
                restored, failures);
    }

    private static NpcMerchantMenu menu(ServerPlayer player,
            WanderingTrader trader) {
        try {
            // Puts the player one block from the trader along x before the menu is built.
            player.setPos(trader.getX() + 1.0, trader.getY(), trader.getZ());
            CccTraderRole role = new CccTraderRole();
            NpcMerchantRole.QuestTrade trade = role.questTrade(player, trader);
            trader.setTradingPlayer(player);
            // Reached by reflection with access checks turned off. A changed signature raises a
            // ReflectiveOperationException, which is rethrown as IllegalStateException.
            Constructor<NpcMerchantMenu> factory = NpcMerchantMenu.class.getDeclaredConstructor(
                    int.class, Inventory.class, ServerPlayer.class,
                    AbstractVillager.class, NpcMerchantRole.class, NpcMerchantRole.QuestTrade.class);
            factory.setAccessible(true);
            NpcMerchantMenu menu = factory.newInstance(11, player.getInventory(), player, trader, role, trade);
            player.containerMenu = menu;
            // Syncs slot contents before the first interaction.
            menu.broadcastChanges();
            return menu;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void checkPrice(MerchantOffer offer) {
        // The base cost must be a coin and there must be no second cost. The effective count of
        // cost A must then equal the catalogue price for the result item.
        require(CurrencyContent.isCoin(offer.getBaseCostA()) && offer.getCostB().isEmpty(),
                "Non-gold or second payment");
        require(offer.getCostA().getCount() == MerchantCatalog.ogrePrice(offer.getResult()), "Price differs from workbook catalog");
    }

    private static void buy(ServerPlayer player, AbstractVillager trader,
            MerchantMenu menu, int index, boolean shift, boolean once) {
        MerchantOffer offer = trader.getOffers().get(index);
        int oldUses = offer.getUses();
        // The effective count of cost A, which is the amount the menu will actually charge.
        int price = offer.getCostA().getCount();
        player.getInventory().clearContent();
        // The first attempt gives one coin less than the price. Taking from result slot 2 must
        // yield nothing and add no use.
        player.setData(CurrencyContent.COINS, new CoinStorage(price - 1, 0));
        menu.setSelectionHint(index);
        menu.tryMoveItems(index);
        menu.clicked(2, 0, ClickType.PICKUP, player);
        require(menu.getCarried().isEmpty() && offer.getUses() == oldUses, "Insufficient funds accepted");
        // Empties payment slot 0 before the funded retry.
        menu.getSlot(0).set(ItemStack.EMPTY);
        // Exactly the price in coins. The check after close requires the store to be back at zero,
        // showing one full charge with no refund and no double charge.
        player.setData(CurrencyContent.COINS, new CoinStorage(price, 0));
        menu.tryMoveItems(index);
        // Shift-click sends the result into the inventory, and a normal click puts it on the
        // cursor, so the result check below branches the same way.
        if (shift) menu.quickMoveStack(player, 2);
        else menu.clicked(2, 0, ClickType.PICKUP, player);
        require(offer.getUses() == oldUses + 1, "Purchase missing or repeated");
        require(shift ? player.getInventory().countItem(offer.getResult().getItem()) == 1
                : ItemStack.isSameItemSameComponents(menu.getCarried(), offer.getResult()), "Wrong purchase result");
        require(!once || offer.isOutOfStock(), "One item stock not exhausted");
        // Clears the cursor before the menu is closed.
        menu.setCarried(ItemStack.EMPTY);
        close(player, trader, menu);
        require(CurrencyService.storage(player).count() == 0, "Wrong charge/refund");
    }

    private static void close(ServerPlayer player, AbstractVillager trader,
            MerchantMenu menu) {
        // Runs the menu's close handling for this player, then resets the player's open menu and
        // the trader's trading partner so the next menu starts fresh.
        menu.removed(player);
        player.containerMenu = player.inventoryMenu;
        trader.setTradingPlayer(null);
    }
}
