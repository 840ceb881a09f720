package com.elneren.megastart.mixin;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Allows replacing the climate sampler and noise router of a random state. */
@Mixin(RandomState.class)
public interface RandomStateAccessor {
	@Mutable
	@Accessor("sampler")
	void megastart$setSampler(Climate.Sampler sampler);

	@Mutable
	@Accessor("router")
	void megastart$setRouter(NoiseRouter router);
}
