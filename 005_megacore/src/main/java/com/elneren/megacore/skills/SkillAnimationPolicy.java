/*
 * Lookup tables keyed by skill id that give the emote for a skill's wind-up or release, a play
 * speed, a spin angle for Steel Whirlwind and the tick at which a skill releases. Skills listed in
 * passiveActivation release at tick 0; unknown ids get no emote, speed 1.0 and 10 release ticks.
 */
package com.elneren.megacore.skills;

import net.minecraft.resources.ResourceLocation;

/** Maps skill ids to their cast emotes, speeds and release timings. */
public final class SkillAnimationPolicy {
    private SkillAnimationPolicy() {}

    public static boolean passiveActivation(ResourceLocation id) {
        return id.equals(ClassSkillIds.HEAVY_CLEAVE)
                || id.equals(ArchersCampaignService.POWER_SHOT)
                || id.equals(ArchersCampaignService.SPIRIT_WOLF);
    }

    /**
     * Returns null where a phase has no emote, e.g. the wind-up of Deep Wound; Steel Whirlwind
     * uses the same emote for both phases.
     */
    public static String emote(ResourceLocation id, boolean release) {
        if (id.equals(ClassSkillIds.STEEL_WHIRLWIND)) return "two_handed_spin_static";
        if (id.equals(ClassSkillIds.DEEP_WOUND) || id.equals(ClassSkillIds.RISING_SLASH))
            return release ? "weapon_cleave" : null;
        if (id.equals(ClassSkillIds.GREATSWORD_RUSH))
            return release ? "two_handed_slash_vertical_slash" : null;
        if (id.equals(ClassSkillIds.POWER_GEYSER))
            return release ? "weapon_slam_end" : "two_handed_slash_vertical_windup";
        if (id.equals(ArchersCampaignService.ENTANGLING_ROOTS))
            return release ? "one_handed_area_release" : null;
        if (id.equals(ArchersCampaignService.RAIN_OF_ARROWS))
            return release ? "archery_upwards_release" : "archery_upwards_pull";
        if (id.equals(ArchersCampaignService.MAGIC_ARROW)
                || id.equals(ArchersCampaignService.BARRAGE))
            return release ? "archery_release" : "archery_pull";
        return null;
    }

    /**
     * Only the release of Greatsword Rush (1.25) and of Rising Slash (1.15) is sped up.
     */
    public static float speed(ResourceLocation id, boolean release) {
        if (release && id.equals(ClassSkillIds.GREATSWORD_RUSH)) return 1.25F;
        if (release && id.equals(ClassSkillIds.RISING_SLASH)) return 1.15F;
        return 1.0F;
    }

    /** Whirlwind spin angle: one full turn every 20 ticks. */
    public static float spinDegrees(ResourceLocation id, float elapsedTicks) {
        // Example: 5 ticks gives -90 degrees and 25 ticks wraps to the same angle; negative time
        // counts as 0, and other skills get 0.
        return id.equals(ClassSkillIds.STEEL_WHIRLWIND)
                ? (Math.max(0F, elapsedTicks) % 20F) * -18F : 0F;
    }

    /**
     * Passive skills are checked first so they release at once.
     */
    public static int releaseTicks(ResourceLocation id) {
        if (passiveActivation(id)) return 0;
        if (id.equals(ClassSkillIds.DEEP_WOUND)) return 16;
        if (id.equals(ClassSkillIds.RISING_SLASH)) return 14;
        if (id.equals(ClassSkillIds.GREATSWORD_RUSH)) return 16;
        if (id.equals(ClassSkillIds.POWER_GEYSER)) return 15;
        if (id.equals(ArchersCampaignService.ENTANGLING_ROOTS)) return 12;
        return 10;
    }
}
