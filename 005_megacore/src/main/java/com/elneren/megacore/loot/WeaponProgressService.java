/*
 * Keeps weapon progress on the player, keyed by weapon school, and copies it onto developing
 * weapon stacks. Progress lives in the WEAPON_SCHOOLS map attachment, and the single
 * WEAPON_PROGRESS attachment is read as a fallback for the player's own class; the first
 * bindWeapon for that school copies the fallback into the map. bindWeapon pushes stored progress
 * onto a stack, while capture pulls a stack's state back into storage, migrating legacy data
 * first. synchronizeInventory runs this over every inventory slot.
 */
package com.elneren.megacore.loot;

import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.enhancement.EnhancementService;
import com.elneren.megacore.quest.CampaignPowerService;
import com.elneren.megacore.rpg.RpgAttachments;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class WeaponProgressService {
    private WeaponProgressService() {}

    /**
     * Picks the initialized school with the highest enhancement level. When no school is
     * initialized it returns the WEAPON_PROGRESS attachment, which may itself be uninitialized.
     */
    public static WeaponProgressData get(ServerPlayer player) {
        return player.getData(RpgAttachments.WEAPON_SCHOOLS.get()).values().stream()
                .filter(WeaponProgressData::initialized)
                .max(Comparator.comparingInt(WeaponProgressData::enhancementLevel))
                .orElse(player.getData(RpgAttachments.WEAPON_PROGRESS.get()));
    }

    public static List<WeaponProgressData> allSchools(ServerPlayer player) {
        var stored = player.getData(RpgAttachments.WEAPON_SCHOOLS.get()).values().stream()
                .filter(WeaponProgressData::initialized)
                .toList();
        // Never empty: without initialized schools it holds the single value from get(player).
        return stored.isEmpty() ? List.of(get(player)) : stored;
    }

    /**
     * Scores each school by its level capped at the requested enhancement. For enhancement 10,
     * schools at +7 and +12 score 7 and 10, so the +12 school wins, and all schools at or above
     * the cap tie.
     */
    public static WeaponProgressData bestFor(ServerPlayer player, int level, int enhancement) {
        return allSchools(player).stream()
                .max(Comparator.comparingInt(p -> Math.min(enhancement, p.enhancementLevel())))
                .orElse(WeaponProgressData.INITIAL);
    }

    public static int highestEnhancement(ServerPlayer player) {
        return allSchools(player).stream()
                .mapToInt(WeaponProgressData::enhancementLevel)
                .max()
                .orElse(0);
    }

    /**
     * The school is the id of the weapon's class from weaponClass, and a stored entry is returned
     * even if it is uninitialized.
     */
    public static WeaponProgressData get(ServerPlayer player, ItemStack weapon) {
        String school = RpgWeaponService.weaponClass(weapon).id();
        WeaponProgressData stored = player.getData(RpgAttachments.WEAPON_SCHOOLS.get()).get(school);
        if (stored != null) return stored;
        // Falls back to the single-progress attachment for the player's own class.
        if (ClassService.getData(player).playerClass().id().equals(school)) {
            return player.getData(RpgAttachments.WEAPON_PROGRESS.get());
        }
        return WeaponProgressData.INITIAL;
    }

    private static void store(ServerPlayer player, ItemStack weapon, WeaponProgressData progress) {
        // Copies into a mutable map and writes back an immutable copy, replacing the whole
        // attachment rather than changing the stored map.
        var schools = new LinkedHashMap<String, WeaponProgressData>(
                player.getData(RpgAttachments.WEAPON_SCHOOLS.get()));
        String school = RpgWeaponService.weaponClass(weapon).id();
        schools.put(school, progress);
        player.setData(RpgAttachments.WEAPON_SCHOOLS.get(), Map.copyOf(schools));
    }

    public static void initializeNewClass(ServerPlayer player) {
        // Skips when any progress is already initialized, including the WEAPON_PROGRESS fallback.
        if (get(player).initialized()) return;
        player.setData(RpgAttachments.WEAPON_PROGRESS.get(),
                new WeaponProgressData(true, RpgWeaponData.common(1), 0, WeaponProgressData.CURRENT_SCHEMA_VERSION));
    }

    public static void bindCraftedWeapon(ServerPlayer player, ItemStack weapon) { bindWeapon(player, weapon); }

    public static void bindWeapon(ServerPlayer player, ItemStack weapon) {
        if (!RpgWeaponService.isDevelopingWeapon(weapon)) return;
        WeaponProgressData progress = get(player, weapon);
        // Initialized progress overwrites the stack; otherwise the stack's own state becomes the
        // first progress for its school.
        if (progress.initialized()) {
            store(player, weapon, progress);
            apply(weapon, progress);
            CampaignPowerService.synchronizeEffectiveItemTraits(player, weapon);
        } else {
            RpgWeaponService.ensureInitialized(weapon);
            capture(player, weapon);
        }
    }

    /** Stores the weapon's current state as the player's progress for its school. */
    public static void capture(ServerPlayer player, ItemStack weapon) {
        if (!RpgWeaponService.isDevelopingWeapon(weapon)) return;
        RpgWeaponData existing = RpgWeaponService.ensureInitialized(weapon);
        int existingEnhancement = EnhancementService.getLevel(weapon);
        WeaponProgressData previousProgress = get(player, weapon);
        // Migration runs for progress from an older schema, or on a first capture of a level-1
        // weapon that is not COMMON.
        boolean needsLegacyMigration = previousProgress.schemaVersion() < WeaponProgressData.CURRENT_SCHEMA_VERSION
                || (!previousProgress.initialized()
                        && existing.itemLevel() == 1
                        && existing.rarity() != RpgWeaponRarity.COMMON);
        RpgWeaponData normalized = needsLegacyMigration
                ? migrateLegacyData(existing, existingEnhancement)
                : normalizeCurrentData(existing);
        RpgWeaponService.setData(weapon, normalized);
        // Reads back what setData stored, so the saved progress holds the normalized component and
        // not the local value.
        RpgWeaponData weaponData = RpgWeaponService.getData(weapon).orElse(RpgWeaponData.common(1));
        int enhancement = EnhancementService.getLevel(weapon);
        EnhancementService.setLevel(weapon, enhancement);
        store(player, weapon, new WeaponProgressData(true, weaponData, enhancement,
                WeaponProgressData.CURRENT_SCHEMA_VERSION));
        CampaignPowerService.synchronizeEffectiveItemTraits(player, weapon);
    }

    /**
     * Example: +12 gives at least EPIC, while +5 stays COMMON.
     */
    private static RpgWeaponRarity minimumLegacyRarityForEnhancement(int enhancement) {
        // Legacy thresholds: +6 Rare, +11 Epic, +16 Legendary.
        if (enhancement > 15) return RpgWeaponRarity.LEGENDARY;
        if (enhancement > 10) return RpgWeaponRarity.EPIC;
        if (enhancement > 5) return RpgWeaponRarity.RARE;
        return RpgWeaponRarity.COMMON;
    }

    /** Reconciles every developing weapon in the inventory with the stored progress. */
    public static void synchronizeInventory(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack weapon = player.getInventory().getItem(slot);
            if (!RpgWeaponService.isDevelopingWeapon(weapon)) continue;
            WeaponProgressData progress = get(player, weapon);
            // Old-schema progress is migrated and stored before bindWeapon, so the weapon receives
            // the migrated data. Two stacks of the same school both get the same progress.
            if (progress.initialized() && progress.schemaVersion() < WeaponProgressData.CURRENT_SCHEMA_VERSION) {
                progress = new WeaponProgressData(true, migrateLegacyData(progress.weaponData(), progress.enhancementLevel()),
                        progress.enhancementLevel(), WeaponProgressData.CURRENT_SCHEMA_VERSION);
                store(player, weapon, progress);
            }
            bindWeapon(player, weapon);
        }
    }

    private static void apply(ItemStack weapon, WeaponProgressData progress) {
        // Writes happen only on a mismatch, so stacks that already match are left untouched.
        if (!progress.weaponData().equals(RpgWeaponService.getData(weapon).orElse(null))) {
            RpgWeaponService.setData(weapon, progress.weaponData());
        }
        int expectedEnhancement = progress.enhancementLevel();
        if (EnhancementService.getLevel(weapon) != expectedEnhancement) {
            EnhancementService.setLevel(weapon, expectedEnhancement);
        }
    }

    private static RpgWeaponData migrateLegacyData(RpgWeaponData data, int enhancement) {
        int itemLevel = RpgWeaponLevelRules.clampLevel(data.itemLevel());
        RpgWeaponRarity legacyRarity = data.rarity();
        // Legacy Rare items with more than one affix become Epic.
        if (legacyRarity == RpgWeaponRarity.RARE && data.affixes().size() > 1) {
            legacyRarity = RpgWeaponRarity.EPIC;
        }
        // Raise the rarity to at least the one implied by the enhancement level.
        RpgWeaponRarity minimumRarity = minimumLegacyRarityForEnhancement(enhancement);
        if (legacyRarity.ordinal() < minimumRarity.ordinal()) legacyRarity = minimumRarity;

        // Level-1 items of a higher rarity get that rarity's minimum item level.
        if (itemLevel == 1 && legacyRarity != RpgWeaponRarity.COMMON) {
            itemLevel = legacyRarity.minimumItemLevel();
        }
        // The returned rarity is derived from the final item level, so a raised rarity matters
        // only through the item level it sets. For example, a level-1 RARE item with two affixes
        // at +12 becomes EPIC, takes EPIC's minimum item level, and then has its rarity recomputed
        // from that level.
        RpgWeaponRarity derivedRarity = RpgWeaponRarity.forItemLevel(itemLevel);
        return new RpgWeaponData(itemLevel, derivedRarity, data.affixes(), data.levelFailures());
    }

    /**
     * Keeps the affixes and level failures but discards the stored rarity, recomputing it from the
     * clamped item level.
     */
    private static RpgWeaponData normalizeCurrentData(RpgWeaponData data) {
        int itemLevel = RpgWeaponLevelRules.clampLevel(data.itemLevel());
        return new RpgWeaponData(itemLevel, RpgWeaponRarity.forItemLevel(itemLevel),
                data.affixes(), data.levelFailures());
    }
}
