/*
 * normalize rebuilds a player's unlocked-talent set. Each stored id is renamed through sharedId,
 * and ids with no current definition are dropped. Talents whose prerequisites are not all still
 * unlocked are then removed repeatedly until a pass removes nothing, so losing one talent also
 * drops those that depended on it. When the result matches the stored set, the same data object
 * comes back.
 */
package com.elneren.megacore.skills;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Maps stored talent ids to their shared ids and drops unlocks whose prerequisites are no longer met. */
public final class ClassTalentMigration {
    private ClassTalentMigration() {
    }

    /**
     * Adds the shared_ prefix if it is missing, then folds the listed class-specific ids into
     * shared_damage_1..4 and keeps the namespace. For example, megacore:warrior_keen_edge becomes
     * megacore:shared_damage_1, while an id that already has the prefix and is not listed stays
     * unchanged.
     */
    public static ResourceLocation sharedId(final ResourceLocation id) {
        String path = id.getPath();
        if (!path.startsWith("shared_")) {
            path = "shared_" + path;
        }
        path = switch (path) {
            case "shared_warrior_shattering_angle",
                 "shared_warrior_keen_edge",
                 "shared_archer_piercing_fletching" -> "shared_damage_1";
            case "shared_warrior_relentless_force",
                 "shared_warrior_ruthless_strike",
                 "shared_archer_opening_hunt" -> "shared_damage_2";
            case "shared_warrior_siege_mastery",
                 "shared_warrior_final_sentence",
                 "shared_archer_relentless_hunter" -> "shared_damage_3";
            case "shared_warrior_no_shelter",
                 "shared_warrior_perfect_cleave",
                 "shared_archer_finish_the_hunt" -> "shared_damage_4";
            default -> path;
        };
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path);
    }

    public static ClassProgressData normalize(
            final ClassProgressData current,
            final Collection<ClassTalentDefinition> definitions) {
        final Map<ResourceLocation, ClassTalentDefinition> byId = new LinkedHashMap<>();
        // If two definitions share an id, the later one replaces the earlier one.
        for (final ClassTalentDefinition definition : definitions) {
            byId.put(definition.id(), definition);
        }
        final Set<ResourceLocation> migrated = new LinkedHashSet<>();
        for (final ResourceLocation unlocked : current.unlockedTalents()) {
            final ResourceLocation resolved = sharedId(unlocked);
            if (byId.containsKey(resolved)) {
                migrated.add(resolved);
            }
        }

        boolean changed;
        do {
            // byId.get never returns null here, because only ids found in byId were added. If A is
            // gone, B (which needs A) is removed, and C (which needs B) is removed in the same
            // pass or a later one.
            changed = migrated.removeIf(id -> !migrated.containsAll(byId.get(id).prerequisites()));
        } while (changed);
        // The same object is returned when the contents match; otherwise a copy carries the
        // normalized set.
        return migrated.equals(current.unlockedTalents()) ? current : current.withNormalizedTalents(migrated);
    }
}
