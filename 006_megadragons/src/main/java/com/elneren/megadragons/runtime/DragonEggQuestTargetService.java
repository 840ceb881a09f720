/*
 * Shows the marker for the player's tracked dragon-egg recovery quest. The tracked quest id is
 * matched to an encounter profile. While that quest is active and its egg is not yet collected,
 * the lair anchor leads to the nest: an unloaded nest gets a route waypoint, and a loaded, active
 * nest of the quest's lineage gets an exact block target and is remembered in the world data. In
 * every other case the top-level refresh clears the quest's marker, and all lookups use the
 * overworld.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megadragons.content.DragonEggNestBlock;
import com.elneren.megadragons.content.DragonLineage;
import com.elneren.megadragons.content.MegaDragonContent;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Owned tracker marker for an active recovery quest's exact claimed egg nest. */
final class DragonEggQuestTargetService
{
    private static final int MARKER_COLOR = 0xFFFFC24B;

    private DragonEggQuestTargetService()
    {
    }

    /**
     * Does nothing when the tracked quest is not a recovery quest, so markers of other quests are
     * left alone.
     */
    static void refresh(ServerPlayer player)
    {
        final ResourceLocation tracked = QuestProgress.trackedQuestId(player);
        final DragonEncounterProfile profile = recoveryProfile(tracked);
        if (profile == null)
            return;
        if (!refresh(player, profile))
            QuestBlockTargetService.clear(player, profile.recoveryQuest());
    }

    /**
     * Returns true when a marker was shown and false when none should be, leaving the clearing to
     * the caller.
     */
    static boolean refresh(ServerPlayer player, DragonEncounterProfile profile)
    {
        final ServerLevel overworld = player.getServer().overworld();
        final DragonLineage lineage = profile.lineage();
        if (QuestProgress.status(player, profile.recoveryQuest()) != QuestStatus.ACTIVE
            || DragonWorldData.get(overworld).eggCollected(lineage))
        {
            return false;
        }
        final BlockPos lair = DragonLairPlanningService.readyAnchor(overworld, profile);
        if (lair == null)
            return false;
        final DragonWorldData data = DragonWorldData.get(overworld);
        // The fallback nest sits three blocks below the lair anchor, so lair (100, 70, -20) gives
        // (100, 67, -20); it is used only until a nest has been remembered.
        final BlockPos authoredNest = lair.offset(0, -3, 0);
        BlockPos exactNest = data.eggNestAnchor(lineage);
        if (exactNest == null)
            exactNest = authoredNest;
        if (!overworld.hasChunkAt(exactNest))
        {
            // Unloaded nests cannot be sampled, so only a route waypoint is shown; only a loaded and validly
            // claimed nest becomes the exact block target.
            QuestBlockTargetService.showRouteWaypoint(player, profile.recoveryQuest(), target(overworld, exactNest),
                eggIcon(lineage), MARKER_COLOR, "");
            // Returning true keeps the caller from clearing the waypoint just shown.
            return true;
        }
        final BlockState state = overworld.getBlockState(exactNest);
        // The block must be the egg nest, match the quest's lineage and be active; otherwise false
        // makes the caller clear the marker.
        if (!state.is((Block) MegaDragonContent.DRAGON_EGG_NEST.get())
            || !DragonEggQuestTargetPolicy.eligible(lineage, state.getValue(DragonEggNestBlock.LINEAGE),
            state.getValue(DragonEggNestBlock.ACTIVE)))
        {
            return false;
        }
        // Remember this exact nest position so later refreshes target the same nest.
        if (data.eggNestAnchor(lineage) == null)
            data.rememberEggNestAnchor(lineage, exactNest);
        QuestBlockTargetService.showExpectedBlock(player, profile.recoveryQuest(), target(overworld, exactNest),
            MegaDragonContent.DRAGON_EGG_NEST.getId(), 0, 0, eggIcon(lineage), MARKER_COLOR, "", "");
        return true;
    }

    private static QuestTarget target(ServerLevel level, BlockPos pos)
    {
        return new QuestTarget(level.dimension().location(), pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Scans all profiles in order; a null id or no match gives null.
     */
    private static DragonEncounterProfile recoveryProfile(ResourceLocation tracked)
    {
        if (tracked == null)
            return null;
        for (DragonEncounterProfile profile : DragonEncounterProfile.values())
            if (profile.recoveryQuest().equals(tracked))
                return profile;
        return null;
    }

    /**
     * For a lineage id of ember this yields megadragons:textures/item/ember_egg.png.
     */
    private static ResourceLocation eggIcon(DragonLineage lineage)
    {
        return ResourceLocation.fromNamespaceAndPath("megadragons",
            "textures/item/" + lineage.id() + "_egg.png");
    }
}
