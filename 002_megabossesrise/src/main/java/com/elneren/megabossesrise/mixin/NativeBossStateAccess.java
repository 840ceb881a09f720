/*
 * Exposes the base boss entity's state field as an AbstractBossEntity.State, so code outside the
 * boss mod can read it.
 */
package com.elneren.megabossesrise.mixin;

import net.unusual.block_factorys_bosses.entity.boss.AbstractBossEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.unusual.block_factorys_bosses.entity.boss.AbstractBossEntity",
        remap = false)
public interface NativeBossStateAccess {
    @Accessor("state")
    AbstractBossEntity.State megabossesrise$nativeState();
}
