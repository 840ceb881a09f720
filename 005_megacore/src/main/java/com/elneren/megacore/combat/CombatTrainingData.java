/*
 * Holds a player's learned skills, slot assignments and stored charges as an immutable value with
 * a codec for saving. Each change method returns a new copy, and every copy passes through the
 * same size limits and deduplication.
 */
package com.elneren.megacore.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public record CombatTrainingData(List<String> learned, Map<String, String> equipped,
        Map<String, Float> charges) {
    /**
     * Starting state: three skills learned, each equipped in its matching slot.
     */
    public static final CombatTrainingData INITIAL = new CombatTrainingData(
            List.of("roll", "guard", "knockdown_wakeup"),
            Map.of("dodge", "roll", "guard", "guard", "wakeup", "knockdown_wakeup"),
            Map.of());
    public static final Codec<CombatTrainingData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.listOf().fieldOf("learned").forGetter(CombatTrainingData::learned),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("equipped")
                    .forGetter(CombatTrainingData::equipped),
            Codec.unboundedMap(Codec.STRING, Codec.floatRange(0, 100000)).optionalFieldOf("charges", Map.of())
                    .forGetter(CombatTrainingData::charges))
            .apply(instance, CombatTrainingData::new));

    public CombatTrainingData {
        // Sizes are checked before duplicates are removed, so a learned list with repeats counts
        // them all. Any change that pushes past a limit throws.
        if (learned.size() > 512 || equipped.size() > 24 || charges.size() > 256)
            throw new IllegalArgumentException("Oversized combat training");
        // Removes duplicates while keeping first-seen order, so learning a known skill leaves the
        // list unchanged.
        learned = List.copyOf(new LinkedHashSet<>(learned));
        equipped = Map.copyOf(equipped);
        charges = Map.copyOf(charges);
    }

    public CombatTrainingData learn(String skill) {
        var next = new LinkedHashSet<>(learned);
        next.add(skill);
        return new CombatTrainingData(List.copyOf(next), equipped, charges);
    }

    public CombatTrainingData equip(String slot, String skill) {
        var next = new LinkedHashMap<>(equipped);
        // Removes the skill from any other slot first, so each skill sits in at most one slot.
        // With {dodge: roll}, equip("guard", "roll") gives {guard: roll}.
        next.values().removeIf(skill::equals);
        // An empty skill id clears the slot instead of storing an empty entry.
        if (skill.isEmpty())
            next.remove(slot);
        else
            next.put(slot, skill);
        return new CombatTrainingData(learned, next, charges);
    }

    public CombatTrainingData charge(String skill, float amount) {
        var next = new LinkedHashMap<>(charges);
        // Stored charge is clamped to 0..100000, matching the codec's range so the data always
        // saves and loads back.
        next.put(skill, Math.clamp(amount, 0, 100000));
        return new CombatTrainingData(learned, equipped, next);
    }
}
