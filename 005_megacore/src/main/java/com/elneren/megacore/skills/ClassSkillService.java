/*
 * Server-side handling of class techniques: it checks and applies unlocks, rank upgrades and slot
 * assignments, routes skill input to whichever runtime owns a slot, and sends the full progression
 * view to the client. All state lives in the player's CLASS_PROGRESS attachment; each change
 * builds a new ClassProgressData through one of its with methods and stores it with setData. Most
 * entry points first run normalizeActiveState, which drops unlocks that no longer qualify and
 * rebuilds ranks and slots, so the checks that follow see consistent data. Most mutating paths end
 * in sync, which normalizes again, sends a ClassSkillSyncPayload and then calls the reconcile and
 * HUD services.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.combat.OwnedCombatService;
import com.elneren.megacore.network.ClassSkillSyncPayload;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.rpg.RpgAttachments;
import com.elneren.megacore.spell.SpellHotbar;
import com.elneren.megacore.spell.SpellRuntime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static-only utility; the private constructor below prevents instances.
 */
public final class ClassSkillService {
    /**
     * Technique points charged both for unlocking a skill and for each later rank step, because
     * spent points are counted as the sum of ranks of unlocked skills.
     */
    public static final int ACTIVE_RANK_UPGRADE_COST = 1;

    private ClassSkillService() {
    }

    /**
     * Returns whatever is attached under CLASS_PROGRESS, without normalizing it, so callers
     * reading ranks or slots here may see entries that normalizeActiveState would drop.
     */
    public static ClassProgressData getData(Player player) {
        return player.getData(RpgAttachments.CLASS_PROGRESS.get());
    }

    public static boolean isUnlocked(Player player, ResourceLocation skillId) {
        return getData(player).isUnlocked(skillId);
    }

    /**
     * Unknown skills report rank 0; a stored rank is clamped into 0..maxRank, so a value stored
     * above maxRank reads as maxRank.
     */
    public static int rank(Player player, ResourceLocation skillId) {
        ClassSkillDefinition definition = ClassSkillRepository.get(skillId).orElse(null);
        if (definition == null) {
            return 0;
        }
        return Math.clamp(getData(player).activeSkillRank(skillId), 0, definition.maxRank());
    }

    /**
     * Bonus grows 10 percent per rank above the first, so rank 1 gives 0, rank 3 gives (3 - 1) *
     * 10 = 20, and rank 0 is held at 0 by Math.max.
     */
    public static int activeRankDamageBonusPercent(Player player, ResourceLocation skillId) {
        // This check runs first, so these four ids always yield zero, whether or not they also
        // appear in the list below or count as progression skills.
        if (skillId.equals(ClassSkillIds.HEAVY_CLEAVE) || skillId.equals(ClassSkillIds.RISING_SLASH) || skillId.equals(ArchersCampaignService.POWER_SHOT) || skillId.equals(ArchersCampaignService.SPIRIT_WOLF)) {
            return 0;
        }
        if (skillId.equals(ClassSkillIds.HEAVY_CLEAVE)
                || skillId.equals(ClassSkillIds.CRIMSON_DASH)
                || skillId.equals(ClassSkillIds.MARKED_SHOT)
                || skillId.equals(ClassSkillIds.STEEL_WHIRLWIND)
                || skillId.equals(ClassSkillIds.GREATSWORD_RUSH)
                || skillId.equals(ClassSkillIds.RISING_SLASH)
                || skillId.equals(ClassSkillIds.POWER_GEYSER)
                || skillId.equals(ClassSkillIds.BLADE_DANCE)
                || skillId.equals(ClassSkillIds.ARROW_RAIN)
                || ArchersCampaignService.isProgressionSkill(skillId)) {
            return Math.max(0, rank(player, skillId) - 1) * 10;
        }
        return 0;
    }

    /**
     * Ranks double as spent points: an unlocked skill at rank 3 counts as 3 points. Only skills of
     * the player's current class are counted, and a negative stored rank counts as zero.
     */
    public static int spentTechniquePoints(Player player) {
        PlayerClass playerClass = ClassService.getPlayerClass(player);
        ClassProgressData data = getData(player);
        return ClassSkillRepository.forClass(playerClass).stream()
                .filter(definition -> data.isUnlocked(definition.id()))
                .mapToInt(definition -> Math.max(0, data.activeSkillRank(definition.id())))
                .sum();
    }

