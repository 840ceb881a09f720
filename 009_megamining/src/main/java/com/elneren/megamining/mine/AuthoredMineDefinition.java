/*
 * Four authored mines form the ladder. Each carries its entry dimension, its ladder order, a
 * threat tier and three terminal specs, each pairing a terminal id with a resident archetype and
 * an ore manifest. previous() and next() find neighbours by order ±1 rather than by enum position,
 * and ordered() sorts by order. Ids, quest ids and translation keys are all built from the path
 * under the megamining namespace.
 */
package com.elneren.megamining.mine;

import com.elneren.megamining.MegaMining;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * The ordered ladder of authored mines; each mine's ID also names its interior dimension.
 */
public enum AuthoredMineDefinition {
    /**
     * Old iron terminals go through terminal() with no resources, so their manifests are empty
     * lists.
     */
    OLD_IRON_MINE("old_iron_mine", Level.OVERWORLD.location(), 1, 1, List.of(
            terminal("upper_left", MineResidentArchetype.ORE_EATER),
            terminal("upper_right", MineResidentArchetype.GALLERY_WEAVER),
            terminal("deep_left", MineResidentArchetype.BLIND_STONEBREAKER)
    )),
    SILVER_CLAIM("silver_claim", Level.OVERWORLD.location(), 2, 3, List.of(
            terminalReserve("redstone_drive", MineResidentArchetype.SPARK_DRILLER,
                    ResourceKind.REDSTONE, ResourceKind.SILVER, ResourceKind.GOLD),
            terminalReserve("silver_vein", MineResidentArchetype.SILVER_BLINDMOLE,
                    ResourceKind.REDSTONE, ResourceKind.SILVER, ResourceKind.GOLD),
            terminalReserve("gilded_vein", MineResidentArchetype.GILDED_ORE_TOAD,
                    ResourceKind.REDSTONE, ResourceKind.SILVER, ResourceKind.GOLD)
    )),
    STONE_CROWN_RIFT("stone_crown_rift", Level.OVERWORLD.location(), 3, 4, List.of(
            terminalReserve("emerald_nest", MineResidentArchetype.EMERALD_BASILISK,
                    ResourceKind.EMERALD, ResourceKind.SAPPHIRE, ResourceKind.DIAMOND),
            terminalReserve("sapphire_nest", MineResidentArchetype.SAPPHIRE_SHELLBACK,
                    ResourceKind.EMERALD, ResourceKind.SAPPHIRE, ResourceKind.DIAMOND),
            terminalReserve("diamond_heart", MineResidentArchetype.DEEP_WORM,
                    ResourceKind.EMERALD, ResourceKind.SAPPHIRE, ResourceKind.DIAMOND)
    )),
    NETHER_ORE_DRIFT("nether_ore_drift", Level.NETHER.location(), 4, 5, List.of(
            terminalReserve("quartz_fault", MineResidentArchetype.QUARTZ_SHRIEKER,
                    ResourceKind.QUARTZ, ResourceKind.NETHER_GOLD, ResourceKind.ANCIENT_DEBRIS),
            terminalReserve("nether_gold_fault", MineResidentArchetype.SLAG_RAM,
                    ResourceKind.QUARTZ, ResourceKind.NETHER_GOLD, ResourceKind.ANCIENT_DEBRIS),
            terminalReserve("debris_core", MineResidentArchetype.ASH_DRILLER,
                    ResourceKind.QUARTZ, ResourceKind.NETHER_GOLD, ResourceKind.ANCIENT_DEBRIS)
    ));

    /**
     * Ore blocks per later-mine terminal. With three kinds, terminalReserve gives each kind 18 / 3
     * = 6 blocks.
     */
    public static final int ORE_BLOCKS_PER_RESOURCE = 18;

    private final ResourceLocation id;
    private final ResourceLocation dimension;
    /**
     * Ladder position, 1 to 4 here. previous() and next() return the first match, so orders must
     * be unique for a neighbour to be unambiguous.
     */
    private final int order;
    private final int threatTier;
    private final List<TerminalSpec> terminals;

