/*
 * Accessor interface that reaches NodeStorage's private nodes map, which is keyed by String.
 */
package com.elneren.megacore.mixin;

import java.util.Map;

import net.oxcodsnet.roadarchitect.storage.NodeStorage;
import net.oxcodsnet.roadarchitect.storage.components.Node;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = NodeStorage.class, remap = false)
public interface RoadArchitectNodeStorageAccessor {
    /**
     * Returns the field's own map, so changes made through it change NodeStorage itself.
     */
    @Accessor("nodes")
    Map<String, Node> megacore$nodes();
}
