/*
 * Gives the arena gateway a fixed spec and passes every call on to the shared campaign gateway
 * service. That spec holds the authored location, entry quest, template path, title key, rift
 * block and a block palette. When resolving, it routes from the player's saved void citadel
 * gateway if there is one, or else from the given fallback origin. Both earlier gateways, the soul
 * forge and the void citadel, are passed as forbidden targets.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacore.quest.QuestTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

final class AshenArenaGatewayService {
    private AshenArenaGatewayService() {
    }

    @Nullable
    static QuestTarget resolve(ServerLevel level, ServerPlayer player, BlockPos fallbackOrigin) {
        // Saved gateway of the stage just before this one; it becomes the route origin when
        // present.
        QuestTarget previous = VoidCitadelGatewayService.saved(level, player.getUUID());
        QuestTarget first = SoulForgeGatewayService.saved(level, player.getUUID());
        // With no earlier gateway the search starts at fallbackOrigin.
        BlockPos routeOrigin = previous == null
                ? fallbackOrigin
                : new BlockPos(previous.x(), previous.y(), previous.z());
        // Only gateways that actually exist are listed, so the forbidden list holds zero, one or
        // two entries.
        List<QuestTarget> forbidden = new ArrayList<>();
        if (first != null) {
            forbidden.add(first);
        }
        if (previous != null) {
            forbidden.add(previous);
        }
        // List.copyOf hands the shared service an unmodifiable list.
        return CampaignGatewayService.resolve(level, player, routeOrigin, spec(),
                List.copyOf(forbidden));
    }

    @Nullable
    static QuestTarget saved(ServerLevel level, UUID playerId) {
        return CampaignGatewayService.saved(level, playerId, spec());
    }

    static void remove(ServerLevel level, UUID playerId) {
        CampaignGatewayService.remove(level, playerId, spec());
    }

    static void ensureGateway(ServerLevel level, QuestTarget target) {
        CampaignGatewayService.ensure(level, target, spec());
    }

    static boolean isPreparing(UUID playerId) {
        return CampaignGatewayService.isPreparing(playerId, spec());
    }

    /**
     * Built fresh on each call; saved, remove, ensureGateway, isPreparing and resolve all pass the
     * same values, so they address the same gateway records.
     */
    private static CampaignGatewayService.GatewaySpec spec() {
        return new CampaignGatewayService.GatewaySpec(
                AshenArenaStage.AUTHORED_LOCATION,
                AshenArenaStage.ENTRY_QUEST,
                "authored/ashen_arena_gateway",
                "@megacore.translate:dungeon.megacataclysm.ashen_arena",
                (Block) MegaCataclysmContent.ASHEN_RIFT.get(),
                Blocks.BLACKSTONE.defaultBlockState(),
                Blocks.NETHER_BRICKS.defaultBlockState(),
                Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                Blocks.OBSIDIAN.defaultBlockState(),
                Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState(),
                Blocks.MAGMA_BLOCK.defaultBlockState(),
                Blocks.FIRE.defaultBlockState(),
                2);
    }
}