    AuthoredMineDefinition(String path,
                           ResourceLocation dimension,
                           int order,
                           int threatTier,
                           List<TerminalSpec> terminals) {
        this.id = ResourceLocation.fromNamespaceAndPath(MegaMining.MOD_ID, path);
        this.dimension = dimension;
        this.order = order;
        this.threatTier = threatTier;
        this.terminals = List.copyOf(terminals);
    }

    public ResourceLocation id() {
        return id;
    }

    public String path() {
        return id.getPath();
    }

    public ResourceLocation dimension() {
        return dimension;
    }

    /**
     * The interior dimension key is the mine id itself, e.g. megamining:silver_claim.
     */
    public ResourceLocation interiorDimension() {
        return id;
    }

    public int order() {
        return order;
    }

    public int threatTier() {
        return threatTier;
    }

    public List<TerminalSpec> terminals() {
        return terminals;
    }

    public ResourceLocation locationProviderId() {
        return MineAuthoredLocationDefinitions.definitionId(this);
    }

    /**
     * Example: SILVER_CLAIM gives megamining:clear_silver_claim.
     */
    public ResourceLocation clearQuestId() {
        return ResourceLocation.fromNamespaceAndPath(MegaMining.MOD_ID, "clear_" + path());
    }

    /**
     * Example: SILVER_CLAIM gives mine.megamining.silver_claim.
     */
    public String translationKey() {
        return "mine." + MegaMining.MOD_ID + "." + path();
    }

    /** The original mine, whose resident keys are not namespaced by mine. */
    public boolean legacyOldIron() {
        return this == OLD_IRON_MINE;
    }

    /**
     * Empty for OLD_IRON_MINE, since no mine has order 0; next() is likewise empty for
     * NETHER_ORE_DRIFT.
     */
    public Optional<AuthoredMineDefinition> previous() {
        return Arrays.stream(values()).filter(value -> value.order == order - 1).findFirst();
    }

    public Optional<AuthoredMineDefinition> next() {
        return Arrays.stream(values()).filter(value -> value.order == order + 1).findFirst();
    }

    /**
     * Empty when no mine has that id.
     */
    public static Optional<AuthoredMineDefinition> byId(ResourceLocation id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst();
    }

    /**
     * Builds a new sorted list on each call.
     */
    public static List<AuthoredMineDefinition> ordered() {
        return Arrays.stream(values())
                .sorted(Comparator.comparingInt(AuthoredMineDefinition::order))
                .toList();
    }

    private static TerminalSpec terminal(String id,
                                         MineResidentArchetype resident,
                                         ResourceKind... manifest) {
        return new TerminalSpec(id.toLowerCase(Locale.ROOT), resident, List.of(manifest));
    }

    private static TerminalSpec terminalReserve(String id,
                                                MineResidentArchetype resident,
                                                ResourceKind... manifest) {
        // Later mines must list exactly three kinds; any other count throws during enum
        // initialization.
        if (manifest.length != 3 || ORE_BLOCKS_PER_RESOURCE % manifest.length != 0) {
            throw new IllegalArgumentException(
                    "A later mine needs three evenly distributed resource types"
            );
        }
        ArrayList<ResourceKind> asymmetric = new ArrayList<>();
        // Each kind is added in blocks of six in the given order. Example: REDSTONE, SILVER, GOLD
        // gives six REDSTONE, then six SILVER, then six GOLD.
        int blocksPerType = ORE_BLOCKS_PER_RESOURCE / manifest.length;
        for (ResourceKind resource : manifest) {
            asymmetric.addAll(Collections.nCopies(blocksPerType, resource));
        }
        return new TerminalSpec(id.toLowerCase(Locale.ROOT), resident, asymmetric);
    }

    public record TerminalSpec(String id, MineResidentArchetype resident, List<ResourceKind> manifest) {
        public TerminalSpec {
            // List.copyOf makes the manifest unmodifiable and rejects null entries.
            manifest = List.copyOf(manifest);
        }

        /** The old iron mine keeps bare terminal ids; later mines prefix them with the mine id. */
        public String residentKey(AuthoredMineDefinition mine) {
            // Example: SILVER_CLAIM's redstone_drive becomes
            // megamining:silver_claim/redstone_drive, while OLD_IRON_MINE's upper_left stays
            // upper_left.
            return mine.legacyOldIron() ? id : mine.id() + "/" + id;
        }
    }
}
