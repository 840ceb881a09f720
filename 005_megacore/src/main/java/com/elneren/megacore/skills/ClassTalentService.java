/*
 * Turns a player's unlocked class talents into game effects and handles spending and resetting
 * talent points. Progress is read through ClassSkillService and written to the CLASS_PROGRESS
 * attachment, while talent definitions come from ClassTalentRepository. Spent points, branch
 * investment and bonuses are recomputed from the unlocked set on every call, counting only talents
 * found in the relevant class's loaded tree. unlock, resetTalents and grantTestPoints each end
 * with ClassSkillService.sync, including on unlock's rejected paths.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.loot.RpgAffixType;
import com.elneren.megacore.quest.CampaignPowerService;
import com.elneren.megacore.rpg.RpgAttachments;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class ClassTalentService {
    /**
     * Every value here is a percent. combatStats adds the base values to talent bonuses before
     * applying the caps, so a 5 base plus 40 from talents gives 45, which is clamped to 35.
     */
    public static final int BASE_CRITICAL_CHANCE_PERCENT = 5;
    /**
     * combatStats floors critical damage at 100 percent, so talents cannot push the multiplier
     * below a plain hit.
     */
    public static final int BASE_CRITICAL_DAMAGE_PERCENT = 150;
    public static final int MAX_ARMOR_PENETRATION_PERCENT = 30;
    public static final int MAX_CRITICAL_CHANCE_PERCENT = 35;
    public static final int MAX_CRITICAL_DAMAGE_PERCENT = 210;
    public static final int MAX_SKILL_COOLDOWN_REDUCTION_PERCENT = 25;
    public static final int MAX_DAMAGE_REDUCTION_PERCENT = 25;
    public static final int MAX_WEAPON_DAMAGE_BONUS_PERCENT = 25;
    public static final int MAX_STAMINA_EFFICIENCY_PERCENT = 25;
    public static final int MAX_CONDITIONAL_DAMAGE_BONUS_PERCENT = 40;

    private ClassTalentService() {
    }

    /**
     * Recomputes transient speed modifiers from the current talent bonuses. For attack speed, a
     * bonus of 10 becomes +0.10 on the total. For draw speed, a bonus of 25 gives 1/1.25 - 1 =
     * -0.2, so pull time is multiplied by 0.8. The pull-time attribute is looked up by id and
     * skipped if it is not registered.
     */
    public static void reconcileSpeedAttributes(ServerPlayer player) {
        replaceSpeedModifier(player.getAttribute(Attributes.ATTACK_SPEED),
                "talent_attack_speed",
                talentBonus(player, ClassTalentStat.ATTACK_SPEED) / 100.0D);
        // Pull time is a duration, so a faster draw means a proportionally shorter pull time.
        BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse("ranged_weapon:pull_time")).ifPresent(attribute -> replaceSpeedModifier(
                player.getAttribute(attribute),
                "talent_bow_draw_speed",
                1.0D / (1.0D + talentBonus(player, ClassTalentStat.BOW_DRAW_SPEED) / 100.0D) - 1.0D));
    }

    /**
     * Returns early when the stored amount is identical, so repeated calls do nothing. Otherwise
     * it removes and re-adds under one fixed id, so at most one such modifier exists, and a zero
     * amount leaves none. ADD_MULTIPLIED_TOTAL scales the final value by (1 + amount).
     */
    private static void replaceSpeedModifier(AttributeInstance attribute, String name, double amount) {
        if (attribute == null) {
            return;
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("megacore", name);
        AttributeModifier current = attribute.getModifier(id);
        if (current != null && Double.compare(current.amount(), amount) == 0) {
            return;
        }
        attribute.removeModifier(id);
        if (amount != 0.0D) {
            attribute.addTransientModifier(new AttributeModifier(
                    id,
                    amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Checks run in this order: talent exists and belongs to the class, already unlocked, enough
     * points, prerequisites, branch investment. Every exit calls sync, so the client's view is
     * corrected even after a refused request.
     */
    public static boolean unlock(ServerPlayer player, ResourceLocation talentId) {
        ClassTalentDefinition talent = ClassTalentRepository.get(talentId).orElse(null);
        PlayerClass playerClass = ClassService.getPlayerClass(player);
        if (talent == null || !belongsTo(talent, playerClass)) {
            reject(player, "message.megacore.talent.wrong_class");
            ClassSkillService.sync(player);
            return false;
        }

        // Runs the migration first, so all later checks see migrated data, which may be written
        // back to the player.
        ClassProgressData data = normalize(player);
        // An already unlocked talent returns false silently, with no rejection message.
        if (data.isTalentUnlocked(talentId)) {
            ClassSkillService.sync(player);
            return false;
        }
        if (availablePoints(data, playerClass) < talent.cost()) {
            reject(player, "message.megacore.talent.no_points");
            ClassSkillService.sync(player);
            return false;
        }
        if (!data.unlockedTalents().containsAll(talent.prerequisites())) {
            reject(player, "message.megacore.talent.prerequisite_required");
            ClassSkillService.sync(player);
            return false;
        }
        // Sums the cost of unlocked talents in the same branch, not counting the one being bought.
        // For example, two unlocked cost-1 talents give 2, which meets a required investment of 2.
        int invested = branchInvestment(playerClass, data, talent.branchId());
        if (invested < talent.requiredBranchInvestment()) {
            reject(player, "message.megacore.talent.branch_investment_required");
            ClassSkillService.sync(player);
            return false;
        }

        player.setData(RpgAttachments.CLASS_PROGRESS.get(), data.withUnlockedTalent(talentId));
        player.displayClientMessage(Component.translatable(
                "message.megacore.talent.unlocked",
                Component.translatable(talent.titleKey())), false);
        ClassSkillService.sync(player);
        return true;
    }

    public static void resetTalents(ServerPlayer player) {
        // Uses the stored data as is, without normalizing it first.
        player.setData(RpgAttachments.CLASS_PROGRESS.get(), getData(player).withTalentsReset());
        ClassSkillService.sync(player);
    }

    public static int grantTestPoints(ServerPlayer player, int points) {
        // Clamps the request into 1..30, so 0 becomes 1 and 100 becomes 30.
        int safePoints = Math.clamp(points, 1, 30);
        ClassProgressData current = getData(player);
        ClassProgressData updated = current.withAdditionalTalentPoints(safePoints);
        player.setData(RpgAttachments.CLASS_PROGRESS.get(), updated);
        ClassSkillService.sync(player);
        // Returns the actual change in earned points rather than safePoints, so it reports
        // whatever withAdditionalTalentPoints really added.
        return updated.earnedTalentPoints() - current.earnedTalentPoints();
    }

    public static int availablePoints(Player player) {
        PlayerClass playerClass = ClassService.getPlayerClass(player);
        return availablePoints(getData(player), playerClass);
    }

    public static int spentPoints(Player player) {
        return spentPoints(ClassService.getPlayerClass(player), getData(player));
    }

    public static int branchInvestment(Player player, String branchId) {
        return branchInvestment(ClassService.getPlayerClass(player), getData(player), branchId);
    }

    public static int talentBonus(Player player, ClassTalentStat stat) {
        // Uses the player's combat school, which is what decides whose tree's talents count.
        return talentBonus(player, stat, ClassService.combatSchool(player));
    }

    /**
     * Sums every effect matching the stat across every unlocked talent in the given class's tree.
     * Talents from another class's tree add nothing. For example, two talents granting 5 and 7
     * crit chance give 12.
     */
    public static int talentBonus(Player player, ClassTalentStat stat, PlayerClass school) {
        PlayerClass playerClass = school;
        int total = 0;
        for (ResourceLocation talentId : getData(player).unlockedTalents()) {
            ClassTalentDefinition talent = ClassTalentRepository.get(talentId).orElse(null);
            if (talent == null || !belongsTo(talent, playerClass)) {
                continue;
            }
            total += talent.effects().stream()
                    .filter(effect -> effect.stat() == stat)
                    .mapToInt(ClassTalentEffect::amount)
                    .sum();
        }
        return total;
    }

    public static ClassCombatStats combatStats(Player player) {
        return combatStats(player, ClassService.combatSchool(player));
    }

    public static ClassCombatStats combatStats(Player player, PlayerClass school) {
        // A class that is not selectable gets all zeros, except critical damage at 100.
        if (!ClassService.getPlayerClass(player).isSelectable()) {
            return new ClassCombatStats(0, 0, 100, 0, 0, 0, 0);
        }
        // Rune values from the main-hand item are added only when the requested school is the
        // player's current combat school; talent bonuses apply for any school.
        int runePenetration = ClassService.combatSchool(player) == school
                ? effectiveWeaponAffix(player, RpgAffixType.ARMOR_PENETRATION)
                : 0;
        int runeCooldown = ClassService.combatSchool(player) == school
                ? effectiveWeaponAffix(player, RpgAffixType.SKILL_COOLDOWN)
                : 0;
        return new ClassCombatStats(
                Math.clamp(runePenetration + talentBonus(player, ClassTalentStat.ARMOR_PENETRATION, school), 0, MAX_ARMOR_PENETRATION_PERCENT),
                Math.clamp(BASE_CRITICAL_CHANCE_PERCENT + talentBonus(player, ClassTalentStat.CRIT_CHANCE, school), 0, MAX_CRITICAL_CHANCE_PERCENT),
                Math.clamp(BASE_CRITICAL_DAMAGE_PERCENT + talentBonus(player, ClassTalentStat.CRIT_DAMAGE, school), 100, MAX_CRITICAL_DAMAGE_PERCENT),
                Math.clamp(runeCooldown + talentBonus(player, ClassTalentStat.SKILL_COOLDOWN, school), 0, MAX_SKILL_COOLDOWN_REDUCTION_PERCENT),
                Math.clamp(talentBonus(player, ClassTalentStat.DAMAGE_REDUCTION, school), 0, MAX_DAMAGE_REDUCTION_PERCENT),
                Math.clamp(talentBonus(player, ClassTalentStat.WEAPON_DAMAGE, school), 0, MAX_WEAPON_DAMAGE_BONUS_PERCENT),
                Math.clamp(talentBonus(player, ClassTalentStat.STAMINA_EFFICIENCY, school), 0, MAX_STAMINA_EFFICIENCY_PERCENT));
    }

    /**
     * Uses an identity comparison: if the migration returns the same instance, nothing is written,
     * and the attachment is only set when data actually changed.
     */
    public static ClassProgressData normalize(ServerPlayer player) {
        ClassProgressData current = getData(player);
        PlayerClass playerClass = ClassService.getPlayerClass(player);
        ClassProgressData normalized = ClassTalentMigration.normalize(current, ClassTalentRepository.treeFor(playerClass).stream()
                .flatMap(tree -> tree.branches().stream())
                .flatMap(branch -> branch.talents().stream())
                .toList());
        if (normalized == current) {
            return current;
        }
        player.setData(RpgAttachments.CLASS_PROGRESS.get(), normalized);
        return normalized;
    }

    private static ClassProgressData getData(Player player) {
        return ClassSkillService.getData(player);
    }

    private static int availablePoints(ClassProgressData data, PlayerClass playerClass) {
        // Clamped at zero, so spending more than was earned shows 0 rather than a negative number.
        return Math.max(0, data.earnedTalentPoints() - spentPoints(playerClass, data));
    }

    private static int branchInvestment(PlayerClass playerClass, ClassProgressData data, String branchId) {
        int invested = 0;
        for (ResourceLocation talentId : data.unlockedTalents()) {
            ClassTalentDefinition talent = ClassTalentRepository.get(talentId).orElse(null);
            if (talent != null && belongsTo(talent, playerClass) && talent.branchId().equals(branchId)) {
                invested += talent.cost();
            }
        }
        return invested;
    }

    /**
     * Only talents that are still defined and still in the current class's tree cost points, so a
     * talent dropped from the data files no longer counts as spent.
     */
    private static int spentPoints(PlayerClass playerClass, ClassProgressData data) {
        int spent = 0;
        for (ResourceLocation talentId : data.unlockedTalents()) {
            ClassTalentDefinition talent = ClassTalentRepository.get(talentId).orElse(null);
            if (talent != null && belongsTo(talent, playerClass)) {
                spent += talent.cost();
            }
        }
        return spent;
    }

    private static int effectiveWeaponAffix(Player player, RpgAffixType affixType) {
        // Client-side Player instances always get 0, because rune values are only resolved for a
        // ServerPlayer.
        if (player instanceof ServerPlayer serverPlayer) {
            return CampaignPowerService.effectiveRuneValue(serverPlayer, serverPlayer.getMainHandItem(), affixType);
        }
        return 0;
    }

    /**
     * Scans the whole tree on every call. The callers' loops call it once per unlocked talent.
     */
    private static boolean belongsTo(ClassTalentDefinition talent, PlayerClass playerClass) {
        return ClassTalentRepository.treeFor(playerClass).stream()
                .flatMap(tree -> tree.branches().stream())
                .flatMap(branch -> branch.talents().stream())
                .anyMatch(candidate -> candidate.id().equals(talent.id()));
    }

    private static void reject(ServerPlayer player, String translationKey) {
        // Passing true shows the message on the action bar; the success message in unlock passes
        // false and goes to chat.
        player.displayClientMessage(Component.translatable(translationKey), true);
    }
}
