/*
 * Loads mob attack profiles from every JSON file under "owned_mob_combat" on each resource reload
 * and checks every field against fixed bounds. If any file fails, the whole reload fails;
 * otherwise the profiles are published as an immutable map keyed by entity type id. get looks up a
 * mob's profile. For a "biped" profile on a mob holding something in its main hand, get replaces
 * the profile's attacks with a combo built from the held weapon and the mob's attack speed. Each
 * mob's built profile is cached in a weak map and reused while its inputs match, and a reload
 * clears that cache.
 */
package com.elneren.megacore.combat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

/** Validates and caches JSON attack profiles for mobs. */
public final class CombatMobProfiles {
    /**
     * Timings are in ticks and run as consecutive phases, so duration is their sum; with the
     * loader defaults that is 10 + 2 + 12 = 24.
     */
    public record Attack(String id, String motion, int windup, int contact, int recovery, double reach,
                         double arc, int targets, float damage, float impact, int stun, double advance,
                         float launch, float weight) {
        public int duration() { return windup + contact + recovery; }
    }
    public record Profile(String family, float stunArmor, float rageHealth, float rageSpeed,
                          boolean teleport, List<Attack> attacks) {}
    /**
     * Replaced as a whole by each successful reload and read by get without locking, so readers
     * see either the old map or the new one.
     */
    private static volatile Map<ResourceLocation, Profile> profiles = Map.of();
    /**
     * Records the inputs that produced result, so get can tell whether the cached profile is
     * stale.
     */
    private record WeaponCache(Profile base, CombatWeaponProfile weapon, String motion,
                               int duration, Profile result) {}
    /**
     * Weak keys mean a cache entry does not keep its mob reachable, and the synchronized wrapper
     * guards concurrent get and put.
     */
    private static final Map<Mob, WeaponCache> weaponCache = Collections.synchronizedMap(new WeakHashMap<>());

