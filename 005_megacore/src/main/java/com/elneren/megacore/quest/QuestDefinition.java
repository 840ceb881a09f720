/*
 * Turns one quest's JSON object into an immutable record and checks the rules that link its
 * fields, throwing IllegalArgumentException with a dotted field path when a rule fails. fromJson
 * reads the top-level keys first and then the required objective object. It branches on the
 * normalized objective type and fills only the fields that type uses; every other field keeps a
 * null, zero, empty or NONE default, and two types are rewritten to enhance_item. Private helpers
 * parse the location, kill target, boss lair and loot source sections, and each one checks its own
 * section. Later checks read values that earlier branches set, such as objectiveCount, bossHudType
 * and location, so the parse order matters.
 */
package com.elneren.megacore.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elneren.megacore.classes.PlayerClass;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Nullable components are null when their section is absent from the JSON. The other optional
 * values fall back to a neutral default instead: an empty list, QuestBossHudType.NONE,
 * QuestProgressionBooks.NONE or zero.
 */
public record QuestDefinition(
        ResourceLocation id, ResourceLocation pageId,
        String title, String hudTitle, String description, String instructions,
        int sortOrder, boolean autoStart, boolean repeatable, PlayerClass requiredClass,
        QuestProgressScope progressScope,
        @Nullable ResourceLocation prerequisite,
        @Nullable ResourceLocation offerNpc,
        @Nullable ResourceLocation activationRequiresReadyLocation,
        QuestActivationDefinition activation,
        String objectiveType, QuestWorldTargetDefinition worldTarget,
        @Nullable ResourceLocation objectiveItem,
        @Nullable ResourceLocation objectiveSkill,
        @Nullable ResourceLocation objectivePortal,
        @Nullable ResourceLocation objectiveTrigger,
        int objectiveWeaponLevel,
        int objectiveEnhancementLevel,
        ResourceLocation objectiveIcon, @Nullable ResourceLocation objectivePortrait,
        int objectiveCount, String objectiveText, String objectiveHudText,
        @Nullable ResourceLocation turnInNpc, String turnInText, String turnInHudText,
        @Nullable QuestExitStepDefinition exitStep,
        @Nullable QuestLootSourceDefinition lootSources,
        List<QuestKillTarget> objectiveKillTargets, boolean recoverMissingKillTarget,
        boolean honorRecordedEncounterDefeat, boolean physicalEncounterOnly,
        QuestBossHudType bossHudType,
        @Nullable QuestBossLairDefinition bossLair,
        @Nullable QuestLocationDefinition location,
        @Nullable ResourceLocation rewardItem, int rewardCount,
        QuestProgressionBooks progressionBooks,
        @Nullable QuestRewardChestDefinition rewardChest,
        @Nullable QuestPowerProfile powerProfile
) {
    // Upper bound for max_distance_from_origin_blocks on a location with required_route=true.
    // parseLocation checks this bound after it builds the location.
    private static final int MAIN_LOCATION_MAX_DISTANCE_BLOCKS = 4_096;
    // navigation_precision_blocks is clamped into 0..512 rather than rejected, so an authored 900
    // is stored as 512.
    private static final int MAX_NAVIGATION_PRECISION_BLOCKS = 512;
    // Each axis of fast_travel_offset must fall within -64..64 inclusive. Unlike the reward chest
    // offsets, a value outside this range fails the parse instead of being clamped.
    private static final int MAX_FAST_TRAVEL_OFFSET_BLOCKS = 64;

    // Only worldTarget is null-checked here. Other components without @Nullable get no check in
    // this constructor, so a caller that bypasses fromJson must supply them itself.
    public QuestDefinition {
        Objects.requireNonNull(worldTarget, "worldTarget");
    }

    // Reads keys in a fixed order, and the first rule that fails throws. No partial record is ever
    // returned.
    public static QuestDefinition fromJson(JsonObject json) {
        // The id is required because no default is passed. requireId turns an unparsable string
        // into an IllegalArgumentException that names the field.
        ResourceLocation id = requireId(GsonHelper.getAsString(json, "id"), "id");
        // An absent page falls back to megacore:main_story.
        ResourceLocation pageId = requireId(GsonHelper.getAsString(json, "page", "megacore:main_story"), "page");
        String title = GsonHelper.getAsString(json, "title");
        // When hud_title is absent, the full title is used. The sanitizer also receives the title
        // as its fallback and a key such as <id>.hud_title for its messages.
        String hudTitle = QuestHudTextPolicy.sanitizeForRuntime(
                GsonHelper.getAsString(json, "hud_title", title), title, id + ".hud_title");
        String description = GsonHelper.getAsString(json, "description", "");
        String instructions = GsonHelper.getAsString(json, "instructions", "");
        int sortOrder = GsonHelper.getAsInt(json, "sort_order", 0);
        boolean autoStart = GsonHelper.getAsBoolean(json, "auto_start", false);
        boolean repeatable = GsonHelper.getAsBoolean(json, "repeatable", false);
        // A repeatable quest must be started manually. This check runs before the class, scope and
        // prerequisite keys are read.
        if (repeatable && autoStart) {
            throw new IllegalArgumentException("repeatable quests must use auto_start=false: " + id);
        }
        // parseClass rejects unrecognized class names. The default "none" gives PlayerClass.NONE.
        PlayerClass requiredClass = parseClass(GsonHelper.getAsString(json, "required_class", "none"));
        // When progress_scope is absent, the id "party" is passed to fromId.
        QuestProgressScope progressScope = QuestProgressScope.fromId(
                GsonHelper.getAsString(json, "progress_scope", "party"));
        // The optional ids follow one pattern: if the key is present it must parse, and if it is
        // absent the value is null.
        ResourceLocation prerequisite = json.has("prerequisite")
                ? requireId(GsonHelper.getAsString(json, "prerequisite"), "prerequisite")
                : null;
        ResourceLocation offerNpc = json.has("offer_npc")
                ? requireId(GsonHelper.getAsString(json, "offer_npc"), "offer_npc")
                : null;
        ResourceLocation activationRequiresReadyLocation = json.has("activation_requires_ready_location")
                ? requireId(GsonHelper.getAsString(json, "activation_requires_ready_location"), "activation_requires_ready_location")
                : null;
        // A quest offered by an NPC must wait for that offer, so auto_start must be false.
        if (offerNpc != null && autoStart) {
            throw new IllegalArgumentException("offer_npc requires auto_start=false: " + id);
        }
        // Activation reads from the whole quest object, not from the objective object.
        QuestActivationDefinition activation = QuestActivationDefinition.fromQuestJson(json);

        // The objective object is required. fromJson reads every objective-related field from it.
        JsonObject objective = GsonHelper.getAsJsonObject(json, "objective");
        // craft_item and smelt_item become obtain_item here, so the stored type and every later
        // check see obtain_item.
        String objectiveType = normalizeObjectiveType(GsonHelper.getAsString(objective, "type"));
        // These defaults stay in place for any branch that does not set them. For example,
        // visit_structure leaves every kill and loot field empty.
        ResourceLocation objectiveItem = null;
        ResourceLocation objectiveSkill = null;
        ResourceLocation objectivePortal = null;
        ResourceLocation objectiveTrigger = null;
        int objectiveWeaponLevel = 0;
        int objectiveEnhancementLevel = 0;
        ResourceLocation objectivePortrait = objective.has("portrait")
                ? requireId(GsonHelper.getAsString(objective, "portrait"), "objective.portrait")
                : null;
        QuestLootSourceDefinition lootSources = null;
        List<QuestKillTarget> objectiveKillTargets = List.of();
        boolean recoverMissingKillTarget = false;
        boolean honorRecordedEncounterDefeat = false;
        boolean physicalEncounterOnly = false;
        QuestBossHudType bossHudType = QuestBossHudType.NONE;
        QuestBossLairDefinition bossLair = null;
        QuestLocationDefinition location = null;
        // visit_structure and enter_portal never set a count, so they keep 1.
        int objectiveCount = 1;
        ResourceLocation objectiveIcon;
        if ("obtain_item".equals(objectiveType)) {
            objectiveItem = requireId(GsonHelper.getAsString(objective, "item"), "objective.item");
            // The icon defaults to the item being collected.
            objectiveIcon = requireId(GsonHelper.getAsString(objective, "icon", objectiveItem.toString()), "objective.icon");
            // A count below 1 is raised to 1, so an authored 0 or -3 becomes 1.
            objectiveCount = Math.max(1, GsonHelper.getAsInt(objective, "count", 1));
            // Loot sources are parsed only if loot_sources or ensure_loot_source is present.
            // Otherwise the value stays null, and the world target parser receives false for it.
            if ("obtain_item".equals(objectiveType) && (objective.has("loot_sources") || objective.has("ensure_loot_source"))) {
                lootSources = parseLootSources(objective);
            }
        } else if ("enhance_item".equals(objectiveType)) {
            objectiveIcon = requireId(GsonHelper.getAsString(objective, "icon", "minecraft:iron_sword"), "objective.icon");
            // level is required and clamped to 1..20, and the result is stored as the count.
            // objectiveEnhancementLevel stays 0 in this branch.
            objectiveCount = Math.clamp(GsonHelper.getAsInt(objective, "level"), 1, 20);
        } else if ("level_weapon".equals(objectiveType)) {
            // Authored levels are one above the stored enhancement level.
            objectiveType = "enhance_item";
            // Example: an authored level of 5 stores 4. A level of 1 gives 0, which is clamped up
            // to 1, and 25 gives 24, which is clamped down to 20. The count mirrors the stored
            // level.
            objectiveEnhancementLevel = Math.clamp(GsonHelper.getAsInt(objective, "level") - 1, 1, 20);
            objectiveIcon = requireId(GsonHelper.getAsString(objective, "icon", "megacore:weathered_greatsword"), "objective.icon");
            objectiveCount = objectiveEnhancementLevel;
        } else if ("reach_campaign_power".equals(objectiveType)) {
            // The type is rewritten to enhance_item, but here a level of 0 is allowed. The count
            // is still at least 1, so enhancement_level 0 stores level 0 with count 1.
            objectiveType = "enhance_item";
            objectiveEnhancementLevel = Math.clamp(GsonHelper.getAsInt(objective, "enhancement_level"), 0, 20);
            objectiveIcon = requireId(GsonHelper.getAsString(objective, "icon", "megacore:weathered_greatsword"), "objective.icon");
            objectiveCount = Math.max(1, objectiveEnhancementLevel);
        } else if ("install_rune".equals(objectiveType)) {
            // Rune installation always counts once, and any authored count is ignored.
            objectiveIcon = requireId(GsonHelper.getAsString(objective, "icon", "megacore:fury_rune"), "objective.icon");
            objectiveCount = 1;
        } else if ("unlock_skill".equals(objectiveType) || "kill_with_skill".equals(objectiveType)) {
            // Both skill types require a skill id. Only kill_with_skill reads count, and
            // unlock_skill stays at 1.
            objectiveSkill = requireId(GsonHelper.getAsString(objective, "skill"), "objective.skill");
            objectiveIcon = requireId(GsonHelper.getAsString(objective, "icon", "minecraft:book"), "objective.icon");
            objectiveCount = "kill_with_skill".equals(objectiveType)
                    ? Math.max(1, GsonHelper.getAsInt(objective, "count", 1)) : 1;
        } else if ("spend_skill_points".equals(objectiveType)
                || "kill_with_class_skill".equals(objectiveType)
                || "use_class_skill".equals(objectiveType)) {
            // These three types name no target id. Only their count is read, with a floor of 1.
            objectiveIcon = requireId(GsonHelper.getAsString(objective, "icon", "minecraft:book"), "objective.icon");
            objectiveCount = Math.max(1, GsonHelper.getAsInt(objective, "count", 1));
        } else if ("kill_entity".equals(objectiveType)) {
            // The objective object itself is the single kill target, so its entity, aliases and
            // count keys belong to that target.
            objectiveKillTargets = List.of(parseKillTarget(objective, "objective"));
            recoverMissingKillTarget = GsonHelper.getAsBoolean(objective, "recover_missing_target", false);
            objectiveIcon = requireId(GsonHelper.getAsString(objective, "icon", "minecraft:iron_sword"), "objective.icon");
            // The objective count comes from the target's count, which parseKillTarget has already
            // floored at 1.
            objectiveCount = objectiveKillTargets.getFirst().count();
        } else if ("kill_entities".equals(objectiveType)) {
            // Each array element is parsed with an indexed path, so an error reports a location
            // such as objective.targets[2].entity.
            List<QuestKillTarget> targets = new ArrayList<>();
            int targetIndex = 0;
            for (var targetElement : GsonHelper.getAsJsonArray(objective, "targets")) {
                JsonObject target = GsonHelper.convertToJsonObject(targetElement, "objective.targets[" + targetIndex + "]");
                targets.add(parseKillTarget(target, "objective.targets[" + targetIndex + "]"));
                targetIndex++;
            }
            // An empty targets array is rejected because it would leave a kill objective with
            // nothing to kill.
            if (targets.isEmpty()) {
                throw new IllegalArgumentException("objective.targets must not be empty");
            }
            objectiveKillTargets = List.copyOf(targets);
            recoverMissingKillTarget = GsonHelper.getAsBoolean(objective, "recover_missing_target", false);
            objectiveIcon = requireId(GsonHelper.getAsString(objective, "icon", "minecraft:iron_sword"), "objective.icon");
            // The total is the sum of the target counts. Targets with counts 2 and 3 give an
            // objective count of 5.
            objectiveCount = objectiveKillTargets.stream().mapToInt(QuestKillTarget::count).sum();
        } else if ("trigger_event".equals(objectiveType)) {
            // trigger is required for this type. count defaults to 1 and is floored there.
            objectiveTrigger = requireId(GsonHelper.getAsString(objective, "trigger"), "objective.trigger");
            objectiveIcon = requireId(GsonHelper.getAsString(objective, "icon", "minecraft:lever"), "objective.icon");
            objectiveCount = Math.max(1, GsonHelper.getAsInt(objective, "count", 1));
        } else if ("visit_structure".equals(objectiveType) || "enter_portal".equals(objectiveType)) {
            // Only enter_portal names a portal, while visit_structure needs just the location.
            if ("enter_portal".equals(objectiveType)) {
                objectivePortal = requireId(GsonHelper.getAsString(objective, "portal"), "objective.portal");
            }
            objectiveIcon = requireId(GsonHelper.getAsString(objective, "icon",
                    "enter_portal".equals(objectiveType) ? "minecraft:ender_eye" : "minecraft:spyglass"), "objective.icon");
        } else {
            // Any other type fails the parse. The message shows the type after alias
            // normalization.
            throw new IllegalArgumentException("Unsupported objective type: " + objectiveType);
        }
        // Checks from here on see the rewritten type, so level_weapon and reach_campaign_power are
        // judged as enhance_item. visit_structure and enter_portal must have a location,
        // trigger_event may have one, and every other type is rejected if it has one.
        boolean requiresLocation = "visit_structure".equals(objectiveType) || "enter_portal".equals(objectiveType);
        if (requiresLocation || objective.has("location")) {
            if (!requiresLocation && !"trigger_event".equals(objectiveType)) {
                throw new IllegalArgumentException(
                        "objective.location is only valid for visit_structure, enter_portal or trigger_event");
            }
            // getAsJsonObject requires the location key, so a visit or portal objective without
            // one fails at this call.
            location = parseLocation(GsonHelper.getAsJsonObject(objective, "location"), id);
        }
        // A portrait is accepted only on kill_entity, kill_entities or trigger_event objectives.
        if (objectivePortrait != null && !"kill_entity".equals(objectiveType)
                && !"kill_entities".equals(objectiveType) && !"trigger_event".equals(objectiveType)) {
            throw new IllegalArgumentException(
                    "objective.portrait is only valid for kill or trigger_event objectives");
        }
        // A boss lair changes the default for recover_missing_target to true. The key is read
        // again, so an explicit false is still honored and an absent key now means true.
        if (("kill_entity".equals(objectiveType) || "kill_entities".equals(objectiveType)) && objective.has("boss_lair")) {
            bossLair = parseBossLair(objective);
            recoverMissingKillTarget = GsonHelper.getAsBoolean(objective, "recover_missing_target", true);
        }
        // These three encounter flags are read only for kill types. For any other type, their keys
        // are rejected below rather than ignored.
        if ("kill_entity".equals(objectiveType) || "kill_entities".equals(objectiveType)) {
            bossHudType = QuestBossHudType.fromId(GsonHelper.getAsString(objective, "boss_hud", "none"));
            honorRecordedEncounterDefeat = GsonHelper.getAsBoolean(objective, "honor_recorded_encounter_defeat", false);
            physicalEncounterOnly = GsonHelper.getAsBoolean(objective, "physical_encounter_only", false);
            // The total count must be exactly 1. A kill_entities objective with two targets of
            // count 1 sums to 2 and is rejected.
            if (honorRecordedEncounterDefeat && objectiveCount != 1) {
                throw new IllegalArgumentException("honor_recorded_encounter_defeat is only valid for a single unique kill");
            }
        } else {
            if (objective.has("boss_hud")) {
                throw new IllegalArgumentException("boss_hud is only valid for kill objectives");
            }
            if (objective.has("honor_recorded_encounter_defeat")) {
                throw new IllegalArgumentException(
                        "honor_recorded_encounter_defeat is only valid for kill objectives");
            }
            if (objective.has("physical_encounter_only")) {
                throw new IllegalArgumentException(
                        "physical_encounter_only is only valid for kill objectives");
            }
        }
        // The world target is parsed after type normalization and location parsing. It receives
        // flags for whether a location and loot sources exist, and its result must not be null
        // because the constructor checks it.
        QuestWorldTargetDefinition worldTarget =
                QuestWorldTargetDefinition.parse(id, objective, objectiveType,
                        location != null, lootSources != null);
        // If text is absent, a translation reference is used as the default. hud_text falls back
        // to the resolved text.
        String objectiveText = GsonHelper.getAsString(objective, "text", "@megacore.translate:quest.megacore.default.obtain");
        String objectiveHudText = QuestHudTextPolicy.sanitizeForRuntime(
                GsonHelper.getAsString(objective, "hud_text", objectiveText),
                objectiveText, id + ".objective.hud_text");
        // turn_in_npc is optional, and requiresNpcTurnIn reports whether it was set.
        ResourceLocation turnInNpc = json.has("turn_in_npc")
                ? requireId(GsonHelper.getAsString(json, "turn_in_npc"), "turn_in_npc")
                : null;
        String turnInText = GsonHelper.getAsString(json, "turn_in_text", "@megacore.translate:quest.megacore.default.turn_in");
        String turnInHudText = QuestHudTextPolicy.sanitizeForRuntime(
                GsonHelper.getAsString(json, "turn_in_hud_text", turnInText),
                turnInText, id + ".turn_in_hud_text");
        // The policy receives whether turn_in_text was authored explicitly, not whether the
        // default text was used.
        QuestTurnInPolicy.validate(turnInNpc != null, json.has("turn_in_text"));
        QuestExitStepDefinition exitStep = null;
        // The exit step is validated before its contents are read. The policy receives whether
        // there is a turn-in NPC and whether the type is a kill or trigger objective.
        if (json.has("exit_step")) {
            QuestStagePolicy.validateExitStep(turnInNpc != null,
                    "kill_entity".equals(objectiveType) || "kill_entities".equals(objectiveType)
                            || "trigger_event".equals(objectiveType));
            JsonObject exitStepJson = GsonHelper.getAsJsonObject(json, "exit_step");
            List<ResourceLocation> exitDimensions = new ArrayList<>();
            int dimensionIndex = 0;
            // dimensions is a required array, and each entry must be a valid id. An empty array is
            // accepted here.
            for (var dimensionElement : GsonHelper.getAsJsonArray(exitStepJson, "dimensions")) {
                exitDimensions.add(requireId(GsonHelper.convertToString(
                        dimensionElement, "exit_step.dimensions[" + dimensionIndex + "]"),
                        "exit_step.dimensions[" + dimensionIndex + "]"));
                dimensionIndex++;
            }
            // The exit step's text is required, and its hud_text falls back to that text, as the
            // quest title and objective text do.
            exitStep = new QuestExitStepDefinition(
                    exitDimensions,
                    GsonHelper.getAsString(exitStepJson, "text"),
                    QuestHudTextPolicy.sanitizeForRuntime(
                            GsonHelper.getAsString(exitStepJson, "hud_text",
                                    GsonHelper.getAsString(exitStepJson, "text")),
                            GsonHelper.getAsString(exitStepJson, "text"),
                            id + ".exit_step.hud_text"));
        }
        ResourceLocation rewardItem = null;
        int rewardCount = 0;
        // An absent reward leaves the item null and the count 0. If reward is present, its item is
        // required and its count is at least 1.
        if (json.has("reward")) {
            JsonObject reward = GsonHelper.getAsJsonObject(json, "reward");
            rewardItem = requireId(GsonHelper.getAsString(reward, "item"), "reward.item");
            rewardCount = Math.max(1, GsonHelper.getAsInt(reward, "count", 1));
        }
        QuestProgressionBooks progressionBooks = QuestProgressionBooks.NONE;
        if (json.has("progression_books")) {
            JsonObject books = GsonHelper.getAsJsonObject(json, "progression_books");
            // technique and passive each default to 0, and nothing clamps them here.
            progressionBooks = new QuestProgressionBooks(
                    GsonHelper.getAsInt(books, "technique", 0),
                    GsonHelper.getAsInt(books, "passive", 0));
        }
        // && binds tighter than ||, so this rejects non-empty books when the type is not a kill
        // type, and also when a kill objective has no boss HUD.
        if (!progressionBooks.isEmpty()
                && (!"kill_entity".equals(objectiveType) && !"kill_entities".equals(objectiveType)
                || bossHudType == QuestBossHudType.NONE)) {
            throw new IllegalArgumentException(
                    "progression_books is only valid for authored boss kill objectives");
        }
        QuestRewardChestDefinition rewardChest = null;
        if (json.has("reward_chest")) {
            // A reward chest is accepted only on kill objectives. It is parsed after the type is
            // known.
            if (!"kill_entity".equals(objectiveType) && !"kill_entities".equals(objectiveType)) {
                throw new IllegalArgumentException("reward_chest is only valid for kill objectives");
            }
            JsonObject chest = GsonHelper.getAsJsonObject(json, "reward_chest");
            // placement accepts only "defeated", the default, or "hunt_anchor". It is stored as a
            // flag that is true for hunt_anchor.
            String placement = GsonHelper.getAsString(chest, "placement", "defeated");
            if (!"defeated".equals(placement) && !"hunt_anchor".equals(placement)) {
                throw new IllegalArgumentException("reward_chest.placement must be defeated or hunt_anchor");
            }
            Direction facing = null;
            if (chest.has("facing")) {
                // Direction.byName returns null for an unknown name. That null, along with up and
                // down, is rejected as not horizontal.
                facing = Direction.byName(GsonHelper.getAsString(chest, "facing"));
                if (facing == null || facing.getAxis().isVertical()) {
                    throw new IllegalArgumentException("reward_chest.facing must be horizontal");
                }
            }
            // The chest offsets are clamped to -32..32, so an authored offset_x of 40 is stored as
            // 32.
            rewardChest = new QuestRewardChestDefinition(
                    requireId(GsonHelper.getAsString(chest, "loot_table"), "reward_chest.loot_table"),
                    GsonHelper.getAsString(chest, "name", "@megacore.translate:quest.megacore.default.reward_chest"),
                    "hunt_anchor".equals(placement),
                    Math.clamp(GsonHelper.getAsInt(chest, "offset_x", 0), -32, 32),
                    Math.clamp(GsonHelper.getAsInt(chest, "offset_y", 0), -32, 32),
                    Math.clamp(GsonHelper.getAsInt(chest, "offset_z", 0), -32, 32),
                    facing);
        }
        QuestPowerProfile powerProfile = json.has("campaign_power")
                ? QuestPowerProfile.fromJson(GsonHelper.getAsJsonObject(json, "campaign_power")) : null;
        // Only the objective type is checked here, so a kill objective with no boss HUD may still
        // set campaign_power.
        if (powerProfile != null && !"kill_entity".equals(objectiveType)
                && !"kill_entities".equals(objectiveType)) {
            throw new IllegalArgumentException("campaign_power is only valid for boss kill objectives");
        }
        // The arguments must follow the record's component order exactly. objectiveWeaponLevel is
        // passed as the 0 it was set to.
        return new QuestDefinition(
                id, pageId, title, hudTitle, description, instructions, sortOrder, autoStart, repeatable, requiredClass,
                progressScope,
                prerequisite, offerNpc, activationRequiresReadyLocation, activation,
                objectiveType, worldTarget, objectiveItem, objectiveSkill,
                objectivePortal, objectiveTrigger, objectiveWeaponLevel, objectiveEnhancementLevel, objectiveIcon,
                objectivePortrait, objectiveCount,
                objectiveText, objectiveHudText, turnInNpc, turnInText, turnInHudText,
                exitStep, lootSources, objectiveKillTargets, recoverMissingKillTarget,
                honorRecordedEncounterDefeat, physicalEncounterOnly,
                bossHudType, bossLair, location, rewardItem, rewardCount,
                progressionBooks, rewardChest, powerProfile);
    }

    /**
     * Whether this quest tracks its progress at party scope.
     */
    public boolean usesPartyProgressRuntime() {
        return progressScope == QuestProgressScope.PARTY;
    }

    // This is static and depends only on the id. It returns true only for the megacore namespace
    // combined with one of the three listed paths.
    public static boolean isPersonalWeaponClaim(ResourceLocation questId) {
        return questId.getNamespace().equals("megacore") && switch (questId.getPath()) {
            case "warrior_01_stone_greatsword",
                 "archer_01_field_bow",
                 "rogue_01_watch_daggers" -> true;
            default -> false;
        };
    }

    // Party NPC actions follow the progress scope, because this simply delegates to
    // usesPartyProgressRuntime.
    public boolean supportsPartyNpcActions() {
        return usesPartyProgressRuntime();
    }

    public boolean requiresNpcTurnIn() {
        return turnInNpc != null;
    }

    // Reads the location ids first, then distances, separation and fast travel, and then builds
    // the record. The rules that read record accessors are checked only after construction.
    private static QuestLocationDefinition parseLocation(JsonObject locationJson, ResourceLocation questId) {
        ResourceLocation structureTag = locationJson.has("structure_tag")
                ? requireId(GsonHelper.getAsString(locationJson, "structure_tag"),
                "objective.location.structure_tag") : null;
        ResourceLocation authoredLocation = locationJson.has("authored_location")
                ? requireId(GsonHelper.getAsString(locationJson, "authored_location"),
                "objective.location.authored_location") : null;
        ResourceLocation interestPoint = locationJson.has("interest_point")
                ? requireId(GsonHelper.getAsString(locationJson, "interest_point"),
                "objective.location.interest_point") : null;
        ResourceLocation fallbackStructure = locationJson.has("fallback_structure")
                ? requireId(GsonHelper.getAsString(locationJson, "fallback_structure"),
                "objective.location.fallback_structure") : null;
        // Exactly one of structure_tag or authored_location is allowed. Setting both, or neither,
        // is rejected.
        if ((structureTag == null) == (authoredLocation == null)) {
            throw new IllegalArgumentException(
                    "objective.location must define exactly one of structure_tag or authored_location");
        }
        // A structure-tag search must name a fallback structure so that the objective still has a
        // route if the search finds nothing.
        if (structureTag != null && fallbackStructure == null) {
            throw new IllegalArgumentException(
                    "Structure-backed location quest " + questId + " must define fallback_structure"
                            + " so a bounded natural search cannot leave an active physical objective without a route");
        }
        // The followup quest ids keep the order they have in the JSON array.
        List<ResourceLocation> anchorFollowupQuests = new ArrayList<>();
        if (locationJson.has("anchor_followup_quests")) {
            int followupIndex = 0;
            for (var element : GsonHelper.getAsJsonArray(locationJson, "anchor_followup_quests")) {
                anchorFollowupQuests.add(requireId(
                        GsonHelper.convertToString(element,
                                "objective.location.anchor_followup_quests[" + followupIndex + "]"),
                        "objective.location.anchor_followup_quests[" + followupIndex + "]"));
                followupIndex++;
            }
        }
        // Negative distances are floored at 0. Because the maximum defaults to 0, a positive
        // minimum without a maximum fails the check at 419; for example, min 100 with max 0 is
        // rejected.
        int minimumDistanceFromOrigin = Math.max(0,
                GsonHelper.getAsInt(locationJson, "minimum_distance_from_origin_blocks", 0));
        int maximumDistanceFromOrigin = Math.max(0,
                GsonHelper.getAsInt(locationJson, "max_distance_from_origin_blocks", 0));
        // The separation quest and the separation blocks must be authored together, which the
        // check at 423 enforces.
        ResourceLocation minimumSeparationFromQuest = locationJson.has("minimum_separation_from_quest")
                ? requireId(GsonHelper.getAsString(locationJson, "minimum_separation_from_quest"),
                "objective.location.minimum_separation_from_quest") : null;
        int minimumSeparationBlocks = Math.max(0,
                GsonHelper.getAsInt(locationJson, "minimum_separation_blocks", 0));
        // Fast travel is enabled unless fast_travel is explicitly false.
        boolean fastTravelEnabled = GsonHelper.getAsBoolean(locationJson, "fast_travel", true);
        BlockPos fastTravelOffset = BlockPos.ZERO;
        if (locationJson.has("fast_travel_offset")) {
            // An offset is meaningless without fast travel, so authoring both fast_travel=false
            // and an offset is rejected.
            if (!fastTravelEnabled) {
                throw new IllegalArgumentException("Location quest " + questId
                        + " cannot define fast_travel_offset when fast_travel=false");
            }
            JsonObject offsetJson = GsonHelper.getAsJsonObject(locationJson, "fast_travel_offset");
            int offsetX = GsonHelper.getAsInt(offsetJson, "x", 0);
            int offsetY = GsonHelper.getAsInt(offsetJson, "y", 0);
            int offsetZ = GsonHelper.getAsInt(offsetJson, "z", 0);
            if (offsetX < -MAX_FAST_TRAVEL_OFFSET_BLOCKS || offsetX > MAX_FAST_TRAVEL_OFFSET_BLOCKS
                    || offsetY < -MAX_FAST_TRAVEL_OFFSET_BLOCKS || offsetY > MAX_FAST_TRAVEL_OFFSET_BLOCKS
                    || offsetZ < -MAX_FAST_TRAVEL_OFFSET_BLOCKS || offsetZ > MAX_FAST_TRAVEL_OFFSET_BLOCKS) {
                throw new IllegalArgumentException("Location quest " + questId
                        + " has a fast-travel offset outside +/-"
                        + MAX_FAST_TRAVEL_OFFSET_BLOCKS + " blocks");
            }
            // If no offset is authored, fastTravelOffset stays BlockPos.ZERO.
            fastTravelOffset = new BlockPos(offsetX, offsetY, offsetZ);
        }
        // The search radius has a floor of 16 chunks and defaults to 256. The arrival radius has a
        // floor of 4 blocks and defaults to 28. search_origin is true only for the exact text
        // "world_spawn", so any other value, including a misspelling, means the player.
        QuestLocationDefinition location = new QuestLocationDefinition(
                GsonHelper.getAsString(locationJson, "name"),
                requireId(GsonHelper.getAsString(locationJson, "dimension", "minecraft:overworld"),
                        "objective.location.dimension"), structureTag,
                Math.max(16, GsonHelper.getAsInt(locationJson, "search_radius_chunks", 256)),
                Math.max(4, GsonHelper.getAsInt(locationJson, "arrival_radius_blocks", 28)),
                Math.clamp(GsonHelper.getAsInt(locationJson, "navigation_precision_blocks", 0), 0,
                        MAX_NAVIGATION_PRECISION_BLOCKS),
                "world_spawn".equals(GsonHelper.getAsString(locationJson, "search_origin", "player")),
                minimumDistanceFromOrigin, maximumDistanceFromOrigin, minimumSeparationFromQuest,
                minimumSeparationBlocks, fallbackStructure, authoredLocation, interestPoint,
                fastTravelEnabled, fastTravelOffset,
                GsonHelper.getAsBoolean(locationJson, "required_route", false), List.copyOf(anchorFollowupQuests));
        if (minimumDistanceFromOrigin > maximumDistanceFromOrigin) {
            throw new IllegalArgumentException(
                    "Location quest " + questId + " has a minimum distance greater than its maximum distance");
        }
        // The separation blocks were floored at 0, so an authored -5 counts as 0. Naming a quest
        // with 0 blocks, or giving blocks without a quest, is rejected.
        if ((minimumSeparationFromQuest == null) != (minimumSeparationBlocks == 0)) {
            throw new IllegalArgumentException(
                    "Location quest " + questId + " must define minimum_separation_from_quest"
                            + " and a positive minimum_separation_blocks together");
        }
        // A natural interest point is allowed only on a required route.
        if (interestPoint != null && !location.requiredRoute()) {
            throw new IllegalArgumentException("Resolved natural interest point quest " + questId
                    + " must use required_route=true");
        }
        // The fallback structure and interest-point routes both require searching from world
        // spawn.
        if (location.fallbackStructure() != null || location.interestPoint() != null) {
            if (!location.searchFromWorldSpawn()) {
                throw new IllegalArgumentException(
                        "Prepared fallback and interest-point routes must use search_origin=world_spawn: "
                                + questId);
            }
        }
        // A required route needs a maximum distance between 1 and 4096 and at least one of
        // fallback, authored location or interest point. For example, a required route with max
        // 5000 is rejected.
        if (location.requiredRoute()) {
            if (location.maxDistanceFromOriginBlocks() <= 0
                    || location.maxDistanceFromOriginBlocks() > MAIN_LOCATION_MAX_DISTANCE_BLOCKS
                    || location.fallbackStructure() == null && location.authoredLocation() == null
                    && location.interestPoint() == null) {
                throw new IllegalArgumentException("Required location quest " + questId
                        + " must define a fallback or authored location and a maximum distance from 1 to "
                        + MAIN_LOCATION_MAX_DISTANCE_BLOCKS + " blocks");
            }
        }
        return location;
    }

    // ResourceLocation.tryParse returns null instead of throwing. This converts that null into an
    // IllegalArgumentException that carries the field path and the raw text.
    private static ResourceLocation requireId(String raw, String field) {
        ResourceLocation id = ResourceLocation.tryParse(raw);
        if (id == null) throw new IllegalArgumentException("Invalid resource location in " + field + ": " + raw);
        return id;
    }

    // Only the two crafting aliases are mapped. Every other string passes through unchanged and is
    // checked later by the branches in fromJson.
    private static String normalizeObjectiveType(String objectiveType) {
        return switch (objectiveType) {
            case "craft_item", "smelt_item" -> "obtain_item";
            default -> objectiveType;
        };
    }

    // Builds one kill target from the entity id, optional aliases, optional highlighted entities,
    // optional per-entity texts and a count. It then checks that each text key refers to an entity
    // the target tracks.
    private static QuestKillTarget parseKillTarget(JsonObject json, String field) {
        ResourceLocation entityId = requireId(GsonHelper.getAsString(json, "entity"), field + ".entity");
        List<ResourceLocation> aliases = new ArrayList<>();
        if (json.has("aliases")) {
            int aliasIndex = 0;
            for (var element : GsonHelper.getAsJsonArray(json, "aliases")) {
                aliases.add(requireId(GsonHelper.convertToString(element, field + ".aliases[" + aliasIndex + "]"),
                        field + ".aliases[" + aliasIndex + "]"));
                aliasIndex++;
            }
        }
        List<ResourceLocation> highlightedEntities = new ArrayList<>();
        if (json.has("highlight_entities")) {
            int highlightIndex = 0;
            for (var element : GsonHelper.getAsJsonArray(json, "highlight_entities")) {
                highlightedEntities.add(requireId(
                        GsonHelper.convertToString(element,
                                field + ".highlight_entities[" + highlightIndex + "]"),
                        field + ".highlight_entities[" + highlightIndex + "]"));
                highlightIndex++;
            }
        }
        // LinkedHashMap keeps the JSON key order. Each key must parse as an id, and each value
        // must be a non-blank string.
        Map<ResourceLocation, String> entityObjectiveTexts = new LinkedHashMap<>();
        if (json.has("entity_objective_texts")) {
            JsonObject textObject = GsonHelper.getAsJsonObject(json, "entity_objective_texts");
            for (Map.Entry<String, JsonElement> entry : textObject.entrySet()) {
                ResourceLocation textEntityId = requireId(entry.getKey(),
                        field + ".entity_objective_texts." + entry.getKey());
                String text = GsonHelper.convertToString(entry.getValue(),
                        field + ".entity_objective_texts." + entry.getKey());
                if (text.isBlank()) {
                    throw new IllegalArgumentException(
                            field + ".entity_objective_texts." + entry.getKey() + " must not be blank");
                }
                entityObjectiveTexts.put(textEntityId, text);
            }
        }
        // The count defaults to 1 and is floored at 1, so a count of 0 becomes 1.
        QuestKillTarget result = new QuestKillTarget(
                entityId, aliases, highlightedEntities, entityObjectiveTexts,
                Math.max(1, GsonHelper.getAsInt(json, "count", 1)));
        // This check runs after construction because it relies on the target's own
        // matchesHighlight. Any text key that the target does not match fails the parse.
        for (ResourceLocation textEntityId : entityObjectiveTexts.keySet()) {
            if (!result.matchesHighlight(textEntityId)) {
                throw new IllegalArgumentException(
                        field + ".entity_objective_texts contains untracked entity " + textEntityId);
            }
        }
        return result;
    }

    // Boss lair values are floored rather than rejected. quest_target_only defaults to true, and
    // activation_mode defaults to "proximity".
    private static QuestBossLairDefinition parseBossLair(JsonObject objective) {
        JsonObject lair = GsonHelper.getAsJsonObject(objective, "boss_lair");
        boolean spawnAtAnchor = GsonHelper.getAsBoolean(lair, "spawn_at_anchor", false);
        // Spawning at the anchor forces both spawn distances to 0 and ignores any authored values.
        // Otherwise the minimum is at least 4 and defaults to 8.
        int minimumSpawnDistance = spawnAtAnchor ? 0
                : Math.max(4, GsonHelper.getAsInt(lair, "minimum_spawn_distance_blocks", 8));
        // The maximum is raised to at least the minimum, so min 10 with max 6 stores 10 and 10.
        int maximumSpawnDistance = spawnAtAnchor ? 0
                : Math.max(minimumSpawnDistance, GsonHelper.getAsInt(lair, "maximum_spawn_distance_blocks", 18));
        // The activation radius has a floor of 16 and defaults to 96. The spawn delay has a floor
        // of 0 ticks and defaults to 40. The number of spawns has a floor of 1 and defaults to 3.
        // Both containment values default to 0.
        return new QuestBossLairDefinition(
                GsonHelper.getAsBoolean(lair, "quest_target_only", true),
                QuestBossActivationMode.fromId(GsonHelper.getAsString(lair, "activation_mode", "proximity")),
                Math.max(16, GsonHelper.getAsInt(lair, "activation_radius_blocks", 96)),
                minimumSpawnDistance, maximumSpawnDistance,
                Math.max(0, GsonHelper.getAsInt(lair, "spawn_delay_ticks", 40)),
                Math.max(1, GsonHelper.getAsInt(lair, "maximum_spawns", 3)),
                spawnAtAnchor,
                Math.max(0, GsonHelper.getAsInt(lair, "containment_radius_blocks", 0)),
                Math.max(0, GsonHelper.getAsInt(lair, "containment_vertical_blocks", 0)));
    }

    // fromJson calls this only when loot_sources or ensure_loot_source is present. An empty list
    // can therefore arise only from an empty loot_sources array with no ensured entity.
    private static QuestLootSourceDefinition parseLootSources(JsonObject objective) {
        List<ResourceLocation> entityIds = new ArrayList<>();
        if (objective.has("loot_sources")) {
            int sourceIndex = 0;
            for (var element : GsonHelper.getAsJsonArray(objective, "loot_sources")) {
                entityIds.add(requireId(
                        GsonHelper.convertToString(element, "objective.loot_sources[" + sourceIndex + "]"),
                        "objective.loot_sources[" + sourceIndex + "]"));
                sourceIndex++;
            }
        }
        ResourceLocation ensuredEntityId = null;
        int ensuredCount = 0;
        int maximumEnsuredSpawns = 0;
        ResourceLocation anchorStructureTag = null;
        int anchorSearchRadiusChunks = 16;
        if (objective.has("ensure_loot_source")) {
            JsonObject ensure = GsonHelper.getAsJsonObject(objective, "ensure_loot_source");
            ensuredEntityId = requireId(GsonHelper.getAsString(ensure, "entity"), "objective.ensure_loot_source.entity");
            // The ensured entity also counts as a loot source. It is appended once and is not
            // added again if it is already listed.
            if (!entityIds.contains(ensuredEntityId)) {
                entityIds.add(ensuredEntityId);
            }
            ensuredCount = Math.max(1, GsonHelper.getAsInt(ensure, "count", 1));
            // The maximum number of spawns is never below the ensured count, so count 3 with
            // maximum_spawns 2 stores 3.
            maximumEnsuredSpawns = Math.max(ensuredCount, GsonHelper.getAsInt(ensure, "maximum_spawns", ensuredCount));
            if (ensure.has("anchor_structure_tag")) {
                anchorStructureTag = requireId(
                        GsonHelper.getAsString(ensure, "anchor_structure_tag"),
                        "objective.ensure_loot_source.anchor_structure_tag");
            }
            // The radius has a floor of 1. Without an ensure section, it keeps the default of 16
            // and the ensured count stays 0.
            anchorSearchRadiusChunks = Math.max(1, GsonHelper.getAsInt(ensure, "anchor_search_radius_chunks", 16));
        }
        if (entityIds.isEmpty()) {
            throw new IllegalArgumentException("obtain_item loot source list must not be empty");
        }
        return new QuestLootSourceDefinition(
                entityIds, ensuredEntityId, ensuredCount, maximumEnsuredSpawns, anchorStructureTag,
                anchorSearchRadiusChunks);
    }

    // A NONE result is accepted only when the raw text is "none", in any letter case. Any other
    // text that resolves to NONE is reported as an unknown class.
    private static PlayerClass parseClass(String raw) {
        PlayerClass playerClass = PlayerClass.fromId(raw);
        if (playerClass == PlayerClass.NONE && !"none".equalsIgnoreCase(raw)) {
            throw new IllegalArgumentException("Unknown required_class: " + raw);
        }
        return playerClass;
    }
}