    /**
     * Floored at zero so that earning fewer points than are already spent shows 0 available rather
     * than a negative number.
     */
    public static int availableTechniquePoints(Player player) {
        return Math.max(0, getData(player).earnedTechniquePoints() - spentTechniquePoints(player));
    }

    /**
     * Checks run in a fixed order and the first failure wins: unknown skill, wrong school, already
     * unlocked (silently), quest gate, prerequisites, then points. Every failure still syncs so
     * the client view is brought back in line with the server.
     */
    public static boolean unlock(ServerPlayer player, ResourceLocation skillId) {
        ClassSkillDefinition definition = ClassSkillRepository.get(skillId).orElse(null);
        if (definition == null) {
            reject(player, "message.megacore.skill.unknown");
            sync(player);
            return false;
        }
        ClassService.getPlayerClass(player);
        if (!ClassService.hasSchool(player, definition.playerClass())) {
            reject(player, "message.megacore.skill.wrong_class");
            sync(player);
            return false;
        }

        // Normalizing before the checks means an unlock that has since become invalid is treated
        // as locked, and prerequisites are tested against the pruned set.
        ClassProgressData data = normalizeActiveState(player);
        if (data.isUnlocked(skillId)) {
            sync(player);
            return false;
        }

        if (!trainingUnlocked(player, definition)) {
            reject(player, "message.megacore.skill.quest_required");
            sync(player);
            return false;
        }

        // Every listed prerequisite must already be unlocked; an empty prerequisite list passes.
        boolean missingPrerequisite = definition.prerequisites().stream().anyMatch(id -> !data.isUnlocked(id));
        if (missingPrerequisite) {
            reject(player, "message.megacore.skill.prerequisite_required");
            sync(player);
            return false;
        }

        if (availableTechniquePoints(player) < ACTIVE_RANK_UPGRADE_COST) {
            reject(player, "message.megacore.skill.no_technique_points");
            sync(player);
            return false;
        }

        // Stores only the unlock; when no rank is stored, the next normalization sets rank 1,
        // which is how the unlock ends up consuming one point in spentTechniquePoints.
        player.setData(RpgAttachments.CLASS_PROGRESS.get(), data.withUnlocked(skillId));
        ArchersCampaignService.reconcileNow(player);
        player.displayClientMessage(Component.translatable("message.megacore.skill.unlocked", Component.translatable(definition.titleKey())), false);
        QuestService.onSkillUnlocked(player, skillId);
        sync(player);
        return true;
    }

    /**
     * Adds one rank for one technique point; definition, school and unlock are checked in a single
     * condition and all fail with the same not_unlocked message.
     */
    public static boolean upgrade(ServerPlayer player, ResourceLocation skillId) {
        ClassSkillDefinition definition = ClassSkillRepository.get(skillId).orElse(null);
        ClassProgressData data = normalizeActiveState(player);
        if (definition == null || !ClassService.hasSchool(player, definition.playerClass()) || !data.isUnlocked(skillId)) {
            reject(player, "message.megacore.skill.not_unlocked");
            sync(player);
            return false;
        }
        // Read from normalized data, so for an unlocked skill of the current class this already
        // lies in 1..maxRank.
        int currentRank = data.activeSkillRank(skillId);
        if (currentRank >= definition.maxRank()) {
            reject(player, "message.megacore.skill.max_rank");
            sync(player);
            return false;
        }
        if (availableTechniquePoints(player) < ACTIVE_RANK_UPGRADE_COST) {
            reject(player, "message.megacore.skill.no_technique_points");
            sync(player);
            return false;
        }

        // A skill at rank 2 with maxRank 3 goes to 3; once at 3 the max_rank check above rejects
        // further upgrades.
        int nextRank = currentRank + 1;
        player.setData(RpgAttachments.CLASS_PROGRESS.get(), data.withActiveSkillRank(skillId, nextRank));
        ArchersCampaignService.reconcileNow(player);
        player.displayClientMessage(
                Component.translatable("message.megacore.skill.rank_upgraded", Component.translatable(definition.titleKey()), nextRank),
                false
        );
        QuestService.onTechniquePointsSpent(player);
        sync(player);
        return true;
    }

