/*
 * Converts an entity's armor into a protection percent and works out how much of a hit that armor
 * removes once penetration is subtracted. Players are rated from their Armor and Toughness
 * attributes. Other mobs have vanilla armor points stepped to a multiple of 5 percent, floored for
 * bosses and capped at 80. Penetration comes from the damage source's attacker and weapon and is
 * capped at 30 except for the god sword, and armorReduction combines both numbers.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.enchanting.EnchantmentDamage;
import com.elneren.megacore.loot.ClassWeaponItems;
import com.elneren.megacore.loot.RpgAffixType;
import com.elneren.megacore.loot.RpgWeaponService;
import com.elneren.megacore.quest.CampaignPowerService;
import com.elneren.megacore.skills.ArchersCampaignService;
import com.elneren.megacore.skills.ClassTalentService;
import com.elneren.megacore.skills.ClassTalentStat;
import com.elneren.megacore.trophy.ActiveTrophyDamageContext;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Simple armor model: armor points reduce percent and armor breach lowers it. */
public final class SimpleArmorRules {
    public static final double ARMOR_PERCENT_PER_VANILLA_POINT = 4.0D;
    public static final double ARMOR_PERCENT_STEP = 5.0D;
    public static final double BOSS_MIN_ARMOR_PERCENT = 50.0D;
    /**
     * @deprecated Use {@link #BOSS_MIN_ARMOR_PERCENT}.
     */
    @Deprecated public static final double MINI_BOSS_MIN_ARMOR_PERCENT = BOSS_MIN_ARMOR_PERCENT;
    public static final double MAX_ARMOR_PERCENT = 80.0D;
    public static final int FULL_ARMOR_PENETRATION_PERCENT = 100;

    private SimpleArmorRules() { }

    /**
     * Goes through the rating so that players and mobs share the same ArmorRatingRules conversion
     * to a percent.
     */
    public static double armorPercent(LivingEntity entity) { return ArmorRatingRules.protectionPercent(armorRating(entity)); }

    /** Player attributes retain Toughness; mobs use the protection-derived rating. */
    public static double armorRating(LivingEntity entity) {
        if (entity instanceof Player) {
            return ArmorRatingRules.rating(
                    ArmorAttributeMath.value(entity.getAttribute(Attributes.ARMOR)),
                    ArmorAttributeMath.value(entity.getAttribute(Attributes.ARMOR_TOUGHNESS)));
        }
        // Mobs ignore Toughness: their armor points become a stepped percent with any boss floor,
        // and ratingForProtection turns that percent back into a rating.
        return ArmorRatingRules.ratingForProtection(
                armorPercentFromVanillaPoints(entity.getAttributeValue(Attributes.ARMOR), minimumArmorPercent(entity)));
    }
    public static double armorPercentFromVanillaPoints(double vanillaArmorPoints) {
        return armorPercentFromVanillaPoints(vanillaArmorPoints, 0.0D);
    }

    /**
     * Raw points round to the nearest step while the minimum rounds up. Example: 7 points give 28,
     * and 28/5 = 5.6 rounds to 6, so 30; a boss minimum of 50 stays 50 and wins. 22 points give
     * 88, step to 90 and clamp to 80. A negative minimum counts as 0.
     */
    public static double armorPercentFromVanillaPoints(double vanillaArmorPoints, double minimumArmorPercent) {
        double rawPercent = ArmorRatingRules.nonNegative(vanillaArmorPoints) * ARMOR_PERCENT_PER_VANILLA_POINT;
        double steppedPercent = Math.round(rawPercent / ARMOR_PERCENT_STEP) * ARMOR_PERCENT_STEP;
        double steppedMinimum = Math.ceil(Math.max(0.0D, minimumArmorPercent) / ARMOR_PERCENT_STEP)
                * ARMOR_PERCENT_STEP;
        return clamp(Math.max(steppedPercent, steppedMinimum), 0.0D, MAX_ARMOR_PERCENT);
    }

    /** Bosams apsauga negali nukristi žemiau minimalaus pastovaus %, nepaisant raw armor. */
    private static double minimumArmorPercent(LivingEntity entity) {
        // A switch expression with no default must cover every rank, so a new rank needs its own
        // floor here before this compiles.
        return switch (BossRankService.rank(entity)) {
            case BOSS -> BOSS_MIN_ARMOR_PERCENT;
            case NORMAL -> 0.0D;
        };
    }

    public static int penetrationPercent(DamageSource source) {
        // Enchantment damage never penetrates armor.
        if (EnchantmentDamage.is(source)) return 0;

        // The archer resolver is asked first, and only if it yields nothing does a living causing
        // entity count; with no attacker there is no penetration.
        LivingEntity attacker = ArchersCampaignService.resolveArcherAttacker(source);
        if (attacker == null && source.getEntity() instanceof LivingEntity directAttacker) attacker = directAttacker;
        if (attacker == null) return 0;

        // Weapon precedence is the active trophy context's weapon, then the source's weapon item,
        // then the attacker's main hand when the stack is null or empty.
        ItemStack weapon = ActiveTrophyDamageContext.weaponFor(source).orElse(source.getWeaponItem());
        if (weapon == null || weapon.isEmpty()) weapon = attacker.getMainHandItem();

        if (attacker instanceof ServerPlayer player) {
            // Players add campaign rune value and class talent bonus before the cap, so 20 + 15 =
            // 35 becomes 30.
            int runes = CampaignPowerService.effectiveRuneValue(
                    player,
                    weapon,
                    RpgAffixType.ARMOR_PENETRATION)
                    + ClassTalentService.talentBonus(player, ClassTalentStat.ARMOR_PENETRATION);
            return effectivePenetrationPercent(weapon, runes);
        }
        return penetrationPercent(weapon);
    }

    // Single weapon->penetration mapping.
    public static int penetrationPercent(ItemStack weapon) {
        if (weapon == null || weapon.isEmpty()) return 0;
        return effectivePenetrationPercent(weapon, RpgWeaponService.runeValue(weapon, RpgAffixType.ARMOR_PENETRATION));
    }

    public static int effectivePenetrationPercent(ItemStack weapon, int runePenetrationPercent) {
        if (weapon != null && weapon.is((Item) ClassWeaponItems.GOD_SWORD.get())) {
            return FULL_ARMOR_PENETRATION_PERCENT;
        }
        // Rune totals are clamped to 0..30 and truncated to int, so -5 gives 0 and 45 gives 30.
        return (int) clamp(runePenetrationPercent, 0.0D, 30.0D);
    }

    /**
     * Penetration points are subtracted directly, so 50 armor with 20 penetration leaves 30. The
     * top bound is the double just below 100, so armor never removes a whole hit.
     */
    public static double effectiveArmorPercent(double armorPercent, double penetrationPercent) {
        return clamp(ArmorRatingRules.nonNegative(armorPercent) - ArmorRatingRules.nonNegative(penetrationPercent),
                0.0D, Math.nextDown(100.0D));
    }

    /**
     * Returns the amount removed, not the damage left: 10 damage at 50 armor and 20 penetration
     * gives 10 * 0.30 = 3.0. Zero or negative damage removes nothing.
     */
    public static float armorReduction(float incomingDamage, double armorPercent, double penetrationPercent) {
        if (incomingDamage <= 0.0F) return 0.0F;
        double reducedPercent = effectiveArmorPercent(armorPercent, penetrationPercent);
        return incomingDamage * (float) (reducedPercent / 100.0D);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
