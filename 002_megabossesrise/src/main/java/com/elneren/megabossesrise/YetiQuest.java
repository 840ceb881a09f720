/*
 * Holds the identifiers of the seven yeti quest stages and the related NPCs, plus helpers that
 * read quest status and place stage markers. Positions come from the saved offshore island:
 * templated islands use named markers, and templateless ones use fixed offsets from the center.
 * The stage target provider maps each stage id to a world point. It reports PENDING whenever the
 * island, partner home or shelter it needs does not exist yet, so it can be asked again later.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.npc.NpcLocationData;
import com.elneren.megacore.quest.NpcQuestTargetService;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.QuestWorldTargetProvider;
import com.elneren.megastart.api.OffshoreIsland;
import com.elneren.megastart.api.OffshoreIslandRegistry;
import com.elneren.megastart.api.StarterShelterApi;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** White Island quest identifiers and geometry. */
public final class YetiQuest {
    public static final ResourceLocation ISLAND = MegaBossesRise.id("white_island");
    public static final ResourceLocation HUNTER = MegaBossesRise.id("wounded_hunter");
    public static final ResourceLocation PARTNER = MegaBossesRise.id("lost_hunter");
    public static final ResourceLocation WINTER = ResourceLocation.parse("megacataclysm:act2_07_maledictus");
    public static final ResourceLocation YETI = ResourceLocation.parse("block_factorys_bosses:yeti");
    public static final ResourceLocation SHORE = MegaBossesRise.id("yeti_01_shore");
    public static final ResourceLocation LANDING = MegaBossesRise.id("yeti_02_landing");
    public static final ResourceLocation CAMP = MegaBossesRise.id("yeti_03_camp");
    public static final ResourceLocation PARTNER_TALK = MegaBossesRise.id("yeti_04_partner");
    public static final ResourceLocation AWAKEN = MegaBossesRise.id("yeti_05_awaken");
    public static final ResourceLocation FIGHT = MegaBossesRise.id("yeti_05_skor");
    public static final ResourceLocation RETURN = MegaBossesRise.id("yeti_06_return");
    /**
     * Stages follow the order of their numbered ids. AWAKEN and FIGHT both carry the 05 number.
     */
    public static final List<ResourceLocation> STAGES = List.of(
            SHORE, LANDING, CAMP, PARTNER_TALK, AWAKEN, FIGHT, RETURN);
    private YetiQuest() {}

    public static boolean unlocked(ServerPlayer player) {
        return IslandExpeditionFlow.unlocked(player, IslandExpeditionFlow.NORTH);
    }

    public static boolean active(ServerPlayer player, ResourceLocation id) {
        return QuestProgress.status(player, id) == QuestStatus.ACTIVE;
    }

    public static boolean needsFight(ServerPlayer player) {
        // The fight is still needed only while FIGHT is active and its progress counter is still
        // 0.
        return active(player, FIGHT) && QuestProgress.current(player, FIGHT) == 0;
    }

    public static boolean needsEncounter(ServerPlayer player) {
        // True during AWAKEN, or during a FIGHT whose progress has not started.
        return active(player, AWAKEN) || needsFight(player);
    }

    public static boolean test(ServerPlayer player) {
        // Treats a player as a test player when SHORE is in their test backup scope.
        return QuestProgress.testBackupScope(player).contains(SHORE);
    }

    public static BlockPos camp(OffshoreIsland island) {
        // Templateless example: center (100, 64, 200) gives camp (116, 65, 232). Templated islands
        // read the camp marker instead.
        return island.templateId() == null ? island.center().offset(16, 1, 32) : island.marker("camp");
    }

    public static BlockPos partner(OffshoreIsland island) {
        // Same scheme with the offsets swapped: center (100, 64, 200) gives (132, 65, 216).
        return island.templateId() == null ? island.center().offset(32, 1, 16) : island.marker("partner");
    }

