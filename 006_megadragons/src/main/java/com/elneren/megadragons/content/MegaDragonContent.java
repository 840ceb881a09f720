/*
 * Declares the mod's blocks, items, block entity types and menu types through four deferred
 * registers under the "megadragons" namespace, and fills vanilla creative tabs. Each static field
 * holds a lazy holder whose supplier runs only when the registry event fires, which happens after
 * register attaches the registers to the mod bus. Item and block-entity suppliers call a block
 * holder's get(), so they rely on block registration completing before them. The tab listener adds
 * this class's items plus item ids listed by StymphalianCrafting under the "iceandfire" namespace.
 * Per-lineage eggs are placed where DragonEggItemVisibilityPolicy says.
 */
package com.elneren.megadragons.content;

import com.elneren.megadragons.runtime.StymphalianCrafting;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MegaDragonContent {
    /**
     * All four registers use the same namespace, so ids only need to be unique within one
     * registry. None of them creates anything until register attaches it to the bus.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("megadragons");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megadragons");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "megadragons");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(BuiltInRegistries.MENU, "megadragons");

    public static final DeferredItem<StymphalianSpawnEggItem> STYMPHALIAN_SPAWN_EGG = ITEMS.register(
            "stymphalian_spawn_egg",
            () -> new StymphalianSpawnEggItem(new Item.Properties()));

    /**
     * noCollission lets entities pass through the bait, and noOcclusion keeps it from culling
     * neighbouring block faces. The 0.2 hardness makes it break almost instantly.
     */
    public static final DeferredBlock<BirdBaitBlock> BIRD_BAIT = BLOCKS.registerBlock(
            "bird_bait",
            BirdBaitBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(0.2f)
                    .sound(SoundType.WOOD)
                    .noCollission()
                    .noOcclusion()
    );

    /**
     * Reusing the id "bird_bait" does not clash, because blocks and items live in separate
     * registries. BIRD_BAIT.get() sits inside the supplier so the block is resolved only at item
     * registration time.
     */
    public static final DeferredItem<BirdBaitItem> BIRD_BAIT_ITEM = ITEMS.register(
            "bird_bait",
            () -> new BirdBaitItem(BIRD_BAIT.get(), new Item.Properties())
    );

    public static final DeferredItem<DragonSummoningStaffItem> DRAGON_SUMMONING_STAFF = ITEMS.register(
            "dragon_summoning_staff",
            () -> new DragonSummoningStaffItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant())
    );

    public static final DeferredItem<DragonBestiaryItem> DRAGON_BESTIARY = ITEMS.register(
            "dragon_bestiary",
            () -> new DragonBestiaryItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant())
    );

    /**
     * Registered inline with the same properties boundEgg applies to the other five lineage eggs.
     */
    public static final DeferredItem<BoundDragonEggItem> FIRST_OMEN_EGG = ITEMS.register(
            "first_omen_egg",
            () -> new BoundDragonEggItem(DragonLineage.FIRST_OMEN, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant())
    );
    public static final DeferredItem<BoundDragonEggItem> ASHEN_FANG_EGG = boundEgg(
            "ashen_fang_egg", DragonLineage.ASHEN_FANG);
    public static final DeferredItem<BoundDragonEggItem> WHITE_SILENCE_EGG = boundEgg(
            "white_silence_egg", DragonLineage.WHITE_SILENCE);
    public static final DeferredItem<BoundDragonEggItem> SAPPHIRE_SENTINEL_EGG = boundEgg(
            "sapphire_sentinel_egg", DragonLineage.SAPPHIRE_SENTINEL);
    public static final DeferredItem<BoundDragonEggItem> COPPER_THUNDER_EGG = boundEgg(
            "copper_thunder_egg", DragonLineage.COPPER_THUNDER);
    public static final DeferredItem<BoundDragonEggItem> BLACK_CROWN_EGG = boundEgg(
            "black_crown_egg", DragonLineage.BLACK_CROWN);

    /**
     * registerSimpleItem builds a plain Item with these properties, so the shard has no custom
     * behaviour.
     */
    public static final DeferredItem<Item> DRAGON_SCALE_SHARD = ITEMS.registerSimpleItem(
            "dragon_scale_shard", new Item.Properties().rarity(Rarity.RARE).fireResistant());
    public static final DeferredItem<DragonGrowthFeedItem> DRAGON_GROWTH_FEED = ITEMS.register(
            "dragon_growth_feed",
            () -> new DragonGrowthFeedItem(new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON))
    );

    /**
     * A hardness of -1 makes the nest unbreakable by mining, and the huge resistance keeps
     * explosions from destroying it. Light is 7 when ACTIVE is true and 2 otherwise, so the
     * block's state definition must include ACTIVE or getValue fails.
     */
    public static final DeferredBlock<DragonEggNestBlock> DRAGON_EGG_NEST = BLOCKS.registerBlock(
            "dragon_egg_nest",
            DragonEggNestBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.FIRE)
                    .strength(-1.0f, 3_600_000.0f)
                    .sound(SoundType.NETHER_WART)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(DragonEggNestBlock.ACTIVE) ? 7 : 2)
    );
    /**
     * An alias for the same holder, not a second registration; both names resolve to one block.
     */
    public static final DeferredBlock<DragonEggNestBlock> FIRST_OMEN_EGG_NEST = DRAGON_EGG_NEST;

    public static final DeferredItem<BlockItem> DRAGON_EGG_NEST_ITEM = ITEMS.register(
            "dragon_egg_nest",
            () -> new BlockItem(DRAGON_EGG_NEST.get(), new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant())
    );

    /**
     * Light checks READY before OCCUPIED. For example, a state that is both ready and occupied
     * gives 10, occupied only gives 7, and neither gives 3.
     */
    public static final DeferredBlock<DragonIncubatorBlock> DRAGON_INCUBATOR = BLOCKS.registerBlock(
            "dragon_incubator",
            DragonIncubatorBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(3.5f, 12.0f)
                    .sound(SoundType.COPPER)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(DragonIncubatorBlock.READY) ? 10 : state.getValue(DragonIncubatorBlock.OCCUPIED) ? 7 : 3)
    );
    public static final DeferredItem<DragonIncubatorItem> DRAGON_INCUBATOR_ITEM = ITEMS.register("dragon_incubator",
            () -> new DragonIncubatorItem(DRAGON_INCUBATOR.get(), new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    /**
     * The block entity type is valid only on DRAGON_INCUBATOR. build(null) passes no data-fixer
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DragonIncubatorBlockEntity>> DRAGON_INCUBATOR_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("dragon_incubator", () -> BlockEntityType.Builder.of(DragonIncubatorBlockEntity::new, DRAGON_INCUBATOR.get()).build(null));
    /**
     * IMenuTypeExtension.create makes the client build the menu through fromNetwork, which reads
     * extra data sent with the open-menu packet.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<DragonIncubatorMenu>> DRAGON_INCUBATOR_MENU =
            MENUS.register("dragon_incubator", () -> IMenuTypeExtension.create(DragonIncubatorMenu::fromNetwork));

    /**
     * The light level is a constant 4 whatever the state, unlike the nest and incubator.
     */
    public static final DeferredBlock<DragonRoostBlock> DRAGON_ROOST = BLOCKS.registerBlock(
            "dragon_roost",
            DragonRoostBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .strength(4.0f, 20.0f)
                    .sound(SoundType.COPPER)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .lightLevel(state -> 4)
    );
    public static final DeferredItem<DragonRoostItem> DRAGON_ROOST_ITEM = ITEMS.register("dragon_roost",
            () -> new DragonRoostItem(DRAGON_ROOST.get(), new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DragonRoostBlockEntity>> DRAGON_ROOST_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("dragon_roost", () -> BlockEntityType.Builder.of(DragonRoostBlockEntity::new, DRAGON_ROOST.get()).build(null));
    public static final DeferredHolder<MenuType<?>, MenuType<DragonRoostMenu>> DRAGON_ROOST_MENU =
            MENUS.register("dragon_roost", () -> IMenuTypeExtension.create(DragonRoostMenu::fromNetwork));

    /**
     * Holds only static registrations, so no instances are made.
     */
    private MegaDragonContent() {
    }

    /**
     * Must be called with the mod event bus during mod construction. Otherwise no entry is
     * registered, and every holder's get() fails.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        MENUS.register(modEventBus);
        modEventBus.addListener(MegaDragonContent::addCreativeTabContents);
    }

    /**
     * Runs once per creative tab being built. Each branch compares the tab key, so an item is
     * added only to the tab it matches.
     */
    private static void addCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
        for (String path : StymphalianCrafting.ITEMS) {
            // Only these two ids go to INGREDIENTS, and every other listed id goes to COMBAT. For
            // example, "stymphalian_bird_feather" lands in ingredients, while any other entry
            // appears in the combat tab.
            boolean ingredient = path.equals("stymphalian_bird_feather") || path.equals("banner_pattern_bird");
            if (event.getTabKey() == (ingredient ? CreativeModeTabs.INGREDIENTS : CreativeModeTabs.COMBAT)) {
                // The foreign item is looked up by id when the tab is built, not at registration,
                // so it needs no field here.
                event.accept(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("iceandfire", path)));
            }
        }
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(STYMPHALIAN_SPAWN_EGG);
        }
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(DRAGON_SUMMONING_STAFF);
        }
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(BIRD_BAIT_ITEM);
            event.accept(DRAGON_INCUBATOR_ITEM);
            event.accept(DRAGON_ROOST_ITEM);
        }
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            event.accept(DRAGON_SCALE_SHARD);
            event.accept(DRAGON_GROWTH_FEED);
        }
        // The policy chooses which lineages appear in the current tab and with what visibility. An
        // empty result adds nothing.
        for (DragonLineage lineage : DragonEggItemVisibilityPolicy.lineagesFor(event.getTabKey())) {
            event.accept(egg(lineage), DragonEggItemVisibilityPolicy.tabVisibility());
        }
    }

    /**
     * Maps each lineage to its egg holder. The switch covers every enum constant, so adding a
     * lineage without a case here fails to compile.
     */
    public static DeferredItem<BoundDragonEggItem> egg(DragonLineage lineage) {
        return switch (lineage) {
            case FIRST_OMEN -> FIRST_OMEN_EGG;
            case ASHEN_FANG -> ASHEN_FANG_EGG;
            case WHITE_SILENCE -> WHITE_SILENCE_EGG;
            case SAPPHIRE_SENTINEL -> SAPPHIRE_SENTINEL_EGG;
            case COPPER_THUNDER -> COPPER_THUNDER_EGG;
            case BLACK_CROWN -> BLACK_CROWN_EGG;
        };
    }

    /**
     * Every egg made here stacks to 1, is EPIC rarity and resists fire. The lineage is captured by
     * the supplier and passed to the item when it is constructed.
     */
    private static DeferredItem<BoundDragonEggItem> boundEgg(String id, DragonLineage lineage) {
        return ITEMS.register(id, () -> new BoundDragonEggItem(lineage,
                new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));
    }
}
