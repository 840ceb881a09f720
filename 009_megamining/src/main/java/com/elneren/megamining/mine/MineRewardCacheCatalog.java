/*
 * Holds a fixed table of four mines, each with three pre-boss caches and one main cache, and
 * checks the table's shape when the class loads. The mine factory adds per-mine Malum material
 * stacks and a Gold Coin stack to each main cache, while pre-boss caches keep no fixed loot.
 * Cache.lootTableId sends pre-boss caches to the shared bonus table and main caches to a per-mine
 * table built from LOOT_TABLE_ROOT. registerLootPolicy registers a zero material chance for every
 * cache's per-mine table id. Callers read the table through ordered, forMine and MinePlan.cache.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.loot.ExplorationChestPolicyRegistry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Authored reward caches for every mine. Each mine has three pre-boss caches that delegate their
 * loot to {@code megarewards:chests/bonus_chest_lite} and one main cache behind the deepest boss
 * whose fixed loot is potions, vanilla items, Malum materials and Gold Coins.
 */
public final class MineRewardCacheCatalog {
    /**
     * Id that passiveBook() uses; validation rejects any passive-book entry with a different id.
     */
    public static final String PASSIVE_BOOK_ID = "megacore:passive_point_book";

    /**
     * Prefix for the per-mine tables, completed as "<minePath>/<cacheId>". For example, the
     * old_iron_mine main cache gets megamining:chests/mine_reward/old_iron_mine/main_reward.
     */
    private static final String LOOT_TABLE_ROOT = "megamining:chests/mine_reward/";

    /** Stable authored order of mines and their caches. */
    private static final List<MinePlan> MINES = List.of(
            mine("old_iron_mine",
                    pre(1, 0, -20, 1, 20),
                    pre(2, 1, 20, 1, 20),
                    pre(3, 2, -20, -4, 70),
                    main(-38, -4, 65,
                            potion("minecraft:strong_healing"),
                            potion("minecraft:swiftness"),
                            item("minecraft:golden_apple", 1),
                            item("minecraft:experience_bottle", 4))),
            mine("silver_claim",
                    pre(1, 0, -29, 1, 21),
                    pre(2, 1, 31, 1, 35),
                    pre(3, 2, 2, 1, 57),
                    main(-3, 1, 75,
                            potion("minecraft:strong_healing", 2),
                            potion("minecraft:long_swiftness"),
                            item("minecraft:golden_apple", 1),
                            item("minecraft:experience_bottle", 8))),
            mine("stone_crown_rift",
                    pre(1, 0, -34, 1, 36),
                    pre(2, 1, 33, 1, 36),
                    pre(3, 2, 2, 1, 69),
                    main(-3, 1, 91,
                            potion("minecraft:regeneration"),
                            potion("minecraft:strong_healing", 2),
                            item("minecraft:golden_apple", 2),
                            item("minecraft:experience_bottle", 10))),
            mine("nether_ore_drift",
                    pre(1, 0, -28, 1, 28),
                    pre(2, 1, 32, 1, 42),
                    pre(3, 2, 8, 1, 58),
                    main(3, 1, 74,
                            potion("minecraft:long_fire_resistance"),
                            potion("minecraft:regeneration"),
                            potion("minecraft:strong_healing", 2),
                            item("minecraft:golden_apple", 2),
                            item("minecraft:experience_bottle", 12))));

    static {
        // Runs the checks once during class initialisation, so a malformed table fails class
        // loading (as ExceptionInInitializerError) before any lookup can run.
        validate();
    }

    private MineRewardCacheCatalog() {
    }

    /**
     * Registers sixteen entries, one for each cache in each mine. It uses the per-mine table id
     * even for pre-boss caches, whose lootTableId points at the shared bonus table, so that shared
     * table gets no entry here.
     */
    public static void registerLootPolicy() {
        // Zero the exploration material chance for every cache's own mine reward table.
        for (MinePlan plan : MINES) {
            for (Cache cache : plan.caches()) {
                ExplorationChestPolicyRegistry
                        .registerMaterialChance(
                                ResourceLocation.parse(cache.legacyLootTableId(plan.minePath())), 0.0D);
            }
        }
    }

    /**
     * Returns the List.of list itself in authored order; it is unmodifiable, so callers cannot
     * reorder or edit it.
     */
    public static List<MinePlan> ordered() {
        return MINES;
    }

