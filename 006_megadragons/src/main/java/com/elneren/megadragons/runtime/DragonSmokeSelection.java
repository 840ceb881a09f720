/*
 * Parses a smoke-test selection from Properties: a scope of "full" or "combat", plus
 * comma-separated profile and attack filters that default to "all". Full scope forbids filters.
 * The chosen profiles and attacks are combined into "profile/attack" case names.
 */
package com.elneren.megadragons.runtime;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

record DragonSmokeSelection(
        boolean full,
        List<String> profiles,
        List<DragonAttackChoice> attacks
) {
    static DragonSmokeSelection read(Properties properties, List<String> knownProfiles) {
        // The scope is trimmed and lower-cased before checking, so " Combat " is accepted.
        String scope = properties.getProperty("megadragons.smoke.scope", "full")
                .trim().toLowerCase(Locale.ROOT);
        if (!scope.equals("full") && !scope.equals("combat")) {
            throw new IllegalArgumentException("Unknown B16 scope: " + scope);
        }
        String profiles = properties.getProperty("megadragons.smoke.profiles", "all");
        String attacks = properties.getProperty("megadragons.smoke.attacks", "all");
        // Either property holding anything but "all" (case-insensitive) counts as a filter.
        boolean filtered = !profiles.trim().equalsIgnoreCase("all")
                || !attacks.trim().equalsIgnoreCase("all");
        if (scope.equals("full") && filtered) {
            throw new IllegalArgumentException("Filtered B16 coverage requires combat scope");
        }
        return new DragonSmokeSelection(
                scope.equals("full"),
                select(profiles, knownProfiles),
                select(
                        attacks,
                        Arrays.stream(DragonAttackChoice.values())
                                .map(Enum::name)
                                .toList()).stream().map(DragonAttackChoice::valueOf).toList());
    }

    /**
     * Requested names are trimmed and upper-cased, so allowed names must be upper-case to match.
     * The limit of -1 keeps empty trailing entries, so "A," fails on an empty name. The result
     * keeps allowed's order and drops duplicates: "b,a,b" over [A, B] gives [A, B].
     */
    private static List<String> select(String csv, List<String> allowed) {
        if (csv.trim().equalsIgnoreCase("all")) return List.copyOf(allowed);
        List<String> requested = Arrays.stream(csv.split(",", -1))
                .map(String::trim)
                .map(s -> s.toUpperCase(Locale.ROOT))
                .toList();
        for (String name : requested) {
            if (!allowed.contains(name)) {
                throw new IllegalArgumentException(
                        "Unknown B16 selection: " + name + "; allowed=" + allowed);
            }
        }
        return allowed.stream().filter(requested::contains).toList();
    }

    String scope() {
        return full ? "full" : "combat";
    }

    String marker() {
        return full ? "B16_SMOKE" : "B16_COMBAT_SMOKE";
    }

    /**
     * Every profile paired with every attack, profile first: profiles [A, B] and attacks [X] give
     * A/X then B/X.
     */
    List<String> cases() {
        return profiles.stream()
                .flatMap(profile -> attacks.stream()
                        .map(attack -> profile + "/" + attack))
                .toList();
    }
}