    /**
     * Shortcut that always targets the first slot, which normalization treats as the selected
     * skill.
     */
    public static boolean select(ServerPlayer player, ResourceLocation skillId) {
        return assignSlot(player, skillId, 0);
    }

    /**
     * Binds an unlocked skill to one of the six assignable slots; returns false without any change
     * when the skill already sits in the requested slot.
     */
    public static boolean assignSlot(ServerPlayer player, ResourceLocation skillId, int slotIndex) {
        ClassSkillDefinition definition = ClassSkillRepository.get(skillId).orElse(null);
        ClassProgressData data = normalizeActiveState(player);

        int slotLimit = activeSlotLimit(ClassService.getPlayerClass(player));
        if (slotIndex < 0 || slotIndex >= slotLimit
                || definition == null
                || !ClassService.hasSchool(player, definition.playerClass())
                || !data.isUnlocked(skillId)) {
            reject(player, "message.megacore.skill.not_unlocked");
            sync(player);
            return false;
        }

        if (data.activeSkillSlot(skillId) == slotIndex) {
            sync(player);
            return false;
        }

        // Armed and input state is cleared before the slot layout changes, so nothing prepared for
        // the old layout carries over to the new one.
        ArcherSkillService.clearArmedState(player);
        BleedingSkillService.clearArmedState(player);
        ClassSkillInputService.clearPlayerState(player);
        player.setData(RpgAttachments.CLASS_PROGRESS.get(), data.withAssignedActiveSkill(skillId, slotIndex));
        ArchersCampaignService.reconcileNow(player);
        WarriorSpellEngineService.reconcileNow(player);
        // Slot numbers are shown one-based, so index 0 appears as slot 1.
        player.displayClientMessage(Component.translatable("message.megacore.skill.assigned", Component.translatable(definition.titleKey()), slotIndex + 1), true);
        sync(player);
        return true;
    }

    public static boolean useSelected(ServerPlayer player) {
        return useSlot(player, 0, ClassSkillInputAction.PRESS);
    }

    /**
     * Handles input for twelve hotbar slots. Only indices 0 to 5 can hold assigned class skills; 6
     * to 11 go straight to the spell hotbar.
     */
    public static boolean useSlot(ServerPlayer player, int slotIndex, ClassSkillInputAction action) {
        if (slotIndex < 0 || slotIndex >= 12 || action == null) {
            reject(player, "message.megacore.skill.invalid_slot");
            return false;
        }
        // A release the spell hotbar accepts is consumed here before any class-skill lookup, even
        // for slots 0 to 5.
        if (action == ClassSkillInputAction.RELEASE && SpellHotbar.releaseCombat(player, slotIndex)) {
            return true;
        }
        // Only PRESS needs an active owned-combat hotbar; other actions go on to the lookup below.
        if (action == ClassSkillInputAction.PRESS && !OwnedCombatService.hotbarActive(player)) {
            return false;
        }
        ClassProgressData data = normalizeActiveState(player);
        // The slot is read for the player's combat school, which may differ from the class used by
        // normalization and slot limits.
        ResourceLocation selected = slotIndex < 6 ? data.activeSkillInSlot(ClassService.combatSchool(player), slotIndex) : null;
        // With no class skill in the slot, a bound spell takes the input first, then a combat
        // press; only when neither applies is the player told the slot is empty.
        if (selected == null) {
            ResourceLocation bound = SpellHotbar.boundSlots(player).get(slotIndex);
            if (bound != null) {
                return SpellRuntime.input(player, bound, action);
            }
            if (action == ClassSkillInputAction.PRESS && SpellHotbar.pressCombat(player, slotIndex)) {
                return true;
            }
            reject(player, "message.megacore.skill.no_selected_skill");
            return false;
        }
        ClassSkillDefinition definition = ClassSkillRepository.get(selected).orElse(null);
        // Checked again at use time, so a slot entry that does not resolve to an unlocked
        // definition is rejected instead of executed.
        if (definition == null || !data.isUnlocked(selected)) {
            reject(player, "message.megacore.skill.not_unlocked");
            return false;
        }
        if (!ClassService.hasSchool(player, definition.playerClass())) {
            reject(player, "message.megacore.skill.wrong_class");
            return false;
        }
        return ClassSkillInputService.handle(player, definition, slotIndex, action);
    }

