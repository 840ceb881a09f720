/*
 * Declares the skill projectile and field entity types on a deferred entity-type register under
 * the megacore namespace. register attaches that register to the given bus and adds the arrow
 * listeners to the game bus. The holders only resolve once TYPES has been registered on that bus.
 * The magic arrow vulnerability hook is set in the same call.
 */
package com.elneren.megacore.skills;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SkillProjectileContent {
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "megacore");
    /**
     * A 0.25 block hitbox and an update interval of 1 tick keep the fast arrow synced every tick.
     * The tracking range of 8 is in chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MagicArrowEntity>> MAGIC_ARROW = TYPES.register("magic_arrow", () -> EntityType.Builder.of(MagicArrowEntity::new, MobCategory.MISC).sized(.25F, .25F).clientTrackingRange(8).updateInterval(1).build("megacore:magic_arrow"));
    /**
     * The 7 block wide box matches the 3.5 block radius of the root particle ring. Syncing every
     * 20 ticks suits an entity that stays in place.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RootFieldEntity>> ROOT_FIELD = TYPES.register("root_field", () -> EntityType.Builder.of(RootFieldEntity::new, MobCategory.MISC).sized(7.0F, 1.05F).clientTrackingRange(8).updateInterval(20).build("megacore:root_field"));
    public static final DeferredHolder<EntityType<?>, EntityType<BarrageArrowEntity>> BARRAGE_ARROW = TYPES.register("barrage_arrow", () -> EntityType.Builder.<BarrageArrowEntity>of(BarrageArrowEntity::new, MobCategory.MISC).sized(.5F, .5F).clientTrackingRange(8).updateInterval(1).build("megacore:barrage_arrow"));
    public static final DeferredHolder<EntityType<?>, EntityType<RainArrowEntity>> RAIN_ARROW = TYPES.register("rain_arrow", () -> EntityType.Builder.of(RainArrowEntity::new, MobCategory.MISC).sized(.25F, .25F).clientTrackingRange(8).updateInterval(1).build("megacore:rain_arrow"));
    /**
     * A 0.1 block emitter that syncs only every 20 ticks, since its work happens on the server.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SkillVolleyEntity>> SKILL_VOLLEY = TYPES.register("skill_volley", () -> EntityType.Builder.<SkillVolleyEntity>of(SkillVolleyEntity::new, MobCategory.MISC).sized(.1F, .1F).clientTrackingRange(8).updateInterval(20).build("megacore:skill_volley"));
    private SkillProjectileContent() {}
    public static void register(IEventBus bus) {
        // Supplies ranged-school vulnerability to the magic arrow impact logic.
        MagicArrowImpact.setVulnerability(target -> SkillPower.vulnerability(target, true));
        TYPES.register(bus);
        // These listeners go on the game bus, not on the bus passed in.
        NeoForge.EVENT_BUS.addListener(MagicArrowImpact::knockback);
        NeoForge.EVENT_BUS.addListener(BarrageDelivery::spawned);
    }
}
