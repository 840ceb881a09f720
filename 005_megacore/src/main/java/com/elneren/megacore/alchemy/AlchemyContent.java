/*
 * Declares the alchemy content and its registration: three DeferredRegisters, namespaced by the
 * mod id, collect two blocks with their block items, a plain item, two healing flask items and one
 * worldgen feature. register attaches the three registers and a creative-tab listener to the mod
 * bus, after which NeoForge creates the entries during its registry events. The static holders
 * resolve only after that point, which is also the earliest healingFlasks may be called.
 */
package com.elneren.megacore.alchemy;

import java.util.List;

import com.elneren.megacore.MegaCore;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the alchemy blocks, items, healing flasks and the bloodleaf patch feature. */
public final class AlchemyContent {
    /**
     * Declared before every holder below because static fields initialize in textual order; the
     * registerBlock, register and healingFlask calls in later initializers would hit a null
     * register if these moved down.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MegaCore.MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MegaCore.MOD_ID);
    private static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(BuiltInRegistries.FEATURE, MegaCore.MOD_ID);

    /**
     * noCollission lets entities pass through, instabreak gives zero hardness, randomTicks makes
     * the world send it random ticks, and PushReaction.DESTROY breaks it when a piston pushes it.
     */
    public static final DeferredBlock<BloodleafBlock> BLOODLEAF = BLOCKS.registerBlock(
            "bloodleaf",
            BloodleafBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.PLANT)
                    .noCollission()
                    .instabreak()
                    .randomTicks()
                    .sound(SoundType.CROP)
                    .pushReaction(PushReaction.DESTROY)
    );
    public static final DeferredItem<BlockItem> BLOODLEAF_ITEM = ITEMS.register(
            "bloodleaf",
            () -> new BlockItem(BLOODLEAF.get(), new Item.Properties())
    );
    /**
     * noOcclusion stops the block from hiding neighbouring faces, as a model that does not fill
     * the cube needs; strength(2.5F) sets both hardness and blast resistance to 2.5.
     */
    public static final DeferredBlock<ApothecaryTableBlock> APOTHECARY_TABLE = BLOCKS.registerBlock(
            "apothecary_table",
            ApothecaryTableBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .noOcclusion()
                    .strength(2.5F)
                    .sound(SoundType.WOOD)
    );
    public static final DeferredItem<BlockItem> APOTHECARY_TABLE_ITEM = ITEMS.register(
            "apothecary_table",
            () -> new BlockItem(APOTHECARY_TABLE.get(), new Item.Properties().stacksTo(64))
    );
    public static final DeferredItem<Item> ANCIENT_MATTER = ITEMS.registerSimpleItem("ancient_matter");
    /**
     * By healingFlask's parameter order: healing 5.0, 24 use ticks, 120 cooldown ticks (6 seconds
     * at 20 ticks per second) and stacks of 16; the larger flask below doubles healing to 10.0
     * with 32 use ticks, 160 cooldown ticks and stacks of 8.
     */
    public static final DeferredItem<HealingFlaskItem> SMALL_HEALING_FLASK =
            healingFlask("small_healing_flask", 5.0F, 24, 120, 16);
    public static final DeferredItem<HealingFlaskItem> HEALING_FLASK =
            healingFlask("healing_flask", 10.0F, 32, 160, 8);
    /**
     * NoneFeatureConfiguration means this feature takes no configuration values.
     */
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> BLOODLEAF_PATCH =
            FEATURES.register("bloodleaf_patch", BloodleafPatchFeature::new);

    private AlchemyContent() {
    }

    /**
     * Call once, during mod construction as MegaCore does, since a DeferredRegister cannot be
     * bound to a second bus.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        FEATURES.register(modEventBus);
        modEventBus.addListener(AlchemyContent::addCreativeTabContents);
    }

    /**
     * The id is both the registry path and a constructor argument, so the item always receives the
     * same name it is registered under.
     */
    private static DeferredItem<HealingFlaskItem> healingFlask(String id, float healing, int useTicks,
                                                               int cooldownTicks, int stackSize) {
        return ITEMS.register(id, () -> new HealingFlaskItem(
                id,
                healing,
                useTicks,
                cooldownTicks,
                new Item.Properties().stacksTo(stackSize)
        ));
    }

    /**
     * Called once per creative tab being built; each key check is independent, so every item lands
     * only in the one vanilla tab listed for it.
     */
    private static void addCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            event.accept(ANCIENT_MATTER);
        }
        if (event.getTabKey() == CreativeModeTabs.NATURAL_BLOCKS) {
            event.accept(BLOODLEAF_ITEM);
        }
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(APOTHECARY_TABLE_ITEM);
        }
        if (event.getTabKey() == CreativeModeTabs.FOOD_AND_DRINKS) {
            event.accept(SMALL_HEALING_FLASK);
            event.accept(HEALING_FLASK);
        }
    }

    /**
     * Resolves the holders at call time, so it fails if called before item registration; the
     * returned list is immutable.
     */
    static List<Item> healingFlasks() {
        return List.of(SMALL_HEALING_FLASK.get(), HEALING_FLASK.get());
    }
}
