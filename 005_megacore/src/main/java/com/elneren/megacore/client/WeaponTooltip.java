package com.elneren.megacore.client;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.bus.api.IEventBus;

/** Number formatting shared by the weapon and armor tooltip cards. */
public final class WeaponTooltip {
    /** Differences smaller than this count as no change, matching the card comparison. */
    private static final double EPSILON = 0.005;

    private WeaponTooltip() {
    }

    /**
     * The weapon stat lines themselves are added by WeaponDamageClientEvents on the game bus, so
     * nothing more is needed on the mod bus.
     */
    public static void register(IEventBus modEventBus) {
    }

    /**
     * " current", followed by the change from base when there is one: base 10 and current 12.5
     * give " 12.5 (+2.5)" with the change in green; a drop is shown in red.
     */
    public static MutableComponent damageLine(double base, double current) {
        MutableComponent line = Component.literal(" " + number(current)).withStyle(ChatFormatting.WHITE);
        double change = current - base;
        if (Math.abs(change) > EPSILON) {
            line.append(Component.literal(" (" + (change > 0 ? "+" : "−") + number(Math.abs(change)) + ")")
                    .withStyle(change > 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        return line;
    }

    /** At most two decimals with trailing zeros dropped: 12.0 gives "12", 0.456 gives "0.46". */
    public static String number(double value) {
        if (!Double.isFinite(value)) return String.valueOf(value);
        String text = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return text.equals("-0") ? "0" : text;
    }
}
