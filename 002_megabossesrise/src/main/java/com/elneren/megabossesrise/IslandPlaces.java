/*
 * Reads one JSON manifest per island template to learn its port, boss and dungeon places, and
 * registers each place as an overworld singleton landmark. register must run first: it fills the
 * per-template place lists that bossApproach and tick read. tick runs once a second. It resolves
 * each quest island's marker names to world positions, creates a location record the first time
 * both marker chunks are loaded, and marks the place discovered for every overworld player.
 */
package com.elneren.megabossesrise;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationBeginResult;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationDefinition;
import com.elneren.megacore.location.AuthoredLocationIdentity;
import com.elneren.megacore.location.AuthoredLocationKind;
import com.elneren.megacore.location.AuthoredLocationPlanningContext;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationMultiplicity;
import com.elneren.megacore.location.LocationScope;
import com.elneren.megacore.travel.FastTravelService;
import com.elneren.megastart.api.OffshoreIsland;
import com.elneren.megastart.api.OffshoreIslandRegistry;
import com.elneren.megastart.api.OffshoreIslandTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Registers each delivered island's actual places and joins them to mapped quest destinations. */
final class IslandPlaces {
    /**
     * entrance and safe are marker names on the island, not positions. bounds holds two corners: x
     * and z are offsets from the template's corner, and y values are absolute.
     */
    record Place(ResourceLocation id, String entrance, String safe, int[] bounds) {}
    /**
     * Keyed by template path, which is the manifest folder name such as azhariq_v4.
     */
    private static final Map<String, List<Place>> PLACES = new HashMap<>();
    private IslandPlaces() {}
    /** The safe marker of the island's boss place; islands without a template or boss place
     *  keep the supplied legacy point. */
    static BlockPos bossApproach(OffshoreIsland island, BlockPos legacy) {
        // An island without a template has no manifest places.
        if (island.templateId() == null) return legacy;
        // Takes the first place whose id is one of the three boss ids. An unknown template gives
        // an empty list, and so the legacy point.
        return PLACES.getOrDefault(island.templateId().getPath(), List.of()).stream()
                .filter(place -> Set.of("yeti_lair", "sirok_arena", "ashlord_tower").contains(
                        place.id().getPath())).findFirst().map(place -> island.marker(place.safe()))
                .orElse(legacy);
    }
    static void register() {
        // The v3 and v4 manifests of an island share place ids. This set stops an id from being
        // registered twice, while both templates still get their own place list.
        Set<ResourceLocation> registered = new HashSet<>();
        for (var pair : Map.of("white_island_v3", List.of("white_port", "yeti_lair", "winter_crypt"),
                "azhariq_v3", List.of("azhariq_port", "sirok_arena", "azhariq_pyramid"),
                "white_island_v4", List.of("white_port", "yeti_lair", "winter_crypt"),
                "azhariq_v4", List.of("azhariq_port", "sirok_arena", "azhariq_pyramid"),
                "volcano_v1", List.of("volcano_port", "ashlord_tower")).entrySet()) {
            // A missing manifest makes requireNonNull throw NullPointerException, which the
            // IOException handler below does not catch.
            try (InputStream in = MegaBossesRise.class.getResourceAsStream(
                    "/data/megabossesrise/islands/" + pair.getKey() + "/manifest.json");
                 InputStreamReader reader = new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("places");
                ArrayList<Place> sites = new ArrayList<>();
                int index = 0;
                // The order is fixed. index advances only for kinds that are present, so the nth
                // present kind takes the nth id in the template's list.
                for (String kind : List.of("port", "boss", "dungeon")) {
                    if (!json.has(kind)) continue;
                    JsonObject entry = json.getAsJsonObject(kind);
                    // Only the first six numbers of bounds are read.
                    JsonArray array = entry.getAsJsonArray("bounds"); int[] bounds = new int[6];
                    for (int i = 0; i < 6; i++) bounds[i] = array.get(i).getAsInt();
                    ResourceLocation id = MegaBossesRise.id(pair.getValue().get(index++));
                    sites.add(new Place(id, entry.get("entrance").getAsString(), entry.get("safe").getAsString(), bounds));
                    if (registered.add(id)) {
                        // Declares the place with primary, entrance and safe-arrival anchors,
                        // tagged as a point of interest and an offshore destination. Its positions
                        // are filled in later by tick.
                        AuthoredLocationCatalog.register(new AuthoredLocationDefinition(
                                AuthoredLocationIdentity.owned("megabossesrise", id.getPath()),
                                AuthoredLocationKind.LANDMARK, LocationScope.WORLD, Level.OVERWORLD.location(),
                                LocationMultiplicity.WORLD_SINGLETON, id, Set.of(LocationAnchorRole.PRIMARY,
                                        LocationAnchorRole.ENTRANCE, LocationAnchorRole.SAFE_ARRIVAL),
                                Set.of(AuthoredLocationDefinition.POINT_OF_INTEREST,
                                        MegaBossesRise.id("offshore_destination"))));
                        // The id is its own producer, matching the producer id tick passes to
                        // beginWorldSingleton.
                        AuthoredLocationAuthority.registerProducer(id, id);
                    }
                }
                PLACES.put(pair.getKey(), List.copyOf(sites));
            } catch (IOException failure) {
                throw new IllegalStateException("Cannot read island locations", failure);
            }
        }
    }
    static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Scan once per second.
        if (server.getTickCount() % 20 != 0) return;
        // All three quest islands live in the overworld.
        ServerLevel level = server.overworld();
        for (ResourceLocation id : List.of(YetiQuest.ISLAND, SirokQuest.ISLAND, AshlordQuest.ISLAND)) {
            OffshoreIsland island = OffshoreIslandRegistry.find(level, id).orElse(null);
            if (island == null || island.templateId() == null) continue;
            List<Place> places = PLACES.getOrDefault(island.templateId().getPath(), List.of());
            OffshoreIslandTemplate template = OffshoreIslandTemplate.require(island.templateId());
            // Template corner from island centre and template size, using integer halving. A
            // centre x of 1000 with width 101 gives x0 950.
            int x0 = island.center().getX() - template.width() / 2;
            int z0 = island.center().getZ() - template.depth() / 2;
            for (Place place : places) {
                BlockPos entrance = island.marker(place.entrance()), safe = island.marker(place.safe());
                // Places whose marker chunks are not loaded are skipped and retried on a later
                // scan.
                if (!level.hasChunkAt(entrance) || !level.hasChunkAt(safe)) continue;
                LocationKey key = LocationKey.worldSingleton(place.id());
                // A record is created once; after that only discovery below runs.
                if (AuthoredLocationAuthority.record(server, key).isEmpty()) {
                    int[] b = place.bounds();
                    // x and z are shifted by the corner; y is used as given.
                    AuthoredLocationPlanningContext.StructureBounds bounds = new AuthoredLocationPlanningContext.StructureBounds(
                            x0 + b[0], b[1], z0 + b[2], x0 + b[3], b[4], z0 + b[5]);
                    Map<ResourceLocation, BlockPos> anchors = Map.of(
                            LocationAnchorRole.PRIMARY, entrance, LocationAnchorRole.ENTRANCE, entrance,
                            LocationAnchorRole.SAFE_ARRIVAL, safe);
                    // The entrance serves as both primary and entrance anchor. commit attaches the
                    // same anchors under the key that begin returned.
                    AuthoredLocationBeginResult begun = AuthoredLocationAuthority.beginWorldSingleton(level, place.id(), place.id(),
                            anchors, Optional.of(bounds));
                    AuthoredLocationAuthority.commit(level, place.id(), begun.record().key(), anchors);
                }
                // Runs on every scan for every overworld player, wherever they stand.
                for (ServerPlayer player : level.players()) FastTravelService.discoverLocation(player, key);
            }
        }
    }
}
