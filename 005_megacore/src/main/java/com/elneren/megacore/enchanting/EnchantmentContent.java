/*
 * Declares the enchanting content under the "megacore" namespace: a player-sized decoy entity
 * type, the knowledge table block with its item and menu, one book item per EnchantmentKind, and
 * an effigy item that spawns a decoy. The entries are deferred, so they exist only after
 * register(bus) has attached the four registers to the mod event bus. That call also wires the
 * decoy's attributes, the creative tab contents, network setup, and the knowledge and tutorial
 * systems.
 */
package com.elneren.megacore.enchanting;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EnchantmentContent {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("megacore");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megacore");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(BuiltInRegistries.MENU, "megacore");
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "megacore");
    /**
     * noSave keeps decoys out of saved chunks, so none survive a reload; clients track them within
     * 8 chunks and receive position updates every 3 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShadowDecoyEntity>> SHADOW =
            ENTITIES.register("shed_shadow", () -> EntityType.Builder.of(ShadowDecoyEntity::new, MobCategory.MISC)
                    .sized(.6F, 1.8F).clientTrackingRange(8).updateInterval(3).noSave().build("megacore:shed_shadow"));
    /**
     * noOcclusion stops the block from hiding the faces of neighbouring blocks, for a model that
     * does not fill the whole cube.
     */
    public static final DeferredBlock<KnowledgeTableBlock> TABLE = BLOCKS.registerBlock("knowledge_table",
            KnowledgeTableBlock::new, BlockBehaviour.Properties.of().strength(3.5F).sound(SoundType.STONE).noOcclusion());
    public static final DeferredItem<BlockItem> TABLE_ITEM = ITEMS.registerSimpleBlockItem(TABLE);
    /**
     * fromNetwork builds the client-side menu from the extra data the server sends when it opens
     * the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<KnowledgeTableMenu>> MENU =
            MENUS.register("knowledge_table", () -> IMenuTypeExtension.create(KnowledgeTableMenu::fromNetwork));

    /**
     * Assigned in the static block below, which runs after ITEMS because static initialisers run
     * in textual order.
     */
    public static final Map<EnchantmentKind, DeferredItem<KnowledgeBookItem>> BOOKS;

    /**
     * Only server-side players with infinite materials (creative mode) spawn a decoy; everyone
     * else still gets a success result, so the hand animation plays without any effect.
     */
    public static final DeferredItem<Item> SHADOW_PREVIEW = ITEMS.register("shadow_effigy", () -> new Item(new Item.Properties().stacksTo(1)) {
        @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            if (player instanceof ServerPlayer server && player.hasInfiniteMaterials()) ShadowDecoyEntity.spawn(server);
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
        }
    });

    static {
        var map = new EnumMap<EnchantmentKind, DeferredItem<KnowledgeBookItem>>(EnchantmentKind.class);
        for (var kind : EnchantmentKind.values()) {
            // The registry name is built from kind.id, so every kind needs a distinct id to get
            // its own item.
            map.put(kind, ITEMS.register("enchantment_book_" + kind.id,
                    () -> new KnowledgeBookItem(kind, new Item.Properties().stacksTo(16).rarity(Rarity.RARE))));
        }
        // EnumMap iterates in enum declaration order; the wrapper stops callers from changing
        // which item belongs to a kind.
        BOOKS = Collections.unmodifiableMap(map);
    }

    private EnchantmentContent() {}

    /**
     * Must run once during mod construction on the mod bus, before the registry events fire, or
     * every deferred holder above stays unresolved.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        MENUS.register(bus);
        ENTITIES.register(bus);
        // Supplies the decoy's attribute set when the game collects attributes for living entity
        // types.
        bus.addListener((EntityAttributeCreationEvent e) -> e.put(SHADOW.get(), ShadowDecoyEntity.attributes().build()));
        EnchantmentKnowledge.register(bus);
        EnchantmentTutorial.register();
        bus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            if (e.getTabKey() == CreativeModeTabs.INGREDIENTS) {
                // Books appear in the Ingredients tab in enum declaration order.
                for (var kind : EnchantmentKind.values()) e.accept(BOOKS.get(kind));
            }
            if (e.getTabKey() == CreativeModeTabs.SPAWN_EGGS) e.accept(SHADOW_PREVIEW);
        });
        // The event type handled is fixed by the parameter type of EnchantmentNetwork.register.
        bus.addListener(EnchantmentNetwork::register);
    }
}
