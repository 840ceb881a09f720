// Stand-in for Spell Power's SpellSchools: the table of registered schools by id.
package net.spell_power.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SpellSchools {
    private static final Map<String, SpellSchool> SCHOOLS = new ConcurrentHashMap<>();

    private SpellSchools() {
    }

    /** Null when no school has this id ("namespace:path"). */
    public static SpellSchool getSchool(String id) {
        return id == null ? null : SCHOOLS.get(id);
    }

    /** A second school with a taken id is refused. */
    public static SpellSchool register(SpellSchool school) {
        SpellSchool previous = SCHOOLS.putIfAbsent(school.id.toString(), school);
        if (previous != null) throw new IllegalStateException("Spell school already registered: " + school.id);
        return school;
    }

    /** Marks the school's haste as counting as spell haste. */
    public static void configureSpellHaste(SpellSchool school) {
        school.spellHaste = true;
    }
}
