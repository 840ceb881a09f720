/*
 * Finds the boss bar that each listed boss entity class keeps in a declared field and passes it to
 * megacore's encounter phase tracking. FIELDS names each supported class and its bar field. BARS
 * resolves, type-checks and caches that Field once per runtime class, and project reads it from a
 * live entity.
 */
package com.elneren.megacataclysm.client;

import com.elneren.megacore.boss.BossEncounterPhases;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.entity.LivingEntity;

public final class CataclysmEncounterBars {
    private static final String ROOT = "com.github.L_Ender.cataclysm.entity.";
    /**
     * Keys are fully qualified names compared against Class.getName, and values name the field
     * that holds each boss's ServerBossEvent; Map.of rejects a duplicate key when the class loads.
     */
    public static final Map<String, String> FIELDS = Map.of(ROOT + "AnimationMonster.BossMonsters.Ender_Guardian_Entity", "bossInfo",
            ROOT + "AnimationMonster.BossMonsters.Ignis_Entity", "bossInfo",
            ROOT + "AnimationMonster.BossMonsters.The_Harbinger_Entity", "bossEvent",
            ROOT + "AnimationMonster.BossMonsters.The_Leviathan.The_Leviathan_Entity", "bossInfo",
            ROOT + "InternalAnimationMonster.IABossMonsters.Ancient_Remnant.Ancient_Remnant_Entity", "bossEvent",
            ROOT + "InternalAnimationMonster.IABossMonsters.Maledictus.Maledictus_Entity", "bossEvent1",
            ROOT + "InternalAnimationMonster.IABossMonsters.NewNetherite_Monstrosity.Netherite_Monstrosity_Entity", "bossInfo",
            ROOT + "InternalAnimationMonster.IABossMonsters.Scylla.Scylla_Entity", "bossEvent");
    // Walks up the class hierarchy to the first known boss class and caches its native bar field.
    private static final ClassValue<Optional<Field>> BARS = new ClassValue<>() {
        @Override protected Optional<Field> computeValue(Class<?> type) {
            // A subclass of a listed boss resolves to its ancestor's field; a class with no listed
            // ancestor reaches Object and yields empty.
            for (Class<?> owner = type; owner != null; owner = owner.getSuperclass()) {
                String name = FIELDS.get(owner.getName());
                if (name == null) continue;
                try {
                    Field field = owner.getDeclaredField(name);
                    // A listed field of the wrong type fails here at lookup rather than later in
                    // the cast inside project.
                    if (!ServerBossEvent.class.isAssignableFrom(field.getType())) {
                        throw new IllegalStateException("Native bar type changed: " + owner);
                    }
                    field.setAccessible(true);
                    return Optional.of(field);
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException("Native bar owner changed: " + owner, failure);
                }
            }
            return Optional.empty();
        }
    };

    private CataclysmEncounterBars() {}

    public static void project(LivingEntity body) {
        // Entities whose class chain holds no listed boss are ignored; the others bind the bar
        // read from this exact instance.
        BARS.get(body.getClass()).ifPresent(field -> {
            try {
                BossEncounterPhases.bind(body, (ServerBossEvent) field.get(body));
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException("Cannot bind native boss bar", failure);
            }
        });
    }
}