    /**
     * Uses a skill by id without any slot: skills with casting data go to the owned runtime as a
     * press, others run their behavior directly with slot index 0.
     */
    public static boolean use(ServerPlayer player, ResourceLocation skillId) {
        ClassSkillDefinition definition = ClassSkillRepository.get(skillId).orElse(null);
        ClassProgressData data = normalizeActiveState(player);
        if (definition == null || !data.isUnlocked(skillId)) {
            reject(player, "message.megacore.skill.not_unlocked");
            return false;
        }
        if (!ClassService.hasSchool(player, definition.playerClass())) {
            reject(player, "message.megacore.skill.wrong_class");
            return false;
        }
        if (definition.casting() != null) {
            return OwnedSkillRuntime.input(player, definition, ClassSkillInputAction.PRESS);
        }
        if (!ClassSkillBehaviors.execute(definition.behavior(), player, ClassSkillInputAction.PRESS, 0)) {
            reject(player, "message.megacore.skill.unavailable");
            return false;
        }
        return true;
    }

    public static long cooldownReadyAt(Player player, ResourceLocation skillId) {
        return getData(player).cooldownReadyAt(skillId);
    }

    /**
     * Writes the cooldown without syncing; the value is compared against whatever clock the caller
     * used to compute readyAt.
     */
    public static void setCooldownReadyAt(ServerPlayer player, ResourceLocation skillId, long readyAt) {
        player.setData(RpgAttachments.CLASS_PROGRESS.get(), getData(player).withCooldownReadyAt(skillId, readyAt));
    }

    /**
     * Resets class progress without clearing buffs or per-skill runtime state and without telling
     * the client; reset is the full version.
     */
    public static void clearWithoutSync(ServerPlayer player) {
        player.setData(RpgAttachments.CLASS_PROGRESS.get(), getData(player).withClassProgressReset());
    }

    /**
     * Buffs are cleared before the distribution reset, and sync then renormalizes and pushes the
     * result to the client.
     */
    public static void resetDistribution(ServerPlayer player) {
        ActiveSkillEffects.clearBuffs(player);
        player.setData(RpgAttachments.CLASS_PROGRESS.get(), getData(player).withDistributionReset());
        sync(player);
    }

    /**
     * Accepts only "passive", "warrior" or "archer"; any other section string returns early
     * without changing data or syncing.
     */
    public static void resetDistribution(ServerPlayer player, String section) {
        ClassProgressData data = getData(player);
        if ("passive".equals(section)) {
            player.setData(RpgAttachments.CLASS_PROGRESS.get(), data.withTalentsReset());
        } else if ("warrior".equals(section) || "archer".equals(section)) {
            PlayerClass school = "archer".equals(section) ? PlayerClass.ARCHER : PlayerClass.WARRIOR;
            player.setData(RpgAttachments.CLASS_PROGRESS.get(), data.withSchoolDistributionReset(school));
            ActiveSkillEffects.clearSchoolBuffs(player, school);
        } else {
            return;
        }
        sync(player);
    }

    /**
     * Clears buffs first and resets data second, then clears every per-skill and bleeding service
     * so none of them keeps state for skills that are no longer unlocked; the single sync at the
     * end reports the combined result.
     */
    public static void reset(ServerPlayer player) {
        ActiveSkillEffects.clearBuffs(player);
        clearWithoutSync(player);
        ArcherSkillService.clearPlayerState(player);
        RogueSkillService.clearPlayerState(player);
        WarriorSkillService.clearPlayerState(player);
        BleedingSkillService.clearPlayerState(player);
        BleedingService.clearPlayerState(player);
        ClassSkillInputService.clearPlayerState(player);
        sync(player);
    }

