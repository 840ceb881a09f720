/*
 * Rewrites structure template NBT for a fixed set of side-location templates so each keeps a set
 * number of loot containers with assigned loot tables. apply looks up a Profile by template id and
 * indexes the blocks by position. It then inserts any configured chests, validates the main cache,
 * and picks supply caches by farthest-point sampling outward from the main one. Every other
 * container becomes planks (barrels) or air. The template's palette list is mutated in place, with
 * new states appended through paletteIndex so existing block indices stay valid.
 */
package com.elneren.megabic.loot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;

public final class SideLocationLootTemplates {
    /**
     * Embedded in every error message built by invalid.
     */
    public static final String REVISION = "SIDE-LOOT-2";
    public static final String SUPPLIES = "megarewards:chests/bonus_chest_lite";
    public static final String ARCHAEOLOGY = "megarewards:archaeology/side_location_supplies";

    public enum Reward {
        BOSS("boss_reward"),
        TECHNIQUE("technique_reward"),
        PASSIVE("passive_reward"),
        RUNE("rune_reward"),
        SUPPLIES("supplies_reward");

        private final String path;
        Reward(String path) { this.path = path; }
        /**
         * SUPPLIES uses the shared bonus table; any other value, e.g. BOSS, yields
         * "megarewards:chests/side_locations/boss_reward".
         */
        public String table() { return this == SUPPLIES ? SideLocationLootTemplates.SUPPLIES : "megarewards:chests/side_locations/" + path; }
    }

    /**
     * main is the template-local position of the primary cache, supplies is the number of extra
     * retained caches, addChest makes apply place a chest at main if that cell is air, and timber
     * is the block that replaces dropped barrels.
     */
    public record Profile(String template, Reward reward, BlockPos main, int supplies, boolean addChest, String timber) {
        /**
         * Main cache plus supply caches, e.g. supplies 8 retains 9 containers.
         */
        public int caches() { return 1 + supplies; }
    }

    private static final Set<String> CONTAINERS = Set.of("minecraft:chest", "minecraft:trapped_chest", "minecraft:barrel");
    private static final Set<String> AIR = Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air");
    /**
     * Sorts by x, then y, then z, giving candidates a fixed iteration order so sampling ties
     * resolve the same way every run.
     */
    private static final Comparator<BlockPos> ORDER = Comparator.<BlockPos>comparingInt(Vec3i::getX).thenComparingInt(Vec3i::getY).thenComparingInt(Vec3i::getZ);
    private static final List<Profile> PROFILES = List.of(
        illager("illager_fort", Reward.BOSS, 33, 25, 8, 8, "dark_oak"),
        illager("smeltery", Reward.BOSS, 26, 12, 17, 6, "spruce"),
        illager("monastery", Reward.TECHNIQUE, 31, 26, 8, 3, "spruce"),
        illager("illager_galleon", Reward.BOSS, 6, 14, 15, 6, "dark_oak"),
        illager("ocean_citadel", Reward.BOSS, 27, 30, 26, 12, "dark_oak"),
        illager("monk_tower", Reward.RUNE, 19, 24, 6, 1, "spruce"),
        illager("ruined_church", Reward.RUNE, 37, 12, 15, 1, "spruce"),
        illager("tower_ruin", Reward.SUPPLIES, 8, 20, 11, 1, "spruce"),
        new Profile("illagerstructures:balloon_tower", Reward.BOSS, new BlockPos(15, 28, 18), 5, true, "minecraft:dark_oak_planks"),
        illager("illager_mole_surface", Reward.BOSS, 11, 7, 19, 4, "spruce"),
        new Profile("eugene:plains_undead_castle", Reward.BOSS, new BlockPos(12, 8, 5), 8, false, "minecraft:dark_oak_planks"),
        ccc("pillager_loot_carriage", 1, 3, 1, false),
        ccc("trader_camp", 3, 1, 1, false),
        ccc("witch_wagon", 9, 6, 1, false),
        ccc("pillager_camp", 4, 1, 5, true),
        ccc("pillager_golem_van", 0, 1, 1, true));

    private SideLocationLootTemplates() {}
    public static List<Profile> profiles() { return PROFILES; }
    /**
     * Returns null for templates with no profile, which apply treats as nothing to do.
     */
    public static Profile profile(ResourceLocation template) { return PROFILES.stream().filter(p -> p.template().equals(template.toString())).findFirst().orElse(null); }

    /**
     * Builds ids like "illagerstructures:smeltery" with "minecraft:spruce_planks" as timber; these
     * never add a chest.
     */
    private static Profile illager(String name, Reward reward, int x, int y, int z, int supplies, String wood) {
        return new Profile("illagerstructures:" + name, reward, new BlockPos(x, y, z), supplies, false, "minecraft:" + wood + "_planks");
    }
    /**
     * These profiles always use the supplies reward with zero extra caches, so only the main
     * container is kept.
     */
    private static Profile ccc(String name, int x, int y, int z, boolean addChest) {
        return new Profile("eugene:" + name, Reward.SUPPLIES, new BlockPos(x, y, z), 0, addChest, "minecraft:dark_oak_planks");
    }

