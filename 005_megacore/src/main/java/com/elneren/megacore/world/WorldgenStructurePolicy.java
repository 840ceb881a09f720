/*
 * Checks, when asked, that the server's loaded structure sets match a fixed list of expected sets
 * and their placement types, and fails loudly if they do not. The expected list is a fixed base
 * (vanilla sets that must use the disabled placement, plus the shelter and gateway sets) merged
 * with contributions registered at run time through a class-level lock. enforce reads the live
 * structure-set registry into a set-id to placement-type-id map, hands it to audit, and throws if
 * the resulting Audit is not compliant. Contributions must be registered before enforce runs, or
 * their sets are reported as unexpected.
 */
package com.elneren.megacore.world;

import com.elneren.megacore.MegaCore;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** Owns the natural structure policy: only Megastart's shelter, MegaCore's dormant gateway and registered contributions may place naturally. */
public final class WorldgenStructurePolicy {
    public static final ResourceLocation SURVIVOR_SHELTER = id("megastart:survivor_shelter");
    public static final ResourceLocation SURVIVOR_SHELTER_PLACEMENT = id("megastart:starter_spawn");
    public static final ResourceLocation DORMANT_GATEWAY = id("megacore:dormant_gateway");
    public static final ResourceLocation DORMANT_GATEWAY_PLACEMENT = id("megacore:dormant_gateway");
    public static final ResourceLocation DISABLED_PLACEMENT = id("megacore:disabled");

    /**
     * Each of these vanilla sets is still required to be loaded, but only with the disabled
     * placement type; one that is absent counts as missing.
     */
    private static final Set<ResourceLocation> VANILLA_DISABLED_STRUCTURE_SETS = Set.of(
            id("minecraft:ancient_cities"),
            id("minecraft:buried_treasures"),
            id("minecraft:desert_pyramids"),
            id("minecraft:end_cities"),
            id("minecraft:igloos"),
            id("minecraft:jungle_temples"),
            id("minecraft:mineshafts"),
            id("minecraft:nether_complexes"),
            id("minecraft:nether_fossils"),
            id("minecraft:ocean_monuments"),
            id("minecraft:ocean_ruins"),
            id("minecraft:pillager_outposts"),
            id("minecraft:ruined_portals"),
            id("minecraft:shipwrecks"),
            id("minecraft:strongholds"),
            id("minecraft:swamp_huts"),
            id("minecraft:trail_ruins"),
            id("minecraft:trial_chambers"),
            id("minecraft:villages"),
            id("minecraft:woodland_mansions")
    );
    private static final Map<ResourceLocation, ExpectedPlacement> BASE_EXPECTED_PLACEMENTS = baseExpectedPlacements();
    /**
     * Mutable and guarded by the class monitor: every read and write goes through a synchronized
     * static method.
     */
    private static final Map<ResourceLocation, ExpectedPlacement> CONTRIBUTED_EXPECTED_PLACEMENTS =
            new LinkedHashMap<>();

    private WorldgenStructurePolicy() {
    }

    /**
     * Declares an authored structure set that a feature may place.
     */
    public static synchronized void registerExpectedStructureSet(
            String ownerModId,
            ResourceLocation structureSet,
            ResourceLocation placementType
    ) {
        // Redeclaring a base set with its own placement type is a silent no-op. Naming a different
        // type throws, so contributions can never override the base policy.
        if (ownerModId == null || ownerModId.isBlank()) {
            throw new IllegalArgumentException("Worldgen policy contribution owner must not be blank");
        }
        Objects.requireNonNull(structureSet, "structureSet");
        Objects.requireNonNull(placementType, "placementType");
        ExpectedPlacement base = BASE_EXPECTED_PLACEMENTS.get(structureSet);
        if (base != null) {
            if (!base.placementType().equals(placementType)) {
                throw new IllegalStateException("Worldgen policy contribution from " + ownerModId
                        + " conflicts with base structure set " + structureSet
                        + ": expected " + base.placementType() + ", got " + placementType);
            }
            return;
        }

        ExpectedPlacement contribution = new ExpectedPlacement(ownerModId, placementType);
        // Registering the exact same owner and type twice is harmless. Because record equality
        // compares both fields, the same type from a different owner still throws, for example
        // ("a", disabled) then ("b", disabled).
        ExpectedPlacement previous = CONTRIBUTED_EXPECTED_PLACEMENTS.putIfAbsent(structureSet, contribution);
        if (previous != null && !previous.equals(contribution)) {
            throw new IllegalStateException("Conflicting worldgen policy contributions for " + structureSet
                    + ": " + previous + " versus " + contribution);
        }
    }

