/*
 * Builds the LocalRainArea for Kraken weather from two parts: the ship's structure box, faded at
 * its edges, and an eastern sea region taken from the mainland boundary. Either part may be
 * absent, and the box is used only for a committed ship in the overworld. The owns helpers test
 * whether a spawner position or an encounter belongs to the authored ship.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.weather.LocalRainArea;
import com.elneren.megacore.world.road.MainlandBoundary;
import com.elneren.megacore.world.road.WildernessTerrainData;
import com.elneren.megacore.world.road.WildernessTerrainPlan;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Builds the local rain area around the committed ship and the eastern sea.
 */
public final class KrakenRain {
    /**
     * Passed as the fade width of the ship rectangle.
     */
    public static final int EDGE_FADE = 24;

    private KrakenRain() {}

    public static LocalRainArea from(ServerLevel level, AuthoredLocationRecord ship) {
        // A missing plan or mainland gives a null boundary, which leaves out the sea region.
        WildernessTerrainPlan plan = WildernessTerrainData.get(level).resolve(false, () -> null);
        return from(ship, plan == null ? null : plan.mainland().orElse(null));
    }

    public static LocalRainArea from(AuthoredLocationRecord ship, MainlandBoundary mainland) {
        // The sea's reference point is the centre of the mainland bounds; for example, X from -100
        // to 300 gives 100.0.
        LocalRainArea.EasternSea sea = mainland == null ? null : new LocalRainArea.EasternSea(mainland.vertices(),
                (mainland.minX() + mainland.maxX()) / 2.0, (mainland.minZ() + mainland.maxZ()) / 2.0);
        // Without a usable ship the result is the sea alone, or null when there is no mainland
        // either.
        if (ship == null || ship.lifecycle() != LocationLifecycle.COMMITTED
                || !ship.dimension().equals(Level.OVERWORLD.location())) {
            return sea == null ? null : LocalRainArea.seaOnly(sea);
        }
        // A committed ship is expected to have structure bounds; orElseThrow throws otherwise.
        BoundingBox box = ship.structureBounds().orElseThrow().toBoundingBox();
        // BoundingBox maxima are inclusive, so adding 1 makes the upper edges exclusive: X from 10
        // to 40 becomes 10 to 41, which is 31 blocks.
        return new LocalRainArea(box.minX(), box.minZ(), box.maxX() + 1, box.maxZ() + 1, EDGE_FADE, sea);
    }

    /**
     * Matches only the ship's exact spawner anchor, and only in the overworld.
     */
    public static boolean owns(ServerLevel level, BlockPos spawner) {
        if (level.dimension() != Level.OVERWORLD) return false;
        AuthoredLocationRecord ship = KrakenQuest.site(level.getServer(), KrakenQuest.SHIP);
        return ship != null && ship.requireAnchor(KrakenQuest.SPAWNER).equals(spawner);
    }

    /**
     * Entities on the client side and entities that are not encounters never match.
     */
    public static boolean owns(LivingEntity entity) {
        return entity.level() instanceof ServerLevel level
                && entity instanceof KrakenEncounter kraken
                && owns(level, kraken.getShipPosition());
    }
}
