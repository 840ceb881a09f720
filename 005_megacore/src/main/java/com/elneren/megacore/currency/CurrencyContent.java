/*
 * Registers the gold coin item and the per-player coin attachment, and wires the currency
 * listeners. The attachment starts as an empty storage, is saved through the storage codec and is
 * copied to the new player on death, so the balance survives respawn.
 */
package com.elneren.megacore.currency;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class CurrencyContent {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megacore");
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "megacore");
    public static final DeferredItem<Item> GOLD_COIN =
            ITEMS.registerSimpleItem("gold_coin", new Item.Properties().stacksTo(64));
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CoinStorage>> COINS =
            ATTACHMENTS.register("coin_slot", () -> AttachmentType.builder(() -> CoinStorage.EMPTY)
                    .serialize(CoinStorage.CODEC)
                    .copyOnDeath()
                    .build());

    private CurrencyContent() {}
    /**
     * Must be given the mod event bus, since payload registration and the creative tab listener
     * hang off it; the service attaches its player listeners to the game bus instead.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        ATTACHMENTS.register(bus);
        bus.addListener(CurrencyContent::creative);
        bus.addListener(CurrencyNetwork::register);
        CurrencyService.register();
    }
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) event.accept(GOLD_COIN);
    }
    /**
     * Checks isBound first, so a call before the item exists returns false rather than failing on
     * get().
     */
    public static boolean isCoin(ItemStack stack) { return !stack.isEmpty() && GOLD_COIN.isBound() && stack.is(GOLD_COIN.get()); }
}
