/*
 * Rebuilds the table of skill definitions on every server resource reload from all JSON files
 * under owned_combat_skills. Each file maps skill ids to definition objects. The new table
 * replaces the old one only if every file parses and the total stays within 512; callers read the
 * current table and can compare revision numbers to see when it changed.
 */
package com.elneren.megacore.combat;

import com.google.gson.JsonParser;
import com.elneren.megacore.MegaCore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

public final class CombatSkillRepository {
    public static final List<String> BOOK_SKILLS = List.of(
            "roll", "step", "guard", "impact_guard", "parrying",
            "adaptive_skin", "adrenaline_fiend", "berserker",
            "bonebreaker", "catharsis", "death_harvest",
            "emergency_escape", "endurance", "forbidden_strength",
            "hypervitality", "stamina_pillager", "swordmaster",
            "technician", "vengeance", "meteor_slam", "revelation",
            "demolition_leap", "phantom_ascent");
    /**
     * Volatile so that readers on other threads see a newly built map as soon as it is swapped in.
     * Map.copyOf keeps no insertion order.
     */
    private static volatile Map<String, CombatSkillDefinition> all = Map.of();
    private static int revision;

    private CombatSkillRepository() {
    }

    public static Map<String, CombatSkillDefinition> all() {
        return all;
    }

    public static CombatSkillDefinition get(String id) {
        return all.get(id);
    }

    public static int revision() {
        return revision;
    }

    public static void register() {
        // Registers the loader on each AddReloadListenerEvent, so it runs whenever the server's
        // data is reloaded.
        NeoForge.EVENT_BUS.addListener((AddReloadListenerEvent event) -> event
                .addListener((ResourceManagerReloadListener) CombatSkillRepository::load));
    }

    private static void load(ResourceManager resources) {
        var loaded = new LinkedHashMap<String, CombatSkillDefinition>();
        var errors = new ArrayList<String>();
        resources.listResources("owned_combat_skills", id -> id.getPath().endsWith(".json"))
                .entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                    try (var reader = entry.getValue().openAsReader()) {
                        var definitions = JsonParser.parseReader(reader).getAsJsonObject();
                        for (var skill : definitions.entrySet())
                            loaded.put(skill.getKey(), CombatSkillDefinition.parse(
                                    skill.getKey(), skill.getValue().getAsJsonObject()));
                    } catch (Exception exception) {
                        // A bad file is recorded and the others still load, so a single reload
                        // reports all broken files together.
                        errors.add(entry.getKey() + ": " + exception.getMessage());
                    }
                });
        if (loaded.size() > 512)
            errors.add("At most 512 combat skills are supported");
        if (!errors.isEmpty())
            throw new IllegalStateException("Owned combat skills: " + String.join("; ", errors));
        all = Map.copyOf(loaded);
        // Bumped only after a successful swap.
        revision++;
        MegaCore.LOGGER.info("Loaded {} owned combat disciplines", loaded.size());
    }
}