    public static BlockPos hunterHome(StarterShelterApi.Shelter shelter) {
        return shelter.point("hunter");
    }

    public static BlockPos returnedPartnerHome(StarterShelterApi.Shelter shelter) {
        return shelter.point("hunter_partner");
    }

    /** Overworld quest target at the given position. */
    public static QuestTarget target(BlockPos pos) {
        // Always targets the overworld, whatever level the position came from.
        return new QuestTarget(Level.OVERWORLD.location(), pos.getX(), pos.getY(), pos.getZ());
    }

    /** Supplies destinations from the saved island site; pending until the needed geography exists. */
    static QuestWorldTargetProvider.Result target(ServerPlayer player, QuestDefinition quest) {
        var level = player.getServer().overworld();
        var site = OffshoreIslandRegistry.find(level, ISLAND).orElse(null);
        // With no saved island, no stage can be placed yet.
        if (site == null) return QuestWorldTargetProvider.Result.PENDING;
        // Stages that point at the traveler NPC are resolved by the expedition flow, using the
        // partner's home on this site.
        if (IslandExpeditionFlow.targetsTraveler(IslandExpeditionFlow.NORTH, quest.id())) {
            return IslandExpeditionFlow.showTraveler(player, quest, IslandExpeditionFlow.NORTH,
                    YetiRuntime.partnerHome(level, site))
                    ? QuestWorldTargetProvider.Result.RESOLVED
                    : QuestWorldTargetProvider.Result.PENDING;
        }
        BlockPos point;
        if (quest.id().equals(SHORE)) {
            // When a port site exists for the yeti direction, SHORE points at the port guide NPC
            // instead of a fixed position.
            var port = CardinalPorts.site(level, BossSeaDirections.YETI);
            if (port != null) {
                // Records the port guide's location at the port's sailor-home anchor before asking
                // the NPC target service to show the guide.
                NpcLocationData.get(level).remember(PortGuideRole.role(BossSeaDirections.YETI),
                        level, port.requireAnchor(KrakenQuest.SAILOR_HOME));
                return NpcQuestTargetService.show(player, quest.id(), PortGuideRole.role(BossSeaDirections.YETI),
                        QuestMarkerText.resolve(quest.objectiveHudText()))
                        ? QuestWorldTargetProvider.Result.RESOLVED
                        : QuestWorldTargetProvider.Result.PENDING;
            }
            // Without a port, SHORE falls back to the island's mainland shore point.
            point = site.mainlandShore();
        }
        else if (quest.id().equals(LANDING)) point = site.landing();
        else if (quest.id().equals(CAMP)) point = camp(site);
        else if (quest.id().equals(PARTNER_TALK)) {
            point = YetiRuntime.partnerHome(level, site);
            // The partner home can be missing, and the stage waits until it exists.
            if (point == null) return QuestWorldTargetProvider.Result.PENDING;
        }
        else if (quest.id().equals(AWAKEN) || quest.id().equals(FIGHT)) point = arena(site).above();
        else {
            // Every remaining id, including RETURN, targets the hunter's home in the ready starter
            // shelter. Without a shelter the stage stays pending.
            var shelter = StarterShelterApi.readyShelter(level).orElse(null);
            if (shelter == null) return QuestWorldTargetProvider.Result.PENDING;
            point = hunterHome(shelter);
        }
        // Only fixed-point stages reach this step. Each stores its target in quest progress and
        // reports RESOLVED.
        QuestProgress.setTarget(player, quest.id(), target(point));
        return QuestWorldTargetProvider.Result.RESOLVED;
    }

    /**
     * The arena point anchors the 15x15 protected ice box checked in YetiArenaIce. AWAKEN and
     * FIGHT target the block one above it.
     */
    public static BlockPos arena(OffshoreIsland site) {
        // Islands without a template use their center.
        return site.templateId() == null ? site.center() : site.marker("arena");
    }
}
