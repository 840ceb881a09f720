// Stand-in for Minecraft's LootContextParam: a typed key of a loot context value.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;

public record LootContextParam<T>(ResourceLocation name) {
}
