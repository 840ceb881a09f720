/*
 * Defines the fixed roster of six dragon encounters, each bundling combat stats, tick timings, a
 * behavior style and quest and trigger ids. The constructor turns the quest and trigger paths into
 * resource locations once, and the accessors return the stored values. Lineage and recovery quest
 * are looked up through DragonLineage by roster index each time they are asked for. Callers find a
 * profile by position with atIndex or by id with fromId, and both return null when nothing
 * matches.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megadragons.content.DragonLineage;

import net.minecraft.resources.ResourceLocation;

enum DragonEncounterProfile {
    /**
     * Each explicit rosterIndex equals the constant's declaration position (0 to 5). atIndex looks
     * up by position while lineage() uses rosterIndex, so reordering or inserting a constant
     * without renumbering would make the two disagree.
     */
    FIRST_OMEN(0, "first_omen", DragonKind.FIRE, "red", "entity.megadragons.first_omen",
            "first_appearance", "find_scorched_lair", "defeat_first_omen",
            "first_appearance_finished", "first_omen_defeated",
            50, 220.0, 8.0, 10.0, 3.25F, 0.50F,
            560, 360, 160, 34.0, Behavior.SCOUT),
    ASHEN_FANG(1, "ashen_fang", DragonKind.FIRE, "gray", "entity.megadragons.ashen_fang",
            "ashen_fang_appearance", "find_ashen_ravine", "defeat_ashen_fang",
            "ashen_fang_appearance_finished", "ashen_fang_defeated",
            60, 280.0, 9.0, 12.0, 3.50F, 0.50F,
            760, 400, 140, 32.0, Behavior.HUNTER),
    WHITE_SILENCE(2, "white_silence", DragonKind.ICE, "white", "entity.megadragons.white_silence",
            "white_silence_appearance", "find_frozen_basin", "defeat_white_silence",
            "white_silence_appearance_finished", "white_silence_defeated",
            65, 320.0, 10.0, 12.0, 3.75F, 0.50F,
            600, 320, 200, 46.0, Behavior.ARTILLERY),
    SAPPHIRE_SENTINEL(3, "sapphire_sentinel", DragonKind.ICE, "sapphire", "entity.megadragons.sapphire_sentinel",
            "sapphire_sentinel_appearance", "find_sapphire_sanctum", "defeat_sapphire_sentinel",
            "sapphire_sentinel_appearance_finished", "sapphire_sentinel_defeated",
            75, 370.0, 11.0, 14.0, 4.00F, 0.50F,
            640, 360, 160, 34.0, Behavior.SENTINEL),
    COPPER_THUNDER(4, "copper_thunder", DragonKind.LIGHTNING, "copper", "entity.megadragons.copper_thunder",
            "copper_thunder_appearance", "find_storm_spires", "defeat_copper_thunder",
            "copper_thunder_appearance_finished", "copper_thunder_defeated",
            85, 430.0, 12.0, 16.0, 4.25F, 0.50F,
            520, 240, 160, 40.0, Behavior.DIVER),
    BLACK_CROWN(5, "black_crown", DragonKind.LIGHTNING, "black", "entity.megadragons.black_crown",
            "black_crown_appearance", "find_black_caldera", "defeat_black_crown",
            "black_crown_appearance_finished", "black_crown_defeated",
            100, 520.0, 14.0, 18.0, 4.50F, 0.50F,
            800, 440, 160, 38.0, Behavior.APEX);

    /**
     * Computed once when the class initializes, from the number of declared constants (six here),
     * and used as the upper bound in atIndex.
     */
    static final int ROSTER_SIZE = values().length;

    private final int rosterIndex;
    private final String id;
    private final DragonKind kind;
    private final String variant;
    private final String nameKey;
    private final ResourceLocation appearanceQuest;
    private final ResourceLocation lairQuest;
    private final ResourceLocation defeatQuest;
    private final ResourceLocation appearanceTrigger;
    private final ResourceLocation defeatedTrigger;
    private final int ageDays;
    private final double baseMaxHealth;
    private final double attackDamage;
    private final double armor;
    private final float maximumDamagePerHit;
    private final float retreatHealthRatio;
    /**
     * The three tick fields are measured in game ticks. attackPassTicks plus repositionTicks makes
     * one cycle length for DragonEncounterRhythm.cycleIndex, e.g. 560 + 360 = 920 ticks for
     * ASHEN_FANG... for FIRST_OMEN 360 + 160 = 520.
     */
    private final int searchDurationTicks;
    private final int attackPassTicks;
    private final int repositionTicks;
    private final double attackRadius;
    private final Behavior behavior;

    DragonEncounterProfile(int rosterIndex, String id, DragonKind kind, String variant, String nameKey,
                           String appearanceQuestPath, String lairQuestPath, String defeatQuestPath,
                           String appearanceTriggerPath, String defeatedTriggerPath, int ageDays,
                           double baseMaxHealth, double attackDamage, double armor,
                           float maximumDamagePerHit, float retreatHealthRatio,
                           int searchDurationTicks, int attackPassTicks, int repositionTicks,
                           double attackRadius, Behavior behavior) {
        this.rosterIndex = rosterIndex;
        this.id = id;
        this.kind = kind;
        this.variant = variant;
        this.nameKey = nameKey;
        // Every quest and trigger id shares the "megadragons" namespace and only the path varies,
        // so FIRST_OMEN's defeat quest becomes megadragons:defeat_first_omen.
        this.appearanceQuest = ResourceLocation.fromNamespaceAndPath("megadragons", appearanceQuestPath);
        this.lairQuest = ResourceLocation.fromNamespaceAndPath("megadragons", lairQuestPath);
        this.defeatQuest = ResourceLocation.fromNamespaceAndPath("megadragons", defeatQuestPath);
        this.appearanceTrigger = ResourceLocation.fromNamespaceAndPath("megadragons", appearanceTriggerPath);
        this.defeatedTrigger = ResourceLocation.fromNamespaceAndPath("megadragons", defeatedTriggerPath);
        this.ageDays = ageDays;
        this.baseMaxHealth = baseMaxHealth;
        this.attackDamage = attackDamage;
        this.armor = armor;
        this.maximumDamagePerHit = maximumDamagePerHit;
        this.retreatHealthRatio = retreatHealthRatio;
        this.searchDurationTicks = searchDurationTicks;
        this.attackPassTicks = attackPassTicks;
        this.repositionTicks = repositionTicks;
        this.attackRadius = attackRadius;
        this.behavior = behavior;
    }

    int rosterIndex() {
        return rosterIndex;
    }

    String id() {
        return id;
    }

    /**
     * Not cached: each call resolves the lineage from rosterIndex, so it depends on DragonLineage
     * indexing matching this roster's order.
     */
    DragonLineage lineage() {
        return DragonLineage.atIndex(rosterIndex);
    }

    DragonKind kind() {
        return kind;
    }

    /**
     * Taken from the kind, so profiles of the same kind, such as FIRST_OMEN and ASHEN_FANG, share
     * one entity type and differ here by variant, name key and stats.
     */
    ResourceLocation entityType() {
        return kind.entityType();
    }

    String variant() {
        return variant;
    }

    String nameKey() {
        return nameKey;
    }

    ResourceLocation appearanceQuest() {
        return appearanceQuest;
    }

    ResourceLocation lairQuest() {
        return lairQuest;
    }

    ResourceLocation defeatQuest() {
        return defeatQuest;
    }

    ResourceLocation appearanceTrigger() {
        return appearanceTrigger;
    }

    ResourceLocation defeatedTrigger() {
        return defeatedTrigger;
    }

    /**
     * Delegates through lineage(), so the recovery quest belongs to the DragonLineage at the same
     * index, not to this enum's own fields.
     */
    ResourceLocation recoveryQuest() {
        return lineage().recoveryQuest();
    }

    int ageDays() {
        return ageDays;
    }

    // Each participant beyond the first adds 35% health, counting at most four participants.
    double scaledMaxHealth(int participants) {
        // Participants are capped at four and then floored at zero extra, so a count of zero or
        // less gives base health. For ASHEN_FANG (280), three participants give 2 extra and 280 ×
        // 1.70 = 476, while ten give 3 extra and 280 × 2.05 = 574.
        int extraPlayers = Math.max(0, Math.min(4, participants) - 1);
        return baseMaxHealth * (1.0D + extraPlayers * 0.35D);
    }

    double attackDamage() {
        return attackDamage;
    }

    double armor() {
        return armor;
    }

    float maximumDamagePerHit() {
        return maximumDamagePerHit;
    }

    float retreatHealthRatio() {
        return retreatHealthRatio;
    }

    int searchDurationTicks() {
        return searchDurationTicks;
    }

    int attackPassTicks() {
        return attackPassTicks;
    }

    int repositionTicks() {
        return repositionTicks;
    }

    double attackRadius() {
        return attackRadius;
    }

    Behavior behavior() {
        return behavior;
    }

    static DragonEncounterProfile atIndex(int index) {
        // Any negative or too-large index returns null rather than throwing, so callers must
        // handle null.
        return index >= 0 && index < ROSTER_SIZE ? values()[index] : null;
    }

    static DragonEncounterProfile fromId(String id) {
        for (DragonEncounterProfile profile : values()) {
            // Calling equals on the stored id means a null argument simply fails every comparison.
            // The linear scan then returns null for a null or an unknown id.
            if (profile.id.equals(id)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * One style per profile in this roster. No logic is attached to the values in this enum.
     */
    enum Behavior {
        SCOUT,
        HUNTER,
        ARTILLERY,
        SENTINEL,
        DIVER,
        APEX
    }

    enum DragonKind {
        FIRE("fire_dragon"),
        ICE("ice_dragon"),
        LIGHTNING("lightning_dragon");

        private final ResourceLocation entityType;

        DragonKind(String path) {
            // Entity types live in the "iceandfire" namespace, so FIRE resolves to
            // iceandfire:fire_dragon.
            entityType = ResourceLocation.fromNamespaceAndPath("iceandfire", path);
        }

        ResourceLocation entityType() {
            return entityType;
        }
    }
}
