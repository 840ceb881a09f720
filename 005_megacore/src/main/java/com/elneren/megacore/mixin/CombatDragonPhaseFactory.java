/*
 * Exposes EnderDragonPhase's private static create factory, which makes a phase from a class and a
 * name.
 */
package com.elneren.megacore.mixin;

import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(EnderDragonPhase.class)
public interface CombatDragonPhaseFactory {

	@Invoker("create")
	static <T extends DragonPhaseInstance> EnderDragonPhase<T> megacore$create(Class<T> type, String name) {
		// Mixin replaces this body, so the throw is reached only if the invoker was not applied.
		throw new AssertionError();
	}

}
