/*
 * Connects dragon fights to the shared BossRewardChests registry. Named lair dragons get a chest
 * placed beside their nest, keyed by profile. Wandering dragons get one at a given ground
 * position, keyed by UUID. Victory and retirement pass the same key on to BossRewardChests. tick
 * keeps retrying lair preparation until each loaded, ready lair has a registered reward.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megacore.quest.BossRewardChests;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megacore.quest.QuestRewardBlocks;
import com.elneren.megadragons.world.DragonLairRewards;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

/**
 * Defines the boss-chest registry keys for dragon encounters. Keys identify
 * the boss and encounter, never the player or party.
 */
final class DragonBossRewards {
    private DragonBossRewards() {}

    static String namedKey(DragonEncounterProfile profile) {
        return "dragon/lair/" + profile.id();
    }

    static boolean prepareNamed(
        ServerLevel level,
        BlockPos lair,
        DragonEncounterProfile profile
    ) {
        // The chest spot is derived from the position DragonCompanionService gives for the scale
        // shard drop, then offset by besideNest.
        BlockPos nest = DragonCompanionService.scaleShardDropPosition(
            level, lair, profile);
        BlockPos reward = DragonLairRewards.besideNest(nest);
        // A sealed reward chest already standing there is reported to prepare through the final
        // flag.
        boolean generatedSeal = level.getBlockState(reward).is(
            QuestRewardBlocks.SEALED_REWARD_CHEST.get());
        // The result is whether BossRewardChests reports the prepared entry as ready.
        return BossRewardChests.ready(BossRewardChests.prepare(
            level,
            namedKey(profile),
            reward,
            BossRewardChests.STANDARD_LOOT,
            QuestMarkerText.compose(
                "container.megacore.boss_reward",
                QuestMarkerText.compose(profile.nameKey())
            ),
            Direction.NORTH,
            generatedSeal
        ));
    }

    /**
     * Once a second, prepares the reward chest of every ready, loaded lair
     * that has no registered reward yet.
     */
    static void tick(MinecraftServer server) {
        if (server.getTickCount() % 20 != 0) return;
        // Only the overworld is scanned.
        ServerLevel level = server.overworld();
        for (DragonEncounterProfile profile : DragonEncounterProfile.values()) {
            BlockPos lair = DragonLairPlanningService.readyAnchor(level, profile);
            // Lairs with no ready anchor or an unloaded chunk are skipped and retried on a later
            // pass.
            if (lair == null || !level.hasChunkAt(lair)) continue;
            // An existing registration for the key skips preparation, so a lair is not prepared
            // twice while its reward is registered.
            if (BossRewardChests.get(level).reward(namedKey(profile)) == null) {
                prepareNamed(level, lair, profile);
            }
        }
    }

    static void namedVictory(ServerLevel level, DragonEncounterProfile profile) {
        BossRewardChests.victory(level, namedKey(profile));
    }

    static String wanderingKey(Mob dragon) {
        // Because the key uses the entity UUID, each wandering dragon gets its own reward entry.
        // Named keys, by contrast, are shared by every encounter of the same profile.
        return "dragon/wandering/" + dragon.getUUID();
    }

    static boolean prepareWandering(ServerLevel level, Mob dragon, BlockPos ground) {
        // This call passes no facing or seal flag, and it uses a fixed translated label instead of
        // the dragon's name.
        return BossRewardChests.ready(BossRewardChests.prepare(
            level,
            wanderingKey(dragon),
            ground,
            BossRewardChests.STANDARD_LOOT,
            "@megacore.translate:container.megadragons.wandering_dragon_reward"
        ));
    }

    static void wanderingVictory(ServerLevel level, Mob dragon) {
        BossRewardChests.victory(level, wanderingKey(dragon));
    }

    /** Retires the reward registered for a wandering dragon. */
    static void retireWandering(ServerLevel level, Mob dragon) {
        BossRewardChests.retire(level, wanderingKey(dragon));
    }
}
