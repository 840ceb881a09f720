/*
 * Declares the smith hammer item and the survivor NPC entity type in deferred registers under the
 * megacore namespace. register must receive the mod event bus. That lets the registers fill, puts
 * the hammer in the Tools and Utilities creative tab and supplies the entity's attributes.
 */
package com.elneren.megacore.npc;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NpcContent {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megacore");
    public static final DeferredItem<Item> SMITH_HAMMER =
            ITEMS.registerSimpleItem("smith_hammer", new Item.Properties().stacksTo(1));

    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "megacore");
    public static final DeferredHolder<EntityType<?>, EntityType<SurvivorNpcEntity>> SURVIVOR_NPC =
            ENTITY_TYPES.register("survivor_npc", () -> EntityType.Builder.of(
                            SurvivorNpcEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(10)
                    .build("megacore:survivor_npc"));

    private NpcContent() {}
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
        modEventBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) event.accept(SMITH_HAMMER);
        });
        ENTITY_TYPES.register(modEventBus);
        modEventBus.addListener(NpcContent::createAttributes);
    }

    private static void createAttributes(EntityAttributeCreationEvent event) {
        // SURVIVOR_NPC.get() resolves here because this event fires after the registries are
        // filled. This is where the type receives the attribute set built by
        // SurvivorNpcEntity.createAttributes.
        event.put(SURVIVOR_NPC.get(), SurvivorNpcEntity.createAttributes().build());
    }
}
