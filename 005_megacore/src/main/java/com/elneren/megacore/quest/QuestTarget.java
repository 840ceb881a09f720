/*
 * Holds a block position as three integers within a dimension named by a resource location.
 */
package com.elneren.megacore.quest;

import net.minecraft.resources.ResourceLocation;

public record QuestTarget(ResourceLocation dimension, int x, int y, int z) {}
