/*
 * Exposes the client boss health overlay's map from bar UUIDs to displayed boss events, which the
 * music selection mixin walks to log each bar.
 */
package com.elneren.megabossesrise.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BossHealthOverlay.class)
public interface NativeMusicBossOverlayAccess {
    @Accessor("events")
    Map<UUID, LerpingBossEvent> megabossesrise$musicBossEvents();
}
