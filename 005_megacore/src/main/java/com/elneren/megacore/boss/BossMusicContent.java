package com.elneren.megacore.boss;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the boss battle sound under the megacore namespace and names the entity type tag
 * boss_music. register must receive the mod event bus so the deferred sound is created, and TRACK
 * resolves only after that registration.
 */
public final class BossMusicContent {
	public static final ResourceLocation TRACK_ID = ResourceLocation.parse("megacore:boss_battle");
	public static final TagKey<EntityType<?>> ELIGIBLE = TagKey.create(Registries.ENTITY_TYPE,
			ResourceLocation.parse("megacore:boss_music"));
	private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "megacore");
	public static final Supplier<SoundEvent> TRACK = SOUNDS.register("boss_battle",
			() -> SoundEvent.createVariableRangeEvent(TRACK_ID));

	private BossMusicContent() {
	}

	public static void register(final IEventBus modBus) {
		SOUNDS.register(modBus);
	}
}
