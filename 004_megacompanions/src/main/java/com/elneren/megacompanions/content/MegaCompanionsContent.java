/*
 * Declares the mod's registrations in the "megacompanions" namespace through NeoForge deferred
 * registers: the gnome entity type, several blocks with their items and block entity types, three
 * core items and four menu types. Each holder gets its value only after register has attached the
 * registers to the mod event bus and registration has run. register also adds the listeners that
 * supply the gnome's attributes and place some items into creative tabs.
 */
package com.elneren.megacompanions.content;

import com.elneren.megacompanions.entity.GnomeEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MegaCompanionsContent {
    /**
     * All five registers share one namespace string; a holder's id is that namespace plus the name
     * passed to register.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("megacompanions");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("megacompanions");
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "megacompanions");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "megacompanions");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(BuiltInRegistries.MENU, "megacompanions");

    /**
     * Hitbox is 0.58 wide and 1.34 tall, with eyes 0.94 above the feet; clients track gnomes
     * within 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GnomeEntity>> GNOME =
            ENTITY_TYPES.register("gnome", () -> EntityType.Builder
                    .of(GnomeEntity::new, MobCategory.CREATURE)
                    .sized(0.58F, 1.34F)
                    .eyeHeight(0.94F)
                    .clientTrackingRange(10)
                    .build("megacompanions:gnome"));

    /**
     * Every state of the hearth emits light level 10, and it drops only when mined with the
     * correct tool.
     */
    public static final DeferredBlock<SoulHearthBlock> SOUL_HEARTH = BLOCKS.registerBlock(
            "soul_hearth",
            SoulHearthBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(3.5F, 9.0F)
                    .sound(SoundType.DEEPSLATE_BRICKS)
                    .requiresCorrectToolForDrops()
                    .lightLevel(state -> 10));
    /**
     * Creates a block item under the block's own name; it stacks to 1.
     */
    public static final DeferredItem<?> SOUL_HEARTH_ITEM = ITEMS.registerSimpleBlockItem(
            SOUL_HEARTH,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    /**
     * The type is valid only for the hearth block; SOUL_HEARTH.get() is inside the supplier so it
     * is resolved during registration, not at class load.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SoulHearthBlockEntity>> SOUL_HEARTH_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("soul_hearth", () -> BlockEntityType.Builder
                    .of(SoulHearthBlockEntity::new, SOUL_HEARTH.get())
                    .build(null));

    /**
     * Unlike the hearth and quarry, the workpost has no tool requirement for drops.
     */
    public static final DeferredBlock<SoulWorkpostBlock> SOUL_WORKPOST = BLOCKS.registerBlock(
            "soul_workpost",
            SoulWorkpostBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(2.5F, 5.0F)
                    .sound(SoundType.WOOD)
                    .lightLevel(state -> 5));
    /**
     * Registered as a plain Item, not through registerSimpleBlockItem, so nothing here ties it to
     * the workpost block; it stacks to 16.
     */
    public static final DeferredItem<?> SOUL_WORKPOST_ITEM = ITEMS.register(
            "soul_workpost",
            () -> new Item(new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));
    /**
     * The tier passed to CompanionUpgradeItem must be 1-3, or its constructor throws during item
     * registration.
     */
    public static final DeferredItem<CompanionUpgradeItem> COMPANION_CORE_1 = ITEMS.register(
            "companion_core_1",
            () -> new CompanionUpgradeItem(1, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<CompanionUpgradeItem> COMPANION_CORE_2 = ITEMS.register(
            "companion_core_2",
            () -> new CompanionUpgradeItem(2, new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    /**
     * Only the tier 3 core is fire resistant; rarity rises from uncommon to epic across the three
     * tiers.
     */
    public static final DeferredItem<CompanionUpgradeItem> COMPANION_CORE_3 = ITEMS.register(
            "companion_core_3",
            () -> new CompanionUpgradeItem(3, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)
                    .fireResistant()));
    /**
     * Bound to the workpost block only, resolved inside the supplier like the other block entity
     * types.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SoulWorkpostBlockEntity>> SOUL_WORKPOST_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("soul_workpost", () -> BlockEntityType.Builder
                    .of(SoulWorkpostBlockEntity::new, SOUL_WORKPOST.get())
                    .build(null));

    /**
     * PushReaction.BLOCK stops pistons from moving it, and noOcclusion keeps it from hiding
     * neighbouring block faces.
     */
    public static final DeferredBlock<SoulQuarryBlock> SOUL_QUARRY = BLOCKS.registerBlock(
            "soul_quarry",
            SoulQuarryBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(4.0F, 8.0F)
                    .sound(SoundType.DEEPSLATE)
                    .requiresCorrectToolForDrops()
                    .pushReaction(PushReaction.BLOCK)
                    .noOcclusion()
                    .lightLevel(state -> 5));
    /**
     * Quarry and farm items stack to 4.
     */
    public static final DeferredItem<?> SOUL_QUARRY_ITEM = ITEMS.registerSimpleBlockItem(
            SOUL_QUARRY,
            new Item.Properties().stacksTo(4).rarity(Rarity.UNCOMMON));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SoulQuarryBlockEntity>> SOUL_QUARRY_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("soul_quarry", () -> BlockEntityType.Builder
                    .of(SoulQuarryBlockEntity::new, SOUL_QUARRY.get())
                    .build(null));
    /**
     * Shares the quarry's strength and drop rule but has no light level and no item of its own.
     */
    public static final DeferredBlock<SoulQuarryPartBlock> SOUL_QUARRY_PART = BLOCKS.registerBlock(
            "soul_quarry_part",
            SoulQuarryPartBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(4.0F, 8.0F)
                    .sound(SoundType.DEEPSLATE)
                    .requiresCorrectToolForDrops()
                    .pushReaction(PushReaction.BLOCK)
                    .noOcclusion());

    /**
     * A wooden-sounding block with the same piston and light settings as the quarry, but no tool
     * requirement.
     */
    public static final DeferredBlock<SoulFarmBlock> SOUL_FARM = BLOCKS.registerBlock(
            "soul_farm",
            SoulFarmBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.DIRT)
                    .strength(2.0F, 4.0F)
                    .sound(SoundType.WOOD)
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(state -> 5));
    public static final DeferredItem<?> SOUL_FARM_ITEM = ITEMS.registerSimpleBlockItem(
            SOUL_FARM,
            new Item.Properties().stacksTo(4).rarity(Rarity.UNCOMMON));
    /**
     * Bound to the farm block only.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SoulFarmBlockEntity>> SOUL_FARM_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("soul_farm", () -> BlockEntityType.Builder
                    .of(SoulFarmBlockEntity::new, SOUL_FARM.get())
                    .build(null));
    /**
     * No item is registered for this part, and it emits no light.
     */
    public static final DeferredBlock<SoulFarmPartBlock> SOUL_FARM_PART = BLOCKS.registerBlock(
            "soul_farm_part",
            SoulFarmPartBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.DIRT)
                    .strength(2.0F, 4.0F)
                    .sound(SoundType.WOOD)
                    .pushReaction(PushReaction.BLOCK)
                    .noOcclusion());

    /**
     * IMenuTypeExtension.create gives each client factory the extra buffer data, which is why
     * every menu uses its fromNetwork method.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SoulHearthMenu>> SOUL_HEARTH_MENU =
            MENUS.register("soul_hearth", () -> IMenuTypeExtension.create(SoulHearthMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<SoulWorkpostMenu>> SOUL_WORKPOST_MENU =
            MENUS.register("soul_workpost", () -> IMenuTypeExtension.create(SoulWorkpostMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<SoulWorkerStationMenu>> SOUL_WORKER_STATION_MENU =
            MENUS.register("soul_worker_station", () -> IMenuTypeExtension.create(SoulWorkerStationMenu::fromNetwork));
    public static final DeferredHolder<MenuType<?>, MenuType<CompanionEquipmentMenu>> COMPANION_EQUIPMENT_MENU =
            MENUS.register("companion_equipment", () -> IMenuTypeExtension.create(CompanionEquipmentMenu::fromNetwork));

    /**
     * Holds only static registrations and is never instantiated.
     */
    private MegaCompanionsContent() {
    }

    /**
     * Until this runs, none of the deferred registers reaches the game's registries, so no holder
     * above has a value.
     */
    public static void register(IEventBus modEventBus) {
        ENTITY_TYPES.register(modEventBus);
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        MENUS.register(modEventBus);
        // The gnome entity type needs its attribute map supplied before any gnome can be created.
        modEventBus.addListener(MegaCompanionsContent::createEntityAttributes);
        modEventBus.addListener(MegaCompanionsContent::addCreativeTabContents);
    }

    private static void createEntityAttributes(EntityAttributeCreationEvent event) {
        // Uses the attribute builder from GnomeEntity, looked up through the registered type.
        event.put(GNOME.get(), GnomeEntity.createAttributes().build());
    }

    /**
     * Only the hearth, quarry, farm and the three cores are placed in tabs; the workpost item and
     * the two part blocks get no tab entry here.
     */
    private static void addCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(SOUL_HEARTH_ITEM);
            event.accept(SOUL_QUARRY_ITEM);
            event.accept(SOUL_FARM_ITEM);
        }
        // Cores go to the ingredients tab in tier order.
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            event.accept(COMPANION_CORE_1);
            event.accept(COMPANION_CORE_2);
            event.accept(COMPANION_CORE_3);
        }
    }
}
