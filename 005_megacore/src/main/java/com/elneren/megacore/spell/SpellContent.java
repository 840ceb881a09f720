/*
 * Registers the three spell entity types through a deferred register under the "megacore"
 * namespace, hooks the spell subsystems into mod setup, and adds two archer delivery handlers. The
 * handlers report success only when a volley entity is spawned for a player caster.
 */
package com.elneren.megacore.spell;

import com.elneren.megacore.skills.SkillPower;
import com.elneren.megacore.skills.SkillVolleyEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SpellContent {
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "megacore");
    /**
     * The projectile has a 0.25 hitbox and sends updates every tick; delivery and melee entities
     * use a 0.1 hitbox and an interval of 20.
     */
    public static final DeferredHolder<net.minecraft.world.entity.EntityType<?>, EntityType<SpellProjectileEntity>> PROJECTILE = TYPES.register("spell_projectile", () -> EntityType.Builder.of(SpellProjectileEntity::new, MobCategory.MISC).sized(.25f, .25f).clientTrackingRange(8).updateInterval(1).build("megacore:spell_projectile"));
    public static final DeferredHolder<net.minecraft.world.entity.EntityType<?>, EntityType<SpellDeliveryEntity>> DELIVERY = TYPES.register("spell_delivery", () -> EntityType.Builder.of(SpellDeliveryEntity::new, MobCategory.MISC).sized(.1f, .1f).clientTrackingRange(8).updateInterval(20).build("megacore:spell_delivery"));
    public static final DeferredHolder<net.minecraft.world.entity.EntityType<?>, EntityType<SpellMeleeEntity>> MELEE = TYPES.register("spell_melee", () -> EntityType.Builder.of(SpellMeleeEntity::new, MobCategory.MISC).sized(.1f, .1f).clientTrackingRange(8).updateInterval(20).build("megacore:spell_melee"));
    private SpellContent() {}
    public static void register(IEventBus bus) {
        // Physical school registration is queued through enqueueWork during common setup rather
        // than run directly in the listener; TYPES.register(bus) attaches the deferred register so
        // the holders above resolve.
        bus.addListener((final FMLCommonSetupEvent event) -> event.enqueueWork(OwnedPhysicalSchools::register)); TYPES.register(bus); SpellRepository.register(); SpellTriggers.register(); SpellHotbar.register(); SpellBookContent.register(bus); OwnedContentLoot.register(); SpellDurability.register();
        // Archer deliveries succeed only when the volley entity was actually spawned.
        SpellExtensions.delivery(ResourceLocation.parse("megacore:archer_barrage"), (context, targets) -> {
            // Non-player casters always fail.
            if (context.caster() instanceof ServerPlayer player) { SkillVolleyEntity volley = SkillVolleyEntity.barrage(player); return volley != null && !volley.isRemoved(); }
            return false;
        });
        SpellExtensions.delivery(ResourceLocation.parse("megacore:archer_rain"), (context, targets) -> {
            // The volley aims at the first target entity, or at none with only the target location
            // when there are no entities, scaled by the context's power and the player's damage
            // type.
            if (context.caster() instanceof ServerPlayer player) { SkillVolleyEntity volley = SkillVolleyEntity.rain(player, targets.entities().isEmpty() ? null : targets.entities().getFirst(), targets.location(), context.power(), SkillPower.damageType(player, true), true); return volley != null && !volley.isRemoved(); }
            return false;
        });
    }
}