    public static void enforce(MinecraftServer server) {
        Registry<StructureSet> registry = server.registryAccess().registryOrThrow(Registries.STRUCTURE_SET);
        Map<ResourceLocation, ResourceLocation> loadedPlacements = new HashMap<>();
        // Stores the registry id of each set's placement type, not the placement object, so it can
        // be compared with the expected ids.
        registry.entrySet().forEach(entry -> loadedPlacements.put(
                entry.getKey().location(),
                BuiltInRegistries.STRUCTURE_PLACEMENT.getKey(entry.getValue().placement().type())
        ));

        // An enabled bonus chest fails the audit on its own, even when every structure set is
        // correct.
        Audit audit = audit(loadedPlacements, server.getWorldData().worldGenOptions().generateBonusChest());
        if (!audit.compliant()) {
            String message = "Natural worldgen policy violation: unexpected structure sets="
                    + audit.unexpectedStructureSets()
                    + ", missing required sets=" + audit.missingRequiredStructureSets()
                    + ", invalid placements=" + audit.invalidPlacements()
                    + ", bonus chest enabled=" + audit.bonusChestEnabled();
            MegaCore.LOGGER.error(message);
            // The error is logged before the throw so the full breakdown reaches the log whatever
            // the caller does with the exception.
            throw new IllegalStateException(message);
        }
        MegaCore.LOGGER.info("Natural worldgen registry verified: {} vanilla sets disabled, two owned placements enabled, {} contributed sets verified",
                VANILLA_DISABLED_STRUCTURE_SETS.size(), contributedExpectedPlacements().size());
    }

    /**
     * Package-private and free of server state so it can be run on a plain map. For example, a
     * loaded "foo:bar" that nobody registered lands in unexpected. A loaded "minecraft:villages"
     * with any type other than the disabled one lands in invalidPlacements as villages mapped to
     * that type.
     */
    static Audit audit(Map<ResourceLocation, ResourceLocation> loadedPlacements, boolean bonusChestEnabled) {
        Map<ResourceLocation, ExpectedPlacement> expectedPlacements = expectedPlacements();
        Set<ResourceLocation> loaded = sorted(loadedPlacements.keySet());
        // sorted returns a fresh mutable TreeSet, so removeAll here does not disturb loaded, which
        // is reused for the missing calculation.
        Set<ResourceLocation> unexpected = sorted(loaded);
        unexpected.removeAll(expectedPlacements.keySet());

        Set<ResourceLocation> missing = sorted(expectedPlacements.keySet());
        missing.removeAll(loaded);

        Map<ResourceLocation, ResourceLocation> invalidPlacements = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        for (Map.Entry<ResourceLocation, ExpectedPlacement> expected : expectedPlacements.entrySet()) {
            ResourceLocation loadedPlacement = loadedPlacements.get(expected.getKey());
            // A set that is expected but not loaded is skipped here, because it is already
            // reported as missing.
            if (loadedPlacement != null && !expected.getValue().placementType().equals(loadedPlacement)) {
                invalidPlacements.put(expected.getKey(), loadedPlacement);
            }
        }
        // Immutable copies keep the Audit from sharing the mutable working collections.
        return new Audit(
                Set.copyOf(unexpected),
                Set.copyOf(missing),
                Map.copyOf(invalidPlacements),
                bonusChestEnabled
        );
    }

    private static ResourceLocation id(String value) {
        return ResourceLocation.parse(value);
    }

    private static Map<ResourceLocation, ExpectedPlacement> baseExpectedPlacements() {
        Map<ResourceLocation, ExpectedPlacement> placements = new LinkedHashMap<>();
        for (ResourceLocation structureSet : VANILLA_DISABLED_STRUCTURE_SETS) {
            // All twenty vanilla sets share the same disabled placement expectation under the
            // megacore owner.
            placements.put(structureSet, new ExpectedPlacement("megacore", DISABLED_PLACEMENT));
        }
        placements.put(SURVIVOR_SHELTER, new ExpectedPlacement(
                "megastart",
                SURVIVOR_SHELTER_PLACEMENT
        ));
        placements.put(DORMANT_GATEWAY, new ExpectedPlacement("megacore", DORMANT_GATEWAY_PLACEMENT));
        return Map.copyOf(placements);
    }

    /**
     * Base entries are put first and contributions after. Since registration rejects base keys, no
     * contribution can replace a base entry.
     */
    private static synchronized Map<ResourceLocation, ExpectedPlacement> expectedPlacements() {
        Map<ResourceLocation, ExpectedPlacement> placements = new LinkedHashMap<>(BASE_EXPECTED_PLACEMENTS);
        placements.putAll(CONTRIBUTED_EXPECTED_PLACEMENTS);
        return Map.copyOf(placements);
    }

    private static synchronized Map<ResourceLocation, ExpectedPlacement> contributedExpectedPlacements() {
        return Map.copyOf(CONTRIBUTED_EXPECTED_PLACEMENTS);
    }

    private static Set<ResourceLocation> sorted(Collection<ResourceLocation> values) {
        // Orders by string form, so ids compare as "namespace:path" text.
        Set<ResourceLocation> sorted = new TreeSet<>(Comparator.comparing(ResourceLocation::toString));
        sorted.addAll(values);
        return sorted;
    }

    /**
     * Two expectations are equal only when both the owner and the placement type match.
     */
    private record ExpectedPlacement(String ownerModId, ResourceLocation placementType) {
    }

    record Audit(
            Set<ResourceLocation> unexpectedStructureSets,
            Set<ResourceLocation> missingRequiredStructureSets,
            Map<ResourceLocation, ResourceLocation> invalidPlacements,
            boolean bonusChestEnabled
    ) {
        /**
         * Compliant only when all three difference collections are empty and the bonus chest is
         * off.
         */
        boolean compliant() {
            return unexpectedStructureSets.isEmpty()
                    && missingRequiredStructureSets.isEmpty()
                    && invalidPlacements.isEmpty()
                    && !bonusChestEnabled;
        }
    }
}
