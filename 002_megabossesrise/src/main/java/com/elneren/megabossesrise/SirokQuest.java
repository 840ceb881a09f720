/*
 * Runs the Sirok questline: constants name the island, NPCs, boss and stage quests, and target
 * decides where each quest's marker points. target needs the offshore island first, then picks by
 * quest: the researcher at the shelter for the intro and return, the traveler for traveler stages,
 * and the port guide for the shore. Other quests get a block waypoint, or the live boss entity
 * during the fight. Marker positions are always overworld coordinates built by position.
 * creditEarlierVictory completes still-active stages once the boss is beaten.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.npc.NpcLocationData;
import com.elneren.megacore.quest.NpcQuestTargetService;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestEntityTargetService;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.QuestWorldTargetProvider;
import com.elneren.megastart.api.OffshoreIsland;
import com.elneren.megastart.api.OffshoreIslandRegistry;
import com.elneren.megastart.api.StarterShelterApi;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class SirokQuest {
    public static final ResourceLocation ISLAND = MegaBossesRise.id("azhariq");
    public static final ResourceLocation RESEARCHER = MegaBossesRise.id("researcher");
    public static final ResourceLocation REMNANT = ResourceLocation.parse("megacataclysm:act2_06_ancient_remnant");
    public static final ResourceLocation BOSS = ResourceLocation.parse("block_factorys_bosses:sandworm");
    public static final ResourceLocation INTRO = MegaBossesRise.id("sirok_00_researcher");
    public static final ResourceLocation SHORE = MegaBossesRise.id("sirok_01_shore");
    public static final ResourceLocation CAMP = MegaBossesRise.id("sirok_02_camp");
    public static final ResourceLocation DIG = MegaBossesRise.id("sirok_03_excavation");
    public static final ResourceLocation TRAVELER = MegaBossesRise.id("lost_traveler");
    public static final ResourceLocation TRAVELER_TALK = MegaBossesRise.id("sirok_03_traveler");
    public static final ResourceLocation FIGHT = MegaBossesRise.id("sirok_04_sandworm");
    public static final ResourceLocation RETURN = MegaBossesRise.id("sirok_05_return");
    /**
     * Stages in order from shore to return; INTRO is not among them.
     */
    public static final List<ResourceLocation> STAGES = List.of(SHORE, CAMP, DIG, TRAVELER_TALK, FIGHT, RETURN);

    private SirokQuest() {}

    public static boolean unlocked(ServerPlayer p) {
        return IslandExpeditionFlow.unlocked(p, IslandExpeditionFlow.SOUTH);
    }
    public static boolean active(ServerPlayer p, ResourceLocation id) {
        return QuestProgress.status(p, id) == QuestStatus.ACTIVE;
    }
    public static boolean test(ServerPlayer p) {
        return QuestProgress.testBackupScope(p).contains(SHORE);
    }

    static OffshoreIsland island(ServerLevel level) {
        return OffshoreIslandRegistry.find(level, ISLAND).orElse(null);
    }
    static BlockPos home(ServerLevel level, OffshoreIsland site) {
        // Uses the ready shelter's "sirok" point. This is null while no shelter is ready, and
        // target turns that into PENDING.
        return StarterShelterApi.readyShelter(level).map(s -> s.point("sirok")).orElse(null);
    }
    static QuestWorldTargetProvider.Result target(ServerPlayer player, QuestDefinition quest) {
        // Always resolves against the overworld, whatever level the player is in. With no island
        // registered, the marker stays PENDING.
        ServerLevel level = player.getServer().overworld(); var site = island(level);
        if (site == null) return QuestWorldTargetProvider.Result.PENDING;
        if (quest.id().equals(INTRO) || quest.id().equals(RETURN)) {
            BlockPos home = home(level, site);
            if (home == null) return QuestWorldTargetProvider.Result.PENDING;
            // Records the researcher at the shelter point before asking the NPC target service to
            // show it. A failed show gives PENDING.
            NpcLocationData.get(level).remember(RESEARCHER, level, home);
            return NpcQuestTargetService.show(player, quest.id(), RESEARCHER, QuestMarkerText.resolve(quest.objectiveHudText()))
                    ? QuestWorldTargetProvider.Result.RESOLVED : QuestWorldTargetProvider.Result.PENDING;
        }
        if (IslandExpeditionFlow.targetsTraveler(IslandExpeditionFlow.SOUTH, quest.id()))
            return IslandExpeditionFlow.showTraveler(player, quest, IslandExpeditionFlow.SOUTH, site.marker("excavation"))
                    ? QuestWorldTargetProvider.Result.RESOLVED : QuestWorldTargetProvider.Result.PENDING;
        var data = SirokWorldData.get(level);
        if (quest.id().equals(SHORE)) {
            // If there is no port site, SHORE falls through to the mainland shore point below.
            AuthoredLocationRecord port = CardinalPorts.site(level, BossSeaDirections.SIROK);
            if (port != null) {
                NpcLocationData.get(level).remember(PortGuideRole.role(BossSeaDirections.SIROK), level,
                        port.requireAnchor(KrakenQuest.SAILOR_HOME));
                return NpcQuestTargetService.show(player, quest.id(), PortGuideRole.role(BossSeaDirections.SIROK),
                        QuestMarkerText.resolve(quest.objectiveHudText())) ? QuestWorldTargetProvider.Result.RESOLVED
                        : QuestWorldTargetProvider.Result.PENDING;
            }
        }
        // Fallback point: SHORE uses the mainland shore and CAMP the landing. Every other quest
        // uses the recorded boss position when both boss and position are set, and the arena
        // marker otherwise.
        BlockPos point = quest.id().equals(SHORE) ? site.mainlandShore()
                : quest.id().equals(CAMP) ? site.landing()
                : data.boss != null && data.bossPosition != null ? data.bossPosition : site.marker("arena");
        if (quest.id().equals(FIGHT) && data.boss != null) {
            Entity boss = level.getEntity(data.boss);
            // A live boss is tracked as an entity only while the player is in the overworld.
            // Otherwise the block point above is shown as a route waypoint.
            if (boss != null && boss.isAlive() && player.serverLevel() == level) {
                point = boss.blockPosition();
                QuestProgress.setTarget(player, quest.id(), position(point));
                QuestEntityTargetService.showTargets(player, quest, List.of(boss));
                return QuestWorldTargetProvider.Result.RESOLVED;
            }
        }
        // A route waypoint always counts as RESOLVED, even when it only points at the arena
        // marker.
        QuestProgress.setTarget(player, quest.id(), position(point));
        QuestBlockTargetService.showRouteWaypoint(player, quest.id(), position(point),
                ResourceLocation.parse("megacore:textures/gui/quest_target_marker.png"),
                0xFFD0A35C, quest.objectiveHudText());
        return QuestWorldTargetProvider.Result.RESOLVED;
    }
    static QuestTarget position(BlockPos p) {
        // The dimension is fixed to the overworld, matching the level target resolves against.
        return new QuestTarget(Level.OVERWORLD.location(), p.getX(), p.getY(), p.getZ());
    }

    /** Once the boss is defeated, completes any still-active stages up to and including the fight. */
    static void creditEarlierVictory(ServerPlayer p, boolean defeated) {
        if (!defeated) return;
        // RETURN is left out of this list, so it is never triggered here.
        for (var stage : List.of(SHORE, CAMP, DIG, TRAVELER_TALK, FIGHT))
            if (active(p, stage)) QuestService.onExternalTrigger(p, stage);
    }
}
