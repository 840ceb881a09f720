/*
 * Holds deferred item and entity-type registers in the "megacore" namespace for two combat
 * entities, their spawn eggs and a combat manual. register(modBus) attaches both registers to the
 * mod bus and calls the other combat registration classes. It then adds listeners that supply
 * entity attributes and fill the creative combat tab. The egg suppliers refer to entity holders
 * declared above them and resolve them only when the item is built.
 */
package com.elneren.megacore.combat;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Owned public registrations used exclusively by the combat subsystem. */
public final class CombatContent {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megacore");
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "megacore");

    /**
     * MISC-category entity 1.4 blocks wide and 2.5 tall, tracked within 10 chunks and synced every
     * 2 ticks; the build id repeats the registered name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CombatEchoEntity>> WITHER_ECHO =
            ENTITIES.register("combat_wither_echo", () -> EntityType.Builder.of(
                            CombatEchoEntity::new, MobCategory.MISC)
                    .sized(1.4F, 2.5F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build("megacore:combat_wither_echo"));
    /**
     * The spawn egg takes the holder rather than the type, so the entity type is looked up only
     * when the egg is created; the two hex ints are the egg's base and spot colours.
     */
    public static final DeferredItem<Item> ECHO_EGG = ITEMS.register("combat_wither_echo_spawn_egg",
            () -> new DeferredSpawnEggItem(WITHER_ECHO, 0x3F414B, 0x83C0EA, new Item.Properties()));
    /**
     * MONSTER-category, fire-immune minion 0.7 by 2.4 blocks, tracked within 8 chunks, using the
     * builder's default update interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CombatWitherMinion>> WITHER_MINION =
            ENTITIES.register("combat_wither_minion", () -> EntityType.Builder.of(
                            CombatWitherMinion::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.4F)
                    .fireImmune()
                    .clientTrackingRange(8)
                    .build("megacore:combat_wither_minion"));
    public static final DeferredItem<Item> MINION_EGG = ITEMS.register("combat_wither_minion_spawn_egg",
            () -> new DeferredSpawnEggItem(WITHER_MINION, 0x28282D, 0x626875, new Item.Properties()));
    public static final DeferredItem<CombatManualItem> MANUAL =
            ITEMS.register("combat_manual", () -> new CombatManualItem(new Item.Properties()));

    private CombatContent() {
    }

    /**
     * Must be called with the mod event bus during mod construction, before the registry events
     * fire, so the deferred entries get registered.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        CombatAttributes.register(modBus);
        CombatEquipment.register(modBus);
        // Unlike its neighbours, weapon profile registration takes no bus.
        CombatWeaponProfiles.register();
        CombatEffects.register(modBus);
        // Living entity types need an attribute set or they cannot be created. The echo uses its
        // own set, while the minion reuses the vanilla skeleton attributes.
        modBus.addListener((EntityAttributeCreationEvent event) -> event.put(WITHER_ECHO.get(), CombatEchoEntity.attributes().build()));
        modBus.addListener((EntityAttributeCreationEvent event) -> event.put(WITHER_MINION.get(), AbstractSkeleton.createAttributes().build()));
        modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // Entries are added only to the vanilla combat tab; every other tab returns early.
            if (event.getTabKey() != CreativeModeTabs.COMBAT) return;
            event.accept(MANUAL);
            event.accept(ECHO_EGG);
            event.accept(MINION_EGG);
            // Adds one manual book stack per id in BOOK_SKILLS, in that collection's iteration
            // order.
            CombatSkillRepository.BOOK_SKILLS.forEach(id -> event.accept(CombatManualItem.book(id)));
        });
    }
}
