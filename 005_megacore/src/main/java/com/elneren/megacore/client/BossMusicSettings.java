/*
 * Builds the client option slider for boss music volume and applies changes as soon as they are
 * made. The value is stored in BossMusicConfig, the sound manager's music source volume is
 * refreshed, and the change is logged for diagnostics.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.boss.BossMusicConfig;
import com.elneren.megacore.boss.BossMusicDiagnostics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

/** Client option for the boss music volume. */
public final class BossMusicSettings {
    private BossMusicSettings() {}

    public static OptionInstance<Double> option() {
        // The caption shows "off" at 0 and otherwise a truncated percentage, so 0.456 displays as
        // 45%.
        return new OptionInstance<>("options.megacore.bossMusic",
                OptionInstance.cachedConstantTooltip(Component.translatable("options.megacore.bossMusic.tooltip")),
                (caption, value) -> value == 0D
                        ? Component.translatable("options.generic_value", caption, Component.translatable("options.off"))
                        : Component.translatable("options.percent_value", caption, (int)(value * 100D)),
                OptionInstance.UnitDouble.INSTANCE, (double) BossMusicConfig.volume(), value -> {
                    BossMusicConfig.setVolume(value); refreshVolume();
                });
    }

    /** Pushes the current music volume to the sound manager and records the change. */
    public static void refreshVolume() {
        var minecraft = Minecraft.getInstance();
        // The MUSIC source is refreshed with its own option volume, so the sound manager reapplies
        // it after the stored boss volume changes.
        minecraft.getSoundManager().updateSourceVolume(SoundSource.MUSIC,
                minecraft.options.getSoundSourceVolume(SoundSource.MUSIC));
        BossMusicDiagnostics.changed("client/volume", "boss=" + BossMusicConfig.volume()
                + " master=" + minecraft.options.getSoundSourceVolume(SoundSource.MASTER));
    }
}
