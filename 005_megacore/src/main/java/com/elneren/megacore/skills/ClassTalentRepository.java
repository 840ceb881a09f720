/*
 * Loads class talent trees from JSON resources into two static lookups: one tree per player class,
 * and every talent by its id. load scans megacore JSON files under class_talents in sorted id
 * order and hands each one to loadOne, which fills scratch maps. After all files are in, load
 * checks prerequisites across all trees and only then publishes read-only copies. A file that
 * fails to parse or validate is logged and skipped without touching the scratch maps. A failed
 * prerequisite check throws out of load and leaves the previously published maps in place.
 */
package com.elneren.megacore.skills;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elneren.megacore.MegaCore;
import com.elneren.megacore.classes.PlayerClass;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.GsonHelper;

public final class ClassTalentRepository {
    /**
     * Empty until the first successful load, so lookups made earlier find nothing. It is replaced
     * as a whole on each load and never changed in place.
     */
    private static Map<PlayerClass, ClassTalentTreeDefinition> trees = Map.of();
    /**
     * Keyed by talent id across all classes. Iteration order follows file order, then branch
     * order, then talent order.
     */
    private static Map<ResourceLocation, ClassTalentDefinition> talents = Map.of();

    private ClassTalentRepository() {
    }

    public static void load(MinecraftServer server) {
        Map<PlayerClass, ClassTalentTreeDefinition> loadedTrees = new EnumMap<>(PlayerClass.class);
        Map<ResourceLocation, ClassTalentDefinition> loadedTalents = new LinkedHashMap<>();

        // Sorting by the full id string makes the load order the same on every run. In that order,
        // the first file keeps a contested class or talent id, and later files that repeat it are
        // rejected.
        server.getResourceManager()
                .listResources("class_talents", id -> id.getNamespace().equals("megacore") && id.getPath().endsWith(".json"))
                .entrySet()
                .stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                .forEach(entry -> loadOne(entry.getKey(), entry.getValue(), loadedTrees, loadedTalents));

        // Runs only after every file is loaded, because a prerequisite may name a talent from a
        // file that sorts later. On failure it throws before the static fields are assigned.
        validatePrerequisites(loadedTrees, loadedTalents);
        // Copies the scratch maps into fresh maps wrapped read-only, so nothing holding the
        // scratch maps can alter the published set.
        trees = Collections.unmodifiableMap(new EnumMap<>(loadedTrees));
        talents = Collections.unmodifiableMap(new LinkedHashMap<>(loadedTalents));
        MegaCore.LOGGER.info("Loaded {} class talent tree(s) with {} talent(s)",
                trees.size(),
                talents.size());
    }

    /**
     * Everything from one file is staged in local collections and merged into the shared maps only
     * after the whole file has passed, so a file rejected midway adds nothing.
     */
    private static void loadOne(
            ResourceLocation resourceId,
            Resource resource,
            Map<PlayerClass, ClassTalentTreeDefinition> loadedTrees,
            Map<ResourceLocation, ClassTalentDefinition> loadedTalents) {
        try (Reader reader = resource.openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            PlayerClass playerClass = PlayerClass.fromId(GsonHelper.getAsString(root, "class"));
            if (!playerClass.isDefined()) {
                throw new IllegalArgumentException("Unsupported class talent tree: " + playerClass.id());
            }

            List<ClassTalentBranchDefinition> branches = new ArrayList<>();
            Set<String> branchIds = new LinkedHashSet<>();
            Map<ResourceLocation, ClassTalentDefinition> fileTalents = new LinkedHashMap<>();
            for (JsonElement branchElement : GsonHelper.getAsJsonArray(root, "branches")) {
                JsonObject branchJson = branchElement.getAsJsonObject();
                String branchId = normalizeBranchId(GsonHelper.getAsString(branchJson, "id"));
                // Ids are compared after normalization, so "Fire" and " fire " in the same file
                // count as duplicates.
                if (!branchIds.add(branchId)) {
                    throw new IllegalArgumentException("Duplicate branch " + branchId + " for " + playerClass.id());
                }
                // A missing accent_color falls back to a fixed default; a malformed one throws and
                // the whole file is skipped.
                int accentColor = parseColor(GsonHelper.getAsString(branchJson, "accent_color", "#D6A84B"));
                List<ClassTalentDefinition> branchTalents = new ArrayList<>();
                for (JsonElement talentElement : GsonHelper.getAsJsonArray(branchJson, "talents")) {
                    ClassTalentDefinition talent = parseTalent(talentElement.getAsJsonObject(), branchId);
                    // Checks earlier files first. Because of short-circuiting, put runs only when
                    // no earlier file has the id, and a non-null result from put means the id
                    // repeats within this file.
                    if (loadedTalents.containsKey(talent.id()) || fileTalents.put(talent.id(), talent) != null) {
                        throw new IllegalArgumentException("Duplicate class talent id: " + talent.id());
                    }
                    branchTalents.add(talent);
                }
                branches.add(new ClassTalentBranchDefinition(
                        branchId,
                        GsonHelper.getAsString(branchJson, "title_key"),
                        accentColor,
                        branchTalents));
            }
            // The record constructor enforces the branch count, so a wrong count throws here and
            // the file is dropped.
            ClassTalentTreeDefinition tree = new ClassTalentTreeDefinition(playerClass, branches);
            // Checked after the full parse, so a second file for the same class is parsed
            // completely and then discarded.
            if (loadedTrees.containsKey(playerClass)) {
                throw new IllegalArgumentException("Duplicate class talent tree for " + playerClass.id());
            }
            loadedTrees.put(playerClass, tree);
            loadedTalents.putAll(fileTalents);
            MegaCore.LOGGER.debug("Loaded class talent tree for {} from {}", playerClass.id(), resourceId);
        } catch (Exception exception) {
            MegaCore.LOGGER.error("Could not load class talent tree {}", resourceId, exception);
        }
    }

