// Stand-in for Alex's Caves' ACMultipartEntity: one hitbox part whose parent is the whole mob.
package com.github.alexmodguy.alexscaves.server.entity.util;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.entity.PartEntity;

public abstract class ACMultipartEntity<T extends Entity> extends PartEntity<T> {
    protected ACMultipartEntity(T parent) {
        super(parent);
    }
}
