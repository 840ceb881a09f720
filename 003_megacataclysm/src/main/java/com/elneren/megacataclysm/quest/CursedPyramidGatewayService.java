/*
 * Cursed Pyramid layer over CampaignGatewayService. Every operation passes the same GatewaySpec,
 * so saving, lookup, placement, removal and the preparing check all use one authored location,
 * entry quest, data path, label and block set. resolve places the route origin at the player's
 * saved Sunken City gateway and passes that gateway and four other chapter gateways as positions
 * to avoid.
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

final class CursedPyramidGatewayService {
    private static final String DATA_PATH = "authored/cursed_pyramid_gateway";

    private CursedPyramidGatewayService() {
    }

    @Nullable
    static QuestTarget resolve(ServerLevel level, ServerPlayer player, BlockPos fallbackOrigin) {
        // The previous chapter's gateway is the route origin; all earlier gateways are excluded.
        var previous = SunkenCityGatewayService.saved(level, player.getUUID());
        // With no saved Sunken City gateway, the caller's fallbackOrigin is used instead.
        BlockPos routeOrigin = previous == null
                ? fallbackOrigin
                : new BlockPos(previous.x(), previous.y(), previous.z());
        // Gateways the player hasn't saved are skipped by add. This matters because List.copyOf
        // throws on null elements and returns an unmodifiable list.
        List<QuestTarget> forbidden = new ArrayList<>();
        add(forbidden, SoulForgeGatewayService.saved(level, player.getUUID()));
        add(forbidden, VoidCitadelGatewayService.saved(level, player.getUUID()));
        add(forbidden, AshenArenaGatewayService.saved(level, player.getUUID()));
        add(forbidden, MechanicalFactoryGatewayService.saved(level, player.getUUID()));
        add(forbidden, previous);
        return CampaignGatewayService.resolve(
                level,
                player,
                routeOrigin,
                spec(),
                List.copyOf(forbidden)
        );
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

    private static void add(List<QuestTarget> targets, @Nullable QuestTarget target) {
        if (target != null) {
            targets.add(target);
        }
    }

    /**
     * A fresh spec is built on each call from constant values, so every delegate receives
     * identical settings.
     */
    private static CampaignGatewayService.GatewaySpec spec() {
        return new CampaignGatewayService.GatewaySpec(
                CursedPyramidStage.AUTHORED_LOCATION,
                CursedPyramidStage.ENTRY_QUEST,
                DATA_PATH,
                "@megacore.translate:dungeon.megacataclysm.cursed_pyramid",
                MegaCataclysmContent.SAND_RIFT.get(),
                Blocks.SMOOTH_SANDSTONE.defaultBlockState(),
                Blocks.CHISELED_SANDSTONE.defaultBlockState(),
                Blocks.GLOWSTONE.defaultBlockState(),
                Blocks.OBSIDIAN.defaultBlockState(),
                Blocks.GOLD_BLOCK.defaultBlockState(),
                Blocks.LIGHTNING_ROD.defaultBlockState(),
                Blocks.SOUL_FIRE.defaultBlockState(),
                5
        );
    }
}