    public static void apply(ResourceLocation template, CompoundTag root) {
        Profile profile = profile(template); if (profile == null) return;
        // Only single-palette templates are handled; a "palettes" list or a missing "palette" list
        // is rejected.
        if (root.contains("palettes") || !root.contains("palette", Tag.TAG_LIST)) throw invalid(profile, "Expected the reviewed single template palette");
        ListTag palette = root.getList("palette", Tag.TAG_COMPOUND);
        Map<BlockPos, CompoundTag> blocks = new LinkedHashMap<>();
        // Indexes blocks by position in file order; a position that is not three ints, a state
        // index outside the palette, or a repeated position aborts the rewrite.
        for (Tag raw : root.getList("blocks", Tag.TAG_COMPOUND)) { CompoundTag block = (CompoundTag) raw; ListTag pos = block.getList("pos", Tag.TAG_INT); if (pos.size() != 3) throw invalid(profile, "Invalid block position"); BlockPos at = new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)); if (block.getInt("state") < 0 || block.getInt("state") >= palette.size() || blocks.putIfAbsent(at, block) != null) throw invalid(profile, "Invalid palette index or duplicate block at " + at); }

        // Extra chests are placed before candidates are collected so they can be chosen by
        // sampling.
        for (BlockPos extra : extraCaches(profile)) addChest(profile, extra, blocks, palette);
        CompoundTag main = blocks.get(profile.main()); if (main == null) throw invalid(profile, "Missing main cache position " + profile.main());
        // addChest mutates the same CompoundTag held in main, so the name checks below see the new
        // chest state.
        if (profile.addChest()) addChest(profile, profile.main(), blocks, palette);
        boolean sealed = name(main, palette).equals("megacore:sealed_reward_chest");
        // A sealed reward chest is accepted as the main cache only for BOSS profiles.
        if (!CONTAINERS.contains(name(main, palette)) && !(sealed && profile.reward() == Reward.BOSS)) throw invalid(profile, "Main cache is no longer a container at " + profile.main());
        // A barrel main skips the headroom check unless the reward is BOSS.
        if (profile.reward() == Reward.BOSS || !name(main, palette).equals("minecraft:barrel")) {
            if (!canOpenChest(profile.main(), blocks, palette)) throw invalid(profile, "Main chest lost its reviewed headroom at " + profile.main());
        }
        // Candidates are containers that are barrels or chests with an open block above, sorted by
        // ORDER.
        List<BlockPos> candidates = blocks.entrySet().stream().filter(e -> CONTAINERS.contains(name(e.getValue(), palette))).filter(e -> name(e.getValue(), palette).equals("minecraft:barrel") || canOpenChest(e.getKey(), blocks, palette)).map(Map.Entry::getKey).sorted(ORDER).toList();
        List<BlockPos> retained = new ArrayList<>(); retained.add(profile.main());
        while (retained.size() < profile.caches()) { // deterministic farthest-point sampling; the main cache guarantees a non-empty first retained container
            BlockPos next = null; double best = -1;
            for (BlockPos c : candidates) {
                // The main cache and earlier picks may appear among candidates and are skipped.
                if (retained.contains(c)) continue;
                // Squared distance to the nearest retained cache; with main at (0,0,0) and
                // candidates (3,0,0) and (0,4,0), the values are 9 and 16, so (0,4,0) is taken.
                // Strict > keeps the first candidate on ties.
                double distance = retained.stream().mapToDouble(c::distSqr).min().orElseThrow();
                if (distance > best) { best = distance; next = c; }
            }
            // Runs out when every candidate is already retained before caches() is reached.
            if (next == null) throw invalid(profile, "Not enough accessible supply cache positions"); retained.add(next);
        }

        for (var entry : blocks.entrySet()) {
            CompoundTag block = entry.getValue(); String id = name(block, palette);
            if (!CONTAINERS.contains(id)) {
                // Only this template's suspicious gravel is retargeted to the archaeology table;
                // its stored seed is removed along with the old table.
                if (template.toString().equals("illagerstructures:ruined_church") && id.equals("minecraft:suspicious_gravel") && block.getCompound("nbt").getString("LootTable").equals("jvs:chest/susgravel")) {
                    block.getCompound("nbt").putString("LootTable", ARCHAEOLOGY); block.getCompound("nbt").remove("LootTableSeed");
                }
                continue;
            }
            if (!retained.contains(entry.getKey())) {
                // Dropped barrels become the profile's timber and dropped chests become air, and
                // any block entity data is cleared.
                block.putInt("state", paletteIndex(palette, state(id.equals("minecraft:barrel") ? profile.timber() : "minecraft:air"))); block.remove("nbt"); continue;
            }
            boolean primary = entry.getKey().equals(profile.main());
            // A BOSS main becomes a sealed reward chest with no loot table or block entity data.
            if (primary && profile.reward() == Reward.BOSS) { seal(block, palette); continue; }
            // The main cache gets its reward table and a treasure name unless the reward is
            // SUPPLIES; every other retained cache gets the supplies table and name.
            assign(block, palette, primary ? profile.reward().table() : SUPPLIES, primary && profile.reward() != Reward.SUPPLIES);
        }
    }

    /**
     * Only the undead castle profile has extra cache positions.
     */
    public static List<BlockPos> extraCaches(Profile profile) {
        return profile.template().equals("eugene:plains_undead_castle") ? List.of(new BlockPos(7, 7, 21), new BlockPos(34, 7, 8), new BlockPos(23, 17, 21), new BlockPos(10, 17, 5)) : List.of();
    }
    private static void addChest(Profile profile, BlockPos pos, Map<BlockPos, CompoundTag> blocks, ListTag palette) {
        CompoundTag block = blocks.get(pos); if (block == null) throw invalid(profile, "Missing added cache cell " + pos);
        // A cell that already holds a container or sealed chest is left as is, so a second run
        // does not fail here.
        if (CONTAINERS.contains(name(block, palette)) || name(block, palette).equals("megacore:sealed_reward_chest")) return;
        CompoundTag below = blocks.get(pos.below()), above = blocks.get(pos.above());
        // The cell and the one above must be air and the one below must be present and not air.
        if (!AIR.contains(name(block, palette)) || below == null || AIR.contains(name(below, palette)) || above == null || !AIR.contains(name(above, palette))) throw invalid(profile, "Added cache lost its reviewed floor/headroom: " + pos);
        CompoundTag state = state("minecraft:chest"); CompoundTag properties = new CompoundTag(); properties.putString("facing", "north"); properties.putString("type", "single"); properties.putString("waterlogged", "false"); state.put("Properties", properties);
        block.putInt("state", paletteIndex(palette, state));
    }

    private static void seal(CompoundTag block, ListTag palette) {
        // Keeps the old horizontal facing; a missing facing or an up or down facing falls back to
        // north.
        CompoundTag old = palette.getCompound(block.getInt("state")); String facing = old.getCompound("Properties").getString("facing");
        if (!Set.of("north", "south", "east", "west").contains(facing)) facing = "north";
        CompoundTag state = state("megacore:sealed_reward_chest"); CompoundTag properties = new CompoundTag(); properties.putString("facing", facing); state.put("Properties", properties);
        block.putInt("state", paletteIndex(palette, state)); block.remove("nbt");
    }

    private static void assign(CompoundTag block, ListTag palette, String table, boolean treasure) {
        // Works on a copy so the shared palette entry used by other blocks is left unchanged.
        // Chest halves are forced to single.
        CompoundTag state = palette.getCompound(block.getInt("state")).copy(); boolean barrel = state.getString("Name").equals("minecraft:barrel");
        if (!barrel) { state.getCompound("Properties").putString("type", "single"); state.getCompound("Properties").remove("naturally_generated"); }
        // CustomName is a JSON text component holding a translate key.
        block.putInt("state", paletteIndex(palette, state)); CompoundTag nbt = new CompoundTag(); nbt.putString("id", barrel ? "minecraft:barrel" : "minecraft:chest"); nbt.putString("LootTable", table); nbt.putString("CustomName", "{\"translate\":\"" + (treasure ? "container.megarewards.side_treasure" : "container.megarewards.side_supplies") + "\"}"); block.put("nbt", nbt);
    }
    private static boolean canOpenChest(BlockPos pos, Map<BlockPos, CompoundTag> blocks, ListTag palette) {
        // The cell above must exist in the template and not conduct redstone; a missing cell
        // counts as blocked.
        CompoundTag above = blocks.get(pos.above()); return above != null && !NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), palette.getCompound(above.getInt("state"))).isRedstoneConductor(EmptyBlockGetter.INSTANCE, pos.above());
    }
    private static String name(CompoundTag block, ListTag palette) { return palette.getCompound(block.getInt("state")).getString("Name"); }
    private static CompoundTag state(String name) { CompoundTag state = new CompoundTag(); state.putString("Name", name); return state; }
    /**
     * Reuses an equal palette entry if present, otherwise appends the state and returns its new
     * index.
     */
    private static int paletteIndex(ListTag palette, CompoundTag state) { int index = palette.indexOf(state); if (index >= 0) return index; palette.add(state); return palette.size() - 1; }
    private static IllegalStateException invalid(Profile profile, String reason) { return new IllegalStateException("Invalid " + REVISION + " template " + profile.template() + ": " + reason); }
}
