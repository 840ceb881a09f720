package com.elneren.megacore.combat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Final weak-spot decision for a single incoming-damage event. */
record WeakPointHit(ResourceLocation id, Vec3 location, float multiplier, long gameTime) { }
