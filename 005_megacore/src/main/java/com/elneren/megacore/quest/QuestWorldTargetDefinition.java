/*
 * Turns the world_target part of a quest objective's JSON into an immutable record and checks it
 * against the objective type. parse first works out an intrinsic kind from the objective type and
 * the location and loot-source flags. When an intrinsic kind exists, an explicit world_target is
 * only accepted as a provider override. Without one, world_target must be npc, provider or
 * semantic. The helpers below check extra keys, spawn counts and reason/type pairing, and the
 * compact constructor then enforces which optional field goes with which kind. Every failure
 * throws IllegalArgumentException naming the quest.
 */
package com.elneren.megacore.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Each nullable component belongs to exactly one kind, and the compact constructor rejects any
 * other combination.
 */
public record QuestWorldTargetDefinition(Kind kind,
                                         @Nullable ResourceLocation npcRole,
                                         @Nullable SemanticReason semanticReason,
                                         @Nullable SemanticReason pendingReason) {
    /**
     * LOCATION, KILL and LOOT_SOURCES come only from intrinsicKind; NPC and SEMANTIC come only
     * from a declared world_target; PROVIDER can come from either.
     */
    public enum Kind { LOCATION, KILL, LOOT_SOURCES, NPC, PROVIDER, SEMANTIC }

    public enum SemanticReason {
        INVENTORY("inventory"),
        CRAFTING("crafting"),
        PLAYER_ACTION("player_action"),
        PROGRESSION("progression"),
        COMBAT_CONTEXT("combat_context"),
        PLAYER_PLACEMENT("player_placement"),
        WORLD_MATERIALIZATION("world_materialization");

        private final String id;
        SemanticReason(String id) { this.id = id; }
        public String id() { return id; }
        /**
         * Input is trimmed and lower-cased, so " Crafting " resolves to CRAFTING. Null becomes an
         * empty string, which matches no id, so the error quotes the raw value.
         */
        static SemanticReason fromId(String raw, ResourceLocation questId) {
            String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            for (SemanticReason reason : values()) if (reason.id.equals(normalized)) return reason;
            throw new IllegalArgumentException(
                    "Quest " + questId + " has unsupported objective.world_target semantic reason: " + raw);
        }
    }

    public QuestWorldTargetDefinition {
        Objects.requireNonNull(kind, "kind");
        // The check runs both ways: an NPC target without a role fails just like a role on a
        // non-NPC kind.
        if ((kind == Kind.NPC) != (npcRole != null)) {
            throw new IllegalArgumentException("Only an NPC world target may carry npcRole");
        }
        // Same two-way pairing: SEMANTIC must have a reason, and no other kind may have one.
        if ((kind == Kind.SEMANTIC) != (semanticReason != null)) {
            throw new IllegalArgumentException("Only a semantic world target may carry semanticReason");
        }
        // Unlike the two checks above, this one runs one way only, because a provider may leave
        // pendingReason null.
        if (pendingReason != null && kind != Kind.PROVIDER) {
            throw new IllegalArgumentException("Only a provider world target may carry pendingReason");
        }
    }

    static QuestWorldTargetDefinition parse(ResourceLocation questId, JsonObject objective,
                                            String objectiveType, boolean hasLocation, boolean hasLootSources) {
        Kind intrinsic = intrinsicKind(objectiveType, hasLocation, hasLootSources);
        if (intrinsic != null) {
            if (!objective.has("world_target")) {
                // A kill objective with no declared target is still refused when its boss lair
                // could spawn more than one entity and more than one kill is needed.
                if (intrinsic == Kind.KILL && requiresConcreteEntitySetProvider(objective, objectiveType)) {
                    throw new IllegalArgumentException(
                            "Quest " + questId + " owns a finite multi-spawn kill set and "
                                    + "must declare objective.world_target type provider");
                }
                return new QuestWorldTargetDefinition(intrinsic, null, null, null);
            }
            JsonObject declared = GsonHelper.getAsJsonObject(objective, "world_target");
            String declaredType = GsonHelper.getAsString(declared, "type").trim().toLowerCase(Locale.ROOT);
            // The only override allowed for kill objectives is a bare provider, with no keys
            // besides type.
            if (intrinsic == Kind.KILL && "provider".equals(declaredType)) {
                rejectUnknownFields(declared, questId, declaredType, Set.of("type"));
                return new QuestWorldTargetDefinition(Kind.PROVIDER, null, null, null);
            }
            // Because hasLocation wins in intrinsicKind, this branch covers trigger_event
            // objectives that also carry a location; they may name a pending reason.
            if (intrinsic == Kind.LOCATION
                    && "trigger_event".equals(objectiveType)
                    && "provider".equals(declaredType)) {
                rejectUnknownFields(declared, questId, declaredType, Set.of("type", "pending_reason"));
                SemanticReason pending = declared.has("pending_reason")
                        ? SemanticReason.fromId(GsonHelper.getAsString(declared, "pending_reason"), questId)
                        : null;
                if (pending != null) {
                    validateSemanticCompatibility(questId, objectiveType, pending);
                }
                return new QuestWorldTargetDefinition(Kind.PROVIDER, null, null, pending);
            }
            // Every other declaration on an intrinsic kind lands here, including npc or semantic,
            // and provider on LOOT_SOURCES.
            throw new IllegalArgumentException(
                    "Quest " + questId + " has an intrinsic " + intrinsic
                            + " target and must not redefine objective.world_target");
        }
        // Objectives with no intrinsic kind have nothing to fall back on, so the target must be
        // declared.
        if (!objective.has("world_target")) {
            throw new IllegalArgumentException(
                    "Quest " + questId + " objective " + objectiveType
                            + " must declare objective.world_target as npc, provider, or semantic");
        }
        JsonObject target = GsonHelper.getAsJsonObject(objective, "world_target");
        String type = GsonHelper.getAsString(target, "type").trim().toLowerCase(Locale.ROOT);
        return switch (type) {
            case "npc" -> {
                rejectUnknownFields(target, questId, type, Set.of("type", "role"));
                // The role must parse as a resource location; requireId throws instead of
                // returning null.
                yield new QuestWorldTargetDefinition(Kind.NPC,
                        requireId(GsonHelper.getAsString(target, "role"),
                                "objective.world_target.role"), null, null);
            }
            case "provider" -> {
                rejectUnknownFields(target, questId, type, Set.of("type", "pending_reason"));
                SemanticReason pendingReason = target.has("pending_reason")
                        ? SemanticReason.fromId(GsonHelper.getAsString(target, "pending_reason"), questId)
                        : null;
                if (pendingReason != null) {
                    validateSemanticCompatibility(questId, objectiveType, pendingReason);
                }
                yield new QuestWorldTargetDefinition(Kind.PROVIDER, null, null, pendingReason);
            }
            // The reason key is required here, while for provider pending_reason is optional; both
            // go through the same compatibility check.
            case "semantic" -> {
                rejectUnknownFields(target, questId, type, Set.of("type", "reason"));
                SemanticReason reason = SemanticReason.fromId(
                        GsonHelper.getAsString(target, "reason"), questId);
                validateSemanticCompatibility(questId, objectiveType, reason);
                yield new QuestWorldTargetDefinition(Kind.SEMANTIC, null, reason, null);
            }
            default -> throw new IllegalArgumentException(
                    "Quest " + questId + " has unsupported objective.world_target type: " + type);
        };
    }

    /**
     * maximum_spawns defaults to 3 and counts default to 1, and all values are clamped to at least
     * 1. Example: maximum_spawns 0 becomes 1, so the result is false. With the default of 3, a
     * kill_entity with count 2 gives true. For kill_entities, targets with counts 1 and 1 add up
     * to 2, which also gives true.
     */
    private static boolean requiresConcreteEntitySetProvider(JsonObject objective, String objectiveType) {
        if (!objective.has("boss_lair")) return false;
        JsonObject lair = GsonHelper.getAsJsonObject(objective, "boss_lair");
        int maximumSpawns = Math.max(1, GsonHelper.getAsInt(lair, "maximum_spawns", 3));
        if (maximumSpawns <= 1) return false;
        if ("kill_entity".equals(objectiveType)) {
            return Math.max(1, GsonHelper.getAsInt(objective, "count", 1)) > 1;
        }
        int total = 0;
        // Any objective type other than kill_entity is read as having a targets array; each
        // entry's count is summed.
        for (JsonElement element : GsonHelper.getAsJsonArray(objective, "targets")) {
            JsonObject target = GsonHelper.convertToJsonObject(element, "objective.targets[]");
            total += Math.max(1, GsonHelper.getAsInt(target, "count", 1));
        }
        return total > 1;
    }

    @Nullable
    private static Kind intrinsicKind(String objectiveType, boolean hasLocation, boolean hasLootSources) {
        // Location is checked first, so a kill objective that also has a location is treated as
        // LOCATION, not KILL.
        if (hasLocation) return Kind.LOCATION;
        if ("kill_entity".equals(objectiveType) || "kill_entities".equals(objectiveType)) return Kind.KILL;
        return hasLootSources ? Kind.LOOT_SOURCES : null;
    }
    private static void validateSemanticCompatibility(ResourceLocation questId, String objectiveType,
                                                      SemanticReason reason) {
        // This switch expression has no default, so adding a SemanticReason constant will not
        // compile until it gets a case here.
        boolean compatible = switch (reason) {
            case INVENTORY -> "obtain_item".equals(objectiveType);
            case CRAFTING -> "obtain_item".equals(objectiveType) || "trigger_event".equals(objectiveType);
            case PLAYER_ACTION -> "trigger_event".equals(objectiveType)
                    || "use_class_skill".equals(objectiveType);
            // Only these six objective types accept PROGRESSION; any other type is incompatible.
            case PROGRESSION -> switch (objectiveType) {
                case "enhance_item", "level_weapon", "reach_campaign_power", "install_rune",
                     "unlock_skill", "spend_skill_points" -> true;
                default -> false;
            };
            case COMBAT_CONTEXT -> "kill_with_skill".equals(objectiveType)
                    || "kill_with_class_skill".equals(objectiveType)
                    || "use_class_skill".equals(objectiveType)
                    || "trigger_event".equals(objectiveType);
            case PLAYER_PLACEMENT -> "trigger_event".equals(objectiveType);
            case WORLD_MATERIALIZATION -> "trigger_event".equals(objectiveType);
        };
        if (!compatible) {
            throw new IllegalArgumentException("Quest " + questId + " cannot use semantic reason "
                    + reason.id() + " for objective type " + objectiveType);
        }
    }
    private static void rejectUnknownFields(JsonObject target, ResourceLocation questId, String type,
                                            Set<String> allowedFields) {
        // Unknown keys fail the parse rather than being ignored. Each allowed set includes type,
        // because the declaring object always carries it.
        for (String field : target.keySet()) {
            if (!allowedFields.contains(field)) {
                throw new IllegalArgumentException(
                        "Quest " + questId + " objective.world_target type " + type + " must not define " + field);
            }
        }
    }
    private static ResourceLocation requireId(String raw, String field) {
        // tryParse returns null instead of throwing on malformed input, and the null is turned
        // into an error that names the field.
        ResourceLocation id = ResourceLocation.tryParse(raw);
        if (id == null) throw new IllegalArgumentException("Invalid resource location in " + field + ": " + raw);
        return id;
    }
}
