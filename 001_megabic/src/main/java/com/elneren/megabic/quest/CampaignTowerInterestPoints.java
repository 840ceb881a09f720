/*
 * Hooks the lookout tower and the dark tower into the shared location services, and also triggers
 * the worldgen registration of the instanced gateway and the spider lair. Each tower gets the same
 * treatment: population policy, a template with defender preparation, approach and safe-arrival
 * anchors, and a producer entry.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.location.BicAuthoredLocations;
import com.elneren.megacore.location.AuthoredLocationAnchorPlanners;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.PreparedTemplateLocation;
import com.elneren.megacore.world.DungeonPopulationPolicy;

import net.minecraft.resources.ResourceLocation;

/** BIC-authored tower landmarks registered with the shared location services. */
public final class CampaignTowerInterestPoints {
    /**
     * Both ids come from the authored location table, so the ids registered here match the ones
     * used elsewhere in that table.
     */
    public static final ResourceLocation LOOKOUT_TOWER = BicAuthoredLocations.LOOKOUT_TOWER.id();
    public static final ResourceLocation DARK_TOWER = BicAuthoredLocations.DARK_TOWER.id();

    private CampaignTowerInterestPoints() {
    }

    /**
     * The calls carry no guard against repeats, so this is meant to run once during setup, before
     * any of these locations are requested.
     */
    public static void register() {
        DungeonPopulationPolicy.registerLocation(LOOKOUT_TOWER);
        DungeonPopulationPolicy.registerLocation(DARK_TOWER);
        InstancedDungeonGatewayBuildService.registerWorldgen();
        SpiderLairLocationProvider.registerWorldgen();
        // The named born_in_chaos_v1 structure template becomes the tower's body, and after
        // placement defenders are prepared inside the bounding box of the plan's start piece.
        PreparedTemplateLocation.register(LOOKOUT_TOWER,
            ResourceLocation.parse("born_in_chaos_v1:observation_tower_plains"),
            (level, plan) -> TowerDefenders.prepare(level, plan.start().getBoundingBox()));
        PreparedTemplateLocation.register(DARK_TOWER,
            ResourceLocation.parse("born_in_chaos_v1:dark_tower_plain"),
            (level, plan) -> TowerDefenders.prepare(level, plan.start().getBoundingBox()));
        // For both towers the approach anchor and the safe-arrival anchor resolve to the same
        // point, the site's road approach, so players are routed to and dropped at the road rather
        // than inside the tower.
        AuthoredLocationAnchorPlanners.registerApproach(LOOKOUT_TOWER, LOOKOUT_TOWER,
            (level, context, site) -> site.roadApproach());
        AuthoredLocationAnchorPlanners.registerSafeArrival(LOOKOUT_TOWER, LOOKOUT_TOWER,
            (level, context, site) -> site.roadApproach());
        AuthoredLocationAnchorPlanners.registerApproach(DARK_TOWER, DARK_TOWER,
            (level, context, site) -> site.roadApproach());
        AuthoredLocationAnchorPlanners.registerSafeArrival(DARK_TOWER, DARK_TOWER,
            (level, context, site) -> site.roadApproach());
        // Each tower is registered as its own producer, with the same id passed as both arguments.
        AuthoredLocationAuthority.registerProducer(LOOKOUT_TOWER, LOOKOUT_TOWER);
        AuthoredLocationAuthority.registerProducer(DARK_TOWER, DARK_TOWER);
    }
}
