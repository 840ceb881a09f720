/*
 * Declares megabic's blocks, items and block entity type in three DeferredRegisters and adds some
 * of them to creative tabs. `register(modEventBus)` attaches the registers and the tab listener to
 * the mod bus. The static fields are deferred holders that resolve only after registration has
 * run. The tab listener puts the hunt echo and seals in Ingredients and the altar item in
 * Functional Blocks.
 */
package com.elneren.megabic.content;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MegaBicContent {
    /**
     * All three registers share the "megabic" namespace, so ids come out as megabic:hunt_echo,
     * megabic:echo_altar and so on.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("megabic");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megabic");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            "megabic"
    );

    /**
     * Hunt echoes stack to 16, while the seals below each stack to 1 with their own rarity.
     */
    public static final DeferredItem<Item> HUNT_ECHO = ITEMS.registerSimpleItem("hunt_echo",
            new Item.Properties().stacksTo(16).rarity(Rarity.RARE));
    public static final DeferredItem<Item> HUNTER_SEAL = ITEMS.registerSimpleItem("hunter_seal",
            new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());
    public static final DeferredItem<Item> BONE_GUARDIAN_SEAL = ITEMS.registerSimpleItem("bone_guardian_seal",
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> SILKEN_CARRIER_SEAL = ITEMS.registerSimpleItem("silken_carrier_seal",
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> SPROUT_GARDENER_SEAL = ITEMS.registerSimpleItem("sprout_gardener_seal",
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> STONE_GATHERER_SEAL = ITEMS.registerSimpleItem("stone_gatherer_seal",
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    /** Legacy item; registered but not listed in any creative tab. */
    public static final DeferredItem<Item> LEGACY_FORGE_REPAIR_KIT = ITEMS.registerSimpleItem("forge_repair_kit", new Item.Properties().stacksTo(1));
    /**
     * Hardness 5 with blast resistance 12. Drops need the correct tool, and every altar state
     * emits light level 9.
     */
    public static final DeferredBlock<EchoAltarBlock> ECHO_ALTAR = BLOCKS.registerBlock("echo_altar", EchoAltarBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(5.0F, 12.0F)
                    .sound(SoundType.DEEPSLATE_BRICKS).requiresCorrectToolForDrops().lightLevel(state -> 9));
    /**
     * The block item reuses the block's id, echo_altar.
     */
    public static final DeferredItem<?> ECHO_ALTAR_ITEM = ITEMS.registerSimpleBlockItem(ECHO_ALTAR,
            new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());
    /**
     * `ECHO_ALTAR.get()` runs inside the supplier, so the block is looked up only when block
     * entity types are registered. The type is valid only on that block. `build(null)` gives it no
     * data-fixer type.
     */
    public static final Supplier<BlockEntityType<EchoAltarBlockEntity>> ECHO_ALTAR_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("echo_altar", () -> BlockEntityType.Builder
                    .of(EchoAltarBlockEntity::new, ECHO_ALTAR.get()).build(null));
    /**
     * Hardness -1 makes the block unbreakable by mining, and `noCollission` lets entities pass
     * through. `noLootTable` means it drops nothing; the dungeon rift below uses identical
     * properties.
     */
    public static final DeferredBlock<SpiderRiftBlock> SPIDER_RIFT = BLOCKS.registerBlock("spider_rift", SpiderRiftBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN).noCollission()
                    .strength(-1.0F, 3600000.0F).sound(SoundType.GLASS).lightLevel(i -> 11)
                    .noLootTable());
    public static final DeferredBlock<DungeonRiftBlock> DUNGEON_RIFT = BLOCKS.registerBlock("dungeon_rift", DungeonRiftBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN).noCollission()
                    .strength(-1.0F, 3600000.0F).sound(SoundType.GLASS).lightLevel(i -> 11)
                    .noLootTable());

    private MegaBicContent() {
    }

    /**
     * The three registers and the tab listener all attach here, so this must run while the mod bus
     * is being set up.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        modEventBus.addListener(MegaBicContent::addCreativeTabContents);
    }

    /**
     * Tabs are matched by key; other tabs get nothing, and the legacy kit and both rifts are never
     * listed.
     */
    private static void addCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            event.accept(HUNT_ECHO);
            event.accept(HUNTER_SEAL);
            event.accept(BONE_GUARDIAN_SEAL);
            event.accept(SILKEN_CARRIER_SEAL);
            event.accept(SPROUT_GARDENER_SEAL);
            event.accept(STONE_GATHERER_SEAL);
        } else if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(ECHO_ALTAR_ITEM);
        }
    }
}
