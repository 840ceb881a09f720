// Stand-in for Minecraft's MobEffectCategory: whether an effect helps or harms.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL(net.minecraft.ChatFormatting.BLUE),
    HARMFUL(net.minecraft.ChatFormatting.RED),
    NEUTRAL(net.minecraft.ChatFormatting.BLUE);

    private final net.minecraft.ChatFormatting tooltipFormatting;

    MobEffectCategory(net.minecraft.ChatFormatting tooltipFormatting) {
        this.tooltipFormatting = tooltipFormatting;
    }

    /** The colour of tooltip lines about effects of this category. */
    public net.minecraft.ChatFormatting getTooltipFormatting() {
        return tooltipFormatting;
    }
}
