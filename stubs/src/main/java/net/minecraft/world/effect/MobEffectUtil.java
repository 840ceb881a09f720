// Stand-in for Minecraft's MobEffectUtil: only the members this project calls.
package net.minecraft.world.effect;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public final class MobEffectUtil {
    private MobEffectUtil() {
    }

    /** The remaining time as m:ss (h:mm:ss past an hour), scaled, at the given ticks per second; "infinite" when endless. */
    public static Component formatDuration(MobEffectInstance instance, float scale, float tickRate) {
        if (instance.isInfiniteDuration()) {
            return Component.translatable("effect.duration.infinite");
        }
        int seconds = (int) Math.floor(instance.getDuration() * scale / Math.max(1.0F, tickRate));
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        String text = hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", minutes, seconds % 60);
        return Component.literal(text);
    }
}
