/*
 * Exposes the state boss entity's server boss event and its setBarVisible method, so other code
 * can read the bar and show or hide it.
 */
package com.elneren.megabossesrise.mixin;

import net.minecraft.server.level.ServerBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "net.unusual.block_factorys_bosses.entity.boss.AbstractStateBossEntity",
        remap = false)
public interface NativeBossBarAccess {
    @Accessor("bossEvent")
    ServerBossEvent megabossesrise$bossEvent();

    @Invoker("setBarVisible")
    void megabossesrise$setBarVisible(boolean visible);
}
