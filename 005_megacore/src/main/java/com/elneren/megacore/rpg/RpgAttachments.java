/*
 * Declares the mod's data attachment types under the megacore namespace through one
 * DeferredRegister, and register() attaches that register to the mod event bus so the holders get
 * bound during registry setup. Each type has a default supplier and a codec used for saving. The
 * player data types use copyOnDeath so they survive respawn; the two legacy types, player_data and
 * mob_level, do not, and stay registered so old saved values can still be read and then removed by
 * the migration listener.
 */
package com.elneren.megacore.rpg;

import com.elneren.megacore.classes.ClassPlayerData;
import com.elneren.megacore.combat.CombatTrainingData;
import com.elneren.megacore.loot.WeaponProgressData;
import com.elneren.megacore.skills.ClassProgressData;
import com.elneren.megacore.skills.ManaPool;
import com.elneren.megacore.trophy.ActiveTrophyPlayerData;
import com.mojang.serialization.Codec;

import java.util.Map;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class RpgAttachments {
    /**
     * The holders below stay unbound until this register is added to the mod bus through
     * register(), so calling get() on one before registry setup fails.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "megacore");

    /**
     * The key player_data must stay unchanged so values in older saves map to this type; there is
     * no copyOnDeath because the value only exists to be removed.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<LegacyRpgPlayerData>> LEGACY_PLAYER_DATA =
            ATTACHMENTS.register("player_data", () -> AttachmentType.builder(() -> LegacyRpgPlayerData.INITIAL)
                    .serialize(LegacyRpgPlayerData.CODEC)
                    .build());
    /**
     * copyOnDeath carries the value over to the respawned player; without it a death would reset
     * the value to ClassPlayerData.INITIAL, and the same holds for the types below that use it.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ClassPlayerData>> CLASS_DATA =
            ATTACHMENTS.register("class_data", () -> AttachmentType.builder(() -> ClassPlayerData.INITIAL)
                    .serialize(ClassPlayerData.CODEC)
                    .copyOnDeath()
                    .build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ClassProgressData>> CLASS_PROGRESS =
            ATTACHMENTS.register("class_progress", () -> AttachmentType.builder(() -> ClassProgressData.INITIAL)
                    .serialize(ClassProgressData.CODEC)
                    .copyOnDeath()
                    .build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ManaPool>> MANA =
            ATTACHMENTS.register("mana", () -> AttachmentType.builder(() -> ManaPool.INITIAL)
                    .serialize(ManaPool.CODEC)
                    .copyOnDeath()
                    .build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CombatTrainingData>> COMBAT_TRAINING =
            ATTACHMENTS.register(
                    "combat_training",
                    () -> AttachmentType.builder(() -> CombatTrainingData.INITIAL)
                            .serialize(CombatTrainingData.CODEC)
                            .copyOnDeath()
                            .build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<WeaponProgressData>> WEAPON_PROGRESS =
            ATTACHMENTS.register(
                    "weapon_progress",
                    () -> AttachmentType.builder(() -> WeaponProgressData.INITIAL)
                            .serialize(WeaponProgressData.CODEC)
                            .copyOnDeath()
                            .build());
    /**
     * Per-string-key WeaponProgressData; the default from Map::of is an immutable empty map, so
     * code updating it has to store a new map rather than change the one it got.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, WeaponProgressData>>>
            WEAPON_SCHOOLS = ATTACHMENTS.register(
                    "weapon_schools",
                    () -> AttachmentType.<Map<String, WeaponProgressData>>builder(Map::of)
                            .serialize(Codec.unboundedMap(
                                    Codec.STRING,
                                    WeaponProgressData.CODEC))
                            .copyOnDeath()
                            .build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ActiveTrophyPlayerData>>
            ACTIVE_TROPHY = ATTACHMENTS.register(
                    "active_trophy",
                    () -> AttachmentType.builder(() -> ActiveTrophyPlayerData.INITIAL)
                            .serialize(ActiveTrophyPlayerData.CODEC)
                            .copyOnDeath()
                            .build());
    /**
     * Legacy per-mob level as a non-negative int; the second serialize argument writes only values
     * above zero, so the default 0 is never saved, and a negative stored value fails the codec's
     * range check.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> LEGACY_MOB_LEVEL =
            ATTACHMENTS.register("mob_level", () -> AttachmentType.builder(() -> 0)
                    .serialize(Codec.intRange(0, Integer.MAX_VALUE), level -> level > 0)
                    .build());

    private RpgAttachments() {
    }

    public static void register(IEventBus modEventBus) {
        // Must run while the mod is being constructed, before the registry events fire, or none of
        // the holders above gets bound.
        ATTACHMENTS.register(modEventBus);
    }
}
