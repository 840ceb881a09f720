/*
 * Places and tracks the per-player Sunken City gateway in the overworld by handing each call to
 * CampaignGatewayService with the same GatewaySpec. When a gateway is resolved, the route starts
 * from the player's saved Mechanical Factory gateway. The saved gateways of the other stages, plus
 * that previous one, go to the resolver as a forbidden list.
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

final class SunkenCityGatewayService {
    /**
     * Storage path carried in the spec; resolve, saved, remove, ensureGateway and isPreparing all
     * pass this same path through spec().
     */
    private static final String CURRENT_DATA_PATH = "authored/sunken_city_gateway_v2";

    private SunkenCityGatewayService() {
    }

    @Nullable
    static QuestTarget resolve(ServerLevel level, ServerPlayer player, BlockPos fallbackOrigin) {
        QuestTarget previous = MechanicalFactoryGatewayService.saved(level, player.getUUID());
        // Without a saved Mechanical Factory gateway, the caller's fallbackOrigin becomes the
        // route origin.
        BlockPos routeOrigin = previous == null
                ? fallbackOrigin
                : new BlockPos(previous.x(), previous.y(), previous.z());
        // add drops null entries, so the list holds zero to four targets, and List.copyOf hands
        // the resolver an unmodifiable copy.
        List<QuestTarget> forbidden = new ArrayList<>();
        add(forbidden, SoulForgeGatewayService.saved(level, player.getUUID()));
        add(forbidden, VoidCitadelGatewayService.saved(level, player.getUUID()));
        add(forbidden, AshenArenaGatewayService.saved(level, player.getUUID()));
        add(forbidden, previous);
        return CampaignGatewayService.resolve(level, player, routeOrigin, spec(), List.copyOf(forbidden));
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
        if (target != null) targets.add(target);
    }

    /**
     * A new spec is built on every call, but its values, from the authored location through the
     * block states to the final 4, are the same each time, so every method here addresses the same
     * gateway.
     */
    private static CampaignGatewayService.GatewaySpec spec() {
        return new CampaignGatewayService.GatewaySpec(
                SunkenCityStage.AUTHORED_LOCATION,
                SunkenCityStage.ENTRY_QUEST,
                CURRENT_DATA_PATH,
                "@megacore.translate:dungeon.megacataclysm.sunken_city",
                (Block) MegaCataclysmContent.ABYSSAL_RIFT.get(),
                Blocks.PRISMARINE_BRICKS.defaultBlockState(),
                Blocks.DARK_PRISMARINE.defaultBlockState(),
                Blocks.SEA_LANTERN.defaultBlockState(),
                Blocks.OBSIDIAN.defaultBlockState(),
                Blocks.COPPER_BLOCK.defaultBlockState(),
                Blocks.LIGHTNING_ROD.defaultBlockState(),
                Blocks.SOUL_FIRE.defaultBlockState(),
                4);
    }
}
