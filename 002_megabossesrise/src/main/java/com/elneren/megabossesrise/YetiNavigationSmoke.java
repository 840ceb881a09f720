/*
 * Runs a one-time server check, from tick 20 on, that the yeti quest stages resolve their targets
 * while the offshore island is still unvisited. It fails hard if the landing chunk is loaded or an
 * authored location already exists. It then prepares a test player and asks the quest provider for
 * five stage targets. Finally it checks that the landing target equals the saved landing and that
 * remote discovery of the island is refused, and logs a pass line.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.api.QuestWorldTargetProvider;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.travel.FastTravelService;
import com.elneren.megastart.api.OffshoreIslandRegistry;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.UUID;

import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Real-server proof that island stages navigate before blocks or travel exist. */
final class YetiNavigationSmoke {
    /**
     * Set after a pass so that later ticks return at once. A failure throws and leaves it false.
     */
    private static boolean complete;

    static void tick(ServerTickEvent.Post event) {
        if (complete || event.getServer().getTickCount() < 20) return;
        var level = event.getServer().overworld();
        var island = OffshoreIslandRegistry.find(level, YetiQuest.ISLAND).orElseThrow();
        // An unloaded landing chunk and no authored location mean the island is still unvisited.
        if (level.hasChunkAt(island.landing()) || AuthoredLocationAuthority.current(event.getServer(), YetiQuest.ISLAND).isPresent())
            throw new IllegalStateException("Yeti smoke requires a genuinely unvisited offshore destination");
        var actor = SmokeActions.preparePlayer(level,
                UUID.fromString("69909209-2000-4000-9000-000000000001"), "YetiNavigationSmoke");
        // PARTNER_TALK and RETURN are not checked here.
        for (var id : List.of(YetiQuest.SHORE, YetiQuest.LANDING, YetiQuest.CAMP, YetiQuest.AWAKEN, YetiQuest.FIGHT)) {
            var quest = QuestRepository.get(id).orElseThrow();
            if (YetiQuest.target(actor, quest) != QuestWorldTargetProvider.Result.RESOLVED
                    || QuestProgress.target(actor, id).isEmpty())
                throw new IllegalStateException("Unvisited island target unresolved: " + id);
        }
        // The landing target must match the saved island geography.
        if (!QuestProgress.target(actor, YetiQuest.LANDING).orElseThrow()
                .equals(YetiQuest.target(island.landing())))
            throw new IllegalStateException("Landing provider drifted from saved geography");
        // Discovery must return false. A true result would mean the island became a travel point
        // before anyone visited it.
        if (FastTravelService.discoverLocation(actor, LocationKey.worldSingleton(YetiQuest.ISLAND)))
            throw new IllegalStateException("An unbuilt, unvisited location was discovered remotely");
        complete = true;
        LogUtils.getLogger().info("YETI_NAVIGATION_SMOKE PASS targets=5 landing={} offshoreChunkLoaded=false discovery=false", island.landing());
    }
}
