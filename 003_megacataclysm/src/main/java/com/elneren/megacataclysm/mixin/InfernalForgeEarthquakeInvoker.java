/*
 * Mixin interface that lets other code call the Infernal_forge item's EarthQuake method directly,
 * passing a use-on context and the acting player.
 */
package com.elneren.megacataclysm.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "com.github.L_Ender.cataclysm.items.Infernal_forge", remap = false)
public interface InfernalForgeEarthquakeInvoker {
    @Invoker("EarthQuake")
    void megacataclysm$invokeEarthQuake(UseOnContext context, Player player);
}
