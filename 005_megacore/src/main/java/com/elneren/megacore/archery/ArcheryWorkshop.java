/*
 * Registers an archer's workbench block and its block item, a point-of-interest type built from
 * every state of that block, and a villager profession that uses that point as its job site, all
 * under the "megacore" namespace. register must be called with the mod event bus so the four
 * deferred registers attach to it. It also adds the item to the functional-blocks creative tab,
 * hooks the trade listener onto the game bus, and calls ArcheryVillages.register. The trade
 * listener fills levels one to five only for this profession and looks up modded items in
 * ArcheryEquipment.ALL by id.
 */
package com.elneren.megacore.archery;

import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ArcheryWorkshop {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("megacore");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megacore");
    private static final DeferredRegister<PoiType> POIS = DeferredRegister.create(
            Registries.POINT_OF_INTEREST_TYPE, "megacore");
    private static final DeferredRegister<VillagerProfession> PROFESSIONS = DeferredRegister.create(
            Registries.VILLAGER_PROFESSION, "megacore");
    /**
     * Copies every block property of the fletching table, so hardness, sound and similar behaviour
     * match it.
     */
    public static final DeferredBlock<ArcheryWorkbenchBlock> WORKBENCH = BLOCKS.register(
            "archers_workbench", () -> new ArcheryWorkbenchBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.FLETCHING_TABLE)));
    public static final DeferredItem<BlockItem> ITEM = ITEMS.registerSimpleBlockItem(WORKBENCH);

    /**
     * The supplier calls WORKBENCH.get(), so the block must already be registered when this point
     * type is built. The arguments 1, 1 allow one claim per workbench within a range of one block.
     */
    public static final DeferredHolder<PoiType, PoiType> POI = POIS.register("archery_artisan",
            () -> new PoiType(Set.copyOf(WORKBENCH.get().getStateDefinition().getPossibleStates()), 1, 1));

    /**
     * Both predicates accept only this point type, so it serves as both the job site and the
     * acquirable job site. The two empty sets give the profession no requested items and no
     * secondary job-site blocks.
     */
    public static final DeferredHolder<VillagerProfession, VillagerProfession> ARTISAN = PROFESSIONS.register(
            "archery_artisan", () -> new VillagerProfession("megacore:archery_artisan",
                    profession -> profession.is(POI.getKey()),
                    profession -> profession.is(POI.getKey()), ImmutableSet.of(), ImmutableSet.of(),
                    SoundEvents.VILLAGER_WORK_FLETCHER));

    private ArcheryWorkshop() {
    }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        POIS.register(bus);
        PROFESSIONS.register(bus);
        // The creative-tab event fires on the mod bus, so it is attached to the passed bus. Trades
        // fire on the game bus, which is why the next listener uses NeoForge.EVENT_BUS.
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
                event.accept(ITEM);
            }
        });
        NeoForge.EVENT_BUS.addListener(ArcheryWorkshop::trades);
        ArcheryVillages.register();
    }

    /**
     * Items are fetched when trades are built, not at class load, so the registered equipment can
     * be resolved by then.
     */
    private static Item item(String id) {
        return ArcheryEquipment.ALL.get(id).get();
    }

    private static void trades(VillagerTradesEvent event) {
        // Every profession fires this event, so other villagers return before their trade lists
        // are touched.
        if (event.getType() != ARTISAN.get()) {
            return;
        }
        var trades = event.getTrades();
        // Trades are keyed by villager level. Here the villager sells 8 arrows for 2 emeralds, up
        // to 128 times, for 3 experience and a 0.01 price multiplier.
        trades.get(1).add(new VillagerTrades.ItemsForEmeralds(Items.ARROW, 2, 8, 128, 3, 0.01F));
        // The villager buys 8 leather for 5 emeralds, up to 12 times, for 6 experience.
        trades.get(1).add(new VillagerTrades.EmeraldForItems(Items.LEATHER, 8, 12, 6, 5));
        // Each four-argument sale gives one item for the stated emerald cost and grants the last
        // number as experience.
        trades.get(2).add(new VillagerTrades.ItemsForEmeralds(item("composite_longbow"), 6, 1, 16));
        trades.get(2).add(new VillagerTrades.ItemsForEmeralds(item("archer_armor_head"), 15, 1, 18));
        trades.get(2).add(new VillagerTrades.EmeraldForItems(Items.STRING, 6, 12, 8, 3));
        trades.get(3).add(new VillagerTrades.ItemsForEmeralds(item("archer_armor_feet"), 15, 1, 18));
        trades.get(3).add(new VillagerTrades.EmeraldForItems(Items.REDSTONE, 12, 12, 5, 8));
        trades.get(3).add(new VillagerTrades.ItemsForEmeralds(item("archer_armor_legs"), 15, 1, 18));
        trades.get(4).add(new VillagerTrades.ItemsForEmeralds(item("archer_armor_chest"), 15, 1, 18));
        trades.get(4).add(new VillagerTrades.ItemsForEmeralds(Items.TURTLE_SCUTE, 20, 12, 10));
        // At the top level each of the four weapons is sold enchanted, starting from a base cost
        // of 40 emeralds with 3 uses and 30 experience.
        for (String id : List.of("heavy_crossbow", "rapid_crossbow",
                "mechanic_shortbow", "royal_longbow")) {
            trades.get(5).add(new VillagerTrades.EnchantedItemForEmeralds(
                    item(id), 40, 3, 30));
        }
    }
}
