/*
 * Exposes setters for a Slot's x and y position and its background icon pair. @Mutable lets the
 * final x and y fields be reassigned after the slot is built.
 */
package com.elneren.megacore.mixin;

import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Slot.class)
public interface InventorySlotPositionAccessor {
    @Mutable @Accessor("x") void megacore$setX(int x);
    @Mutable @Accessor("y") void megacore$setY(int y);
    @Accessor(value = "backgroundPair", remap = false)
    void megacore$setBackgroundPair(Pair<ResourceLocation, ResourceLocation> backgroundPair);
}
