/*
 * Runs the island expeditions through a common quest sequence. A host NPC offers a shore quest, a
 * landing quest completes on reaching the island, an approach quest completes near the traveler's
 * home, and branches with a traveler add a conversation quest. Each branch is a record of quest
 * and NPC ids chosen by direction. Offering and accepting go through the quest activation
 * authority, while sailing, talking and arrivals fire external triggers. tick checks a player's
 * distance to the island landing and the traveler home each time it is called.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.npc.NpcLocationData;
import com.elneren.megacore.quest.NpcQuestTargetService;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.quest.QuestPrerequisites;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megastart.api.OffshoreIsland;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The shared expedition rhythm: offer from shore, arrive after sailing, and, when present,
 *  meet a traveler at a camp. */
final class IslandExpeditionFlow {
    /**
     * Traveler and conversation are null for a branch without a camp meeting. The south branch
     * uses its camp quest as landing and its dig quest as approach.
     */
    record Branch(Direction direction, ResourceLocation prerequisite, ResourceLocation host,
                  ResourceLocation shore, ResourceLocation landing, ResourceLocation approach,
                  ResourceLocation conversation, ResourceLocation traveler,
                  ResourceLocation onward) {}
    static final Branch NORTH = new Branch(Direction.NORTH, YetiQuest.WINTER, YetiQuest.HUNTER,
            YetiQuest.SHORE, YetiQuest.LANDING, YetiQuest.CAMP, YetiQuest.PARTNER_TALK,
            YetiQuest.PARTNER, YetiQuest.AWAKEN);
    static final Branch SOUTH = new Branch(Direction.SOUTH, SirokQuest.REMNANT, SirokQuest.RESEARCHER,
            SirokQuest.SHORE, SirokQuest.CAMP, SirokQuest.DIG, SirokQuest.TRAVELER_TALK,
            SirokQuest.TRAVELER, SirokQuest.FIGHT);
    static final Branch WEST = new Branch(Direction.WEST, AshlordQuest.FIRST_OMEN, AshlordQuest.HOST,
            AshlordQuest.SHORE, AshlordQuest.LANDING, AshlordQuest.TOWER, null, null, AshlordQuest.FIGHT);
    private IslandExpeditionFlow() {}
    /**
     * EAST and the vertical directions have no branch and give null.
     */
    static Branch branch(Direction direction) {
        return direction == Direction.NORTH ? NORTH : direction == Direction.SOUTH ? SOUTH
                : direction == Direction.WEST ? WEST : null;
    }
    static boolean unlocked(ServerPlayer player, Branch branch) {
        // The west branch has its own unlock rule; the others need the prerequisite quest's boss
        // defeated.
        return branch == WEST ? AshlordQuest.unlocked(player)
                : QuestPrerequisites.defeatedQuestBoss(player, branch.prerequisite());
    }
    /**
     * Only checks whether the host may start the shore quest; accept submits the same intent and
     * activates it.
     */
    static boolean canOffer(ServerPlayer player, Branch branch) { return QuestActivationAuthority
            .canActivate(player, new QuestActivationIntent.Npc(branch.shore(), branch.host())); }
    static boolean accept(ServerPlayer player, Branch branch) { return QuestActivationAuthority
            .activate(player, new QuestActivationIntent.Npc(branch.shore(), branch.host())); }
    /**
     * sail and talk return what the quest service reports for the external trigger on the shore or
     * conversation quest.
     */
    static boolean sail(ServerPlayer player, Branch branch) { return QuestService.onExternalTrigger(player, branch.shore()); }
    static boolean talk(ServerPlayer player, Branch branch) { return QuestService.onExternalTrigger(player, branch.conversation()); }
    static void tick(ServerPlayer player, OffshoreIsland island, Branch branch, BlockPos travelerHome) {
        // Island and camp positions are overworld coordinates, so players in other dimensions are
        // skipped.
        if (player.serverLevel() != player.getServer().overworld()) return;
        // Radius 12 for the landing, 7 for the traveler's home.
        arrive(player, branch.landing(), island.landing(), 12);
        arrive(player, branch.approach(), travelerHome, 7);
        // South only: once the onward quest is unlocked, close a still-active traveler conversation.
        if (branch == SOUTH && QuestProgress.hasQuest(player, branch.onward())
                && QuestProgress.status(player, branch.onward()) != QuestStatus.LOCKED
                && QuestProgress.status(player, branch.conversation()) == QuestStatus.ACTIVE)
            QuestService.onExternalTrigger(player, branch.conversation());
    }
    /**
     * Fires only while the quest is active. Compares squared distance to the block centre, so
     * radius 7 accepts up to 49.
     */
    private static void arrive(ServerPlayer player, ResourceLocation quest, BlockPos point, int radius) {
        if (point != null && QuestProgress.status(player, quest) == QuestStatus.ACTIVE
                && player.distanceToSqr(point.getCenter()) <= radius * radius)
            QuestService.onExternalTrigger(player, quest);
    }
    static boolean targetsTraveler(Branch branch, ResourceLocation quest) {
        // The west branch has no traveler, so it never targets one.
        return branch.traveler() != null && (quest.equals(branch.approach()) || quest.equals(branch.conversation()));
    }
    /** Remembers the traveler at its home and marks it as the quest target. */
    static boolean showTraveler(ServerPlayer player, QuestDefinition quest, Branch branch, BlockPos home) {
        // Without a home nothing is stored and no marker is shown.
        if (home == null) return false;
        ServerLevel level = player.getServer().overworld();
        // Stores the home in the overworld's NPC location data before showing the marker, which
        // targets the traveler by id.
        NpcLocationData.get(level).remember(branch.traveler(), level, home);
        return NpcQuestTargetService.show(player, quest.id(), branch.traveler(), QuestMarkerText.resolve(quest.objectiveHudText()));
    }
}
