/*
 * Adapts the shared CampaignGatewayService to the mechanical factory gateway by pairing each call
 * with this stage's GatewaySpec. Placement is seeded from earlier campaign gateways saved for the
 * same player in the given level. Saved lookups, removal, building and the preparing check all
 * pass the same spec built by spec().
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
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

final class MechanicalFactoryGatewayService {
    private MechanicalFactoryGatewayService() {}

    @Nullable
    static QuestTarget resolve(ServerLevel level, ServerPlayer player, BlockPos fallbackOrigin) {
        // The search starts from the player's saved Ashen Arena gateway when one exists, otherwise
        // from fallbackOrigin.
        QuestTarget previousGate = AshenArenaGatewayService.saved(level, player.getUUID());
        BlockPos origin = previousGate == null ? fallbackOrigin
                : new BlockPos(previousGate.x(), previousGate.y(), previousGate.z());
        // Holds the saved soul forge, void citadel and ashen arena entrances, in that order, with
        // missing ones left out. The list can be empty, and an immutable copy is handed on.
        List<QuestTarget> previousEntrances = new ArrayList<>();
        QuestTarget soulForge = SoulForgeGatewayService.saved(level, player.getUUID());
        QuestTarget citadel = VoidCitadelGatewayService.saved(level, player.getUUID());
        if (soulForge != null) {
            previousEntrances.add(soulForge);
        }
        if (citadel != null) {
            previousEntrances.add(citadel);
        }
        if (previousGate != null) {
            previousEntrances.add(previousGate);
        }
        return CampaignGatewayService.resolve(
                level, player, origin, spec(), List.copyOf(previousEntrances));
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
     * A new spec is built on every call and reads MECHANICAL_RIFT through get(), so this must not
     * run before that content entry is available.
     */
    private static CampaignGatewayService.GatewaySpec spec() {
        return new CampaignGatewayService.GatewaySpec(
                MechanicalFactoryStage.AUTHORED_LOCATION,
                MechanicalFactoryStage.ENTRY_QUEST,
                "authored/mechanical_factory_gateway",
                "@megacore.translate:dungeon.megacataclysm.mechanical_factory",
                MegaCataclysmContent.MECHANICAL_RIFT.get(),
                Blocks.DEEPSLATE_BRICKS.defaultBlockState(),
                Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                Blocks.DEEPSLATE_TILES.defaultBlockState(),
                Blocks.OBSIDIAN.defaultBlockState(),
                Blocks.IRON_BLOCK.defaultBlockState(),
                Blocks.LIGHTNING_ROD.defaultBlockState(),
                Blocks.SOUL_FIRE.defaultBlockState(), 3);
    }
}
