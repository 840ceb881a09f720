package com.elneren.megacore.mixin;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LocalMobCapCalculator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reads the players that vanilla's local mob cap counts near a chunk. */
@Mixin(LocalMobCapCalculator.class)
public interface SpawnPlayersAccessor {
	/**
	 * Exposes vanilla's private getPlayersNear. The string must match that method's name.
	 */
	@Invoker("getPlayersNear")
	List<ServerPlayer> megacore$playersNear(ChunkPos pos);
}
