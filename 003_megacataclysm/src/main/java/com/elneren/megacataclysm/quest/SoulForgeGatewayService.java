/*
 * Adapts the shared campaign gateway service to the Soul Forge by passing the same fixed spec on
 * every call. Resolving starts the route search at the previous gate quest's target when that
 * target is in the overworld, and at the caller's fallback otherwise. The saved, remove, ensure
 * and preparing queries are direct delegations keyed by that spec.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestTarget;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

final class SoulForgeGatewayService {
    private SoulForgeGatewayService() {}

    @Nullable
    static QuestTarget resolve(
            ServerLevel level,
            ServerPlayer player,
            BlockPos fallbackOrigin) {
        // Passes an empty list as the final argument.
        return CampaignGatewayService.resolve(
                level,
                player,
                routeOrigin(player, fallbackOrigin),
                spec(),
                List.of());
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
     * Compares the target's dimension id with the overworld's location. A target that is missing
     * or in another dimension falls back to the given position.
     */
    private static BlockPos routeOrigin(ServerPlayer player, BlockPos fallback) {
        QuestTarget previous = QuestProgress.target(
                player,
                SoulForgeStage.PREVIOUS_GATE_QUEST).orElse(null);
        return previous != null && previous.dimension().equals(Level.OVERWORLD.location())
                ? new BlockPos(previous.x(), previous.y(), previous.z())
                : fallback;
    }

    /**
     * Built fresh on every call. Arguments are positional, so their roles follow GatewaySpec's
     * constructor order, and that order must be kept when editing.
     */
    private static CampaignGatewayService.GatewaySpec spec() {
        return new CampaignGatewayService.GatewaySpec(
                SoulForgeStage.AUTHORED_LOCATION,
                SoulForgeStage.ENTRY_QUEST,
                "authored/soul_forge_gateway",
                "@megacore.translate:dungeon.megacataclysm.soul_forge",
                (Block) MegaCataclysmContent.MOLTEN_RIFT.get(),
                Blocks.BLACKSTONE.defaultBlockState(),
                Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState(),
                Blocks.MAGMA_BLOCK.defaultBlockState(),
                Blocks.SOUL_FIRE.defaultBlockState(),
                0);
    }
}