    /**
     * Linear search by path. It never returns null; an unknown path throws
     * IllegalArgumentException.
     */
    public static MinePlan forMine(String minePath) {
        return MINES.stream().filter(mine -> mine.minePath().equals(minePath)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "No reward-cache plan for " + minePath));
    }

    public static void validate() {
        Set<String> minePaths = new LinkedHashSet<>();
        // The mine count is checked before any per-mine rule.
        if (MINES.size() != 4) {
            throw new IllegalStateException(
                    "The authored campaign needs reward caches in all four mines");
        }
        for (MinePlan mine : MINES) {
            // Set.add returns false for a repeated path, so a duplicate mine fails here just like
            // a mine with other than four caches.
            if (!minePaths.add(mine.minePath()) || mine.caches().size() != 4) {
                throw new IllegalStateException(
                        "Each unique mine needs exactly four reward caches: "
                                + mine.minePath());
            }
            // Ids, positions and terminal indexes only need to be unique within one mine, so these
            // sets are rebuilt per mine.
            Set<String> cacheIds = new LinkedHashSet<>();
            Set<Integer> preBossTerminals = new LinkedHashSet<>();
            Set<String> positions = new LinkedHashSet<>();
            int mainCaches = 0;
            int passiveBooks = 0;
            for (Cache cache : mine.caches()) {
                // The position key joins the three offsets; for example, pre(1, 0, -20, 1, 20)
                // gives "-20:1:20".
                if (!cacheIds.add(cache.id())
                        || !positions.add(cache.right() + ":" + cache.up() + ":"
                        + cache.ahead())) {
                    throw new IllegalStateException(
                            "Cache ids and positions must be unique in " + mine.minePath());
                }
                int potionUnits = 0;
                int itemEntries = 0;
                for (LootEntry entry : cache.loot()) {
                    // Every entry needs a count of at least 1 and a non-blank id.
                    if (entry.count() < 1 || entry.id().isBlank()) {
                        throw new IllegalStateException(
                                "Cache loot must have positive fixed counts");
                    }
                    if (entry.kind() == LootKind.POTION) {
                        potionUnits += entry.count();
                        // This is a substring test, so any potion id that contains "strength" is
                        // rejected, whatever its prefix.
                        if (entry.id().contains("strength")) {
                            throw new IllegalStateException(
                                    "Mine caches must stay class-neutral; strength is forbidden");
                        }
                    } else if (entry.kind() == LootKind.PASSIVE_BOOK) {
                        passiveBooks += entry.count();
                        if (!PASSIVE_BOOK_ID.equals(entry.id())
                                || cache.role() != CacheRole.MAIN) {
                            throw new IllegalStateException(
                                    "The physical passive book belongs only in the main cache");
                        }
                    } else itemEntries++;
                }
                // Pre-boss caches must have distinct terminal indexes and empty fixed loot,
                // because all their loot comes from the shared table.
                if (cache.role() == CacheRole.PRE_BOSS) {
                    if (!preBossTerminals.add(cache.terminalIndex())
                            || !cache.loot().isEmpty()) {
                        throw new IllegalStateException(
                                "Every pre-boss cache needs unique placement and must delegate "
                                        + "all loot");
                    }
                } else {
                    mainCaches++;
                    // For example, the old_iron_mine main cache has strong_healing and swiftness,
                    // which is 2 units and passes; silver_claim has 2 + 1 = 3 units.
                    if (cache.terminalIndex() != 2 || potionUnits < 2) {
                        throw new IllegalStateException(
                                "The main cache belongs behind the deepest boss and carries "
                                        + "potions");
                    }
                }
            }
            // Together with the four-cache rule, terminals exactly {0, 1, 2} and a single main
            // cache force three pre-boss caches plus one main cache. The main cache's own terminal
            // is not in this set.
            if (!preBossTerminals.equals(Set.of(0, 1, 2)) || mainCaches != 1
                    || passiveBooks != 0) {
                throw new IllegalStateException(
                        "Mine reward structure drifted for " + mine.minePath());
            }
        }
    }

    /**
     * Pre-boss caches pass through unchanged. Each main cache is rebuilt with its authored loot
     * followed by the mine's materials and coins. An unknown path throws IllegalStateException
     * from the coin switch before the material switch runs.
     */
    private static MinePlan mine(String path, Cache... caches) {
        List<Cache> enriched = new ArrayList<>();
        for (Cache cache : caches) {
            List<LootEntry> loot = new ArrayList<>(cache.loot());
            if (cache.role() == CacheRole.PRE_BOSS) {
                enriched.add(cache);
                continue;
            }
            // Coins rise by 8 for each mine in authored order: 16, 24, 32, 40.
            int coins = switch (path) {
                case "old_iron_mine" -> 16;
                case "silver_claim" -> 24;
                case "stone_crown_rift" -> 32;
                case "nether_ore_drift" -> 40;
                default -> throw new IllegalStateException(
                        "Unknown mine " + path);
            };
            // Every material count is multiplied by this factor; for example, silver_claim gets
            // raw_soulstone 8 * 5 = 40 and raw_brilliance 3 * 5 = 15.
            int scale = 5;
            switch (path) {
                case "old_iron_mine" -> {
                    loot.add(item("malum:raw_soulstone", 4 * scale));
                    loot.add(item("malum:natural_quartz", 2 * scale));
                }
                case "silver_claim" -> {
                    loot.add(item("malum:raw_soulstone", 8 * scale));
                    loot.add(item("malum:raw_brilliance", 3 * scale));
                }
                case "stone_crown_rift" -> {
                    loot.add(item("malum:raw_soulstone", 8 * scale));
                    loot.add(item("malum:raw_brilliance", 3 * scale));
                    loot.add(item("malum:cthonic_gold", 2 * scale));
                }
                case "nether_ore_drift" -> {
                    loot.add(item("malum:raw_soulstone", 8 * scale));
                    loot.add(item("malum:blazing_quartz", 3 * scale));
                }
                default -> throw new IllegalArgumentException("Unknown mine " + path);
            }
            // Coins go last, so main loot reads: authored potions and items, then Malum materials,
            // then coins.
            loot.add(item("megacore:gold_coin", coins));
            // The rebuilt cache keeps the id, role, terminal and offsets. The record constructor
            // turns the loot into an unmodifiable copy.
            enriched.add(new Cache(cache.id(), cache.role(), cache.terminalIndex(),
                    cache.right(), cache.up(), cache.ahead(), loot));
        }
        return new MinePlan(path, enriched);
    }

    /**
     * The number only shapes the id "pre_boss_<number>"; the loot is always empty, as validation
     * requires.
     */
    private static Cache pre(int number, int terminalIndex, int right, int up, int ahead) {
        return new Cache("pre_boss_" + number, CacheRole.PRE_BOSS, terminalIndex,
                right, up, ahead, List.of());
    }

    private static Cache main(int right, int up, int ahead, LootEntry... loot) {
        // Every main cache gets id main_reward and terminal index 2, the value validation demands
        // for the main cache.
        return new Cache("main_reward", CacheRole.MAIN, 2, right, up, ahead, List.of(loot));
    }

    private static LootEntry item(String id, int count) {
        return new LootEntry(LootKind.ITEM, id, count);
    }

    private static LootEntry potion(String id) {
        return potion(id, 1);
    }

    private static LootEntry potion(String id, int count) {
        return new LootEntry(LootKind.POTION, id, count);
    }

    private static LootEntry passiveBook() {
        return new LootEntry(LootKind.PASSIVE_BOOK, MineRewardCacheCatalog.PASSIVE_BOOK_ID, 1);
    }

    /**
     * The role decides both which loot table a cache uses and which validation rules apply to it.
     */
    public enum CacheRole {
        PRE_BOSS,
        MAIN
    }

    public enum LootKind {
        ITEM,
        POTION,
        PASSIVE_BOOK
    }

    /**
     * The count is a fixed stack size, and validation requires it to be at least 1.
     */
    public record LootEntry(LootKind kind, String id, int count) {
    }

    /**
     * The right, up and ahead offsets together must be unique per mine; terminalIndex ranges over
     * 0 to 2.
     */
    public record Cache(String id, CacheRole role, int terminalIndex, int right, int up,
                        int ahead, List<LootEntry> loot) {
        public Cache {
            // List.copyOf makes the loot unmodifiable and throws NullPointerException on a null
            // list or null element.
            loot = List.copyOf(loot);
        }

        public String legacyLootTableId(String minePath) {
            return LOOT_TABLE_ROOT + minePath + "/" + id;
        }

        public String lootTableId(String minePath) {
            // Pre-boss caches share one bonus table; the main cache uses its per-mine legacy id.
            return role == CacheRole.PRE_BOSS
                    ? "megarewards:chests/bonus_chest_lite"
                    : legacyLootTableId(minePath);
        }
    }

    public record MinePlan(String minePath, List<Cache> caches) {
        public MinePlan {
            // Stores an unmodifiable copy, so the caller's list cannot change the plan later.
            caches = List.copyOf(caches);
        }

        /**
         * Linear search by id; an unknown id throws IllegalArgumentException naming both the mine
         * and the cache.
         */
        public Cache cache(String id) {
            return caches.stream()
                    .filter(cache -> cache.id().equals(id))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Unknown cache " + minePath + "/" + id));
        }
    }
}
