/*
 * Registers the shelter as a single overworld point of interest with primary, approach and
 * safe-arrival anchors, and commits those anchors once the server has started. The start handler
 * commits nothing if no ready shelter anchor is available. Otherwise it takes the shelter anchor
 * as primary, places the approach at the road origin on the surface, and uses the world spawn as
 * safe arrival. The handler then opens the record through the authority and commits the key and
 * anchors that the authority returns.
 */
package com.elneren.megacore.world.road;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationBeginResult;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationDefinition;
import com.elneren.megacore.location.AuthoredLocationIdentity;
import com.elneren.megacore.location.AuthoredLocationKind;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationMultiplicity;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Registers the shelter as a world point of interest and commits its anchors
 * once the server has started.
 */
public final class ShelterInterestPointBootstrap {
    private static final AuthoredLocationIdentity SHELTER_IDENTITY =
        AuthoredLocationIdentity.owned("megacore", "shelter");

    /**
     * One per world in the overworld, keyed by the shelter identity, with exactly the three anchor
     * roles filled in by onServerStarted.
     */
    public static final AuthoredLocationDefinition DEFINITION =
        AuthoredLocationCatalog.worldPointOfInterest(
            SHELTER_IDENTITY,
            AuthoredLocationKind.HOME,
            Level.OVERWORLD.location(),
            LocationMultiplicity.WORLD_SINGLETON,
            SHELTER_IDENTITY.id(),
            LocationAnchorRole.PRIMARY,
            LocationAnchorRole.APPROACH,
            LocationAnchorRole.SAFE_ARRIVAL);
    public static final ResourceLocation SHELTER = DEFINITION.id();

    private ShelterInterestPointBootstrap() {}

    public static void register() {
        AuthoredLocationCatalog.register(DEFINITION);
        // The shelter id is registered as the producer of its own location.
        AuthoredLocationAuthority.registerProducer(SHELTER, SHELTER);
        // Lowest priority makes this handler run after higher-priority server-started listeners.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ShelterInterestPointBootstrap::onServerStarted);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        ServerLevel level = event.getServer().overworld();
        BlockPos shelterAnchor = OwnedRoadOriginResolver.readyShelterAnchor(level).orElse(null);
        if (shelterAnchor == null) {
            MegaCore.LOGGER.error(
                "MegaStart did not publish a validated WORLDGEN_READY shelter; canonical shelter POI was not committed");
            return;
        }

        RandomState randomState = level.getChunkSource().randomState();
        RoadOrigin roadOrigin = OwnedRoadOriginResolver.resolve(randomState);
        // floor rather than a cast, so a negative origin such as -0.5 maps to block -1 rather than
        // 0.
        int approachX = (int) Math.floor(roadOrigin.x());
        int approachZ = (int) Math.floor(roadOrigin.z());
        // A heightmap value is one above the highest matching block, so the approach anchor sits
        // on the free block above the ground, ignoring leaves.
        int approachY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, approachX, approachZ);

        // Map.ofEntries throws on a null value or on duplicate keys.
        Map<ResourceLocation, BlockPos> anchors = Map.ofEntries(
            Map.entry(LocationAnchorRole.PRIMARY, shelterAnchor),
            Map.entry(LocationAnchorRole.APPROACH, new BlockPos(approachX, approachY, approachZ)),
            // Safe arrival is the world spawn.
            Map.entry(LocationAnchorRole.SAFE_ARRIVAL, level.getSharedSpawnPos()));

        AuthoredLocationBeginResult begun = AuthoredLocationAuthority.beginWorldSingleton(
            level, SHELTER, SHELTER, anchors);
        // The commit uses the key and anchors from the record returned by begin, not the local
        // map.
        AuthoredLocationAuthority.commit(
            level, SHELTER, begun.record().key(), begun.record().anchors());
    }
}
