/*
 * Holds the boss action-budget profiles read from boss_action_budgets, keyed by quest id in a
 * static map. load replaces the whole map and clear empties it. Files are read in order of their
 * string id, and each holds either one profile or a profiles array. A file that fails logs an
 * error and keeps only the profiles added before the failure, while other files still load. load
 * fills a local map and assigns the field only once, at the end.
 */
package com.elneren.megacore.combat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elneren.megacore.MegaCore;

import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

final class BossActionBudgetRepository {
    /**
     * Starts empty, so find returns empty and all returns nothing until the first load.
     */
    private static Map<ResourceLocation, BossActionBudgetProfile> profilesByQuest = Map.of();

    private BossActionBudgetRepository() {
    }

    static void load(ResourceManager resourceManager) {
        Map<ResourceLocation, BossActionBudgetProfile> loaded = new LinkedHashMap<>();
        // Sorting by id string makes duplicate handling repeatable: the earlier file's profile is
        // kept and the later file fails.
        resourceManager.listResources("boss_action_budgets", id -> id.getPath().endsWith(".json"))
                .entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                .forEach(entry -> loadOne(entry.getKey(), entry.getValue(), loaded));
        // Copied and wrapped, so the values view returned by all cannot be changed by callers.
        profilesByQuest = Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
        MegaCore.LOGGER.info("Loaded action budgets for {} story-boss encounter(s)", profilesByQuest.size());
    }

    static Optional<BossActionBudgetProfile> find(ResourceLocation questId) {
        return Optional.ofNullable(profilesByQuest.get(questId));
    }

    static Collection<BossActionBudgetProfile> all() {
        return profilesByQuest.values();
    }

    static void clear() {
        profilesByQuest = Map.of();
    }

    private static void loadOne(ResourceLocation resourceId, Resource resource,
                                Map<ResourceLocation, BossActionBudgetProfile> loaded) {
        try (Reader reader = resource.openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.has("profiles")) {
                int index = 0;
                for (JsonElement element : GsonHelper.getAsJsonArray(root, "profiles")) {
                    // Each array entry gets its own id from the path and index, e.g. entry 1 of
                    // mod:boss_action_budgets/x.json becomes mod:boss_action_budgets/x/1.
                    add(BossActionBudgetProfile.fromJson(
                            ResourceLocation.fromNamespaceAndPath(resourceId.getNamespace(),
                                    resourceId.getPath().replace(".json", "") + "/" + index++),
                            element.getAsJsonObject()), loaded);
                }
            } else {
                add(BossActionBudgetProfile.fromJson(resourceId, root), loaded);
            }
        } catch (Exception exception) {
            // Catching every exception keeps one bad file from stopping the rest of the reload.
            MegaCore.LOGGER.error("Could not load boss action budgets from {}", resourceId, exception);
        }
    }

    private static void add(BossActionBudgetProfile profile,
                            Map<ResourceLocation, BossActionBudgetProfile> loaded) {
        // putIfAbsent keeps the first profile for a quest. The exception reaches loadOne's catch,
        // which logs the later file and skips its remaining entries.
        BossActionBudgetProfile previous = loaded.putIfAbsent(profile.questId(), profile);
        if (previous != null) {
            throw new IllegalArgumentException("Duplicate boss action profile for " + profile.questId()
                    + ": " + previous.id() + " and " + profile.id());
        }
    }
}