    private CombatMobProfiles() {}
    /**
     * Returns null when mob combat is disabled or the type has no profile. Wither minions borrow
     * the wither_skeleton profile.
     */
    public static Profile get(Mob entity) {
        if(!CombatSettings.get().mobCombat)return null;
        Profile base=profiles.get(entity instanceof CombatWitherMinion
            ?ResourceLocation.withDefaultNamespace("wither_skeleton"):
            BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
        // Non-biped profiles, profiles without attacks and empty-handed mobs get the base profile
        // unchanged, which may be null.
        if(base==null||base.attacks().isEmpty()||!base.family().equals("biped")||entity.getMainHandItem().isEmpty())return base;
        CombatWeaponProfile weapon=CombatWeaponProfile.of(entity);
        String motion=CombatWeaponProfiles.style(entity,weapon.family());
        // The raw attack speed, or 1 when the mob lacks that attribute, goes through
        // CombatAttributes.attackSpeed, and the cycle is 20 divided by the result. A result of 1.6
        // gives 12.5, which rounds to 13; anything that rounds below 12 or above 80 is clamped.
        int duration=Math.clamp(Math.round(20.0/CombatAttributes.attackSpeed(entity,entity.getAttributes()
            .hasAttribute(Attributes.ATTACK_SPEED)?entity.getAttributeValue(Attributes.ATTACK_SPEED):1)),12,80);
        WeaponCache cached=weaponCache.get(entity);
        // base is compared by identity, so profiles rebuilt by a reload never match an old entry.
        if(cached!=null&&cached.base()==base&&cached.weapon().equals(weapon)&&cached.motion().equals(motion)
            &&cached.duration()==duration)return cached.result();
        ArrayList<Attack>attacks=new ArrayList<>();
        // Every combo step gets the same timing. With duration 20 and a windup fraction of 0.4,
        // windup is 8, contact 2 and recovery max(4, 20 - 8 - 2) = 10. With impact 1, stun is
        // round(5 + 3) = 8.
        for(int i=0;i<weapon.comboLength();i++){
            int windup=Math.max(3,Math.round(duration*weapon.windup()));
            attacks.add(new Attack("weapon_"+i,motion,windup,2,Math.max(4,duration-windup-2),weapon.reach(),
                weapon.arc(),weapon.maxTargets(),1f,weapon.impact(),Math.round(5+3*weapon.impact()),.025,0f,1f));
        }
        // Stun armor, rage and teleport settings come from the base profile, and the family
        // becomes the weapon's family.
        Profile result=new Profile(weapon.family(),base.stunArmor(),base.rageHealth(),base.rageSpeed(),
            base.teleport(),List.copyOf(attacks));
        weaponCache.put(entity,new WeaponCache(base,weapon,motion,duration,result));
        return result;
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((AddReloadListenerEvent event) -> event.addListener((ResourceManagerReloadListener) manager -> {
            LinkedHashMap<ResourceLocation, Profile> loaded = new LinkedHashMap<>();
            ArrayList<String> errors = new ArrayList<>();
            // Files are processed in resource-location order, so when two files define the same
            // mob id, the later file's entry replaces the earlier one.
            manager.listResources("owned_mob_combat", id -> id.getPath().endsWith(".json")).entrySet().stream()
                    .sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                        try (BufferedReader reader = entry.getValue().openAsReader()) {
                            // Each top-level key is a mob resource location mapped to that mob's
                            // profile object.
                            for (var value : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                                JsonObject object = value.getValue().getAsJsonObject();
                                ArrayList<Attack> attacks = new ArrayList<>();
                                HashSet<String> ids = new HashSet<>();
                                for (JsonElement element : GsonHelper.getAsJsonArray(object, "attacks")) {
                                    JsonObject attack = element.getAsJsonObject();
                                    String id = GsonHelper.getAsString(attack, "id");
                                    // Ids must be 1 to 32 lowercase letters, digits or underscores
                                    // and must be unique within one profile.
                                    if (!id.matches("[a-z0-9_]{1,32}") || !ids.add(id)) {
                                        throw new IllegalArgumentException("Invalid or duplicate attack id");
                                    }
                                    // Each missing field takes the listed default. A present value
                                    // outside [min, max] throws and fails the file.
                                    attacks.add(new Attack(id, GsonHelper.getAsString(attack, "motion", "normal"),
                                            integer(attack, "windup", 10, 1, 200), integer(attack, "contact", 2, 1, 40),
                                            integer(attack, "recovery", 12, 1, 200), number(attack, "reach", 2.5, .1, 32),
                                            number(attack, "arc", 100, 0, 360), integer(attack, "targets", 1, 1, 128),
                                            number(attack, "damage", 1, 0, 100), number(attack, "impact", 1, 0, 1000),
                                            integer(attack, "stun", 8, 0, 1200), number(attack, "advance", 0, 0, 2),
                                            number(attack, "launch", 0, 0, 2), number(attack, "weight", 1, .01, 100)));
                                }
                                // The count is checked only after every attack has been parsed.
                                if (attacks.size() > 32) throw new IllegalArgumentException("Too many attacks");
                                loaded.put(ResourceLocation.parse(value.getKey()), new Profile(
                                        GsonHelper.getAsString(object, "family", "fist"),
                                        number(object, "stun_armor", 0, 0, 10000), number(object, "rage_health", 0, 0, 1),
                                        number(object, "rage_speed", 0, 0, 2),
                                        GsonHelper.getAsBoolean(object, "teleport", false), List.copyOf(attacks)));
                            }
                        } catch (Exception exception) {
                            // An exception abandons the rest of that file. The error is recorded
                            // with the file's id so that all failing files are reported together.
                            errors.add(entry.getKey() + ": " + exception.getMessage());
                        }
                    });
            // Throwing here skips the assignment below, so the previous profiles and the cache
            // stay in effect.
            if (!errors.isEmpty()) throw new IllegalStateException("Owned mob profiles: " + String.join("; ", errors));
            profiles = Map.copyOf(loaded);
            // Cleared after publishing, so the next get rebuilds weapon profiles against the new
            // base objects.
            weaponCache.clear();
        }));
    }
    /**
     * The bound check runs on the double and the cast then truncates, so 10.9 becomes 10 while
     * 200.5 is rejected for a 200 maximum.
     */
    private static int integer(JsonObject o, String k, int d, int min, int max) { return (int) number(o, k, d, min, max); }
    private static float number(JsonObject o, String k, double d, double min, double max) {
        double n=GsonHelper.getAsDouble(o,k,d);
        // The default goes through the same check. NaN and infinities are rejected explicitly
        // because comparisons alone would let NaN through.
        if(!Double.isFinite(n)||n<min||n>max)throw new IllegalArgumentException(k+" outside bounds");
        return (float)n;
    }
}
