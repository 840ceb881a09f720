/*
 * Holds one player's progress within a class as an immutable record: unlocked skills and talents,
 * earned points, per-skill ranks, the selected skill, one ordered slot list shared by the warrior
 * and archer schools, cooldown ready times, and book-reward bookkeeping. Each change goes through
 * a with-method that copies the affected collection, edits the copy and builds a new record
 * through copy, so the compact constructor normalizes every result again. Slots are read per
 * school by filtering the shared list on each id's namespace, with at most six per school. CODEC
 * writes sets as lists and a missing selection as an empty string, and every field is optional
 * with an empty or zero default.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.classes.PlayerClass;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * claimedTalentRewards and talentRewardMigrationVersion are read and written by the codec and
 * carried through copy unchanged, and the two eligible book-reward sets are never changed by any
 * with-method here.
 */
public record ClassProgressData(int schemaVersion, Set<ResourceLocation> unlockedSkills,
                                Set<ResourceLocation> unlockedTalents,
                                Set<ResourceLocation> claimedTalentRewards, int earnedTalentPoints,
                                int earnedTechniquePoints,
                                Map<ResourceLocation, Integer> activeSkillRanks,
                                @Nullable ResourceLocation selectedActiveSkill,
                                List<ResourceLocation> activeSkillSlots,
                                int talentRewardMigrationVersion,
                                Map<ResourceLocation, Long> cooldownReadyAt,
                                Set<ResourceLocation> eligibleTechniqueBookRewards,
                                Set<ResourceLocation> eligiblePassiveBookRewards,
                                int consumedTechniqueBookCount, int consumedPassiveBookCount) {
    /**
     * Per-school cap, since schoolSlots returns at most this many ids; the constructor keeps up to
     * twice this many in the shared list so both schools can fill their six.
     */
    public static final int MAX_ACTIVE_SKILL_SLOTS = 6;
    /**
     * Written onto every record built by copy, so a modified record is saved at this schema
     * whatever version it was read with.
     */
    public static final int CURRENT_SCHEMA = 5;
    /**
     * Upper bound for talentRewardMigrationVersion, enforced both by the codec range and by the
     * constructor clamp.
     */
    public static final int CURRENT_TALENT_REWARD_MIGRATION = 1;
    /**
     * Empty starting state at the current schema with no selection, points, ranks, slots or
     * cooldowns.
     */
    public static final ClassProgressData INITIAL = new ClassProgressData(CURRENT_SCHEMA, Set.of(),
            Set.of(), Set.of(), 0, 0, Map.of(), null, List.of(), 0, Map.of(), Set.of(), Set.of(), 0,
            0);

    /**
     * A record saved with fewer fields still decodes, because each missing field takes its
     * default. Lists are rebuilt as LinkedHashSets before the constructor normalizes them. The
     * field codecs limit points and book counts to 0..10_000 and ranks to 1..5. An empty selected
     * string means no selection, and a string that does not parse also becomes null because
     * tryParse yields null.
     */
    public static final Codec<ClassProgressData> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    Codec.INT.optionalFieldOf("schema_version", CURRENT_SCHEMA).forGetter(ClassProgressData::schemaVersion),
                    ResourceLocation.CODEC.listOf().optionalFieldOf("unlocked_skills", List.of())
                            .forGetter(data -> List.copyOf(data.unlockedSkills())),
                    ResourceLocation.CODEC.listOf().optionalFieldOf("unlocked_talents", List.of())
                            .forGetter(data -> List.copyOf(data.unlockedTalents())),
                    ResourceLocation.CODEC.listOf().optionalFieldOf("claimed_talent_rewards", List.of())
                            .forGetter(data -> List.copyOf(data.claimedTalentRewards())),
                    Codec.intRange(0, 10_000)
                            .optionalFieldOf("earned_talent_points", 0)
                            .forGetter(ClassProgressData::earnedTalentPoints),
                    Codec.intRange(0, 10_000)
                            .optionalFieldOf("earned_technique_points", 0)
                            .forGetter(ClassProgressData::earnedTechniquePoints),
                    Codec.unboundedMap(ResourceLocation.CODEC, Codec.intRange(1, 5))
                            .optionalFieldOf("active_skill_ranks", Map.of())
                            .forGetter(ClassProgressData::activeSkillRanks),
                    Codec.STRING
                            .optionalFieldOf("selected_active_skill", "")
                            .forGetter(data -> data.selectedActiveSkill() == null
                                    ? "" : data.selectedActiveSkill().toString()),
                    ResourceLocation.CODEC.listOf().optionalFieldOf("active_skill_slots", List.of())
                            .forGetter(ClassProgressData::activeSkillSlots),
                    Codec.intRange(0, CURRENT_TALENT_REWARD_MIGRATION)
                            .optionalFieldOf("talent_reward_migration_version", 0)
                            .forGetter(ClassProgressData::talentRewardMigrationVersion),
                    Codec.unboundedMap(ResourceLocation.CODEC, Codec.LONG)
                            .optionalFieldOf("cooldown_ready_at", Map.of())
                            .forGetter(ClassProgressData::cooldownReadyAt),
                    ResourceLocation.CODEC.listOf().optionalFieldOf("eligible_technique_book_rewards",
                                    List.of())
                            .forGetter(data -> List.copyOf(data.eligibleTechniqueBookRewards())),
                    ResourceLocation.CODEC.listOf().optionalFieldOf("eligible_passive_book_rewards",
                                    List.of())
                            .forGetter(data -> List.copyOf(data.eligiblePassiveBookRewards())),
                    Codec.intRange(0, 10_000).optionalFieldOf("consumed_technique_book_count", 0)
                            .forGetter(ClassProgressData::consumedTechniqueBookCount),
                    Codec.intRange(0, 10_000).optionalFieldOf("consumed_passive_book_count", 0)
                            .forGetter(ClassProgressData::consumedPassiveBookCount)
            ).apply(instance, (schema, skills, talents, legacyClaims, earnedPassive,
                               earnedTechnique, ranks, selected, slots, legacyMigration, cooldowns,
                               eligibleTechnique, eligiblePassive, consumedTechnique,
                               consumedPassive) ->
                    new ClassProgressData(schema, new LinkedHashSet<>(skills),
                            new LinkedHashSet<>(talents), new LinkedHashSet<>(legacyClaims),
                            earnedPassive, earnedTechnique, ranks,
                            selected.isEmpty() ? null : ResourceLocation.tryParse(selected),
                            slots, legacyMigration, cooldowns,
                            new LinkedHashSet<>(eligibleTechnique),
                            new LinkedHashSet<>(eligiblePassive), consumedTechnique,
                            consumedPassive)));

    /**
     * Normalizes every input so the rest of the record can assume unmodifiable, non-null
     * collections and in-range numbers: null collections become empty, the schema is at least 1,
     * points are at least 0, the migration version is clamped to 0..1 and book counts to
     * 0..10_000. Elements of the sets must not be null, since Set.copyOf throws
     * NullPointerException on them.
     */
    public ClassProgressData {
        schemaVersion = Math.max(1, schemaVersion);
        unlockedSkills = Set.copyOf(unlockedSkills == null ? Set.of() : unlockedSkills);
        unlockedTalents = Set.copyOf(unlockedTalents == null ? Set.of() : unlockedTalents);
        claimedTalentRewards = Set.copyOf(claimedTalentRewards == null ? Set.of()
                : claimedTalentRewards);
        earnedTalentPoints = Math.max(0, earnedTalentPoints);
        earnedTechniquePoints = Math.max(0, earnedTechniquePoints);
        talentRewardMigrationVersion = Math.clamp(talentRewardMigrationVersion, 0,
                CURRENT_TALENT_REWARD_MIGRATION);
        eligibleTechniqueBookRewards = Set.copyOf(eligibleTechniqueBookRewards == null ? Set.of()
                : eligibleTechniqueBookRewards);
        eligiblePassiveBookRewards = Set.copyOf(eligiblePassiveBookRewards == null ? Set.of()
                : eligiblePassiveBookRewards);
        consumedTechniqueBookCount = Math.clamp(consumedTechniqueBookCount, 0, 10_000);
        consumedPassiveBookCount = Math.clamp(consumedPassiveBookCount, 0, 10_000);
        // Drops nulls, keeps at most the first twelve remaining entries in order, then removes
        // duplicates while keeping each id's first position; for example [a, null, b, a] becomes
        // [a, b].
        LinkedHashSet<ResourceLocation> safeSlots = new LinkedHashSet<>();
        if (activeSkillSlots != null) {
            activeSkillSlots.stream().filter(Objects::nonNull).limit(MAX_ACTIVE_SKILL_SLOTS * 2L)
                    .forEach(safeSlots::add);
        }
        activeSkillSlots = List.copyOf(safeSlots);
        Map<ResourceLocation, Integer> safeRanks = new LinkedHashMap<>();
        if (activeSkillRanks != null) {
            activeSkillRanks.forEach((id, rank) -> {
                // An entry with a null key, a null rank, or a rank of zero or less is dropped
                // rather than raised to 1; other ranks are capped at 5, so {a=0, b=9} becomes
                // {b=5}.
                if (id != null && rank != null && rank > 0)
                    safeRanks.put(id, Math.clamp(rank, 1, 5));
            });
        }
        activeSkillRanks = Map.copyOf(safeRanks);
        Map<ResourceLocation, Long> safeCooldowns = new LinkedHashMap<>();
        if (cooldownReadyAt != null) {
            cooldownReadyAt.forEach((id, readyAt) -> {
                // A ready time of zero or less means no cooldown and is not stored, which lets
                // cooldownReadyAt report an absent entry as 0.
                if (id != null && readyAt != null && readyAt > 0L)
                    safeCooldowns.put(id, readyAt);
            });
        }
        cooldownReadyAt = Map.copyOf(safeCooldowns);
    }

    public boolean isUnlocked(ResourceLocation skillId) {
        return unlockedSkills.contains(skillId);
    }

    /**
     * Returns 0 for a skill that is not unlocked and 1 for an unlocked skill with no stored rank,
     * so an unlocked skill never reads as rank 0.
     */
    public int activeSkillRank(ResourceLocation skillId) {
        return isUnlocked(skillId) ? activeSkillRanks.getOrDefault(skillId, 1) : 0;
    }

    /**
     * Indexes the shared list of both schools, not one school's slots; an index outside the list,
     * including a negative one, gives null.
     */
    @Nullable
    public ResourceLocation activeSkillInSlot(int slotIndex) {
        return slotIndex >= 0 && slotIndex < activeSkillSlots.size()
                ? activeSkillSlots.get(slotIndex) : null;
    }

    /**
     * Returns the skill's position among its own school's first six slots, or -1 when the id is
     * null, not slotted, or stored past its school's sixth entry.
     */
    public int activeSkillSlot(ResourceLocation skillId) {
        if (skillId == null) return -1;
        return schoolSlots(skillSchool(skillId)).indexOf(skillId);
    }

    /**
     * Classifies by namespace alone: ids in the archers namespace are ARCHER, and an id in any
     * other namespace counts as WARRIOR.
     */
    public static PlayerClass skillSchool(ResourceLocation id) {
        return "archers".equals(id.getNamespace()) ? PlayerClass.ARCHER : PlayerClass.WARRIOR;
    }

    /**
     * Keeps the shared list's stored order and returns the first six matches, so a school's
     * entries past six are stored but never returned here.
     */
    public List<ResourceLocation> schoolSlots(PlayerClass school) {
        return activeSkillSlots.stream().filter(id -> skillSchool(id) == school)
                .limit(MAX_ACTIVE_SKILL_SLOTS).toList();
    }

    /**
     * Like the flat lookup, but the index counts only this school's slots; with [x:a, archers:b,
     * x:c], index 1 for WARRIOR gives x:c.
     */
    @Nullable
    public ResourceLocation activeSkillInSlot(PlayerClass school, int index) {
        List<ResourceLocation> slots = schoolSlots(school);
        return index >= 0 && index < slots.size() ? slots.get(index) : null;
    }

    public ClassProgressData withUnlocked(ResourceLocation skillId) {
        Set<ResourceLocation> skills = new LinkedHashSet<>(unlockedSkills);
        skills.add(skillId);
        Map<ResourceLocation, Integer> ranks = new LinkedHashMap<>(activeSkillRanks);
        // putIfAbsent keeps an existing rank, so unlocking a skill that is already unlocked does
        // not reset it to 1.
        ranks.putIfAbsent(skillId, 1);
        List<ResourceLocation> slots = new ArrayList<>(activeSkillSlots);
        // The skill is appended only while its school has fewer than six slots; with six already
        // slotted it is still unlocked and ranked but stays unslotted until assigned.
        if (!slots.contains(skillId)
                && schoolSlots(skillSchool(skillId)).size() < MAX_ACTIVE_SKILL_SLOTS)
            slots.add(skillId);
        // The new skill becomes the selection only when nothing is selected yet.
        return copy(skills, unlockedTalents, earnedTalentPoints, earnedTechniquePoints, ranks,
                selectedActiveSkill == null ? skillId : selectedActiveSkill, slots, cooldownReadyAt,
                eligibleTechniqueBookRewards, eligiblePassiveBookRewards, consumedTechniqueBookCount,
                consumedPassiveBookCount);
    }

    public ClassProgressData withActiveSkillRank(ResourceLocation skillId, int rank) {
        // Ranks are stored only for unlocked skills, and any other id returns this same record.
        // The rank is clamped, so 0 becomes 1 and 7 becomes 5.
        if (!unlockedSkills.contains(skillId)) return this;
        Map<ResourceLocation, Integer> ranks = new LinkedHashMap<>(activeSkillRanks);
        ranks.put(skillId, Math.clamp(rank, 1, 5));
        return copy(unlockedSkills, unlockedTalents, earnedTalentPoints, earnedTechniquePoints,
                ranks, selectedActiveSkill, activeSkillSlots, cooldownReadyAt,
                eligibleTechniqueBookRewards, eligiblePassiveBookRewards, consumedTechniqueBookCount,
                consumedPassiveBookCount);
    }

    /**
     * Sets the selection without checking that the skill is unlocked or slotted; null clears it.
     */
    public ClassProgressData withSelectedActiveSkill(@Nullable ResourceLocation skillId) {
        return copy(unlockedSkills, unlockedTalents, earnedTalentPoints, earnedTechniquePoints,
                activeSkillRanks, skillId, activeSkillSlots, cooldownReadyAt,
                eligibleTechniqueBookRewards, eligiblePassiveBookRewards, consumedTechniqueBookCount,
                consumedPassiveBookCount);
    }

    /**
     * Moves or inserts an unlocked skill at a position among its school's slots, rebuilds the
     * shared list with that school's slots ahead of the other school's, and selects the first slot
     * of the result.
     */
    public ClassProgressData withAssignedActiveSkill(ResourceLocation skillId, int requestedSlot) {
        if (!unlockedSkills.contains(skillId)) return this;
        List<ResourceLocation> slots = new ArrayList<>(schoolSlots(skillSchool(skillId)));
        slots.remove(skillId);
        // The target is clamped to the end of the school's list without this skill and to the
        // sixth position at most; with [a, b, c], moving c to 0 gives [c, a, b], while a request
        // of 9 clamps to 2 and gives [a, b, c].
        int target = Math.clamp(requestedSlot, 0, Math.min(MAX_ACTIVE_SKILL_SLOTS - 1, slots.size()));
        slots.add(target, skillId);
        // Happens only when a new skill joins a full school: it lands at index 5 at most, so the
        // school's previous last slot is pushed to index 6 and dropped from the slots, though that
        // skill stays unlocked.
        if (slots.size() > MAX_ACTIVE_SKILL_SLOTS)
            slots = new ArrayList<>(slots.subList(0, MAX_ACTIVE_SKILL_SLOTS));
        // Appends the other school's slots in their stored order, so this school's slots now come
        // first in the shared list.
        activeSkillSlots.stream().filter(id -> skillSchool(id) != skillSchool(skillId))
                .forEach(slots::add);
        return copy(unlockedSkills, unlockedTalents, earnedTalentPoints, earnedTechniquePoints,
                activeSkillRanks, slots.isEmpty() ? null : slots.getFirst(), slots,
                cooldownReadyAt, eligibleTechniqueBookRewards, eligiblePassiveBookRewards,
                consumedTechniqueBookCount, consumedPassiveBookCount);
    }

    /**
     * Replaces unlocked skills, ranks, selection and slots in one step; the constructor still
     * filters and clamps ranks and slots, but nothing here ties them to each other or to the
     * unlocked set.
     */
    public ClassProgressData withNormalizedActiveState(Set<ResourceLocation> skills,
                                                       Map<ResourceLocation, Integer> ranks,
                                                       @Nullable ResourceLocation selectedSkill,
                                                       List<ResourceLocation> skillSlots) {
        return copy(skills, unlockedTalents, earnedTalentPoints, earnedTechniquePoints, ranks,
                selectedSkill, skillSlots, cooldownReadyAt,
                eligibleTechniqueBookRewards, eligiblePassiveBookRewards, consumedTechniqueBookCount,
                consumedPassiveBookCount);
    }

    public boolean isTalentUnlocked(ResourceLocation talentId) {
        return unlockedTalents.contains(talentId);
    }

    /**
     * Adding a talent that is already unlocked yields an equal record, and earned talent points
     * are passed on unchanged.
     */
    public ClassProgressData withUnlockedTalent(ResourceLocation talentId) {
        Set<ResourceLocation> talents = new LinkedHashSet<>(unlockedTalents);
        talents.add(talentId);
        return copy(unlockedSkills, talents, earnedTalentPoints, earnedTechniquePoints, activeSkillRanks,
                selectedActiveSkill, activeSkillSlots, cooldownReadyAt,
                eligibleTechniqueBookRewards, eligiblePassiveBookRewards, consumedTechniqueBookCount,
                consumedPassiveBookCount);
    }

    /**
     * Replaces the whole talent set and leaves every other component as it is.
     */
    public ClassProgressData withNormalizedTalents(Set<ResourceLocation> talents) {
        return copy(unlockedSkills, talents, earnedTalentPoints, earnedTechniquePoints, activeSkillRanks,
                selectedActiveSkill, activeSkillSlots, cooldownReadyAt,
                eligibleTechniqueBookRewards, eligiblePassiveBookRewards, consumedTechniqueBookCount,
                consumedPassiveBookCount);
    }

    /**
     * Each consumed book adds one technique point and counts one book; once points reach 10_000
     * the book has no effect and is not counted. The eligible reward sets are not touched.
     */
    public ClassProgressData withConsumedTechniqueBook() {
        if (earnedTechniquePoints >= 10_000) return this;
        return copy(unlockedSkills, unlockedTalents, earnedTalentPoints,
                Math.min(10_000, earnedTechniquePoints + 1), activeSkillRanks, selectedActiveSkill,
                activeSkillSlots, cooldownReadyAt, eligibleTechniqueBookRewards,
                eligiblePassiveBookRewards, consumedTechniqueBookCount + 1, consumedPassiveBookCount);
    }

    /**
     * Same as the technique book but for talent points and the passive book count.
     */
    public ClassProgressData withConsumedPassiveBook() {
        if (earnedTalentPoints >= 10_000) return this;
        return copy(unlockedSkills, unlockedTalents, Math.min(10_000, earnedTalentPoints + 1),
                earnedTechniquePoints, activeSkillRanks, selectedActiveSkill, activeSkillSlots,
                cooldownReadyAt, eligibleTechniqueBookRewards, eligiblePassiveBookRewards,
                consumedTechniqueBookCount, consumedPassiveBookCount + 1);
    }

    /**
     * Ignores zero or negative amounts and caps the total, so 9_998 plus 5 gives 10_000.
     */
    public ClassProgressData withAdditionalTalentPoints(int points) {
        if (points <= 0 || earnedTalentPoints >= 10_000) return this;
        return copy(unlockedSkills, unlockedTalents,
                Math.min(10_000, earnedTalentPoints + points), earnedTechniquePoints, activeSkillRanks,
                selectedActiveSkill, activeSkillSlots, cooldownReadyAt,
                eligibleTechniqueBookRewards, eligiblePassiveBookRewards, consumedTechniqueBookCount,
                consumedPassiveBookCount);
    }

    /**
     * Clears only the unlocked talents; earned points, skills, slots and cooldowns stay.
     */
    public ClassProgressData withTalentsReset() {
        return copy(unlockedSkills, Set.of(), earnedTalentPoints, earnedTechniquePoints, activeSkillRanks,
                selectedActiveSkill, activeSkillSlots, cooldownReadyAt,
                eligibleTechniqueBookRewards, eligiblePassiveBookRewards, consumedTechniqueBookCount,
                consumedPassiveBookCount);
    }

    /**
     * Clears skills, talents, ranks, selection and slots but keeps earned points, book progress
     * and cooldowns; keeping the cooldowns is the only difference from withClassProgressReset.
     */
    public ClassProgressData withDistributionReset() {
        return copy(Set.of(), Set.of(), earnedTalentPoints, earnedTechniquePoints,
                Map.of(), null, List.of(), cooldownReadyAt,
                eligibleTechniqueBookRewards, eligiblePassiveBookRewards, consumedTechniqueBookCount,
                consumedPassiveBookCount);
    }

    /**
     * Accepts only WARRIOR and ARCHER and returns this same record for any other class; talents
     * are left untouched.
     */
    public ClassProgressData withSchoolDistributionReset(PlayerClass school) {
        if (school != PlayerClass.WARRIOR && school != PlayerClass.ARCHER) return this;
        Set<ResourceLocation> skills = new LinkedHashSet<>(unlockedSkills);
        skills.removeIf(id -> skillSchool(id) == school);
        Map<ResourceLocation, Integer> ranks = new LinkedHashMap<>(activeSkillRanks);
        ranks.keySet().removeIf(id -> skillSchool(id) == school);
        List<ResourceLocation> slots = activeSkillSlots.stream().filter(id -> skillSchool(id) != school)
                .toList();
        // A selection in the reset school moves to the first remaining slot, which can only be
        // from the other school, or to null when no slot remains; any other selection is kept.
        ResourceLocation selected = selectedActiveSkill != null && skillSchool(selectedActiveSkill) == school
                ? slots.stream().findFirst().orElse(null) : selectedActiveSkill;
        return copy(skills, unlockedTalents, earnedTalentPoints, earnedTechniquePoints,
                ranks, selected, slots, cooldownReadyAt, eligibleTechniqueBookRewards,
                eligiblePassiveBookRewards, consumedTechniqueBookCount, consumedPassiveBookCount);
    }

    public ClassProgressData withClassProgressReset() {
        // Clears skills, talents, ranks, slots and cooldowns; earned points and book progress are kept.
        return copy(Set.of(), Set.of(), earnedTalentPoints, earnedTechniquePoints,
                Map.of(), null, List.of(), Map.of(), eligibleTechniqueBookRewards,
                eligiblePassiveBookRewards, consumedTechniqueBookCount, consumedPassiveBookCount);
    }

    /**
     * 0 means no stored cooldown, since the constructor never keeps a ready time of zero or less.
     */
    public long cooldownReadyAt(ResourceLocation skillId) {
        return cooldownReadyAt.getOrDefault(skillId, 0L);
    }

    /**
     * A ready time of zero or less removes the entry instead of storing it.
     */
    public ClassProgressData withCooldownReadyAt(ResourceLocation skillId, long readyAt) {
        Map<ResourceLocation, Long> cooldowns = new LinkedHashMap<>(cooldownReadyAt);
        if (readyAt <= 0L) cooldowns.remove(skillId);
        else cooldowns.put(skillId, readyAt);
        return copy(unlockedSkills, unlockedTalents, earnedTalentPoints, earnedTechniquePoints,
                activeSkillRanks, selectedActiveSkill, activeSkillSlots, cooldowns,
                eligibleTechniqueBookRewards, eligiblePassiveBookRewards, consumedTechniqueBookCount,
                consumedPassiveBookCount);
    }

    /**
     * Builds the next record through the canonical constructor so all normalization applies again;
     * it always writes CURRENT_SCHEMA and never alters claimedTalentRewards or
     * talentRewardMigrationVersion.
     */
    private ClassProgressData copy(Set<ResourceLocation> skills, Set<ResourceLocation> talents,
                                   int earnedPassive, int earnedTechnique,
                                   Map<ResourceLocation, Integer> ranks,
                                   @Nullable ResourceLocation selected,
                                   List<ResourceLocation> skillSlots,
                                   Map<ResourceLocation, Long> cooldowns,
                                   Set<ResourceLocation> eligibleTechnique,
                                   Set<ResourceLocation> eligiblePassive,
                                   int consumedTechnique, int consumedPassive) {
        return new ClassProgressData(CURRENT_SCHEMA, skills, talents, claimedTalentRewards,
                earnedPassive, earnedTechnique, ranks, selected, skillSlots,
                talentRewardMigrationVersion, cooldowns, eligibleTechnique, eligiblePassive,
                consumedTechnique, consumedPassive);
    }
}