    /**
     * Normalization runs before the payload is built, so the client receives only valid unlocks,
     * ranks and slots; the reconcile and HUD calls follow the send and work on the normalized
     * data.
     */
    public static void sync(ServerPlayer player) {
        PlayerClass playerClass = ClassService.getPlayerClass(player);
        normalizeActiveState(player);
        // The ClassProgressData used for the payload comes from the talent normalization, which
        // runs after active-state normalization has already stored its result.
        ClassProgressData data = ClassTalentService.normalize(player);
        ClassStaminaService.reconcileBaseStamina(player);
        ClassTalentService.reconcileSpeedAttributes(player);
        List<ClassSkillDefinition> techniqueDefinitions = ClassSkillRepository.forClass(playerClass);
        // Builds one node per technique of the current class; the selected flag is true only for
        // the skill in slot 0, and the last field carries the raw slot index.
        List<ClassSkillSyncPayload.Node> nodes = techniqueDefinitions.stream()
                .map(definition -> new ClassSkillSyncPayload.Node(
                        definition.id().toString(),
                        definition.titleKey(),
                        definition.descriptionKey(),
                        definition.icon().toString(),
                        definition.branchId(),
                        definition.treeX(),
                        definition.treeY(),
                        definition.activeOrder(),
                        definition.inputType().id(),
                        definition.maxRank(),
                        data.activeSkillRank(definition.id()),
                        definition.rankDescriptionKeys(),
                        definition.prerequisites().stream().map(ResourceLocation::toString).toList(),
                        trainingUnlocked(player, definition),
                        data.isUnlocked(definition.id()),
                        data.activeSkillSlot(definition.id()) == 0,
                        data.activeSkillSlot(definition.id())
                ))
                .toList();
        // Flattens every branch of every tree for the class, each with the player's current
        // investment in it.
        List<ClassSkillSyncPayload.Branch> branches = ClassTalentRepository.treeFor(playerClass).stream()
                .flatMap(tree -> tree.branches().stream())
                .map(branch -> new ClassSkillSyncPayload.Branch(
                        branch.id(),
                        branch.titleKey(),
                        branch.accentColor(),
                        ClassTalentService.branchInvestment(player, branch.id())
                ))
                .toList();
        List<ClassSkillSyncPayload.Talent> talents = ClassTalentRepository.forClass(playerClass).stream()
                .map(talent -> new ClassSkillSyncPayload.Talent(
                        talent.id().toString(),
                        talent.titleKey(),
                        talent.descriptionKey(),
                        talent.icon().toString(),
                        talent.branchId(),
                        talent.row(),
                        talent.column(),
                        talent.cost(),
                        talent.requiredBranchInvestment(),
                        talent.prerequisites().stream().map(ResourceLocation::toString).toList(),
                        talent.effects().stream().map(effect -> new ClassSkillSyncPayload.TalentEffect(effect.stat().id(), effect.amount())).toList(),
                        data.isTalentUnlocked(talent.id())
                ))
                .toList();
        ClassCombatStats stats = ClassTalentService.combatStats(player);
        // Earned and spent counts are sent separately, so the client derives available points
        // itself instead of receiving a clamped value.
        PacketDistributor.sendToPlayer(player, new ClassSkillSyncPayload(
                playerClass.id(),
                data.earnedTalentPoints(),
                ClassTalentService.spentPoints(player),
                data.earnedTechniquePoints(),
                spentTechniquePoints(player),
                new ClassSkillSyncPayload.Stats(
                        stats.armorPenetrationPercent(),
                        stats.criticalChancePercent(),
                        stats.criticalDamagePercent(),
                        stats.skillCooldownReductionPercent(),
                        stats.damageReductionPercent(),
                        stats.weaponDamageBonusPercent(),
                        stats.staminaEfficiencyPercent()
                ),
                branches,
                nodes,
                talents
        ));
        ArchersCampaignService.reconcileNow(player);
        WarriorSpellEngineService.reconcileNow(player);
        ClassTechniqueHudService.sync(player);
    }

