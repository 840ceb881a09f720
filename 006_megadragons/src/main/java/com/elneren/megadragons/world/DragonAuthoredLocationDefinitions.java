/*
 * Builds the twelve megadragons authored locations, each pairing a landmark incident or a dragon
 * lair with the quest that points at it, and registers them with the shared location systems. The
 * ENTRIES table is fixed when the class loads, and all() derives the definitions from it.
 * register() first adds every definition to the catalog and the lair seed policies. It then walks
 * ENTRIES in order: lairs get a producer authority, a template structure and road-based anchor
 * planners, while incidents go to evidence planning. Every entry, of either kind, gets a quest
 * reference to its PRIMARY anchor.
 */
package com.elneren.megadragons.world;

import com.elneren.megacore.location.AuthoredLocationAnchorPlanners;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationDefinition;
import com.elneren.megacore.location.AuthoredLocationIdentity;
import com.elneren.megacore.location.AuthoredLocationKind;
import com.elneren.megacore.location.AuthoredLocationQuestReferences;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationMultiplicity;
import com.elneren.megacore.location.LocationReferenceSpec;
import com.elneren.megacore.location.LocationScope;
import com.elneren.megacore.location.PreparedTemplateLocation;
import com.elneren.megacore.world.road.AuthoredLocationSeedPolicy;
import com.elneren.megadragons.runtime.DragonEvidencePlanningService;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class DragonAuthoredLocationDefinitions {
    /**
     * Lair definitions and the lair approach and safe-arrival planners are tagged with this
     * producer id.
     */
    private static final ResourceLocation PRODUCER = id("dragon_lair_planning");

    /**
     * Each entry holds a definition path, a quest path (both under the "megadragons" namespace)
     * and a kind. Every DRAGON_LAIR path must also have a case in the structure switch in
     * register(), or register() throws.
     */
    private static final List<Entry> ENTRIES = List.of(
            entry("first_omen_incident", "first_appearance", AuthoredLocationKind.LANDMARK),
            entry("first_omen_lair", "find_scorched_lair", AuthoredLocationKind.DRAGON_LAIR),
            entry("ashen_fang_incident", "ashen_fang_appearance", AuthoredLocationKind.LANDMARK),
            entry("ashen_fang_lair", "find_ashen_ravine", AuthoredLocationKind.DRAGON_LAIR),
            entry("white_silence_incident", "white_silence_appearance", AuthoredLocationKind.LANDMARK),
            entry("white_silence_lair", "find_frozen_basin", AuthoredLocationKind.DRAGON_LAIR),
            entry("sapphire_sentinel_incident", "sapphire_sentinel_appearance", AuthoredLocationKind.LANDMARK),
            entry("sapphire_sentinel_lair", "find_sapphire_sanctum", AuthoredLocationKind.DRAGON_LAIR),
            entry("copper_thunder_incident", "copper_thunder_appearance", AuthoredLocationKind.LANDMARK),
            entry("copper_thunder_lair", "find_storm_spires", AuthoredLocationKind.DRAGON_LAIR),
            entry("black_crown_incident", "black_crown_appearance", AuthoredLocationKind.LANDMARK),
            entry("black_crown_lair", "find_black_caldera", AuthoredLocationKind.DRAGON_LAIR)
    );

    private DragonAuthoredLocationDefinitions() {
    }

    public static void register() {
        AuthoredLocationCatalog.registerAll(all());
        // Each lair seed policy takes the lair path, a minimum and maximum distance, an approach
        // front and a safe radius. For example, first_omen_lair uses 480 to 760, a front of -18
        // and a radius of 15. The paths must match lair entry paths for the policy to apply to
        // them.
        AuthoredLocationSeedPolicy.registerAll(List.of(
                lairPolicy("first_omen_lair", 480, 760, -18, 15),
                lairPolicy("ashen_fang_lair", 520, 900, -24, 17),
                lairPolicy("white_silence_lair", 520, 900, -25, 18),
                lairPolicy("sapphire_sentinel_lair", 520, 900, -26, 19),
                lairPolicy("copper_thunder_lair", 520, 900, -28, 21),
                lairPolicy("black_crown_lair", 520, 900, -28, 25)
        ));
        for (Entry entry : ENTRIES) {
            // Lairs become producer-owned locations. Incidents are handed to
            // DragonEvidencePlanningService together with their quest id.
            if (entry.definition().kind() == AuthoredLocationKind.DRAGON_LAIR) {
                AuthoredLocationAuthority.registerProducer(
                        entry.definition().id(), entry.definition().producerId());
            } else {
                DragonEvidencePlanningService.register(
                        entry.definition().id(), entry.questId());
            }
            // Both kinds register a reference from the quest to the location's PRIMARY anchor.
            AuthoredLocationQuestReferences.register(entry.questId(), new LocationReferenceSpec(
                    entry.definition().id(), LocationAnchorRole.PRIMARY));
            if (entry.definition().kind() == AuthoredLocationKind.DRAGON_LAIR) {
                // Maps each lair path to its native structure path; for example, first_omen_lair
                // resolves to megadragons:scorched_lair. A lair entry with no case here stops
                // register() with IllegalStateException.
                String structureId = switch (entry.definition().id().getPath()) {
                    case "first_omen_lair" -> "scorched_lair";
                    case "ashen_fang_lair" -> "ashen_ravine";
                    case "white_silence_lair" -> "frozen_basin";
                    case "sapphire_sentinel_lair" -> "sapphire_sanctum";
                    case "copper_thunder_lair" -> "storm_spires";
                    case "black_crown_lair" -> "black_caldera";
                    default -> throw new IllegalStateException(
                            "Missing native dragon lair structure");
                };
                PreparedTemplateLocation.registerChunkSurface(
                        entry.definition().id(), id(structureId), 6);
                // The approach and the safe arrival are both taken from the site's road approach,
                // so the two anchors resolve to the same point.
                AuthoredLocationAnchorPlanners.registerApproach(
                        entry.definition().id(), PRODUCER,
                        (level, context, site) -> site.roadApproach());
                AuthoredLocationAnchorPlanners.registerSafeArrival(
                        entry.definition().id(), PRODUCER,
                        (level, context, site) -> site.roadApproach());
            }
        }
    }

    /**
     * Builds a new unmodifiable list on each call, in ENTRIES order.
     */
    public static List<AuthoredLocationDefinition> all() {
        return ENTRIES.stream().map(Entry::definition).toList();
    }

    /**
     * Lairs are built as world points of interest with PRIMARY, APPROACH, SAFE_ARRIVAL and
     * STRUCTURE_ORIGIN anchors under PRODUCER. Incidents are built directly with WORLD scope,
     * their own id in place of PRODUCER, only a PRIMARY anchor and an empty second role set. Both
     * kinds are overworld singletons.
     */
    private static Entry entry(String definitionPath, String quest, AuthoredLocationKind kind) {
        AuthoredLocationIdentity identity = AuthoredLocationIdentity.owned(
                "megadragons", definitionPath);
        AuthoredLocationDefinition definition = kind == AuthoredLocationKind.DRAGON_LAIR
                ? AuthoredLocationCatalog.worldPointOfInterest(identity, kind, Level.OVERWORLD.location(),
                LocationMultiplicity.WORLD_SINGLETON, PRODUCER, LocationAnchorRole.PRIMARY,
                LocationAnchorRole.APPROACH, LocationAnchorRole.SAFE_ARRIVAL,
                LocationAnchorRole.STRUCTURE_ORIGIN)
                : new AuthoredLocationDefinition(identity, kind, LocationScope.WORLD,
                Level.OVERWORLD.location(), LocationMultiplicity.WORLD_SINGLETON, id(definitionPath),
                Set.of(LocationAnchorRole.PRIMARY), Set.of());
        return new Entry(definition, id(quest));
    }

    /**
     * Chains an ordinary policy over the distance range with a terrain-forming surface and a fixed
     * road terminal of (0, approachFront, safeRadius).
     */
    private static AuthoredLocationSeedPolicy.Policy lairPolicy(
            String path,
            int minDistance,
            int maxDistance,
            int approachFront,
            int safeRadius
    ) {
        return AuthoredLocationSeedPolicy.ordinary(id(path), minDistance, maxDistance)
                .withSurfaceProfile(AuthoredLocationSeedPolicy.SiteSurfaceProfile.terrainForming())
                .withRoadTerminal(AuthoredLocationSeedPolicy.RoadTerminalProfile.fixed(
                        0, approachFront, safeRadius));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("megadragons", path);
    }

    /**
     * Pairs a location definition with the full id of its quest.
     */
    private record Entry(AuthoredLocationDefinition definition, ResourceLocation questId) {
    }
}