    /**
     * The id, title_key, description_key, icon and effects fields are required, and GsonHelper
     * throws if any is missing. Prerequisites default to empty, row and column to 0, cost to 1,
     * and required_investment to 0.
     */
    private static ClassTalentDefinition parseTalent(JsonObject json, String branchId) {
        JsonArray rawPrerequisites = GsonHelper.getAsJsonArray(json, "prerequisites", new JsonArray());
        List<ResourceLocation> prerequisites = new ArrayList<>(rawPrerequisites.size());
        for (JsonElement element : rawPrerequisites) {
            // A prerequisite entry that is not a string, or not a valid resource location, throws
            // and rejects the file.
            prerequisites.add(requireId(element.getAsString(), "prerequisites"));
        }

        JsonArray rawEffects = GsonHelper.getAsJsonArray(json, "effects");
        List<ClassTalentEffect> effects = new ArrayList<>(rawEffects.size());
        for (JsonElement element : rawEffects) {
            effects.add(ClassTalentEffect.fromJson(element.getAsJsonObject()));
        }

        return new ClassTalentDefinition(
                requireId(GsonHelper.getAsString(json, "id"), "id"),
                GsonHelper.getAsString(json, "title_key"),
                GsonHelper.getAsString(json, "description_key"),
                requireId(GsonHelper.getAsString(json, "icon"), "icon"),
                branchId,
                GsonHelper.getAsInt(json, "row", 0),
                GsonHelper.getAsInt(json, "column", 0),
                GsonHelper.getAsInt(json, "cost", 1),
                GsonHelper.getAsInt(json, "required_investment", 0),
                prerequisites,
                effects);
    }

    /**
     * Each prerequisite must exist among all loaded talents and have the same branch id string as
     * the talent that lists it.
     */
    private static void validatePrerequisites(
            Map<PlayerClass, ClassTalentTreeDefinition> loadedTrees,
            Map<ResourceLocation, ClassTalentDefinition> loadedTalents) {
        for (ClassTalentTreeDefinition tree : loadedTrees.values()) {
            for (ClassTalentBranchDefinition branch : tree.branches()) {
                for (ClassTalentDefinition talent : branch.talents()) {
                    for (ResourceLocation prerequisiteId : talent.prerequisites()) {
                        ClassTalentDefinition prerequisite = loadedTalents.get(prerequisiteId);
                        if (prerequisite == null) {
                            throw new IllegalStateException("Talent " + talent.id() + " requires missing talent " + prerequisiteId);
                        }
                        if (!prerequisite.branchId().equals(talent.branchId())) {
                            throw new IllegalStateException("Talent prerequisites cannot cross branches: " + talent.id());
                        }
                    }
                }
            }
        }
    }

    public static Optional<ClassTalentTreeDefinition> treeFor(PlayerClass playerClass) {
        return Optional.ofNullable(trees.get(playerClass));
    }

    public static Optional<ClassTalentDefinition> get(ResourceLocation id) {
        return Optional.ofNullable(talents.get(id));
    }

    /**
     * Talents come out branch by branch in declared order; a class with no loaded tree gives an
     * empty list.
     */
    public static List<ClassTalentDefinition> forClass(PlayerClass playerClass) {
        return treeFor(playerClass).stream()
                .flatMap(tree -> tree.branches().stream())
                .flatMap(branch -> branch.talents().stream())
                .toList();
    }

    /**
     * Trims and lower-cases with the root locale, then accepts only ASCII lowercase letters,
     * digits and underscores. For example, " Fire_1 " becomes "fire_1", while "fire-1" or a blank
     * value throws. It is public so other code can normalize branch ids the same way.
     */
    public static String normalizeBranchId(String rawId) {
        String normalized = rawId == null ? "" : rawId.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty() || !normalized.matches("[a-z0-9_]+")) {
            throw new IllegalArgumentException("Invalid class talent branch id: " + rawId);
        }
        return normalized;
    }

    /**
     * Takes exactly six hex digits after an optional leading "#" and forces the alpha byte to
     * fully opaque, so "#102030" yields 0xFF102030. Non-hex text makes parseUnsignedInt throw, and
     * loadOne catches that.
     */
    private static int parseColor(String rawColor) {
        String normalized = rawColor == null ? "" : rawColor.trim();
        if (normalized.startsWith("#")) {
            normalized = normalized.substring(1);
        }
        if (normalized.length() != 6) {
            throw new IllegalArgumentException("Talent branch accent_color must be #RRGGBB");
        }
        return 0xFF000000 | Integer.parseUnsignedInt(normalized, 16);
    }

    private static ResourceLocation requireId(String raw, String field) {
        // tryParse returns null rather than throwing on malformed text; this turns that null into
        // an error that names the offending field.
        ResourceLocation id = ResourceLocation.tryParse(raw);
        if (id == null) {
            throw new IllegalArgumentException("Invalid resource location in " + field + ": " + raw);
        }
        return id;
    }
}
