package com.elneren.megacore.skills;

import net.minecraft.resources.ResourceLocation;

/** Projectile entity that reports the class skill that spawned it. */
public interface OwnedSkillProjectile {
    /**
     * Must be the id of the skill that spawned this entity.
     */
    ResourceLocation skillId();
}
