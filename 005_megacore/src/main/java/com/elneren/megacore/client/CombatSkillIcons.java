/*
 * Maps a combat skill id to the item stack shown as its icon, for example in the training screen.
 * Several ids share one item, and any id not listed falls back to a diamond sword.
 */
package com.elneren.megacore.client;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CombatSkillIcons {
    private CombatSkillIcons() {}
    /**
     * skill must not be null, since a switch on a null string throws NullPointerException.
     * getDefaultInstance returns a fresh stack on each call.
     */
    public static ItemStack item(String skill) {
        return switch (skill) {
            case "roll", "step" -> Items.LEATHER_BOOTS.getDefaultInstance();
            case "guard", "parrying", "impact_guard" -> Items.SHIELD.getDefaultInstance();
            case "demolition_leap", "phantom_ascent" -> Items.FEATHER.getDefaultInstance();
            case "endurance", "adaptive_skin" -> Items.IRON_CHESTPLATE.getDefaultInstance();
            case "revelation", "technician" -> Items.ENDER_EYE.getDefaultInstance();
            // Uses the same boots icon as roll and step.
            case "knockdown_wakeup", "emergency_escape" -> Items.LEATHER_BOOTS.getDefaultInstance();
            case "bonebreaker" -> Items.BONE.getDefaultInstance();
            case "berserker", "vengeance" -> Items.BLAZE_POWDER.getDefaultInstance();
            case "stamina_pillager", "stamina_pillager_2", "hypervitality" -> Items.GOLDEN_APPLE.getDefaultInstance();
            case "death_harvest", "forbidden_strength" -> Items.WITHER_SKELETON_SKULL.getDefaultInstance();
            case "meteor_slam", "the_guillotine" -> Items.ANVIL.getDefaultInstance();
            case "catharsis" -> Items.AMETHYST_SHARD.getDefaultInstance();
            case "wrathful_lighting", "everlasting_allegiance", "tsunami" -> Items.TRIDENT.getDefaultInstance();
            case "grasping_spire", "heartpiercer", "sharp_stab" -> Items.IRON_SWORD.getDefaultInstance();
            case "relentless_combo" -> Items.IRON_NUGGET.getDefaultInstance();
            // Covers every id not matched above.
            default -> Items.DIAMOND_SWORD.getDefaultInstance();
        };
    }
}