    /**
     * A skill with no required quest, or whose quest is complete, is trainable. An incomplete
     * quest is only excused for the one hard-coded requirement, and only when the other hard-coded
     * quest is complete.
     */
    private static boolean trainingUnlocked(ServerPlayer player, ClassSkillDefinition definition) {
        if (definition.requiredQuest() != null && !QuestService.isCompleted(player, definition.requiredQuest())) {
            return definition.requiredQuest().equals(ResourceLocation.parse("megacore:warrior_01_stone_greatsword"))
                    && QuestService.isCompleted(player, ResourceLocation.parse("megacore:archer_01_field_bow"));
        }
        return true;
    }

    /**
     * Shown on the action bar (overlay true), unlike success messages for unlocks and upgrades.
     */
    private static void reject(ServerPlayer player, String translationKey) {
        player.displayClientMessage(Component.translatable(translationKey), true);
    }

    /**
     * Rebuilds active-skill state from stored data and writes it back only when something changed,
     * returning the data callers should use.
     */
    private static ClassProgressData normalizeActiveState(ServerPlayer player) {
        ClassProgressData current = getData(player);
        PlayerClass playerClass = ClassService.getPlayerClass(player);
        List<ClassSkillDefinition> definitions = ClassSkillRepository.forClass(playerClass);
        Set<ResourceLocation> valid = new LinkedHashSet<>(current.unlockedSkills());

        boolean changed;
        // Repeats until a pass removes nothing, because dropping one skill can break another's
        // prerequisites: if C needs B and B needs A, losing A can remove B and C over one or more
        // passes.
        do {
            changed = valid.removeIf(skillId -> {
                ClassSkillDefinition definition = ClassSkillRepository.get(skillId).orElse(null);
                return definition == null
                        || !ClassService.hasSchool(player, definition.playerClass())
                        || !trainingUnlocked(player, definition)
                        || !valid.containsAll(definition.prerequisites());
            });
        } while (changed);

        // Ranks are kept only for valid skills of the current class; a missing rank defaults to 1
        // and any value is clamped into 1..maxRank, so a stored 0 becomes 1.
        Map<ResourceLocation, Integer> ranks = new LinkedHashMap<>();
        for (ClassSkillDefinition definition : definitions) {
            if (!valid.contains(definition.id())) {
                continue;
            }
            int rank = Math.clamp(current.activeSkillRanks().getOrDefault(definition.id(), 1), 1, definition.maxRank());
            ranks.put(definition.id(), rank);
        }

        // Stored slots are kept up to twelve, in order and without duplicates, which is more than
        // the six that assignSlot allows.
        int slotLimit = 12;
        List<ResourceLocation> slots = new ArrayList<>();
        for (ResourceLocation skillId : current.activeSkillSlots()) {
            if (valid.contains(skillId) && !slots.contains(skillId) && slots.size() < slotLimit) {
                slots.add(skillId);
            }
        }
        // When no stored slot survives, the separately stored selected skill is kept as the first
        // slot.
        if (slots.isEmpty() && current.selectedActiveSkill() != null && valid.contains(current.selectedActiveSkill())) {
            slots.add(current.selectedActiveSkill());
        }
        // Remaining valid class skills fill any free slots in definition order, so every unlocked
        // skill of the class holds some slot while there is room.
        for (ClassSkillDefinition definition : definitions) {
            if (slots.size() >= slotLimit) {
                break;
            }
            if (valid.contains(definition.id()) && !slots.contains(definition.id())) {
                slots.add(definition.id());
            }
        }
        // The first slot is always the selected skill, or null when nothing qualifies.
        ResourceLocation selected = slots.isEmpty() ? null : slots.getFirst();
        // Returning the same object when nothing changed avoids writing the attachment on every
        // call from the many read paths.
        if (valid.equals(current.unlockedSkills())
                && ranks.equals(current.activeSkillRanks())
                && slots.equals(current.activeSkillSlots())
                && Objects.equals(selected, current.selectedActiveSkill())) {
            return current;
        }

        ClassProgressData normalized = current.withNormalizedActiveState(valid, ranks, selected, slots);
        player.setData(RpgAttachments.CLASS_PROGRESS.get(), normalized);
        return normalized;
    }

    /**
     * Every class gets six assignable slots, matching the indices 0 to 5 that useSlot reads class
     * skills from.
     */
    private static int activeSlotLimit(PlayerClass playerClass) {
        return 6;
    }
}
