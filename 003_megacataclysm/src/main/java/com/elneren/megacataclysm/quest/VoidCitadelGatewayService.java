/*
 * Binds the shared campaign Gateway service to the Void Citadel by supplying a fixed spec for
 * every call. Lookups, removal, placement and the preparing check all pass straight through to
 * `CampaignGatewayService` with that spec. Resolution chains the route from the player's saved
 * Soul Forge Gateway when there is one, and otherwise from the caller's fallback position.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacore.quest.QuestTarget;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/** Void Citadel binding of the shared campaign Gateway. */
final class VoidCitadelGatewayService {

    private VoidCitadelGatewayService() {
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Resolution
    // ═══════════════════════════════════════════════════════════════════

    @Nullable
    static QuestTarget resolve(
            ServerLevel level,
            ServerPlayer player,
            BlockPos fallbackOrigin
    ) {
        // Reads the earlier stage's saved Gateway, which both sets the search origin and is passed
        // on as the list handed to the shared resolver.
        QuestTarget previous = SoulForgeGatewayService.saved(
                level,
                player.getUUID()
        );
        // The route starts at the previous Gateway's block when there is one, so the caller's
        // fallback is used only for a player with no Soul Forge Gateway saved.
        BlockPos routeOrigin = previous == null
                ? fallbackOrigin
                : new BlockPos(previous.x(), previous.y(), previous.z());
        return CampaignGatewayService.resolve(
                level,
                player,
                routeOrigin,
                spec(),
                previous == null ? List.of() : List.of(previous)
        );
    }

    @Nullable
    static QuestTarget saved(ServerLevel level, UUID playerId) {
        // Reads the stored target for this spec only; it does not resolve or place anything.
        return CampaignGatewayService.saved(level, playerId, spec());
    }

    static void remove(ServerLevel level, UUID playerId) {
        CampaignGatewayService.remove(level, playerId, spec());
    }

    static void ensureGateway(ServerLevel level, QuestTarget target) {
        // Asks the shared service to place the Gateway structure at an already resolved target.
        CampaignGatewayService.ensure(level, target, spec());
    }

    static boolean isPreparing(UUID playerId) {
        return CampaignGatewayService.isPreparing(playerId, spec());
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Presentation contribution
    // ═══════════════════════════════════════════════════════════════════

    private static CampaignGatewayService.GatewaySpec spec() {
        // A new spec is built on each call, so every method here gives the shared service the same
        // values. The argument order must match the components of `GatewaySpec`.
        return new CampaignGatewayService.GatewaySpec(
                VoidCitadelStage.AUTHORED_LOCATION,
                VoidCitadelStage.ENTRY_QUEST,
                "authored/void_citadel_gateway",
                "@megacore.translate:dungeon.megacataclysm.void_citadel",
                MegaCataclysmContent.VOID_RIFT.get(),
                Blocks.END_STONE_BRICKS.defaultBlockState(),
                Blocks.OBSIDIAN.defaultBlockState(),
                Blocks.PURPUR_BLOCK.defaultBlockState(),
                Blocks.CRYING_OBSIDIAN.defaultBlockState(),
                Blocks.CHISELED_STONE_BRICKS.defaultBlockState(),
                Blocks.END_ROD.defaultBlockState(),
                Blocks.AIR.defaultBlockState(),
                1
        );
    }
}
