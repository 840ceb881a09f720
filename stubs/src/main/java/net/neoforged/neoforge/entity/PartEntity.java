// Stand-in for NeoForge's PartEntity: one hitbox part of a multi-part entity.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    protected PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() { return parent; }

    /** A hitbox part is there to be hit. */
    @Override
    public boolean isPickable() { return true; }
}
