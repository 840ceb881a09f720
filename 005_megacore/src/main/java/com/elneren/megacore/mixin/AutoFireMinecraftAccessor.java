/*
 * Exposes a setter for the client's private rightClickDelay counter, in ticks, which controls the
 * wait before the next use action.
 */
package com.elneren.megacore.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface AutoFireMinecraftAccessor {
	@Accessor("rightClickDelay")
	void megacore$setUseDelay(int ticks);
}
