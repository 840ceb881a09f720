/*
 * Declares the spirit-wolf entity type, its spawn egg and two mob effects in deferred registers
 * under the "megacore" namespace. The register method binds these registers to the bus it is
 * given. Before that, it runs the equipment and workshop registration. It then supplies the wolf's
 * attribute map and puts the egg in the spawn-egg tab. It also adds a game-bus damage listener
 * that scales damage taken by any entity carrying the hunter's mark.
 */
package com.elneren.megacore.archery;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registration entry point for the Megacore archery feature. */
public final class ArcheryContent {
    private static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "megacore");
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(BuiltInRegistries.MOB_EFFECT, "megacore");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megacore");

    /**
     * Hitbox is 0.65 wide and 0.9 tall, tracked by clients within 10 chunks, with position updates
     * every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiritWolfEntity>> SPIRIT_WOLF =
            TYPES.register("spirit_wolf", () -> EntityType.Builder.of(
                    SpiritWolfEntity::new, MobCategory.CREATURE)
                    .sized(0.65f, 0.9f)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build("megacore:spirit_wolf"));
    /**
     * Takes the holder rather than the built type, so the egg can be constructed before the entity
     * type exists; the two ints are the egg's base and spot colors.
     */
    public static final DeferredItem<DeferredSpawnEggItem> SPIRIT_WOLF_EGG = ITEMS.register(
            "spirit_wolf_spawn_egg", () -> new DeferredSpawnEggItem(
                    SPIRIT_WOLF, 0x284B62, 0x99EEDD, new Item.Properties()));
    public static final DeferredHolder<MobEffect, MobEffect> HUNTERS_MARK =
            EFFECTS.register("hunters_mark", Mark::new);
    /**
     * Registered under its own id; the damage listener below reads only HUNTERS_MARK, not this
     * effect.
     */
    public static final DeferredHolder<MobEffect, MobEffect> HUNTERS_MARK_STASH =
            EFFECTS.register("hunters_mark_stash", PreparedMark::new);

    private ArcheryContent() {}

    /**
     * The attribute and creative-tab listeners go on the bus passed in, while the damage listener
     * goes on NeoForge.EVENT_BUS.
     */
    public static void register(IEventBus bus) {
        ArcheryEquipment.register(bus);
        ArcheryWorkshop.register(bus);
        TYPES.register(bus);
        EFFECTS.register(bus);
        ITEMS.register(bus);
        // A living entity type cannot be created without an attribute map registered through this
        // event.
        bus.addListener((EntityAttributeCreationEvent event) ->
                event.put(SPIRIT_WOLF.get(), SpiritWolfEntity.attributes().build()));
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) event.accept(SPIRIT_WOLF_EGG);
        });
        // Damage grows by 10% per level: amplifier 0 gives ×1.10 and amplifier 2 gives ×1.30. For
        // example, 10 damage at amplifier 1 becomes 12. It multiplies getNewDamage, so earlier
        // listeners' changes are scaled too.
        NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Pre event) -> {
            MobEffectInstance mark = event.getEntity().getEffect(HUNTERS_MARK);
            if (mark != null)
                event.setNewDamage(event.getNewDamage() * (1f + .10f * (mark.getAmplifier() + 1)));
        });
    }

    /**
     * The int passed to MobEffect is the effect's color.
     */
    private static final class Mark extends MobEffect {
        Mark() { super(MobEffectCategory.HARMFUL, 0xCD5A4B); }
    }

    private static final class PreparedMark extends MobEffect {
        PreparedMark() { super(MobEffectCategory.BENEFICIAL, 0xC6A563); }
    }
}
