/*
 * Defines the five-stage Ashlord quest chain and decides where each stage's world marker points.
 * target() returns PENDING until the volcano island exists, and for some stages until a shelter
 * point or western port also exists. Once those exist, it records an NPC location or sets a block
 * or entity target and returns RESOLVED. The other helpers answer per-player questions used by the
 * runtime: whether the chain is unlocked, whether a stage is active, and whether the player is in
 * test scope.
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
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class AshlordQuest {
    public static final ResourceLocation ISLAND = MegaBossesRise.id("volcano");
    public static final ResourceLocation HOST = MegaBossesRise.id("volcano_messenger");
    public static final ResourceLocation FIRST_OMEN = ResourceLocation.parse("megadragons:defeat_first_omen");
    public static final ResourceLocation BOSS = ResourceLocation.parse("block_factorys_bosses:infernal_dragon");
    public static final ResourceLocation SHORE = MegaBossesRise.id("ashlord_01_shore");
    public static final ResourceLocation LANDING = MegaBossesRise.id("ashlord_02_landing");
    public static final ResourceLocation TOWER = MegaBossesRise.id("ashlord_03_tower");
    public static final ResourceLocation FIGHT = MegaBossesRise.id("ashlord_04_dragon");
    public static final ResourceLocation RETURN = MegaBossesRise.id("ashlord_05_return");
    /**
     * Chain order. creditEarlierVictory walks the first four of these but never RETURN.
     */
    public static final List<ResourceLocation> STAGES = List.of(SHORE, LANDING, TOWER, FIGHT, RETURN);

    private AshlordQuest() {}

    /**
     * Either record of FIRST_OMEN being completed is enough, so a player counts as unlocked if
     * only the progress history or only the quest service reports completion.
     */
    public static boolean unlocked(ServerPlayer player) {
        return QuestProgress.everCompleted(player, FIRST_OMEN)
                || QuestService.isCompleted(player, FIRST_OMEN);
    }

    public static boolean active(ServerPlayer player, ResourceLocation id) {
        return QuestProgress.status(player, id) == QuestStatus.ACTIVE;
    }

    /**
     * The runtime uses this to decide whether an encounter is a test encounter and which players
     * get test-only FIGHT credit.
     */
    public static boolean test(ServerPlayer player) {
        return QuestProgress.testBackupScope(player).contains(SHORE);
    }

    /**
     * Returns null rather than an empty Optional when no island is registered for this level, so
     * every caller null-checks.
     */
    static OffshoreIsland island(ServerLevel level) {
        return OffshoreIslandRegistry.find(level, ISLAND).orElse(null);
    }

    /**
     * Null when no shelter is ready; RETURN targeting and host placement then wait.
     */
    static BlockPos home(ServerLevel level) {
        return StarterShelterApi.readyShelter(level)
                .map(shelter -> shelter.point("ashlord")).orElse(null);
    }

    /**
     * Always resolves against the overworld, whichever level the player is in. RETURN points at
     * the host NPC, SHORE at the west port's guide NPC, and the remaining stages at island
     * positions.
     */
    static QuestWorldTargetProvider.Result target(ServerPlayer player, QuestDefinition quest) {
        ServerLevel level = player.getServer().overworld();
        OffshoreIsland site = island(level);
        if (site == null) return QuestWorldTargetProvider.Result.PENDING;
        if (quest.id().equals(RETURN)) {
            BlockPos home = home(level);
            if (home == null) return QuestWorldTargetProvider.Result.PENDING;
            // The host's location is recorded before the NPC target service is asked to show it; a
            // false result from show maps to PENDING.
            NpcLocationData.get(level).remember(HOST, level, home);
            return NpcQuestTargetService.show(player, quest.id(), HOST,
                    QuestMarkerText.resolve(quest.objectiveHudText()))
                    ? QuestWorldTargetProvider.Result.RESOLVED : QuestWorldTargetProvider.Result.PENDING;
        }
        if (quest.id().equals(SHORE)) {
            AuthoredLocationRecord port = CardinalPorts.site(level, Direction.WEST);
            if (port == null) return QuestWorldTargetProvider.Result.PENDING;
            ResourceLocation role = PortGuideRole.role(Direction.WEST);
            // The guide is placed at the port's sailor-home anchor, the same anchor key the kraken
            // quest uses.
            NpcLocationData.get(level).remember(role, level,
                    port.requireAnchor(KrakenQuest.SAILOR_HOME));
            return NpcQuestTargetService.show(player, quest.id(), role,
                    QuestMarkerText.resolve(quest.objectiveHudText()))
                    ? QuestWorldTargetProvider.Result.RESOLVED : QuestWorldTargetProvider.Result.PENDING;
        }
        // LANDING uses the island landing, TOWER the tower_entrance marker, and any other stage
        // reaching here (FIGHT) the arena marker.
        BlockPos point = quest.id().equals(LANDING) ? site.landing()
                : quest.id().equals(TOWER) ? site.marker("tower_entrance") : site.marker("arena");
        AshlordWorldData data = AshlordWorldData.get(level);
        // During FIGHT with a bound boss, the target follows the live dragon, but only for a
        // player in the overworld. Otherwise it falls back to the static arena point below.
        if (quest.id().equals(FIGHT) && data.boss != null) {
            Entity boss = level.getEntity(data.boss);
            if (boss != null && boss.isAlive() && player.serverLevel() == level) {
                QuestProgress.setTarget(player, quest.id(), position(boss.blockPosition()));
                QuestEntityTargetService.showTargets(player, quest, List.of(boss));
                return QuestWorldTargetProvider.Result.RESOLVED;
            }
        }
        QuestProgress.setTarget(player, quest.id(), position(point));
        QuestBlockTargetService.showRouteWaypoint(player, quest.id(), position(point),
                ResourceLocation.parse("megacore:textures/gui/quest_target_marker.png"),
                0xFFE47B35, quest.objectiveHudText());
        return QuestWorldTargetProvider.Result.RESOLVED;
    }

    /**
     * Targets built here always name the overworld dimension.
     */
    static QuestTarget position(BlockPos pos) {
        return new QuestTarget(Level.OVERWORLD.location(), pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Does nothing unless defeated is true. Each of SHORE through FIGHT that is ACTIVE at the
     * moment it is checked gets an external trigger; RETURN is left for the player to complete.
     */
    static void creditEarlierVictory(ServerPlayer player, boolean defeated) {
        if (!defeated) return;
        for (ResourceLocation stage : List.of(SHORE, LANDING, TOWER, FIGHT)) {
            if (active(player, stage)) QuestService.onExternalTrigger(player, stage);
        }
    }
}
