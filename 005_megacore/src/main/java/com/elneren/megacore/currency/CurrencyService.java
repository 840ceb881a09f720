/*
 * Moves coins between the player's inventory or cursor and the stored balance, and keeps the
 * client copy current. Every write stores a new storage through setData and then sends a sync
 * packet. Login first sweeps loose coins into storage, while respawn and dimension change only
 * resync. Clicks from the coin slot are checked against the open menu and the revision before any
 * coins move.
 */
package com.elneren.megacore.currency;

import java.math.BigInteger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import top.theillusivec4.curios.common.inventory.container.CuriosContainer;

public final class CurrencyService {
    private CurrencyService() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(CurrencyService::login);
        NeoForge.EVENT_BUS.addListener(CurrencyService::respawn);
        NeoForge.EVENT_BUS.addListener(CurrencyService::dimension);
    }

    private static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            collectInventory(player);
            sync(player);
        }
    }
    private static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }
    private static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    public static CoinStorage storage(ServerPlayer player) { return player.getData(CurrencyContent.COINS); }
    /**
     * A negative price is never affordable; zero always is.
     */
    public static boolean canAfford(ServerPlayer player, int price) {
        return price >= 0 && storage(player).balance().compareTo(BigInteger.valueOf(price)) >= 0;
    }
    /**
     * A zero price succeeds without touching storage or sending a sync.
     */
    public static boolean trySpend(ServerPlayer player, int price) {
        if (!canAfford(player, price)) return false;
        if (price > 0) {
            player.setData(CurrencyContent.COINS, storage(player).change(-price));
            sync(player);
        }
        return true;
    }
    public static void sync(ServerPlayer player) {
        CoinStorage storage = storage(player);
        PacketDistributor.sendToPlayer(player,
                new CurrencyNetwork.Sync(storage.balance().toString(), storage.revision()));
    }
    public static int insert(ServerPlayer player, ItemStack source, int limit) {
        if (!CurrencyContent.isCoin(source)) return 0;
        CoinStorage before = storage(player);
        // Example: 40 coins on the cursor with limit 1 moves 1; a negative limit moves nothing.
        int moved = before.accepted(Math.min(source.getCount(), Math.max(limit, 0)));
        if (moved > 0) {
            // Only a positive count changes the stack, the balance and the revision.
            source.shrink(moved);
            player.setData(CurrencyContent.COINS, before.change(moved));
            sync(player);
        }
        return moved;
    }
    public static ItemStack extract(ServerPlayer player, int requested) {
        CoinStorage before = storage(player);
        // Balance 10 and request 64 gives 10 coins; an empty balance returns EMPTY with no
        // revision change.
        int moved = before.extracted(requested);
        if (moved == 0) return ItemStack.EMPTY;
        player.setData(CurrencyContent.COINS, before.change(-moved));
        sync(player);
        return new ItemStack((ItemLike) CurrencyContent.GOLD_COIN.get(), moved);
    }

    public static void collectInventory(ServerPlayer player) {
        CoinStorage before = storage(player);
        CoinStorage after = before;
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!CurrencyContent.isCoin(stack)) continue;
            // Each coin stack adds its count and is then emptied in place.
            after = after.change(stack.getCount());
            stack.setCount(0);
        }
        // change always returns a new record, so identity differs exactly when at least one coin
        // stack was found.
        if (after != before) {
            player.setData(CurrencyContent.COINS, after);
            inventory.setChanged();
            sync(player);
        }
    }

    public static void click(ServerPlayer player, CurrencyNetwork.Click payload) {
        AbstractContainerMenu viewed = player.containerMenu;
        // Coins move only from the player's own inventory menu or from a Curios container owned by
        // this player.
        boolean accessible = viewed == player.inventoryMenu
                || ((Object) viewed instanceof CuriosContainer curios && curios.player == player);
        if (!accessible || !player.isAlive() || player.isSpectator()) return;
        // Stale clicks only resync the client instead of moving coins.
        if (!CurrencyClickPolicy.isCurrent(payload.button(), payload.containerId(),
                viewed.containerId, payload.stateId(), viewed.getStateId(),
                payload.revision(), storage(player).revision())) {
            sync(player);
            viewed.broadcastFullState();
            return;
        }
        ItemStack carried = viewed.getCarried();
        if (!carried.isEmpty()) {
            // Button 1 drops a single coin; any other button drops the whole carried stack.
            insert(player, carried, payload.button() == 1 ? 1 : carried.getCount());
        } else if (payload.shift()) {
            // Shift-click sweeps coins from the main item list, one insert per stack.
            for (ItemStack stack : player.getInventory().items) insert(player, stack, stack.getCount());
            player.getInventory().setChanged();
        } else {
            // Button 1 takes one coin; otherwise it takes up to a full stack of 64.
            viewed.setCarried(extract(player, payload.button() == 1 ? 1 : CoinStorage.STACK_SIZE));
        }
        // Resync and full menu broadcast keep the client's balance, cursor and slots matching
        // after the change.
        sync(player);
        viewed.broadcastFullState();
    }
}
